/*
 * Opens a settings screen chosen by the SettingType in the "settings" extra. BLOCK and
 * NOTIFICATION start the blocked-users or notification activity on top of this one. SETTINGS puts
 * a SettingFragment into R.id.settings_view. Any other type only shows the empty parent layout.
 */
package com.torvitro.hitmeup.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.torvitro.hitmeup.R;
import com.torvitro.hitmeup.SessionActivity;
import com.torvitro.hitmeup.list.BlockedUsersListActivity;

/**
 * 設定関連の機能を処理するクラス
 */
public class SettingActivity extends SessionActivity {

    /**
     * Passed by callers in the "settings" extra; onCreate acts only on BLOCK, NOTIFICATION and
     * SETTINGS, so SHARE and WITHDRAW show nothing here.
     */
    public enum SettingType {
        SHARE,
        BLOCK,
        SETTINGS,
        NOTIFICATION,
        WITHDRAW
    }

    public void openNotificationSettings() {
        startActivity(new Intent(this, NotificationSettingActivity.class));
    }

    public void openBlockedUsers() {
        startActivity(new Intent(this, BlockedUsersListActivity.class));
    }

    public void openInformation() {
        startActivity(new Intent(this, InformationActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_parent);
        Intent intent = getIntent();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SettingType type = (SettingType) intent.getSerializableExtra("settings");

        switch (type){
            case BLOCK:
                // This activity stays underneath with no fragment added, so Back from the started
                // screen returns here.
                openBlockedUsers();
                break;
            case NOTIFICATION:
                openNotificationSettings();
                break;
            case SETTINGS:
                Fragment fragment = new SettingFragment();
                // The "setting_fragment" tag lets the fragment manager find this fragment by that
                // name later.
                ft.replace(R.id.settings_view, fragment, "setting_fragment");
                ft.commit();
                break;
            default:
                break;
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()){
            // The up arrow acts as Back.
            case android.R.id.home:
                handled = true;
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


}
