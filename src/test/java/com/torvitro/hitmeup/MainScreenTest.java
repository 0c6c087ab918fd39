/*
 * Covers MainActivity on start-up: the one-time tutorial, the settings menu, and the prompt that
 * recommends editing a stock profile. Each test first stores a session, then builds MainActivity.
 * Tutorial and prompt state live across activity instances, since a second MainActivity behaves
 * differently from the first. The last test calls RecommendProfileDialog.checkRecommendProfile
 * directly to pin down its counting schedule.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.torvitro.hitmeup.alert.RecommendProfileDialog;
import com.torvitro.hitmeup.settings.EditProfileActivity;
import com.torvitro.hitmeup.settings.SettingActivity;
import com.torvitro.hitmeup.settings.TutorialFullScreenActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainScreenTest extends AppTest {

    @Test
    public void tutorialRunsOnFirstLaunchOnlyAndMenuOpensSettings() throws Exception {
        storeSession(signUpElsewhere("Mia"));
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first launch must start the tutorial for a result.
        ShadowActivity.IntentForResult tutorial = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(TutorialFullScreenActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        // Returning RESULT_OK records the tutorial as seen, so the second instance below starts
        // nothing for a result.
        shadowOf(first).receiveResult(tutorial.intent, Activity.RESULT_OK, null);

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivityForResult());

        second.findViewById(R.id.tab_mypage).performClick();
        // The settings menu item is clicked after switching to the my-page tab.
        shadowOf(second).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(second).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // The "settings" extra picks which SettingActivity screen opens.
        assertEquals(SettingActivity.SettingType.SETTINGS, settings.getSerializableExtra("settings"));
    }

    @Test
    public void stockProfileIsRecommendedForEditingAfterSignUp() throws Exception {
        JSONObject session = signUpElsewhere("Mia");
        storeSession(session);
        // as sign-up leaves it
        app.getSharedPreferences("hitmeup_prefs", 0).edit().putInt("recommend_profile_dialog", 3).commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog is added as a fragment, possibly after setup returns, so the test polls the
        // fragment list.
        waitFor(new Condition() {
            public boolean holds() {
                for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof RecommendProfileDialog) {
                        return true;
                    }
                }
                return false;
            }
        });
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecommendProfileDialog) {
                ((RecommendProfileDialog) fragment).positiveButton.performClick();
            }
        }
        // Other activities may be started before the editor, so started intents are drained until
        // EditProfileActivity appears or none are left.
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(EditProfileActivity.class.getName()));
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void recommendScheduleCountsChecksForStockOrNamelessProfiles() throws Exception {
        Context context = app;
        String stock = "What's up:)";
        // With the stock status, the first two checks return -1 and the third returns 0. The
        // result depends on earlier calls, not only on the arguments.
        assertEquals(-1, RecommendProfileDialog.checkRecommendProfile(context, stock, "Mia"));
        assertEquals(-1, RecommendProfileDialog.checkRecommendProfile(context, stock, "Mia"));
        assertEquals(0, RecommendProfileDialog.checkRecommendProfile(context, stock, "Mia"));
        // An empty name with a custom status follows the same -1, -1, 0 schedule.
        assertEquals(-1, RecommendProfileDialog.checkRecommendProfile(context, "Own words", ""));
        assertEquals(-1, RecommendProfileDialog.checkRecommendProfile(context, "Own words", ""));
        assertEquals(0, RecommendProfileDialog.checkRecommendProfile(context, "Own words", ""));
        // A named profile with a custom status is never recommended for editing: four checks all
        // return -1.
        for (int i = 0; i < 4; i++) {
            assertEquals(-1, RecommendProfileDialog.checkRecommendProfile(context, "Own words", "Mia"));
        }
    }
}
