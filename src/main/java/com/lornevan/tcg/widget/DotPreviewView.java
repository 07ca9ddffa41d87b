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
 * <p>
 * Draws a filled circle with a white outline.
 */
public class DotPreviewView extends View {

    private int color = Color.BLACK;
    private float alpha = 1f;
    private float diameter = 20f; // Diameter in dp, clamped by DotPreferences.maxShapeSize.

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public DotPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(dpToPx(1.5f));

        if (attrs != null) {
            // Indices are positions in R.styleable.DotPreviewView: 1 is read as color, 0 as alpha, 2
            // as size.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DotPreviewView);
            color = a.getColor(1, color);
            alpha = a.getFloat(0, alpha);
            // A missing or non-positive dimension keeps the 20dp default; the pixel value is
            // converted because the field is stored in dp.
            float diameterPx = a.getDimension(2, 0f);
            if (diameterPx > 0f) {
                diameter = pxToDp(diameterPx);
            }
            a.recycle();
        }
        updatePaint();
    }

    private float pxToDp(float px) {
        return px / getResources().getDisplayMetrics().density;
    }

    private void updatePaint() {
        fillPaint.setColor(color);
        // setColor also replaces the paint's alpha, so alpha must be applied after it; 0.5
        // truncates to 127.
        fillPaint.setAlpha((int) (clamp01(alpha) * 255));
        invalidate();
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * A non-positive diameter keeps the previous size; alpha is stored as given and clamped only
     * when applied to the paint.
     */
    public void setAppearance(int color, float alpha, float diameter) {
        this.color = color;
        this.alpha = alpha;
        if (diameter > 0) {
            this.diameter = diameter;
        }
        updatePaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The cap is applied at draw time, so a stored or attribute value above maxShapeSize is
        // kept but never drawn larger.
        float effectiveDiameterDp = Math.min(diameter, DotPreferences.maxShapeSize);
        // The value is halved below: 20dp at density 2 gives 40px across, a 3px stroke with 1.5px
        // inset, and a drawn radius of 18.5px, so the outline's outer edge lands at 20px.
        float diameterPx = dpToPx(effectiveDiameterDp);
        float stroke = dpToPx(1.5f);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float strokeInset = stroke / 2f;

        // Keep the stroke entirely inside view bounds to avoid clipping.
        float drawRadius = diameterPx / 2f - strokeInset;

        canvas.drawCircle(cx, cy, Math.max(0f, drawRadius), fillPaint);

        strokePaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, drawRadius, strokePaint);
    }
}
