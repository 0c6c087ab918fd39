/*
 * Checks the users tab of the main screen with three signed-up users, the first of whom is logged
 * in. The list shows the logged-in user first, then the others, newest first, with a "new" ribbon
 * on a recent user. Greeting a user records a timestamp for them and disables only that row's
 * greeting button. Clicking a row opens the profile screen with that user's profile.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.settings.ProfileActivity;
import com.torvitro.hitmeup.util2.RecentTimeChecker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UsersTabTest extends AppTest {

    @Test
    public void listsMeThenOthersGreetsAndOpensProfiles() throws Exception {
        JSONObject me = signUpElsewhere("Mia");
        final JSONObject noa = signUpElsewhere("Noa");
        JSONObject oli = signUpElsewhere("Oli");
        storeSession(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.list_users);
        // Users load asynchronously and the adapter may still be null at first, so both are
        // checked before the count.
        waitFor(new Condition() {
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 3;
            }
        });
        shadowOf(list).populateItems();
        // Order is self first, then Oli (signed up last), then Noa.
        assertEquals("Mia", ((TextView) list.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        assertEquals("Oli", ((TextView) list.getChildAt(1).findViewById(R.id.text_name)).getText().toString());
        assertEquals("Noa", ((TextView) list.getChildAt(2).findViewById(R.id.text_name)).getText().toString());
        ImageView newMarker = (ImageView) list.getChildAt(1).findViewById(R.id.image_hot);
        assertEquals(View.VISIBLE, newMarker.getVisibility());
        assertEquals(R.drawable.profile_ribbon_new, shadowOf(newMarker.getDrawable()).getCreatedFromResId());

        // Row 2 is Noa. The greeting is sent asynchronously, so the test waits until a recent
        // timestamp is stored for Noa's id.
        list.getChildAt(2).findViewById(R.id.button_greeting).performClick();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return RecentTimeChecker.getRecentTimestamp(app, noa.getInt("i")) > 0;
            }
        });
        // The rows are rebuilt so the buttons reflect the new timestamp: Noa's is disabled, Oli's
        // stays enabled.
        shadowOf(list).populateItems();
        assertFalse(list.getChildAt(2).findViewById(R.id.button_greeting).isEnabled());
        assertTrue(list.getChildAt(1).findViewById(R.id.button_greeting).isEnabled());

        shadowOf(list).performItemClick(1);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The intent carries the clicked user as a serializable UserProfile under "target_user",
        // and its id is Oli's.
        assertEquals(oli.getInt("i"), ((UserProfile) profile.getSerializableExtra("target_user")).getId());
    }
}
