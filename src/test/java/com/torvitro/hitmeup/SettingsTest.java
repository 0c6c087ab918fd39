/*
 * Drives the settings screens in Robolectric and checks what each one stores or starts. The main
 * settings list has two checkboxes that write preference flags, followed by rows that open the
 * notification, block-list and information screens. Notification options are loaded into
 * preferences before they can be toggled. Unblocking a user updates the screen, the local set, the
 * preferences file and the server's list. The information screen opens terms and a feedback mail
 * and deletes the account, first with a token the server refuses and then with a valid one.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.list.BlockedUsersListActivity;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.settings.InformationActivity;
import com.torvitro.hitmeup.settings.NotificationSettingActivity;
import com.torvitro.hitmeup.settings.SctaActivity;
import com.torvitro.hitmeup.settings.SettingActivity;
import com.torvitro.hitmeup.settings.TermsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTest {

    private SharedPreferences prefs() {
        return app.getSharedPreferences("hitmeup_prefs", 0);
    }

    /**
     * The SettingType is passed as the "settings" extra. For BLOCK and NOTIFICATION the activity
     * starts the matching screen on its own, as the last test step checks.
     */
    private SettingActivity settings(SettingActivity.SettingType type) {
        return Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class).putExtra("settings", type)).setup().get();
    }

    @Test
    public void settingsStoreTogglesAndOpenTheirScreens() throws Exception {
        SettingActivity settings = settings(SettingActivity.SettingType.SETTINGS);
        ListView list = (ListView) settings.findViewById(R.id.settings_list_view);
        shadowOf(list).populateItems();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox)).performClick();
        ((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox)).performClick();
        // Both keys are read with a default of true, so false can only come from a stored value,
        // meaning each click wrote the flag off.
        assertFalse(prefs().getBoolean("sound_toggle", true));
        assertFalse(prefs().getBoolean("vibration_toggle", true));
        // List rows 2, 3 and 4 follow the two checkbox rows, and each opens the screen at the same
        // position in this array.
        Class<?>[] screens = {NotificationSettingActivity.class, BlockedUsersListActivity.class, InformationActivity.class};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(i + 2);
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(BlockedUsersListActivity.class.getName(), shadowOf(settings(SettingActivity.SettingType.BLOCK))
                .getNextStartedActivity().getComponent().getClassName());
        assertEquals(NotificationSettingActivity.class.getName(), shadowOf(settings(SettingActivity.SettingType.NOTIFICATION))
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationOptionsAreFetchedOnceAndToggled() throws Exception {
        storeSession(signUpElsewhere("Mia"));
        NotificationSettingActivity screen = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        // The options arrive asynchronously, so the test waits until both the first and the last
        // known keys are in preferences before building the rows.
        waitFor(new Condition() {
            public boolean holds() {
                return prefs().contains("domo_all") && prefs().contains("chat_fav");
            }
        });
        ListView list = (ListView) screen.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        // Row 2 is the chat_all option, which starts checked. Unchecking it stores false and also
        // sets require_post_notification_options, so the change can be posted to the server later.
        CheckBox chatAll = (CheckBox) list.getChildAt(2).findViewById(R.id.checkBox);
        assertTrue(chatAll.isChecked());
        chatAll.performClick();
        assertFalse(prefs().getBoolean("chat_all", true));
        assertTrue(prefs().getBoolean("require_post_notification_options", false));
    }

    @Test
    public void blockedUsersAreListedAndUnblocked() throws Exception {
        JSONObject me = signUpElsewhere("Mia");
        JSONObject ann = signUpElsewhere("Ann");
        JSONObject bob = signUpElsewhere("Bob");
        storeSession(me);
        for (JSONObject blocked : new JSONObject[]{bob, ann}) {
            ApiClient.postJson("/blocks/add", new JSONObject().put("auth_token", me.getString("a"))
                    .put("blocked_user_id", blocked.getInt("i")), app);
        }
        // Both ids are also put in the local block set so the test can check that each unblock
        // removes its id there.
        prefs().edit().putStringSet("blocked_users", new HashSet<String>(Arrays.asList(
                String.valueOf(ann.getInt("i")), String.valueOf(bob.getInt("i"))))).commit();
        ActivityController<BlockedUsersListActivity> screen = Robolectric.buildActivity(BlockedUsersListActivity.class).setup();
        // Bob first, then, after the screen is built again as on rotation, Ann
        for (final int left : new int[]{1, 0}) {
            final ListView list = (ListView) screen.get().findViewById(android.R.id.list);
            waitFor(new Condition() {
                public boolean holds() {
                    // Rows load asynchronously, also after recreate, so the list is polled until
                    // it has one more row than will remain.
                    return list.getAdapter().getCount() == left + 1;
                }
            });
            shadowOf(list).performItemClick(0);
            // Confirming the dialog's positive button is what unblocks the user. Clicking the row
            // only opens the dialog.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(new Condition() {
                public boolean holds() {
                    return list.getAdapter().getCount() == left;
                }
            });
            if (left > 0) {
                screen.recreate();
            }
        }
        assertTrue(prefs().getStringSet("blocked_users", null).isEmpty());
        // SharedPreferences can report a change before its XML file is rewritten, so the file
        // itself is polled until Ann's id is gone from it.
        final File stored = new File(app.getDataDir(), "shared_prefs/hitmeup_prefs.xml");
        final String annEntry = "<string>" + ann.getInt("i") + "</string>";
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains(annEntry);
            }
        });
        // The server's own block list must be empty too, which shows each unblock was also sent as
        // a request.
        assertEquals("{\"u\":[]}", ApiClient.postJson("/blocks/list", new JSONObject().put("auth_token", me.getString("a")), app));
    }

    @Test
    public void informationOpensTermsFeedbackAndDeletesTheAccount() throws Exception {
        final JSONObject me = signUpElsewhere("Mia");
        storeSession(me);
        final InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
        ListView list = (ListView) info.findViewById(R.id.listView);
        shadowOf(list).performItemClick(0);
        assertEquals(TermsActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        // The feedback mail body must end with the user's id on its own line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("ID:" + me.getInt("i") + "\n"));

        // a first try that the server refuses, then a second one
        CurrentUser.getInstance().setAuthToken("expired");
        shadowOf(list).performItemClick(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The private progressHud field is read by reflection: once it is null, the refused
        // request has finished. The screen must still be open afterwards.
        waitFor(new Condition() {
            public boolean holds() {
                return ReflectionHelpers.getField(info, "progressHud") == null;
            }
        });
        assertFalse(info.isFinishing());
        CurrentUser.getInstance().setAuthToken(me.getString("a"));
        shadowOf(list).performItemClick(2);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Too busy");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return info.isFinishing();
            }
        });
        // A successful delete finishes the screen, opens sign-up and removes the stored token.
        assertEquals(SignUpActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("auth_token"));
        // The old token no longer works on the server, and postJson returns the status "401".
        assertEquals("401", ApiClient.postJson("/users/myself", new JSONObject().put("auth_token", me.getString("a")), app));
    }

    @Test
    public void webPagesLoad() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // Each page activity loads a fixed URL into its WebView.
        assertEquals("https://terms.example/term-ios.html",
                shadowOf((android.webkit.WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        SctaActivity scta = Robolectric.buildActivity(SctaActivity.class).setup().get();
        assertEquals("https://terms.example/scta.html",
                shadowOf((android.webkit.WebView) scta.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
