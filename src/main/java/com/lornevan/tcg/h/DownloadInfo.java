package com.lornevan.tcg.h;

/**
 * A download handed to the system DownloadManager, known by the id it returned.
 */
public class DownloadInfo {
    private final long id;

    public DownloadInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
