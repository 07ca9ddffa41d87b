/*
 * Draws a mouse icon for a hot key, sized to the shorter side of the view. The icon is a
 * translucent black disc with a white outline, a rounded body split into two buttons, and a wheel.
 * The button passed in at construction is filled white. Subclasses pass LEFT, MIDDLE or RIGHT to
 * choose that part. The paints, the path and the rectangle are created once and reused on every
 * draw, and release only resets the body path.
 */
package keyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import app.util.DeviceInfoUtil;

/**
 * A mouse drawn on a translucent disc, with one button filled in white.
 */
abstract class MouseButtonView extends View implements ActionView {
    /**
     * A value other than these three fills no part of the mouse.
     */
    static final int LEFT = 0, MIDDLE = 1, RIGHT = 2;

    private final int button;
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path body = new Path();
    /**
     * Within each onDraw it holds the body bounds first and then the wheel bounds.
     */
    private final RectF rect = new RectF();

    MouseButtonView(Context context, int button) {
        super(context);
        this.button = button;
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(Color.argb(153, 0, 0, 0));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(DeviceInfoUtil.dpToPx(context, 1));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // There is nothing to draw before layout gives the view a size.
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = linePaint.getStrokeWidth();

        // Same disc as the KeyButton background, so mouse keys match the other keys.
        canvas.drawCircle(cx, cy, size / 2f - stroke / 2f, backPaint);
        // The radius is inset by half the stroke, so the outline stays inside the view.
        canvas.drawCircle(cx, cy, size / 2f - stroke / 2f, linePaint);

        // Body 0.4 x 0.6 of the disc, split into two buttons above 45% of its height.
        rect.set(cx - size * 0.2f, cy - size * 0.3f, cx + size * 0.2f, cy + size * 0.3f);
        float corner = size * 0.2f;
        // For a 100 px view, the body is 40 x 60 px around the centre, with 20 px corners, and it
        // splits 27 px below its top.
        float splitY = rect.top + rect.height() * 0.45f;
        body.reset();
        body.addRoundRect(rect, corner, corner, Path.Direction.CW);

        canvas.save();
        // Clipping to the rounded body keeps the filled button from painting past the corners.
        canvas.clipPath(body);
        if (button == LEFT) {
            canvas.drawRect(rect.left, rect.top, cx, splitY, fillPaint);
        } else if (button == RIGHT) {
            canvas.drawRect(cx, rect.top, rect.right, splitY, fillPaint);
        }
        // Removes the clip before the outlines are drawn, so they appear in full.
        canvas.restore();
        canvas.drawPath(body, linePaint);
        canvas.drawLine(rect.left, splitY, rect.right, splitY, linePaint);
        canvas.drawLine(cx, rect.top, cx, splitY, linePaint);

        // The wheel sits on the split between the two buttons.
        float wheelTop = rect.top + rect.height() * 0.12f;
        float wheelBottom = rect.top + rect.height() * 0.32f;
        rect.set(cx - size * 0.04f, wheelTop, cx + size * 0.04f, wheelBottom);
        // For a 100 px view, the wheel is 8 px wide and runs from 7.2 to 19.2 px below the body
        // top. It is filled with the disc color unless MIDDLE, so it covers the divider line
        // beneath it.
        canvas.drawRoundRect(rect, size * 0.04f, size * 0.04f, button == MIDDLE ? fillPaint : backPaint);
        canvas.drawRoundRect(rect, size * 0.04f, size * 0.04f, linePaint);
    }

    @Override
    public void release() {
        // Only the path is cleared; the next onDraw rebuilds it.
        body.reset();
    }
}
