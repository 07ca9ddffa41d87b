package app.command;

import com.lornevan.tcg.R;

/**
 * Styleable attribute arrays of the cursor preview views.
 */
public abstract class StyleAttrIds {
    /** DotPreviewView: [0] dotAlpha, [1] dotColor, [2] dotSize. */
    public static final int[] colorAttrs = R.styleable.DotPreviewView;
    /** RingDotPreviewView: [0] dotColor, [1] ringAlpha, [2] ringColor, [3] ringSize. */
    public static final int[] sizeAttrs = R.styleable.RingDotPreviewView;
}
