package keyview;

import android.content.Context;

/**
 * Hot key bound to the right mouse button.
 */
public class RightMouseButton extends MouseButtonView {
    public RightMouseButton(Context context) {
        super(context, RIGHT);
    }
}
