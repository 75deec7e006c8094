package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Cached items keyed by URI. The map is concurrent because the saver, loader and updater read and
// write it off the main thread.
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface MapDeleteListener {
        void onDeleted(@Nullable String key, @Nullable String path, boolean success);
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    AudioCacheListener statusListener;
    MapDeleteListener deleteListener;

    public AudioCacheMap(@Nullable MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Nullable
    private CacheItem find(@Nullable String uri) {
        return (uri != null ? items.get(uri) : null);
    }

    // Items are created on first use by the setters below.
    @NonNull
    private CacheItem obtain(@NonNull String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri, "");
            items.put(uri, item);
        }
        return item;
    }

    public boolean hasItem(@Nullable String uri) {
        return (find(uri) != null);
    }

    public boolean isCached(@Nullable String uri) {
        CacheItem item = find(uri);
        return (item != null && item.cached);
    }

    @NonNull
    public CacheItem getItem(@Nullable String uri) {
        CacheItem item = find(uri);
        return (item != null ? item : CacheItem.empty());
    }

    // A map has no context, so downloads go to the public music folder.
    @NonNull
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    // Empty when the URI is unknown or has no file name yet.
    @NonNull
    public String getPath(@Nullable String uri) {
        CacheItem item = find(uri);
        if (item == null || item.filename == null || item.filename.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    // The last segment of the URI's path; a number goes before the extension while another key
    // holds that name.
    @NonNull
    public String makeFilename(@NonNull String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");
        String result = name;
        for (int n = 1; isTaken(result, uri); ++n) {
            result = base + n + extension;
        }
        return result;
    }

    private boolean isTaken(@NonNull String filename, @NonNull String uri) {
        for (CacheItem item : items.values()) {
            if (!item.key.equals(uri) && filename.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    public void setFilename(@NonNull String uri, @Nullable String filename) {
        obtain(uri).filename = filename;
    }

    public void setCached(@NonNull String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public void setProgress(@NonNull String uri, int progress) {
        obtain(uri).progress = progress;
    }

    // The listener hears every call, also one that leaves the status as it was, since the service
    // marks the map dirty from it.
    public void setStatus(@NonNull String uri, @NonNull CacheItem.Status status) {
        obtain(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    // Adds the items of other that this map lacks; a shared key takes other's item unless only
    // this map's item is cached. A replaced item's file, when it differs, is deleted.
    public void merge(@NonNull AudioCacheMap other) {
        for (CacheItem theirs : other.items.values()) {
            final CacheItem mine = items.get(theirs.key);
            if (mine == null || theirs.cached || !mine.cached) {
                items.put(theirs.key, theirs);
                if (mine != null && mine.cached && mine.filename != null && !mine.filename.equals(theirs.filename)) {
                    final String path = new File(getDirectory(), mine.filename).getAbsolutePath();
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (deleteListener != null) {
                                    deleteListener.onDeleted(mine.key, path, success);
                                }
                            }
                        }).execute(path);
                    }
                }
            }
        }
    }

    // The saved form, shared by the saver, loader and updater: a JSON array of each item's key,
    // file name and cached flag in the app's private file.
    void write(@NonNull Context context, @NonNull String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject object = new JSONObject();
            object.put("key", item.key);
            object.put("filename", item.filename);
            object.put("cached", item.cached);
            array.put(object);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Throws FileNotFoundException when there is no such file. A read item is DOWNLOADED when
    // cached, else READY.
    @NonNull
    static AudioCacheMap read(@NonNull Context context, @NonNull String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("key"), object.optString("filename"));
            item.cached = object.optBoolean("cached");
            item.status = (item.cached ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY);
            map.items.put(item.key, item);
        }
        return map;
    }
}
