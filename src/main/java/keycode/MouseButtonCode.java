package keycode;

/**
 * Mouse buttons in a hot-key layout. The layout stores Windows virtual-key codes, so the mouse
 * buttons use VK_LBUTTON, VK_RBUTTON and VK_MBUTTON.
 */
public enum MouseButtonCode {
    MouseLeftClick(1),
    MouseRightClick(2),
    MouseMiddleClick(4);

    private final int code;

    MouseButtonCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
