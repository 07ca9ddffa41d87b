package keyview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.DeviceInfoUtil;

/**
 * A key of the hot-key overlay: its label on a translucent rounded background with a white
 * outline.
 */
public class KeyButton extends AppCompatTextView implements ActionView {
    /**
     * Horizontal room in dp kept around the label when the width is measured.
     */
    private static final int textPadding = 6;
    /**
     * 0 draws a rounded rectangle, any other value an oval.
     */
    private final int type;

    public KeyButton(Context context, String label, int type) {
        super(context);
        this.type = type;
        setSingleLine(true);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setText(label);
    }

    /**
     * Widens the params to the label when it does not fit, then builds the background for the
     * resulting size.
     */
    public void setBackground(FrameLayout.LayoutParams params) {
        int w = measureWidth(getContext(), params);
        if (w > params.width) {
            params.width = w;
        }
        GradientDrawable background = new GradientDrawable();
        background.setShape(type == 0 ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        background.setCornerRadius(Math.min(params.width, params.height) / 2f);
        background.setColor(Color.argb(153, 0, 0, 0));
        background.setStroke(DeviceInfoUtil.dpToPx(getContext(), 1), Color.WHITE);
        setBackground(background);
    }

    /**
     * Pixel width the label needs, padding included; never less than the height of the params.
     */
    public int measureWidth(Context context, FrameLayout.LayoutParams params) {
        CharSequence text = getText();
        int w = (int) Math.ceil(getPaint().measureText(text == null ? "" : text.toString()))
                + 2 * DeviceInfoUtil.dpToPx(context, textPadding);
        return Math.max(w, params.height);
    }

    @Override
    public void release() {
        setBackground((Drawable) null);
    }
}
