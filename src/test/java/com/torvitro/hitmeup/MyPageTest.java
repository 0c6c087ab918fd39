/*
 * Checks the my-page tab for the signed-in user. It confirms that the tab shows data set on the
 * server, and that its share and edit buttons start the right activities. The test sets up the
 * profile through the API, then has ten other users greet Mia once each, and only after that
 * stores the session and opens MainActivity. The page view belongs to the fragment tagged "tab2",
 * and its fields fill in asynchronously.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.settings.EditProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MyPageTest extends AppTest {

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsOwnProfileSharesAndEdits() throws Exception {
        JSONObject session = signUpElsewhere("Mia");
        ApiClient.postJson("/users/profile", new JSONObject().put("auth_token", session.getString("a"))
                .put("nickname", "Mia").put("hitokoto", "Hi there").put("gender_type", 2).put("country", "JP"), app);
        // Ten distinct users greet once each, so the greeting count shown should be 10.
        for (int i = 0; i < 10; i++) {
            JSONObject fan = signUpElsewhere("Fan" + i);
            ApiClient.postJson("/greetings/send", new JSONObject().put("auth_token", fan.getString("a"))
                    .put("receiver_user_id", session.getInt("i")), app);
        }
        storeSession(session);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mypage).performClick();
        // The page fragment is looked up by its tag after the tab click; its view is captured once
        // and polled until the fetched status appears.
        final View page = main.getSupportFragmentManager().findFragmentByTag("tab2").getView();
        waitFor(new Condition() {
            public boolean holds() {
                return text(page, R.id.text_comment).equals("Hi there");
            }
        });
        assertEquals("Mia", text(page, R.id.text_name));
        assertEquals(app.getString(R.string.profile_gender_female), text(page, R.id.text_gender));
        ImageView genderNotSet = (ImageView) page.findViewById(R.id.image_notset_gender);
        // The gender-not-set icon is hidden once a gender is set, but it still holds its drawable.
        assertEquals(View.GONE, genderNotSet.getVisibility());
        assertEquals(R.drawable.mypage_gender_notset, shadowOf(genderNotSet.getDrawable()).getCreatedFromResId());
        assertEquals("Japan", text(page, R.id.text_country));
        assertEquals(app.getString(R.string.profile_hey_count, 10), text(page, R.id.text_hey_count));
        assertEquals(View.VISIBLE, page.findViewById(R.id.image_ribbon_new).getVisibility());
        ImageView ribbon = (ImageView) page.findViewById(R.id.image_ribbon);
        assertEquals(View.VISIBLE, ribbon.getVisibility());
        // With 10 greetings, the ribbon uses the 00010 drawable and the new-ribbon marker is
        // visible.
        assertEquals(R.drawable.profile_ribbon_00010, shadowOf(ribbon.getDrawable()).getCreatedFromResId());
        assertEquals("Share Hit Me Up with your friends", text(page, R.id.text_share));

        page.findViewById(R.id.button_share_twitter).performClick();
        // With no Twitter app installed, the Twitter button opens its store page instead of
        // sharing.
        assertEquals("market://details?id=com.twitter.android", shadowOf(main).getNextStartedActivity().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new android.content.pm.ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        // Installing a fake Facebook package makes the Facebook button send a direct share to that
        // package.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        page.findViewById(R.id.button_share_facebook).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());

        // The edit button opens the profile editor.
        page.findViewById(R.id.button_edit).performClick();
        assertEquals(EditProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
