package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

// One cached URI: the name of its file in the cache directory, whether it is cached, and its
// download status and progress. Only the key, file name and cached flag are saved.
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    String filename;
    boolean cached;
    Status status = Status.READY;
    int progress;

    CacheItem(String key, String filename) {
        this.key = key;
        this.filename = filename;
    }

    // An item with no key and no file, not cached, READY.
    public static CacheItem empty() {
        return new CacheItem("", "");
    }

    public String getKey() {
        return key;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isCached() {
        return cached;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
