/*
 * Loads a drawable by resource id through ContextCompat, which works across API levels.
 */
package com.torvitro.hitmeup.util2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class DrawableUtils {

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }
}
