/*
 * Immutable record of an APK passed to the system installer. It holds the file path together with
 * the package's name, version name, version code and package name. The constructor fixes all of
 * these, and the getters only expose them.
 */
package com.lornevan.tcg.h;

/**
 * An APK handed to the system installer: its file and the package it holds.
 */
public class ApkInfo {
    private final String filePath;
    private final String name;
    private final String versionName;
    /**
     * Integer version code, unlike the display string in versionName.
     */
    private final int versionCode;
    private final String packageName;

    public ApkInfo(String filePath, String name, String versionName, int versionCode, String packageName) {
        this.filePath = filePath;
        this.name = name;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.packageName = packageName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getPackageName() {
        return packageName;
    }
}
