/*
 * Entry screen for users who have not signed up, offering sign-up and the terms page. onCreate
 * closes it at once when CurrentUser already holds a positive id and a non-empty token. Otherwise
 * setupViews inflates the layout and sends both button taps to onClick.
 */
package com.torvitro.hitmeup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.torvitro.hitmeup.api.Analytics;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.settings.TermsActivity;

public class StartPageActivity extends FragmentActivity implements View.OnClickListener {

    private void setupViews() {
        setContentView(R.layout.activity_startpage);

        // send event to analytics
        Analytics.trackEvent("show_startup_view");

        // hide action bar
        getActionBar().hide();

        findViewById(R.id.button_start).setOnClickListener(this);

        findViewById(R.id.button_terms).setOnClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
        case R.id.button_start:
            // move to signup page
            Analytics.trackEvent("tap_startup_button");

            // Opens SignUpActivity without finishing this screen, so Back from sign-up returns
            // here.
            Intent signupIntent = new Intent(StartPageActivity.this, SignUpActivity.class);
            startActivity(signupIntent);
            break;

        case R.id.button_terms:
            // show terms & privacy policy
            Intent termsIntent = new Intent(StartPageActivity.this, TermsActivity.class);
            // Terms open on top of this screen, which stays in the back stack as well.
            startActivity(termsIntent);
            break;

        default:
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Same signed-up check as SignUpActivity.onCreate, so neither screen shows once a session
        // is loaded.
        if (CurrentUser.getInstance().getId() > 0
                && !TextUtils.isEmpty(CurrentUser.getInstance().getAuthToken()))
        {
            // already signed up.
            finish();
        }
        else
        {
            // initialize views
            setupViews();
        }
    }
}
