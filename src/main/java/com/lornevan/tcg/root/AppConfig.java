package com.lornevan.tcg.root;

/**
 * App-wide settings. The directories are filled in by MaApplication.onCreate.
 */
public class AppConfig {

    /** Extra diagnostic logging. */
    public static final boolean DEBUG = false;

    /** /data/data/&lt;package&gt; */
    public static String appDataDir;

    /** Work area of the mobile agent, under appDataDir. */
    public static String mobileAgentDir;
}
