/*
 * Checks how the splash screen handles a stored session at launch. One case stores a session for a
 * user with 201 favorites and expects the splash screen to open the main screen, subscribe to
 * push, register with the server and copy every favorite into the local database. The other case
 * shows that an account file in the shared Downloads folder is ignored, while the same "id,token"
 * content in the app's own files directory is restored as the session.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class SessionLaunchTest extends AppTest {

    /**
     * The launch counts as done only when the splash screen has started MainActivity, the user's
     * push channel has exactly one subscriber and the server returns a register id for that user.
     */
    private void assertLaunchOpensMainAndSubscribes(final int id) throws Exception {
        // what App.onCreate does when a session is stored
        app.connectPusher();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        waitFor(new Condition() {
            public boolean holds() {
                return server.getPush().subscribers(String.valueOf(id)) == 1 && server.registerId(id) != null;
            }
        });
    }

    @Test
    public void storedSessionSyncsFavoritesAndOpensMain() throws Exception {
        JSONObject me = signUpElsewhere("Carol");
        JSONObject friend = null;
        // more than the two pages of 100 that the splash screen once stopped at
        for (int i = 0; i < 201; i++) {
            friend = signUpElsewhere("Dan" + i);
            ApiClient.postJson("/favorites/add", new JSONObject().put("auth_token", me.getString("a"))
                    .put("favorite_user_id", friend.getInt("i")), app);
        }
        storeSession(me);

        assertLaunchOpensMainAndSubscribes(me.getInt("i"));
        ChatDao dao = new ChatDao(DatabaseHelper.getInstance(app).getReadableDatabase());
        // `friend` holds the last of the 201 users added, so this passes only if favorites beyond
        // the first 200 were synced.
        assertTrue(dao.isFavorite(friend.getInt("i")));
    }

    @Test
    public void sessionOnlyInTheAppsAccountFileIsRestored() throws Exception {
        JSONObject me = signUpElsewhere("Eve");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The account file holds the user id and the auth token joined by a comma.
        byte[] account = (me.getInt("i") + "," + me.getString("a")).getBytes();
        // a file that any other app may write is not taken as the session
        Files.write(new File(downloads, ".hitmeup").toPath(), account);
        app.connectPusher();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With only the Downloads copy present, launch goes to the start page and no token is
        // written to preferences.
        assertEquals(StartPageActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertFalse(app.getSharedPreferences("hitmeup_prefs", 0).contains("auth_token"));

        // The same bytes in the app's files directory are accepted, and the token then appears in
        // preferences.
        Files.write(new File(app.getFilesDir(), ".hitmeup").toPath(), account);
        assertLaunchOpensMainAndSubscribes(me.getInt("i"));
        assertNotNull(app.getSharedPreferences("hitmeup_prefs", 0).getString("auth_token", null));
    }
}
