/*
 * Draws a crosshair path onto a canvas, scaled to fit, and optionally a filled dot at the canvas
 * centre. setPath must run before draw, because styles 1 to 7 read the path and its bounds. The
 * style string passed in decides stroke width, fill mode and dot radius. draw expects the caller
 * to have saved the canvas, since the dot branch restores it to undo the scale and translate.
 */
package com.lornevan.tcg.hotkey.show.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.Serializable;

/**
 * 瞄准线渲染逻辑
 *  				支持Path的渲染和颜色
 */
public class AimRenderer implements Serializable {
    private Path path;
    private int color;
    private boolean centreDot = false;
    float scale = 1;
    RectF bounds;

    // 计算缩放比例的辅助方法
    private float computeScale(float width, float height, float canvasWidth, float canvasHeight) {
        // Taking the smaller ratio keeps the aspect ratio: extents of 20 by 20 on a 100 by 80
        // canvas give ratios 5 and 4, so 4 is used.
        float scaleX = canvasWidth / width;
        float scaleY = canvasHeight / height;
        return Math.min(scaleX, scaleY); // 保持比例
    }

    /**
     * @param strokeWidth 绘制时画笔宽度
     */
    public void draw(Context context, String aimStyle, Canvas canvas, Paint paint, float strokeWidth) {
        // 绘制十字准星
        float size = strokeWidth / 2;
        paint.setAntiAlias(true);
        paint.setColor(getColor());
        float drawBallSize = 1;
        switch (aimStyle) {
            case "_aimStyle1":
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(strokeWidth);
                // left plus right is the right edge plus a margin equal to the left one, so an
                // inset path keeps equal space on both sides; bounds from 1 to 19 give an extent
                // of 20.
                scale = computeScale(bounds.left + bounds.right, bounds.top + bounds.bottom, canvas.getWidth(), canvas.getHeight());
                canvas.scale(scale, scale);
                canvas.drawPath(path, paint);
                break;
            case "_aimStyle2":
                // 绘制空心圆描边
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(size);
                // The stroke is size wide and reaches size/2 past the path on each side, so size
                // is added to both extents and the canvas is shifted by size/2; with strokeWidth 4
                // the extents grow by 2 and the shift is 1.
                scale = computeScale(bounds.left + bounds.right + size, bounds.top + bounds.bottom + size, canvas.getWidth(), canvas.getHeight());
                canvas.scale(scale, scale);
                canvas.translate(size / 2, size / 2);
                canvas.drawPath(path, paint);
                // The dot is drawn after the restore, in unscaled pixels, so the radius is
                // multiplied by scale; size 2 at scale 4 gives radius 4.
                drawBallSize = size / 2 * scale;
                break;
            case "_aimStyle3":
            case "_aimStyle6":
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(size);
                scale = computeScale(bounds.left + bounds.right + size, bounds.top + bounds.bottom + size, canvas.getWidth(), canvas.getHeight());
                canvas.scale(scale, scale);
                canvas.translate(size / 2, size / 2);
                canvas.drawPath(path, paint);
                break;
            case "_aimStyle4":
            case "_aimStyle5":
            case "_aimStyle7":
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(size);
                scale = computeScale(bounds.left + bounds.right + size, bounds.top + bounds.bottom + size, canvas.getWidth(), canvas.getHeight());
                canvas.scale(scale, scale);
                canvas.translate(size / 2, size / 2);
                canvas.drawPath(path, paint);
                drawBallSize = size / 2 * scale;
                break;
            case "_aimStyle8":
                // 无准星，圆点大小取画笔宽度
                drawBallSize = strokeWidth;
                break;
        }
        if(centreDot) {
            // Pops the save made by the caller before drawing, dropping the scale and translate so
            // the dot sits at the true canvas centre.
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle( canvas.getWidth() / 2 ,  canvas.getHeight() / 2, drawBallSize, paint);
        }
    }

    public int getColor() {
        // An unset color of 0 is drawn as white, so fully transparent black cannot be chosen.
        if(color == 0) {
            return Color.WHITE;
        }
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPath(Path path, boolean centreDot) {
        this.path = path;
        this.centreDot = centreDot;
        this.bounds = new RectF();
        path.computeBounds(bounds, true);
    }
}
