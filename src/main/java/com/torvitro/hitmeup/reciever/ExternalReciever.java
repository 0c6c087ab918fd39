/*
 * Forwards each non-null broadcast intent it receives, together with the receiving context, to
 * Notifications.handleIncomingMessage, which does all the handling.
 */
package com.torvitro.hitmeup.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvitro.hitmeup.util2.Notifications;

public class ExternalReciever extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Notifications.handleIncomingMessage(context, intent);
        }
    }
}
