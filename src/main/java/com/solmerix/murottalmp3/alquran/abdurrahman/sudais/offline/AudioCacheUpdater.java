package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

// Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which need not
// be the service's current one, and writes that file as AudioCacheSaver does.
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    int notificationId() {
        return R.id.audio_update_notification;
    }

    @Override
    String cancelledAction() {
        return "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheUpdater.broadcast.CANCELLED";
    }

    @Override
    String save(Intent start) {
        String filename = start.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUDIO_CACHE_FILENAME");
        String key = start.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.KEY");
        String path = start.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.PATH");
        try {
            // The registered map comes first, then the file, else the file starts empty.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null && getFileStreamPath(filename).exists()) {
                map = AudioCacheMap.read(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            return "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            return "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheUpdater.broadcast.ERROR";
        }
    }
}
