package keyview;

import android.content.Context;

/**
 * Hot key bound to the middle mouse button.
 */
public class MiddleMouseButton extends MouseButtonView {
    public MiddleMouseButton(Context context) {
        super(context, MIDDLE);
    }
}
