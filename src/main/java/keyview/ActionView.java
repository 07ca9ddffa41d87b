package keyview;

/**
 * A hot-key view that holds resources to free once it is removed from the overlay.
 */
public interface ActionView {
    void release();
}
