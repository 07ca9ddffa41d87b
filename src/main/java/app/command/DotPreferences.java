/*
 * Stores and reads how each of the three cursor styles (dot, ring and normal) looks: its colour,
 * its alpha and its size in dp, all in one private SharedPreferences file. Each style keeps its
 * three values under keys made of the style prefix plus "_color", "_alpha" or "_size". A getter
 * falls back to black, fully opaque and 20 dp when its key has never been written. A setter always
 * writes all three values of a style in one edit.
 */
package app.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Colour, alpha (0..1) and size (dp) of the three cursor styles, stored in "ap_preferences" next
 * to "cursor_style".
 */
public abstract class DotPreferences {
    private static final String PREFS_NAME = "ap_preferences";

    /**
     * These defaults apply per key, so a style that has never been saved reads as black, opaque
     * and 20 dp.
     */
    private static final int DEFAULT_COLOR = Color.BLACK;
    private static final float DEFAULT_ALPHA = 1f;
    /**
     * The default of 20 dp sits below the 25 dp in maxShapeSize.
     */
    private static final float DEFAULT_SIZE = 20f;

    /** The largest size preset; the previews and the cursor window are never drawn larger. */
    public static float maxShapeSize = 25f;

    /**
     * The file is looked up on every call rather than kept in a field, so any Context works,
     * including a short-lived one.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The prefix must match the getters' key prefixes; for example "ring" writes ring_color,
     * ring_alpha and ring_size, which getRingColor, getRingAlpha and getRingSize read.
     */
    private static void setStyle(Context context, String prefix, int color, float alpha, float sizeDp) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // the getters see the new style immediately.
        prefs(context).edit()
                .putInt(prefix + "_color", color)
                .putFloat(prefix + "_alpha", alpha)
                .putFloat(prefix + "_size", sizeDp)
                .apply();
    }

    public static int getDotColor(Context context) {
        return prefs(context).getInt("dot_color", DEFAULT_COLOR);
    }

    public static float getDotAlpha(Context context) {
        return prefs(context).getFloat("dot_alpha", DEFAULT_ALPHA);
    }

    public static float getDotSize(Context context) {
        return prefs(context).getFloat("dot_size", DEFAULT_SIZE);
    }

    public static void setDotStyle(Context context, int color, float alpha, float sizeDp) {
        setStyle(context, "dot", color, alpha, sizeDp);
    }

    public static int getRingColor(Context context) {
        return prefs(context).getInt("ring_color", DEFAULT_COLOR);
    }

    public static float getRingAlpha(Context context) {
        return prefs(context).getFloat("ring_alpha", DEFAULT_ALPHA);
    }

    public static float getRingSize(Context context) {
        return prefs(context).getFloat("ring_size", DEFAULT_SIZE);
    }

    public static void setRingStyle(Context context, int color, float alpha, float sizeDp) {
        setStyle(context, "ring", color, alpha, sizeDp);
    }

    public static int getNormalColor(Context context) {
        return prefs(context).getInt("normal_color", DEFAULT_COLOR);
    }

    public static float getNormalAlpha(Context context) {
        return prefs(context).getFloat("normal_alpha", DEFAULT_ALPHA);
    }

    public static float getNormalSize(Context context) {
        return prefs(context).getFloat("normal_size", DEFAULT_SIZE);
    }

    public static void setNormalStyle(Context context, int color, float alpha, float sizeDp) {
        setStyle(context, "normal", color, alpha, sizeDp);
    }
}
