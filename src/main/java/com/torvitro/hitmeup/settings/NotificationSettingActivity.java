/*
 * Shows four notification switches under two section headers and stores their values in shared
 * preferences. On first open, when "domo_all" has never been stored, a NotificationOptionLoader
 * fetches the current options and handleOptions copies them into the preferences, then refreshes
 * the adapter. The adapter reads each switch from those preferences and writes every toggle
 * straight back. Each toggle also sets the "require_post_notification_options" flag. Nothing in
 * this activity sends the values to the server.
 */
package com.torvitro.hitmeup.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.api.ApiEndpoint;
import com.torvitro.hitmeup.api.RequestParam;
import com.torvitro.hitmeup.model.CurrentUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知を設定する画面クラス
 */

public class NotificationSettingActivity extends FragmentActivity {
    /**
     * Created in onCreate only when the server options are needed. It must be assigned before
     * initLoader, because onCreateLoader returns this field.
     */
    private NotificationOptionLoader optionsLoader;
    private ListView listView;
    private NotificationSettingAdapter adapter;
    private SharedPreferences prefs;

    private final LoaderManager.LoaderCallbacks<String> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<String>() {
                // 現在の設定値で通知の設定を初期化する
                @Override
                public void onLoadFinished(Loader<String> loader, String o) {
                    handleOptions(loader, o);
                }

                // 通知設定を取得するローダーを開始する
                @Override
                public Loader<String> onCreateLoader(int i, Bundle bundle) {
                    // A plain AsyncTaskLoader does not load on start, so the fetch is forced here.
                    optionsLoader.forceLoad();
                    return optionsLoader;
                }

                @Override
                public void onLoaderReset(Loader<String> loader) {
                }

                // Maps server keys to preference keys: "ocn" to "chat_all", "ogn" to "domo_all",
                // "fcn" to "chat_fav", "fgn" to "domo_fav". A missing key leaves that preference
                // unchanged. A body that is not a JSON object only prints the exception, so the
                // switches keep their defaults.
                public void handleOptions(Loader<String> loader, String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        SharedPreferences.Editor editor =
                                NotificationSettingActivity.this.prefs.edit();
                        if (json.has("ocn")) {
                            editor.putBoolean("chat_all", json.getBoolean("ocn"));
                        }
                        if (json.has("ogn")) {
                            editor.putBoolean("domo_all", json.getBoolean("ogn"));
                        }
                        if (json.has("fcn")) {
                            editor.putBoolean("chat_fav", json.getBoolean("fcn"));
                        }
                        if (json.has("fgn")) {
                            editor.putBoolean("domo_fav", json.getBoolean("fgn"));
                        }
                        // apply writes to disk in the background but updates the in-memory values
                        // at once, so the redraw right after already sees the fetched values.
                        editor.apply();
                        NotificationSettingActivity.this.adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * Posts the auth token to the notification-option endpoint on the loader's background thread
     * and returns the response body as the load result.
     */
    private static class NotificationOptionLoader extends AsyncTaskLoader {
        public NotificationOptionLoader(Context context) {
            super(context);
        }

        public String fetchOptions() {
            String endpoint = ApiEndpoint.EndpointType.TYPE_GET_NOTIFICATION_OPTION.toString();

            JSONObject params = new JSONObject();
            try {
                params.put(RequestParam.AUTH_PARAM.toString(), CurrentUser.getInstance().getAuthToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ApiClient.postJson(endpoint, params, getContext());
        }

        @Override
        public Object loadInBackground() {
            return fetchOptions();
        }
    }

    /**
     * Always shows six rows: positions 0 and 3 are section headers, and 1, 2, 4 and 5 are
     * switches. titles must hold at least six entries, because getItem and both row builders index
     * it by position.
     */
    public class NotificationSettingAdapter extends ArrayAdapter<Object> {

        private LayoutInflater inflater;
        private String[] titles;

        public NotificationSettingAdapter(Context context, int resource, String[] titles) {
            super(context, resource);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.titles = titles;
        }

        /**
         * For example, position 3 gives a header and position 4 gives the "domo_fav" switch.
         */
        private boolean isSectionHeader(int position) {
            return position == 0 || position == 3;
        }

        public View getHeaderView(View view, final int position) {
            if (view == null) {
                view = inflater.inflate(R.layout.section_header_cell, null);
            }
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(titles[position]);
            return view;
        }

        // スイッチを変更したときに、変更された値を保存
        public void saveSwitch(int position, boolean value) {
            // Position 1 writes "domo_all", 2 writes "chat_all", 4 writes "domo_fav" and 5 writes
            // "chat_fav"; any other position writes only the flag below.
            SharedPreferences.Editor editor = NotificationSettingActivity.this.prefs.edit();
            switch (position) {
                case 1:
                    editor.putBoolean("domo_all", value);
                    break;
                case 2:
                    editor.putBoolean("chat_all", value);
                    break;
                case 4:
                    editor.putBoolean("domo_fav", value);
                    break;
                case 5:
                    editor.putBoolean("chat_fav", value);
                    break;
            }
            // Set to true on every toggle, whatever the value, and never cleared in this activity.
            editor.putBoolean("require_post_notification_options", true);
            editor.apply();
        }

        // タイトルに対応するスイッチの値を取得
        public boolean getSwitchValue(int position) {
            // An unset key defaults to true, so every switch shows on until it is fetched or
            // toggled; header positions return false.
            boolean value = false;
            switch (position) {
                case 1:
                    value = NotificationSettingActivity.this.prefs.getBoolean("domo_all", true);
                    break;
                case 2:
                    value = NotificationSettingActivity.this.prefs.getBoolean("chat_all", true);
                    break;
                case 4:
                    value = NotificationSettingActivity.this.prefs.getBoolean("domo_fav", true);
                    break;
                case 5:
                    value = NotificationSettingActivity.this.prefs.getBoolean("chat_fav", true);
                    break;
            }
            return value;
        }

        /**
         * Inflates a new row on every call and does not use the recycled view, so the listener is
         * always bound to this row's position.
         */
        public View getSwitchView(View v, final int position) {
            View view = inflater.inflate(R.layout.switch_item_cell, null);
            TextView titleLabel = (TextView) view.findViewById(R.id.textView);
            titleLabel.setText(titles[position]);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            // The checked state is set before the listener is attached, so filling the row does
            // not call saveSwitch or set the flag.
            checkBox.setChecked(getSwitchValue(position));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    saveSwitch(position, checked);
                }
            });
            return view;
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public Object getItem(int i) {
            return titles[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * View type 0 is a header and 1 is a switch, matching getViewTypeCount, so the list reuses
         * header views only at header positions.
         */
        @Override
        public int getItemViewType(int position) {
            return isSectionHeader(position) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isSectionHeader(position)) {
                return getHeaderView(convertView, position);
            }
            return getSwitchView(convertView, position);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * No row is selectable as a whole; the switches still respond through their own check
         * listeners.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_setting_activity);
        // MODE_MULTI_PROCESS makes this call reload the file if another process has changed it.
        prefs = getSharedPreferences("hitmeup_prefs", Context.MODE_MULTI_PROCESS);
        // "domo_all" marks that options were already fetched or toggled; when it is present, no
        // request is made.
        if (!prefs.contains("domo_all")) {
            optionsLoader = new NotificationOptionLoader(this);
            getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        }
        listView = (ListView) findViewById(R.id.listView);
        String titles[] = getResources().getStringArray(R.array.setting_notifications);
        // The layout id given to the super constructor does not shape the rows, because getView
        // inflates its own layouts.
        adapter = new NotificationSettingAdapter(this, R.layout.switch_item_cell, titles);
        listView.setAdapter(adapter);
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

    @Override
    protected void onResume() {
        super.onResume();
    }

}
