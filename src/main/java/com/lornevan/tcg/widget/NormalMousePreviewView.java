/*
 * Draws a scaled arrow-pointer preview: a fixed seven-point outline in unit coordinates is fitted
 * into the padded content area, filled with the chosen color and traced with a white rounded
 * stroke. setAppearance stores color, opacity and size, pushes them into both paints through
 * updatePaint and then requests a redraw. onDraw rebuilds the reused path from the current size
 * and view bounds on every pass.
 */
package com.lornevan.tcg.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class NormalMousePreviewView extends View {

    private int color = Color.BLACK;
    private float alpha = 1f;
    private float size = 20f;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public NormalMousePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public NormalMousePreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private void initPaints() {
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        updatePaint();
    }

    private void updatePaint() {
        // Apply the opacity to both fill and stroke.
        float effectiveAlpha = Math.max(0f, Math.min(1f, alpha));
        // The cast truncates, so an alpha of 0.5 gives 127, not 128.
        int alphaInt = (int) (effectiveAlpha * 255);

        // Strip existing alpha from color, then apply our effective alpha
        int baseColor = color & 0x00FFFFFF;
        // The color's own alpha byte is replaced, so only the alpha field decides fill opacity;
        // color 0x80FF0000 with alpha 1 becomes 0xFFFF0000.
        int alphaColor = (alphaInt << 24) | baseColor;
        fillPaint.setColor(alphaColor);

        // Stroke uses same alpha as fill
        strokePaint.setAlpha(alphaInt);
    }

    /**
     * A non-positive size keeps the previous one; alpha is stored raw and clamped only when
     * applied to the paints.
     */
    public void setAppearance(int color, float alpha, float size) {
        this.color = color;
        this.alpha = alpha;
        if (size > 0) {
            this.size = size;
        }
        updatePaint();
        // updatePaint does not invalidate, so this call is what schedules the redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        float availableWidth = w - paddingLeft - paddingRight;
        float availableHeight = h - paddingTop - paddingBottom;

        // Padding that takes up the whole width or height leaves nothing to draw.
        if (availableWidth <= 0 || availableHeight <= 0) return;

        // Use the stored size, but fit in available space
        float targetSizePx = dpToPx(size);

        // Constraint by height
        float maxHeight = availableHeight;
        float naturalHeight = 1.12f;
        // The shape spans only 1.0 unit tall, so dividing by 1.12 makes the drawn arrow about 89%
        // of the limiting height; 20dp at density 2 is 40px, giving scale 35.7 and an arrow 35.7px
        // tall.
        float scaleBasedOnHeight = Math.min(targetSizePx, maxHeight) / naturalHeight;

        // Constraint by width to ensure it fits horizontally
        float naturalWidth = 0.74f;
        float maxWidth = availableWidth;
        // The width limit wins only in a narrow area: at 100px wide, 100 / 0.74 is about 135, so
        // the height-based 35.7 is kept.
        float scale = Math.min(scaleBasedOnHeight, maxWidth / naturalWidth);

        // Guard against zero scale
        if (scale <= 0) return;

        float strokePx = dpToPx(1.5f);
        strokePaint.setStrokeWidth(strokePx);

        // Center the drawing within the available content area
        float drawingWidth = naturalWidth * scale;
        float drawingHeight = 1.0f * scale;

        // Centering uses the scaled extents of 0.74 by 1.0 units, placing the arrow in the middle
        // of the padded area rather than the whole view.
        float startX = paddingLeft + (availableWidth - drawingWidth) / 2f;
        float startY = paddingTop + (availableHeight - drawingHeight) / 2f;

        // Normal mouse coordinates (0-1 normalized) - classic arrow
        // (x, y)
        float[][] pts = {
                {0.00f, 0.00f}, // Tip
                {0.00f, 1.00f}, // Bottom
                {0.25f, 0.72f}, // Notch
                {0.34f, 0.98f}, // Tail Bottom
                {0.58f, 0.88f}, // Tail Right
                {0.40f, 0.55f}, // Tail Top
                {0.74f, 0.55f}  // Side Right
        };

        // The path field is reused across draws, so it is cleared before the new outline is added.
        path.reset();
        // Move to start
        path.moveTo(startX + pts[0][0] * scale, startY + pts[0][1] * scale);
        for (int i = 1; i < pts.length; i++) {
            path.lineTo(startX + pts[i][0] * scale, startY + pts[i][1] * scale);
        }
        // Closing joins the last point back to the tip so the stroke traces every edge.
        path.close();

        canvas.drawPath(path, fillPaint);
        // The stroke is drawn after the fill so the white line stays on top of the fill edge.
        canvas.drawPath(path, strokePaint);
    }
}
