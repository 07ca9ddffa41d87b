/*
 * Draws a target-style preview: a colored ring, a solid center dot and a thin white outline, all
 * centered in the view. Colors, opacity and diameter come from layout attributes in initAttributes
 * or later from setAppearance, and both push them into the three paints through updatePaints. That
 * call also invalidates, so onDraw recomputes every radius from the stored diameter, capped by
 * DotPreferences.maxShapeSize, and the current view size.
 */
package com.lornevan.tcg.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.command.DotPreferences;
import com.lornevan.tcg.R;

/**
 * A lightweight circular preview view.
 * Draws a small solid dot in the center of a ring, with a white outline.
 */
public class RingDotPreviewView extends View {

    private int ringColor = Color.BLACK;
    private int dotColor = Color.BLACK;
    private float alpha = 1f;
    private float diameter = 20f; // Diameter in dp, clamped by DotPreferences.maxShapeSize.

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RingDotPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public RingDotPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        ringPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStyle(Paint.Style.FILL);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(dpToPx(1.5f));

        if (attrs != null) {
            // Indices are positions in R.styleable.RingDotPreviewView and differ from DotPreviewView: 2 is
            // ring color, 0 dot color, 1 alpha, 3 size.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RingDotPreviewView);
            ringColor = a.getColor(2, ringColor);
            dotColor = a.getColor(0, dotColor);
            alpha = a.getFloat(1, alpha);
            // A missing or zero size attribute reads as 0 and leaves the 20dp default; a positive
            // dimension is converted back to dp before storing.
            float diameterPx = a.getDimension(3, 0f);
            if (diameterPx > 0f) {
                diameter = pxToDp(diameterPx);
            }
            a.recycle();
        }
        updatePaints();
    }

    private float pxToDp(float px) {
        return px / getResources().getDisplayMetrics().density;
    }

    private void updatePaints() {
        // Ring and dot share one opacity; the outline keeps full opacity because setting it to
        // white also resets its alpha to 255.
        int alphaInt = (int) (clamp01(alpha) * 255);
        ringPaint.setColor(ringColor);
        ringPaint.setAlpha(alphaInt);
        dotPaint.setColor(dotColor);
        dotPaint.setAlpha(alphaInt);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(dpToPx(1.5f));
        invalidate();
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * One color feeds both ring and dot, so they can differ only through layout attributes; alpha
     * is clamped when stored, and a non-positive diameter keeps the old one.
     */
    public void setAppearance(int color, float alpha, float diameter) {
        this.ringColor = color;
        this.dotColor = color;
        this.alpha = clamp01(alpha);
        if (diameter > 0) {
            this.diameter = diameter;
        }
        updatePaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float effectiveDiameterDp = Math.min(diameter, DotPreferences.maxShapeSize);
        float diameterPx = dpToPx(effectiveDiameterDp);
        float stroke = dpToPx(1.5f);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float outlineInset = stroke / 2f;

        float outlineRadius = diameterPx / 2f - outlineInset;
        float outerRadius = Math.max(0f, outlineRadius);
        // The ring is 10% of the outer diameter with a 2px floor; 20dp at density 2, if
        // maxShapeSize allows it, gives diameterPx 40, a 3px outline, outlineRadius 18.5 and
        // ringStroke 3.7.
        float ringStroke = Math.max(2f, outerRadius * 2f * 0.10f);
        ringPaint.setStrokeWidth(ringStroke);

        // Insetting by half the ring stroke puts the ring's outer edge on outerRadius: 18.5 - 1.85
        // = 16.65 in that example.
        float ringRadius = Math.max(0f, outerRadius - ringStroke / 2f);
        // The dot is 30% of outerRadius, 5.55px in that example, well inside the ring's inner edge
        // at 14.8px.
        float dotRadius = Math.max(0f, outerRadius * 0.30f);

        // The outline is drawn last so its white edge sits over the ring.
        canvas.drawCircle(cx, cy, ringRadius, ringPaint);
        canvas.drawCircle(cx, cy, dotRadius, dotPaint);
        canvas.drawCircle(cx, cy, outlineRadius, outlinePaint);
    }
}
