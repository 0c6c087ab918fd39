/*
 * Drives the profile editor through its screen to check four things: input checks, saving, avatar
 * upload, and the unsaved-changes prompt on back. Each test first calls open(), which stores a
 * fresh session and seeds CurrentUser with a name and the stock status before building the
 * activity. The screen therefore starts with exactly those values. fill() then types into both
 * fields and presses OK. Results are read back from toasts, from whether the activity is
 * finishing, and from the server's view of the user fetched by myself().
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvitro.hitmeup.alert.TextAlertDialog;
import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.settings.EditProfileActivity;
import com.torvitro.hitmeup.settings.SelectCountryActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditProfileTest extends AppTest {

    /**
     * Session JSON of the signed-up user; its "a" value is sent as auth_token by myself().
     */
    private JSONObject me;
    private EditProfileActivity edit;

    /**
     * CurrentUser must be seeded before the activity is built, because the edit fields are filled
     * from it at setup, as the first assertion of the validation test shows.
     */
    private void open() throws Exception {
        me = signUpElsewhere("Mia");
        storeSession(me);
        CurrentUser.getInstance().setName("Mia");
        CurrentUser.getInstance().setHitokoto("What's up:)");
        edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
    }

    /**
     * Both fields are always overwritten before the OK click, so each call tests one complete name
     * and status pair rather than an edit of the previous one.
     */
    private void fill(String name, String comment) {
        ((EditText) edit.findViewById(R.id.edit_name)).setText(name);
        ((EditText) edit.findViewById(R.id.edit_comment)).setText(comment);
        edit.findViewById(R.id.view_ok).performClick();
    }

    /**
     * Returns the raw body of the myself request; tests parse it as JSON, where "a" holds the
     * saved name, "h" the status and "au" the avatar URL.
     */
    private String myself() throws Exception {
        return ApiClient.postJson("/users/myself", new JSONObject().put("auth_token", me.getString("a")), app);
    }

    @Test
    public void refusesBadFieldsAndClosesWhenUnchanged() throws Exception {
        open();
        assertEquals("Mia", ((TextView) edit.findViewById(R.id.edit_name)).getText().toString());
        // An empty name is rejected with its own toast even though the status is valid.
        fill("", "Hi");
        assertEquals(app.getString(R.string.editprofile_dialog_message_error_name_empty), ShadowToast.getTextOfLatestToast());
        // A status of a single space counts as empty, so blank input is judged after trimming or
        // by content rather than by raw length.
        fill("Mia", " ");
        assertEquals(app.getString(R.string.editprofile_dialog_message_error_status_empty), ShadowToast.getTextOfLatestToast());
        // This name is 21 characters long and is rejected as too long.
        fill("abcdefghijklmnopqrstu", "Hi");
        assertEquals(app.getString(R.string.editprofile_dialog_message_error_name_over_length), ShadowToast.getTextOfLatestToast());
        // new char[41] is 41 NUL characters; replace turns them into 41 'c' characters, one past
        // the accepted status length.
        fill("Mia", new String(new char[41]).replace('\0', 'c'));
        assertEquals(app.getString(R.string.editprofile_dialog_message_error_status_over_length), ShadowToast.getTextOfLatestToast());
        // These values are the same ones open() seeded, so nothing has changed and OK simply
        // closes the screen without any request.
        fill("Mia", "What's up:)");
        assertTrue(edit.isFinishing());
    }

    @Test
    public void savesAfterTheGenderWarning() throws Exception {
        open();
        fill("Mila", "Reading books");
        // Keeps the last TextAlertDialog among the fragments; if none was shown, warning stays
        // null and the click below throws.
        TextAlertDialog warning = null;
        for (Fragment fragment : edit.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TextAlertDialog) {
                warning = (TextAlertDialog) fragment;
            }
        }
        // Pressing the negative button of the warning continues with the save rather than
        // cancelling it.
        warning.negativeButton.performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return edit.isFinishing();
            }
        });
        assertEquals("Mila", CurrentUser.getInstance().getName());
        // Besides the in-memory CurrentUser, the new name must also be written to the nickname key
        // in hitmeup_prefs.
        assertEquals("Mila", app.getSharedPreferences("hitmeup_prefs", 0).getString("nickname", null));
        JSONObject saved = new JSONObject(myself());
        assertEquals("Mila", saved.getString("a"));
        assertEquals("Reading books", saved.getString("h"));
    }

    @Test
    public void genderAndCountryAreSavedWithoutWarning() throws Exception {
        open();
        ((Spinner) edit.findViewById(R.id.spinner_gender)).setSelection(1);
        // Idling the main looper lets the spinner deliver its selection callback before the
        // country is picked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        edit.findViewById(R.id.view_country).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(SelectCountryActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class, pick.intent).setup().get();
        ListView list = (ListView) countries.findViewById(R.id.list_country);
        int japan = 0;
        // Linear search for the JP row; if no row matches, getItem runs past the end and the test
        // fails there.
        while (!"JP".equals(((com.torvitro.hitmeup.model.NamedValue) list.getAdapter().getItem(japan)).name)) {
            japan++;
        }
        shadowOf(list).performItemClick(japan);
        assertEquals("JP", shadowOf(countries).getResultIntent().getStringExtra("code"));
        // Feeds the picker's own result intent back to the editor, which is how the "code" extra
        // reaches it.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("JP - Japan", ((TextView) edit.findViewById(R.id.text_country)).getText().toString());

        // Changing only gender and country saves straight away; no warning dialog has to be
        // dismissed.
        edit.findViewById(R.id.view_ok).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return edit.isFinishing();
            }
        });
        JSONObject saved = new JSONObject(myself());
        assertEquals(1, saved.getInt("gender_type"));
        assertEquals("JP", saved.getString("country"));
    }

    @Test
    public void avatarIsPickedConfirmedAndUploaded() throws Exception {
        open();
        // The storage permission is granted first so the icon click opens the gallery picker
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.image_icon).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // A 300x200 solid green bitmap is written as PNG into the cache dir, and its file Uri is
        // returned as the gallery pick.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        File file = new File(app.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The dialog shown after the pick is a confirmation, and its positive button starts the
        // upload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // Polls the server until the avatar URL points at the local test server, meaning
                // the upload finished and was stored.
                return new JSONObject(myself()).getString("au").startsWith("http://localhost");
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return app.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() throws Exception {
        open();
        ((EditText) edit.findViewById(R.id.edit_comment)).setText("Only the comment");
        // With only the comment changed, back still opens a confirmation dialog, and its negative
        // button keeps the screen open.
        edit.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Changed");
        // Once the name also differs, back shows the not-saved message, and its positive button
        // discards the edits and finishes.
        edit.onBackPressed();
        assertEquals(app.getString(R.string.message_editprofile_is_notsave),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
    }
}
