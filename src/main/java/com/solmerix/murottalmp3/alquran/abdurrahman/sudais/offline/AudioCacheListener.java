package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import android.support.annotation.NonNull;

public interface AudioCacheListener {
    void onStatusChanged(@NonNull String key, @NonNull CacheItem.Status status);
}
