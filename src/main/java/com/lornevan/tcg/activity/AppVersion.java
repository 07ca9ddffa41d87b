package com.lornevan.tcg.activity;

/**
 * Product constants of this build and the splash screen's state.
 */
public final class AppVersion {
    /** Product id of this app, sent to and checked against the PC side as "product_id". */
    public static final int PRODUCT_ID_TG = 17;

    /** True while the splash screen is in front; set on its resume, cleared on its destroy. */
    private static volatile boolean splashShowing;

    private AppVersion() {
    }

    public static void setSplashShowing(boolean showing) {
        splashShowing = showing;
    }
}
