/*
 * Draws one anti-aliased filled circle in the colour given at construction, centred in the view.
 */
package com.torvitro.hitmeup.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A filled circle of one colour, drawn behind a profile icon.
 */
public class AvatarView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AvatarView(Context context, int color) {
        super(context);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side, so a 100x60 view gets radius 30 centred at (50,
        // 30).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
