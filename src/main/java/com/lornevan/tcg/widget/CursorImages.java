package com.lornevan.tcg.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.command.DotPreferences;

/**
 * The floating cursor image, drawn like the preview of the style chosen in the shape settings:
 * "cursor_style" 0 dot, 1 ring with a dot, anything else the arrow.
 */
public class CursorImages {

    /**
     * The size is capped by DotPreferences.maxShapeSize so the image fits the cursor window. The
     * arrow's tip is at the top-left corner, where the window is anchored for that style.
     */
    public static Drawable load(Context context) {
        SharedPreferences pf = context.getSharedPreferences("ap_preferences", Context.MODE_PRIVATE);
        int style = pf.getInt("cursor_style", 0);
        int color;
        float alpha;
        float sizeDp;
        if (style == 0) {
            color = DotPreferences.getDotColor(context);
            alpha = DotPreferences.getDotAlpha(context);
            sizeDp = DotPreferences.getDotSize(context);
        } else if (style == 1) {
            color = DotPreferences.getRingColor(context);
            alpha = DotPreferences.getRingAlpha(context);
            sizeDp = DotPreferences.getRingSize(context);
        } else {
            color = DotPreferences.getNormalColor(context);
            alpha = DotPreferences.getNormalAlpha(context);
            sizeDp = DotPreferences.getNormalSize(context);
        }
        float density = context.getResources().getDisplayMetrics().density;
        float sizePx = Math.min(sizeDp, DotPreferences.maxShapeSize) * density;
        int side = Math.max(1, Math.round(sizePx));
        int alphaInt = (int) (Math.max(0f, Math.min(1f, alpha)) * 255);
        float stroke = 1.5f * density;

        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(stroke);
        float c = side / 2f;
        // As in the previews, the outline stays inside the bounds.
        float outlineRadius = Math.max(0f, sizePx / 2f - stroke / 2f);

        if (style == 0) {
            // DotPreviewView: filled circle with a white outline.
            fillPaint.setColor(color);
            fillPaint.setAlpha(alphaInt);
            canvas.drawCircle(c, c, outlineRadius, fillPaint);
            canvas.drawCircle(c, c, outlineRadius, outlinePaint);
        } else if (style == 1) {
            // RingDotPreviewView: ring 10% of the diameter wide, dot 30% of the radius.
            float ringStroke = Math.max(2f, outlineRadius * 2f * 0.10f);
            Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(ringStroke);
            ringPaint.setColor(color);
            ringPaint.setAlpha(alphaInt);
            fillPaint.setColor(color);
            fillPaint.setAlpha(alphaInt);
            canvas.drawCircle(c, c, Math.max(0f, outlineRadius - ringStroke / 2f), ringPaint);
            canvas.drawCircle(c, c, outlineRadius * 0.30f, fillPaint);
            canvas.drawCircle(c, c, outlineRadius, outlinePaint);
        } else {
            // NormalMousePreviewView: the classic arrow, 1.0 high in a 1.12 budget, 0.74 wide.
            fillPaint.setColor((alphaInt << 24) | (color & 0x00FFFFFF));
            outlinePaint.setStrokeJoin(Paint.Join.ROUND);
            outlinePaint.setStrokeCap(Paint.Cap.ROUND);
            outlinePaint.setAlpha(alphaInt);
            float scale = (side - stroke) / 1.12f;
            float start = stroke / 2f;
            float[][] pts = {
                    {0.00f, 0.00f}, // Tip
                    {0.00f, 1.00f}, // Bottom
                    {0.25f, 0.72f}, // Notch
                    {0.34f, 0.98f}, // Tail Bottom
                    {0.58f, 0.88f}, // Tail Right
                    {0.40f, 0.55f}, // Tail Top
                    {0.74f, 0.55f}  // Side Right
            };
            Path path = new Path();
            path.moveTo(start + pts[0][0] * scale, start + pts[0][1] * scale);
            for (int i = 1; i < pts.length; i++) {
                path.lineTo(start + pts[i][0] * scale, start + pts[i][1] * scale);
            }
            path.close();
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, outlinePaint);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
