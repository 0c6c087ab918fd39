/*
 * Covers the start page and sign-up screen. The start page buttons open the terms and the sign-up
 * screen. An empty nickname or one of 21 characters shows an error toast and starts nothing. A
 * valid nickname stores the new id and token in preferences, writes them as "id,token" only to the
 * app's files directory, subscribes the push client and opens the splash screen, which then goes
 * to the main screen.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import com.torvitro.hitmeup.settings.TermsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends AppTest {

    @Test
    public void startPageOpensSignUpAndTerms() throws Exception {
        StartPageActivity startPage = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        startPage.findViewById(R.id.button_terms).performClick();
        assertEquals(TermsActivity.class.getName(), nextStarted(startPage).getComponent().getClassName());
        startPage.findViewById(R.id.button_start).performClick();
        assertEquals(SignUpActivity.class.getName(), nextStarted(startPage).getComponent().getClassName());
    }

    @Test
    public void badNicknamesAreRefusedWithoutRequest() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.findViewById(R.id.button_signup).performClick();
        // An empty name gives the empty-name toast.
        assertEquals(app.getString(R.string.signup_toast_error_name_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) signUp.findViewById(R.id.edit_name)).setText("abcdefghijklmnopqrstu");
        signUp.findViewById(R.id.button_signup).performClick();
        assertEquals(app.getString(R.string.signup_toast_error_name_over_length), ShadowToast.getTextOfLatestToast());

        // settle() comes before the checks so that any work the clicks had started could finish.
        // Even so, no activity is started and no token is stored.
        settle();
        assertNull(shadowOf(signUp).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("hitmeup_prefs", 0).contains("auth_token"));
    }

    @Test
    public void signUpStoresSessionConnectsPushAndOpensMain() throws Exception {
        // External storage is mounted and Downloads created so that a write there would have been
        // possible. The check below shows the account file is still not written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.edit_name)).setText("Bob");
        signUp.findViewById(R.id.button_signup).performClick();
        Intent splashIntent = nextStarted(signUp);
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());

        SharedPreferences prefs = app.getSharedPreferences("hitmeup_prefs", 0);
        // 0 is the default, so any id above 0 together with a non-empty token shows sign-up stored
        // both.
        final int id = prefs.getInt("id", 0);
        String token = prefs.getString("auth_token", "");
        assertTrue(id > 0 && token.length() > 0);
        // The file format matches what SessionLaunchTest restores from the files directory.
        assertEquals(id + "," + token, new String(Files.readAllBytes(new File(app.getFilesDir(), ".hitmeup").toPath())));
        assertFalse(new File(downloads, ".hitmeup").exists());
        waitFor(new Condition() {
            public boolean holds() {
                return server.getPush().subscribers(String.valueOf(id)) == 1;
            }
        });

        // The splash screen is built from the exact intent sign-up started, and it then opens
        // MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
