package keyview;

/**
 * Tag set on every view the hot-key overlay adds, so it can find its own views again.
 */
public enum ButtonTag {
    DEFAULT,
    LEFT_MOUSE,
    MIDDLE_MOUSE,
    RIGHT_MOUSE,
    VIR_AIM
}
