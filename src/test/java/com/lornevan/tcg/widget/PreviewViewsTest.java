/*
 * Renders DotPreviewView into a bitmap under Robolectric's native graphics mode, where drawing
 * produces real pixels, and checks the colour and alpha set through its attributes.
 */
package com.lornevan.tcg.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.lornevan.tcg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewViewsTest {

    /**
     * Measures the view at exactly sizePx in both directions, lays it out at the origin and draws
     * it into a new ARGB_8888 bitmap, so any pixel can then be read back.
     */
    private static Bitmap draw(View view, int sizePx) {
        view.measure(View.MeasureSpec.makeMeasureSpec(sizePx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(sizePx, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, sizePx, sizePx);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void dotPreviewDrawsTheColourAndAlphaOfItsAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dotColor, "#ff0000")
                .addAttribute(R.attr.dotAlpha, "0.5")
                .build();
        DotPreviewView view = new DotPreviewView(activity, attrs);

        // Reads the centre of an 80×80 drawing, at (40, 40).
        int centre = draw(view, 80).getPixel(40, 40);

        // Only the RGB bits are compared here; alpha is checked on its own below.
        assertEquals(Color.RED & 0xffffff, centre & 0xffffff);
        // An alpha of 0.5 gives 0.5 × 255 = 127.5, which the drawn pixel holds as 127.
        assertEquals(127, Color.alpha(centre));
    }
}
