package keyview;

/**
 * Entry types of a hot-key layout. name() is the key used in the layout text, so the spelling
 * must stay as the PC writes it.
 */
public enum HotKeyType {
    DEFAULT,
    DIRECTION,
    MACRO,
    CONTINUOUS_CLICK,
    SMART_CASTING,
    CANCEL_SMART_CASTING,
    CUSTOM_SLIDE,
    AIM,
    FIRE,
    VIEWING_ANGLE,
    MOUSE_INCREMENTAL,
    RIGHT_MOUSE_CLICK_MOVE,
    SLIDE,
    SLIDE_PERSPECTIVEL,
    VIRAIM,
    SLIDE_ATTACK,
    PINCH_ZOOM,
    ROULETTE_SELECTION
}
