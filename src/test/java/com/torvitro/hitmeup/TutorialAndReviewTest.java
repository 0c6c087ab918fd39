/*
 * Tests the full-screen tutorial, the review prompt and the country lookup. The tutorial gets its
 * image ids, the last-page button drawable and a name as intent extras. It moves forward on footer
 * clicks, shows the last-page button on the final image, and finishes with RESULT_OK after one
 * more click or a swipe past the end. Missing or invalid extras make it finish at once with
 * RESULT_CANCELED. The review prompt is asked six times in a row with scripted answers, and its
 * show/skip pattern is recorded.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.torvitro.hitmeup.settings.TutorialFullScreenActivity;
import com.torvitro.hitmeup.util2.CountryLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.ReviewDialogFragment;
import app.prefs.PrefsHelper;

public class TutorialAndReviewTest extends AppTest {

    private TutorialFullScreenActivity tutorial(Intent intent) {
        return Robolectric.buildActivity(TutorialFullScreenActivity.class, intent).setup().get();
    }

    /**
     * The keys are "images", "lastbutton" and "name". A null array still sets the "images" extra,
     * just with no value.
     */
    private Intent tutorialIntent(int[] images, int lastButton, String name) {
        return new Intent(app, TutorialFullScreenActivity.class).putExtra("images", images)
                .putExtra("lastbutton", lastButton).putExtra("name", name);
    }

    @Test
    public void tutorialPagesToTheEndAndRefusesBadExtras() {
        int[] images = {R.drawable.tutorial_1st_00, R.drawable.tutorial_1st_01, R.drawable.tutorial_1st_02};
        TutorialFullScreenActivity screen = tutorial(tutorialIntent(images, R.drawable.tutorial_1st_btn_03, "t"));
        ImageView footer = (ImageView) screen.findViewById(R.id.image_footer);
        // The footer shows the arrow until the last image is reached. After two clicks the pager
        // is at index 2, the third and last image, and the footer shows the lastbutton drawable.
        assertEquals(R.drawable.tutorial_common_btn_arrow, shadowOf(footer.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.view_footer).performClick();
        screen.findViewById(R.id.view_footer).performClick();
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(R.drawable.tutorial_1st_btn_03, shadowOf(footer.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.view_footer).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        TutorialFullScreenActivity swiped = tutorial(tutorialIntent(images, R.drawable.tutorial_1st_btn_03, "t"));
        ((ViewPager) swiped.findViewById(R.id.viewPager)).setCurrentItem(3);
        assertTrue(swiped.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(swiped).getResultCode());

        // The four rejected cases are: no extras at all, a lastbutton of 0, an empty name, and a
        // null image array.
        Intent[] bad = {
            new Intent(app, TutorialFullScreenActivity.class),
            tutorialIntent(images, 0, "t"),
            tutorialIntent(images, R.drawable.tutorial_1st_btn_03, ""),
            tutorialIntent(null, R.drawable.tutorial_1st_btn_03, "t"),
        };
        for (Intent intent : bad) {
            TutorialFullScreenActivity refused = tutorial(intent);
            assertTrue(refused.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        }
    }

    @Test
    public void reviewPromptFollowsItsScheduleUntilDeclined() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        boolean[] shown = new boolean[6];
        for (int i = 0; i < shown.length; i++) {
            ReviewDialogFragment dialog = ReviewDialogFragment.newInstance("Hit Me Up", 2);
            // Each call uses a new fragment with its own tag, so the outcome depends only on what
            // the prompt has stored before, not on an earlier fragment.
            shown[i] = dialog.showIfDue(activity, activity.getSupportFragmentManager(), "review" + i);
            if (shown[i]) {
                activity.getSupportFragmentManager().executePendingTransactions();
                // The only two prompts shown are answered "later" on call 1 and "never" on call 3.
                // The pattern below then shows it on calls 1 and 3 and never again after "never".
                int button = i == 1 ? R.id.button_later : R.id.button_never;
                ShadowDialog.getLatestDialog().findViewById(button).performClick();
            }
        }
        assertEquals("[false, true, false, true, false, false]", java.util.Arrays.toString(shown));
        assertFalse(PrefsHelper.getOptOut(PrefsHelper.getPreferences(activity)));
        // The latest dialog's title is the review_title string with the app name filled in.
        assertEquals(app.getString(R.string.review_title, "Hit Me Up"),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_title)).getText().toString());
    }

    @Test
    public void countriesAreLookedUpByCode() {
        // A known code returns an entry whose value is the country name, and an unknown code
        // returns null.
        assertEquals("Japan", CountryLoader.findCountry(app, "JP").value);
        assertNull(CountryLoader.findCountry(app, "XX"));
    }
}
