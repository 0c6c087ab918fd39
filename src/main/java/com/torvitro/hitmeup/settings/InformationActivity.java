/*
 * Shows the information menu as a list, and each row position picks an action: open the terms
 * screen, write a feedback mail, or confirm and delete the account. Deletion runs from the
 * confirmation dialog into deleteAccount, which shows a ProgressHUD, stores a DeleteAccountLoader
 * in the shared loader field and starts it. The callbacks then return that field, run both
 * requests off the main thread and act on the reply. The loader field must be assigned before the
 * loader manager asks for the loader, and progressHud is shared between deleteAccount and the
 * result handler that dismisses it.
 */
package com.torvitro.hitmeup.settings;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.SignUpActivity;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.Analytics;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.util.ErrorHandler;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.walnutlabs.android.ProgressHUD;

import org.json.JSONObject;

/**
 * 各種情報、設定の項目画面
 */
public class InformationActivity extends FragmentActivity{

    private ListView listView;
    private String[] items;
    private ProgressHUD progressHud;

    /**
     * Assigned by deleteAccount just before restartLoader, because onCreateLoader returns this field
     * instead of building a loader.
     */
    AsyncTaskLoader<String> loader;

    private final LoaderManager.LoaderCallbacks<String> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<String>() {
                @Override
                public Loader<String> onCreateLoader(int i, Bundle bundle) {
                    // A plain AsyncTaskLoader does nothing when it starts, so the load is forced
                    // here; without this onLoadFinished would never fire.
                    loader.forceLoad();
                    return loader;
                }

                // Receives the delete response string. When ErrorHandler.handleResponseCode
                // returns false, the local session is reset, the notification posted under the id
                // R.string.app_name is cancelled, a "withdraw" event goes to both Tag Manager and
                // Analytics, and the sign-up screen is started while this one finishes.
                public void handleLoadResult(Loader<String> loader, String result) {
                    if (!ErrorHandler.handleResponseCode(InformationActivity.this, result)) {
                        CurrentUser.reset();
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(R.string.app_name);
                        TagManager tagManager = TagManager.getInstance(
                                InformationActivity.this.getApplicationContext());
                        DataLayer dataLayer = tagManager.getDataLayer();
                        dataLayer.pushEvent("withdraw", DataLayer.mapOf());
                        Analytics.trackEvent("withdraw");
                        Intent intent = new Intent(InformationActivity.this, SignUpActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                    // The HUD is dismissed whatever the outcome, and the field is cleared so a
                    // later result cannot dismiss it a second time.
                    if (progressHud != null) {
                        progressHud.dismiss();
                        progressHud = null;
                    }
                }

                @Override
                public void onLoadFinished(Loader<String> loader, String o) {
                    handleLoadResult(loader, o);
                }

                @Override
                public void onLoaderReset(Loader<String> loader) {
                }
            };

    /**
     * Deletes the account on the loader's background thread. Two requests go out in order: a POST
     * of the reason with the auth token, then a DELETE with the auth token. Only the DELETE
     * response becomes the loader result.
     */
    private static class DeleteAccountLoader extends AsyncTaskLoader {
        String reason;
        Context context;

        public DeleteAccountLoader(Context context, String reason) {
            super(context);
            this.reason = reason;
            this.context = context;
        }

        public String runDeleteRequest() {
            String endpoint = ApiEndpoint.EndpointType.TYPE_DESTROY.toString();
            String reasonEndpoint = ApiEndpoint.EndpointType.TYPE_REASON.toString();

            JSONObject params = new JSONObject();
            JSONObject reasonParams = new JSONObject();
            try {
                params.put(RequestParam.AUTH_PARAM.toString(),
                        CurrentUser.getInstance().getAuthToken());
                reasonParams.put(RequestParam.AUTH_PARAM.toString(),
                        CurrentUser.getInstance().getAuthToken());
                reasonParams.put(RequestParam.REASON.toString(), reason);
            } catch (Exception e) {
            }

            ApiClient.postJson(reasonEndpoint, reasonParams, context);
            return ApiClient.deleteJson(endpoint, params, this.context);
        }

        /**
         * Returns Object because the class extends the raw AsyncTaskLoader type; the callbacks
         * receive a String, since runDeleteRequest returns one.
         */
        @Override
        public Object loadInBackground() {
            return runDeleteRequest();
        }
    }

    /**
     * Returns this package's installed versionName, or an empty string when the package manager
     * cannot find the package; sendFeedback puts it in the mail body.
     */
    public static String getAppVersion(Context context){
        PackageManager pm = context.getPackageManager();
        String version = "";
        try {
            version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }


    /**
     * 利用規約を開く
     */
    private void openTerms(){
        startActivity(new Intent(this, TermsActivity.class));
    }

    /**
     * アカウントを削除する
     *
     * @param reason 退会する理由
     */
    private void deleteAccount(String reason) {
        // The HUD is shown before the loader starts, so it is already up when handleLoadResult
        // dismisses it.
        progressHud = ProgressHUD.show(this, null, true, false, null);
        loader = new DeleteAccountLoader(this, reason);
        // restartLoader calls onCreateLoader, which reads the loader field set on the line above, so
        // these two lines must stay in this order; a second try gets a new request, not the
        // first one's result.
        getSupportLoaderManager().restartLoader(99, null, loaderCallbacks);
    }

    /**
     * 問い合わせメールを作成する
     */
    private void sendFeedback() {
        Intent intent = new Intent();
        String verionName = InformationActivity.getAppVersion(this);

        intent.setAction(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the share targets to apps that handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@contact.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "Inquiry");
        // The body is a single comma-separated line: OS release, app version, device name and the
        // current user id, ending in a newline.
        String info = "Android-"+ Build.VERSION.RELEASE + ", " +
                verionName+ ", " +
                Build.DEVICE + ", ID:"
                + String.valueOf(CurrentUser.getInstance().getId())+ "\n";
        intent.putExtra(Intent.EXTRA_TEXT, info);
        startActivity(intent);

    }

    /**
     *　ダイヤログを表示する
     */
    private void showDeleteDialog(){
        // The EditText is the dialog's content. Its text is read only when the delete button is
        // pressed, so whatever is typed, even nothing, is sent as the reason.
        final EditText reasonInput = new EditText(this);

        new AlertDialog.Builder(this)
            .setTitle(R.string.setting_title_delete_account)
            .setMessage(R.string.setting_reason_delete_account)
            .setView(reasonInput)
            .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    deleteAccount(reasonInput.getText().toString());
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                // Cancel only closes the dialog, and no request is made.
                @Override
                public void onClick(DialogInterface di, int i) {

                }
            })
            .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.information_activity);

        listView = (ListView) findViewById(R.id.listView);
        // The cases below follow the order of R.array.other_informations: 0 terms, 1 feedback, 2
        // account deletion. Reordering the array changes which action a row runs, and any other
        // position does nothing.
        items = getResources().getStringArray(R.array.other_informations);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
                new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        switch (i){
                            case 0:
                                openTerms();
                                break;
                            case 1:
                                sendFeedback();
                                break;
                            case 2:
                                showDeleteDialog();
                                break;
                            default:
                                break;

                        }
                    }
                });

        // The up arrow is handled in onOptionsItemSelected as a Back press.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
