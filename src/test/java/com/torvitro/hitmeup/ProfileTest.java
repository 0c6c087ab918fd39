/*
 * Covers ProfileActivity as Ann views Ben's profile: which fetched fields it shows, and its greet,
 * favorite, chat, report and block actions. openProfile passes a UserProfile that holds only Ben's
 * id, and waits until the fetched name appears. Every later assertion therefore runs against data
 * loaded from the server. Results are checked against the server history, the local dao, and
 * hitmeup_prefs.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.chat.ChatActivity;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.UserProfile;
import com.torvitro.hitmeup.settings.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileTest extends ChatTestBase {

    /**
     * fromChat sets the from_chat extra, which changes what the chat button does.
     */
    private ProfileActivity openProfile(boolean fromChat) throws Exception {
        UserProfile target = new UserProfile();
        target.setId(ben.getInt("i"));
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("target_user", target).putExtra("from_chat", fromChat);
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        waitFor(new Condition() {
            public boolean holds() {
                return "Ben".equals(text(profile, R.id.text_name));
            }
        });
        return profile;
    }

    private static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFetchedProfileWithTheGenderRule() throws Exception {
        signUpAnnAndBen();
        // Ben's profile sets gender_type 1 and country FR, and Ann then greets him 50 times.
        ApiClient.postJson("/users/profile", new JSONObject().put("auth_token", ben.getString("a"))
                .put("nickname", "Ben").put("hitokoto", "Surfing").put("gender_type", 1).put("country", "FR"), app);
        for (int i = 0; i < 50; i++) {
            ApiClient.postJson("/greetings/send", new JSONObject().put("auth_token", ann.getString("a"))
                    .put("receiver_user_id", ben.getInt("i")), app);
        }
        ProfileActivity profile = openProfile(false);
        assertEquals("Surfing", text(profile, R.id.text_comment));
        assertEquals("France", text(profile, R.id.text_country));
        // The viewer's own gender decides whether Ben's gender is shown. Before Ann has a gender,
        // the cannot-show text appears; after setGender(2), the next profile opened shows male for
        // Ben's gender_type 1.
        assertEquals(app.getString(R.string.profile_gender_cannot_show), text(profile, R.id.text_gender));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.view_latestupdate).getVisibility());
        ImageView ribbon = (ImageView) profile.findViewById(R.id.image_ribbon);
        // 50 greetings select the 00050 ribbon drawable.
        assertEquals(R.drawable.profile_ribbon_00050, shadowOf(ribbon.getDrawable()).getCreatedFromResId());

        CurrentUser.getInstance().setGender(2);
        assertEquals(app.getString(R.string.profile_gender_male), text(openProfile(false), R.id.text_gender));
    }

    @Test
    public void greetsOnceFavoritesAndOpensChat() throws Exception {
        signUpAnnAndBen();
        final ProfileActivity profile = openProfile(false);
        profile.findViewById(R.id.button_greeting).performClick();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // A greeting must reach Ben's server history and also be stored locally as a
                // "Hey!" entry for Ben.
                return benHistory().contains("greeting");
            }
        });
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return contents(ben.getInt("i")).equals("Hey!|");
            }
        });
        profile.findViewById(R.id.button_greeting).performClick();
        settle();
        // A second click sends nothing more: the first inner array of "m" in the history still
        // holds one entry.
        assertEquals(1, new JSONObject(benHistory()).getJSONArray("m").getJSONArray(0).length());

        // The favorite button toggles: the first click adds Ben locally and on the server, and the
        // second click removes him locally.
        profile.findViewById(R.id.button_favorite).performClick();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return dao().isFavorite(ben.getInt("i"));
            }
        });
        assertTrue(ApiClient.postJson("/favorites/list", new JSONObject().put("auth_token", ann.getString("a"))
                .put("page", 1), app).contains("\"Ben\""));
        profile.findViewById(R.id.button_favorite).performClick();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !dao().isFavorite(ben.getInt("i"));
            }
        });

        profile.findViewById(R.id.button_chat).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Opened normally, the chat button starts ChatActivity marked as coming from a profile.
        // Opened from a chat, it just finishes, returning to that chat.
        assertTrue(chat.getBooleanExtra("from_prof", false));
        ProfileActivity fromChat = openProfile(true);
        fromChat.findViewById(R.id.button_chat).performClick();
        assertTrue(fromChat.isFinishing());
    }

    @Test
    public void reportsOnceAndBlocks() throws Exception {
        signUpAnnAndBen();
        final ProfileActivity profile = openProfile(false);
        shadowOf(profile).clickMenuItem(R.id.action_report);
        // Choosing item 1 in the report list sends the report and records a reported_ key with
        // Ben's id in preferences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return app.getSharedPreferences("hitmeup_prefs", 0).contains("reported_" + ben.getInt("i"));
            }
        });
        // A second report attempt shows the already-reported message instead of the list.
        shadowOf(profile).clickMenuItem(R.id.action_report);
        assertEquals(app.getString(R.string.chat_has_been_already_reported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(profile).clickMenuItem(R.id.action_block);
        // Confirming the block closes the profile and adds Ben's id, as a string, to the
        // blocked_users set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Condition() {
            public boolean holds() {
                return profile.isFinishing();
            }
        });
        assertTrue(app.getSharedPreferences("hitmeup_prefs", 0).getStringSet("blocked_users", null)
                .contains(String.valueOf(ben.getInt("i"))));
    }
}
