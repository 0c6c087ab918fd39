/*
 * Shows a full-screen, non-cancelable review prompt on every frequency-th launch while a
 * preference flag read by PrefsHelper.getOptOut is true. Callers build it with newInstance and
 * call showIfDue once per launch, which tests the upcoming launch count, shows the dialog if due,
 * then stores that count. Buttons notify the inherited ReviewListener and dismiss; Never and
 * Review also store false in the flag, which ends later prompts, and Review opens the store link.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import app.links.LinkHelper;
import app.prefs.PrefsHelper;
import app.resources.ResourceIds;

public class ReviewDialogFragment extends TargetDialogFragment<ReviewDialogFragment.ReviewListener> {

    /**
     * Copies of the arguments, lost when the system recreates the fragment, so onCreateDialog
     * reloads them.
     */
    private String appName;
    private int frequency;

    public ReviewDialogFragment() {
    }

    /**
     * Values also go into the arguments because a recreated fragment uses the empty constructor
     * and only arguments survive.
     */
    public static ReviewDialogFragment newInstance(String appName, int frequency) {
        ReviewDialogFragment fragment = new ReviewDialogFragment();
        fragment.appName = appName;
        fragment.frequency = frequency;
        Bundle arguments = new Bundle();
        arguments.putString("key_app_name", appName);
        arguments.putInt("key_frequency", frequency);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Tests the launch about to be recorded: with a stored count of 5 and frequency 3, launchCount
     * is 6 and 6 % 3 is 0, so the dialog is due if the flag is true. A frequency of zero makes the
     * modulo throw ArithmeticException.
     */
    private boolean shouldShowDialog(Context context) {
        SharedPreferences prefs = PrefsHelper.getPreferences(context);
        int launchCount = PrefsHelper.getLaunchCount(prefs) + 1;
        boolean optOut = PrefsHelper.getOptOut(prefs);
        return ((launchCount % frequency) == 0) && optOut;
    }

    private void recordLaunch(Context context) {
        SharedPreferences prefs = PrefsHelper.getPreferences(context);
        int launchCount = PrefsHelper.getLaunchCount(prefs) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        PrefsHelper.setLaunchCount(editor, launchCount);
        editor.apply();
    }

    private void openStore(Context context) {

        // LinkHelper.getStoreUrl declares NameNotFoundException; it is printed and no store
        // activity starts.
        try {

            Uri uri = Uri.parse(LinkHelper.getStoreUrl(context));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Writes the flag read by shouldShowDialog; false keeps the prompt from appearing again.
     */
    public void saveOptOut(Context context, boolean optOut) {
        SharedPreferences prefs = PrefsHelper.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        PrefsHelper.setOptOut(editor, optOut);
        editor.apply();
    }

    /**
     * Returns whether the dialog was shown. The check must precede recordLaunch because both add
     * one to the same stored count; swapped, the test would see the count two ahead. The launch is
     * recorded either way.
     */
    public boolean showIfDue(Context context, FragmentManager manager, String tag) {
        boolean shouldShowDialog = shouldShowDialog(context);
        if (shouldShowDialog) {
            super.show(manager, tag);
        }
        recordLaunch(context);
        return shouldShowDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null state means first creation, so values come from the arguments; otherwise from what
        // onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            appName = getArguments().getString("key_app_name");
            frequency = getArguments().getInt("key_frequency");
        } else {
            appName = savedInstanceState.getString("key_app_name");
            frequency = savedInstanceState.getInt("key_frequency");
        }
        Dialog dialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView below.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(ResourceIds.LayoutIds.dialog_review);
        // Back key and outside touches are ignored, so only a button closes the prompt.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        AppCompatTextView title = (AppCompatTextView) dialog.findViewById(ResourceIds.ViewIds.text_title);
        title.setText(getString(ResourceIds.StringIds.review_title, appName));
        AppCompatButton neverButton = (AppCompatButton) dialog.findViewById(ResourceIds.ViewIds.button_never);
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener can be null, for example when none was set or it was not restored
                // after recreation.
                if (getListener() != null) getListener().onNever();
                dismiss();
                saveOptOut(getActivity(), false);
            }
        });
        AppCompatButton reivewButton = (AppCompatButton) dialog.findViewById(ResourceIds.ViewIds.button_review);
        reivewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) getListener().onReview();
                dismiss();
                saveOptOut(getActivity(), false);
                openStore(getActivity());
            }
        });
        // Later leaves the flag unchanged, so the prompt returns at the next multiple of
        // frequency.
        AppCompatButton laterButton = (AppCompatButton) dialog.findViewById(ResourceIds.ViewIds.button_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) getListener().onLater();
                dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys as the arguments, so onCreateDialog reads either bundle alike.
        outState.putString("key_app_name", appName);
        outState.putInt("key_frequency", frequency);
    }

    /**
     * One callback per button, each called before the dialog dismisses.
     */
    public interface ReviewListener {

        void onNever();

        void onReview();

        void onLater();

    }

}
