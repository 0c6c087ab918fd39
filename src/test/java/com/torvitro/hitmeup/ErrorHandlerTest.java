/*
 * Checks how ErrorHandler.handleResponseCode sorts API responses and what side effect each kind
 * triggers. ApiClient.postJson returns the HTTP status as a plain string such as "401" on failure,
 * a body on success, and null when there is no server. The handler returns true for each error
 * case, and false for a body.
 */
package com.torvitro.hitmeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.util.ErrorHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ErrorHandlerTest extends AppTest {

    @Test
    public void unknownTokenIsHandledAsBanned() throws Exception {
        // A one-element array lets the anonymous receiver record the broadcast, since a captured
        // local cannot be reassigned.
        final boolean[] banned = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                banned[0] = true;
            }
        }, new IntentFilter("banned" + app.getPackageName()));
        String response = ApiClient.postJson("/users/myself", new JSONObject().put("auth_token", "nobody"), app);
        assertEquals("401", response);
        // A 401 both counts as handled and sends the banned broadcast, possibly later, which is
        // why the flag is polled.
        assertTrue(ErrorHandler.handleResponseCode(app, response));
        waitFor(new Condition() {
            public boolean holds() {
                return banned[0];
            }
        });
    }

    @Test
    public void serverErrorsAndNoServerShowTheirToasts() throws Exception {
        // A 5xx code shows the server-error toast.
        assertTrue(ErrorHandler.handleResponseCode(app, "503"));
        waitFor(new Condition() {
            public boolean holds() {
                return app.getString(R.string.network_error_server).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A null response stands for no reachable server and gets the generic network-error toast
        // instead.
        assertTrue(ErrorHandler.handleResponseCode(app, null));
        waitFor(new Condition() {
            public boolean holds() {
                return app.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void badRequestIsAnErrorAndABodyIsNot() throws Exception {
        // A blank nickname makes sign-up fail with 400, which counts as an error.
        String response = ApiClient.postJson("/users/sign_up", new JSONObject().put("nickname", " "), app);
        assertEquals("400", response);
        assertTrue(ErrorHandler.handleResponseCode(app, response));
        response = ApiClient.postJson("/users/sign_up", new JSONObject().put("nickname", "Zed"), app);
        // A successful sign-up returns a body, not a code, so the handler reports nothing to
        // handle.
        assertFalse(ErrorHandler.handleResponseCode(app, response));
    }
}
