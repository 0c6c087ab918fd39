/*
 * Hosts three tab fragments (user list, chat list, my page) that are all added to one container
 * and then shown or hidden, so each keeps its view while another is visible. Tab buttons,
 * fragments and tags are matched by array index. Each resume reloads the own profile through
 * SelfLoadTask. Its onLoaded callback refreshes the user list and may offer a profile-editing
 * dialog. A tutorial starts on create while its flag is set.
 */
package com.torvitro.hitmeup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.torvitro.hitmeup.alert.RecommendProfileDialog;
import com.torvitro.hitmeup.list.ChatListFragment;
import com.torvitro.hitmeup.list.HimajinListFragment;
import com.torvitro.hitmeup.loader.SelfLoadTask;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.settings.EditProfileActivity;
import com.torvitro.hitmeup.settings.MyPageFragment;
import com.torvitro.hitmeup.settings.SettingActivity;
import com.torvitro.hitmeup.util2.TutorialPrefs;

/**
 * The main screen: the users, chats and my page tabs. The three fragments stay added and one is
 * shown at a time.
 */
public class MainActivity extends SessionActivity implements View.OnClickListener, SelfLoadTask.SelfLoadListener {

    /**
     * Request code that onActivityResult matches to clear the tutorial flag.
     */
    private static final int REQUEST_TUTORIAL = 1;

    /**
     * Index i of tabButtons belongs to tabs[i] and to the tag "tab"+i, in the order users, chats,
     * my page.
     */
    private final int[] tabButtons = {R.id.tab_users, R.id.tab_chats, R.id.tab_mypage};
    private Fragment[] tabs = new Fragment[3];
    private View chatBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        chatBadge = findViewById(R.id.image_chat_badge);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            findViewById(tabButtons[i]).setOnClickListener(this);
            // After recreation the fragment manager has already restored the tagged fragments, so
            // they are reused instead of being added to the container a second time.
            tabs[i] = manager.findFragmentByTag("tab" + i);
            if (tabs[i] == null) {
                tabs[i] = i == 0 ? new HimajinListFragment() : i == 1 ? new ChatListFragment() : new MyPageFragment();
                transaction.add(R.id.view_tab_content, tabs[i], "tab" + i);
            }
        }
        // commitNow attaches the fragments at once, before showTab hides all but the first.
        transaction.commitNow();
        // Always opens on the users tab, also after recreation.
        showTab(0);

        if (TutorialPrefs.getRequireTutorial(this)) {
            TutorialPrefs.startTutorial(this, REQUEST_TUTORIAL);
        }
    }

    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            if (i == index) {
                transaction.show(tabs[i]);
            } else {
                transaction.hide(tabs[i]);
            }
            // Each button's selected state mirrors the fragment shown; for example, showTab(1)
            // selects only tab_chats.
            findViewById(tabButtons[i]).setSelected(i == index);
        }
        transaction.commitNow();
        invalidateOptionsMenu();
    }

    public void setChatBadgeVisible(boolean visible) {
        chatBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // A view whose id is not among the three tab buttons changes nothing.
        for (int i = 0; i < tabButtons.length; i++) {
            if (view.getId() == tabButtons[i]) {
                showTab(i);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            intent.putExtra("settings", SettingActivity.SettingType.SETTINGS);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a tutorial finished with RESULT_OK clears the flag. Backing out leaves the flag
        // set, so the tutorial starts again at the next onCreate.
        if (requestCode == REQUEST_TUTORIAL && resultCode == RESULT_OK) {
            TutorialPrefs.setRequireTutorial(this, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        new SelfLoadTask(this, CurrentUser.getInstance(), this).execute();
    }

    /**
     * With the own profile loaded, the users tab lists it first, and a profile that still has a
     * stock comment or no name is recommended for editing.
     */
    @Override
    public void onLoaded() {
        ((HimajinListFragment) tabs[0]).reload();
        CurrentUser user = CurrentUser.getInstance();
        // A negative result from checkRecommendProfile means no recommendation. A finishing
        // activity gets no dialog either.
        if (isFinishing() || RecommendProfileDialog.checkRecommendProfile(this, user.getHitokoto(), user.getName()) < 0) {
            return;
        }
        final RecommendProfileDialog dialog = new RecommendProfileDialog();
        // commitAllowingStateLoss still adds the dialog after state was saved.
        // executePendingTransactions runs the add at once, before the button listeners below are
        // set.
        getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The positive choice closes the dialog and opens the profile editor; the negative
                // one only closes it.
                startActivity(new Intent(MainActivity.this, EditProfileActivity.class));
            }
        });
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
