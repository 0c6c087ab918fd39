/*
 * Shows a full-screen, untitled dialog with the relationship level, the daily send limit, the
 * point history and the points needed for the next level. onCreateDialog builds the dialog and
 * binds the text fields; setLevels writes into those fields. setLevels therefore works only after
 * onCreateDialog has run, since before that the fields are null.
 */
package com.torvitro.hitmeup.chat;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvitro.hitmeup.App;
import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.util2.LevelUtils;

public class LevelDialogFragment extends DialogFragment {
    private TextView levelText;
    private TextView limitText;
    private TextView historyText;
    private TextView nextLevelText;

    /**
     * Looks the views up on the dialog rather than a fragment view, because the content is set
     * directly on the Dialog.
     */
    private void bindViews(final Dialog dialog) {
        levelText = (TextView) dialog.findViewById(R.id.text_level);
        limitText = (TextView) dialog.findViewById(R.id.text_limit_send);
        historyText = (TextView) dialog.findViewById(R.id.text_history);
        nextLevelText = (TextView) dialog.findViewById(R.id.text_next_level);

        dialog.findViewById(R.id.button_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The daily limit is derived from the level alone, and the distance to the next level from the
     * points alone.
     */
    public void setLevels(int level, int points) {
        levelText.setText(getString(R.string.chat_message_relation_level, level));
        limitText.setText(getString(R.string.chat_message_relation_limit_send, LevelUtils.getDailyLimit(level, App.getAppContext())));
        historyText.setText(getString(R.string.chat_message_relation_history, points));
        int pointsToNext = LevelUtils.pointsToNextLevel(points);
        nextLevelText.setText(getString(R.string.chat_message_relation_next_level, pointsToNext));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature must be called before setContentView, since Android rejects feature
        // requests once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background lets only the layout's own drawing show around the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_chatlevel);
        bindViews(dialog);
        return dialog;
    }
}
