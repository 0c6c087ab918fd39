/*
 * Base activity that ties the analytics session and the app pause timer to the visible lifecycle:
 * pausing it pauses the analytics session, submits queued events and starts App's pause timer, and
 * resuming it resumes the session and cancels that timer.
 */
package com.torvitro.hitmeup;

import android.support.v4.app.FragmentActivity;

import com.torvitro.hitmeup.api.Analytics;

/**
 * This activity pauses and resumes the analytics session.
 *
 */
public class SessionActivity extends FragmentActivity {
	
	@Override
    protected void onPause() {
        super.onPause();
        if(Analytics.getInstance().analyticsManager != null){
        	Analytics.getInstance().analyticsManager.getSessionClient().pauseSession();
        	Analytics.getInstance().analyticsManager.getEventClient().submitEvents();
        }
        
        App.startPauseTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Analytics.getInstance().analyticsManager != null){
        	 Analytics.getInstance().analyticsManager.getSessionClient().resumeSession();
        }
        App.cancelPauseTimer();
    }
}
