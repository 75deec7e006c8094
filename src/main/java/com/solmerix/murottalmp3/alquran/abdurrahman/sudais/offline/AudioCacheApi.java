package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import android.support.annotation.NonNull;

// What a bound client asks of the cache; ServiceBinder.getService() hands it the service.
public interface AudioCacheApi {
    boolean enqueue(@NonNull String uri);

    boolean contains(@NonNull String uri);

    boolean delete(@NonNull String uri);

    String getPath(@NonNull String uri);

    boolean isFinished(@NonNull String uri);

    CacheItem getItem(@NonNull String uri);
}
