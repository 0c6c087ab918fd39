/*
 * Keeps at most one progress HUD on screen through a static reference, dismissing any visible one
 * before showing another. showLockedHud sets a flag that stays set until unlockAndDismissHud
 * dismisses a visible HUD. showHud leaves the flag as it is, so a HUD shown while the flag is set
 * is locked too.
 */
package com.torvitro.hitmeup.util2;

import android.content.Context;

import com.walnutlabs.android.ProgressHUD;

public class ProgressHudManager {

    private static ProgressHUD hud = null;
    // A locked HUD is only dismissed by unlockAndDismissHud()
    private static boolean hudLocked = false;

    public static void dismissUnlockedHud() {
        if ((hud != null) && hud.isShowing()) {
            if (!hudLocked) {
                hud.dismiss();
                hud = null;
            }
        }
    }

    public static void showHud(Context context) {
        if ((hud != null) && hud.isShowing()) {
            hud.dismiss();
            hud = null;
        }

        hud = ProgressHUD.show(context, null, true, false, null);
    }

    public static void unlockAndDismissHud() {
        if ((hud != null) && hud.isShowing()) {
            hud.dismiss();
            hud = null;
            // The lock is cleared only when a HUD is visible, so calling this with no HUD showing
            // leaves the lock in place.
            hudLocked = false;
        }
    }

    public static void showLockedHud(Context context) {
        if ((hud != null) && hud.isShowing()) {
            hud.dismiss();
            hud = null;

        }
        hudLocked = true;
        hud = ProgressHUD.show(context, null, true, false, null);
    }
}
