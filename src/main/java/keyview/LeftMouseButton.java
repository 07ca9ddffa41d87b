package keyview;

import android.content.Context;

/**
 * Hot key bound to the left mouse button.
 */
public class LeftMouseButton extends MouseButtonView {
    public LeftMouseButton(Context context) {
        super(context, LEFT);
    }
}
