/*
 * Keeps one current cache map of downloaded audio, keyed by source URI, and hands downloading,
 * saving, loading and per-file updates to separate worker services, then reacts to the local
 * broadcasts those services send back. Commands come in through onStartCommand actions or through
 * the AudioCacheApi methods on a bound instance, and both end in download, delete, saveCache or
 * loadCache. Maps are exchanged with the workers by cache filename through a static registry:
 * startSave registers the map before starting the saver, and the loader receiver reads loaded maps
 * from it. A counter of started downloads keeps the service in the foreground, and every finish,
 * cancel or error lowers it, saving any changes and leaving the foreground once it reaches zero.
 * Two timestamps, stamped on status changes and on completed saves, decide whether the map needs
 * saving.
 */
package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unused", "WeakerAccess"})

public class AudioCacheService extends Service implements AudioCacheApi {
    // Registry of cache maps by cache filename, shared by all instances because it is static, and
    // so still reachable after a service instance is destroyed. putCacheMap creates it on first
    // use, so it stays null until then. It is a ConcurrentHashMap, which rejects null values, so
    // putCacheMap removes the entry instead of storing null.
    private static Map<String, AudioCacheMap> cacheMaps;
    // Each receiver field is null while unregistered; onCreate registers only when the field is
    // null, and onDestroy unregisters and resets it, so a receiver is never registered twice.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Every result and status leaves this service through this in-process broadcast manager; it is
    // assigned in onCreate.
    LocalBroadcastManager broadcastManager;
    // Name of the cache file that cacheMap belongs to, empty until switchCache sets it. SAVE_CACHE
    // and LOAD_CACHE fall back to it when the intent has no FILENAME, and download sends it to the
    // downloader so replies can be matched against it as isCurrent.
    String currentFilename = "";
    private long lastUpdateTime;
    private long lastSaveTime;
    // Wall-clock time the running save began; it is copied to lastSaveTime only when the saver
    // reports SAVED for the same filename.
    private long saveStartTime;
    // Filename of the save in progress, empty when none. startSave ignores a second request for
    // this same name, and the saver receiver ignores replies for any other name.
    private String savingFilename;
    // Filename of the load in progress, empty when none; loadCache skips a request for this same
    // name, and loader replies for other names are ignored for cancel and error.
    private String loadingFilename;
    // A cache filename to load once the current save ends; the saver receiver loads and clears it
    // on SAVED, CANCELLED or ERROR, and loadCache clears it when it starts loading that name
    // itself.
    private String queuedFilename = "";

    // If set, receives every status change after it has been broadcast.
    private AudioCacheListener externalListener;
    // Number of downloads started by download() that have not yet ended; every end handler lowers
    // it, clamps it at zero, and at zero saves changes and leaves the foreground.
    private int activeDownloads;
    private NotificationManager notificationManager;
    // Built once and reused, so every progress update changes the same foreground notification
    // rather than creating a new one.
    private NotificationCompat.Builder notificationBuilder;
    // URIs with a download in flight. Every removal path sets it back to null once it is empty,
    // and addPending recreates it, so null and empty mean the same thing to isPending.
    private Set<String> pendingDownloads;

    // Receives the outcome of deletions the map performs: success becomes a DELETED broadcast,
    // failure an ERROR broadcast carrying a message with the path. It is attached to each map this
    // service makes current.
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDeleted(@Nullable String key, @Nullable String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // Created at construction, before onCreate runs; onCreate replaces it only if it is null or
    // the shared EMPTY map, and then attaches the status listener.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // Returns null for a null or empty filename, before any map has been registered, or when
    // nothing is registered under that name.
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    // A null map removes the entry; a null or empty filename is ignored entirely. For example,
    // putCacheMap("a", m) then putCacheMap("a", null) leaves nothing under "a".
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    // Reads the flag "notfound_" plus the filename from the private preferences file
    // "AudioCacheService"; an empty filename yields false. The filename must not be null, since
    // its length is read before any check.
    static boolean isNotFound(@NonNull Context context, String filename) {
        boolean result = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    // Sets the same flag that isNotFound reads; apply writes it in the background. Null or empty
    // filenames are ignored, and nothing in this class clears the flag.
    private static void markNotFound(@NonNull Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Stamping lastUpdateTime here is what makes hasChanges true after any status change, so each
    // change marks the map as needing a save. Its identity is also how onDestroy finds registered
    // maps that still point back at this instance.
    private AudioCacheListener statusListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(@NonNull String key, @NonNull CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatus(key, status);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    // Every bind gets a new ServiceBinder built around this instance; bound clients reach the
    // AudioCacheApi methods through it.
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // Returning true asks the system to call onRebind when clients bind again after all have
    // unbound.
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // On API 26 and later a channel must exist before a notification on it can be shown, so the
    // "audio_cache" channel used by getNotificationBuilder is created here at low importance,
    // hidden on the lock screen, with no badge, lights or vibration.
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }

        // The status listener must be attached before any status change, otherwise changes would
        // neither be broadcast nor counted by hasChanges.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Downloader replies for any download, including ones started for other cache files; the
        // receiver decides per event whether it applies to the current map.
        if (downloaderReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.DOWNLOADED");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.DOWNLOADING");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.PROGRESS");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.CANCELLED");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, ifilter);
        }

        if (saverReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheSaver.broadcast.SAVED");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheSaver.broadcast.CANCELLED");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheSaver.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, ifilter);
            // Cleared when the receiver is registered so no leftover name can block startSave or
            // swallow saver replies.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.LOADED");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.CANCELLED");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, ifilter);
            // Cleared for the same reason, so loadCache is not blocked by a leftover name.
            loadingFilename = "";
        }

        // Replies from AudioCacheUpdater, which records finished downloads into cache files other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheUpdater.broadcast.SAVED");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheUpdater.broadcast.CANCELLED");
            ifilter.addAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheUpdater.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, ifilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Receivers are unregistered first so no worker reply reaches this instance while it is being
    // torn down; saveIfChanged must run before cacheMap is cleared, because it saves that map
    // under currentFilename.
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are detached from the current map and from every registered map that still
        // carries them, because those maps stay reachable through the static registry after the
        // service is gone, and must not call back into it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        // The API methods check cacheMap for null, so after this they return "", false or
        // CacheItem.empty() instead of touching a map.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Expects a non-null intent with an action, since both are dereferenced without checks.
    // START_NOT_STICKY means the system does not recreate the service after its process is killed
    // unless another start request arrives.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;
        String action = intent.getAction();

        if (action.equals("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra the current cache file is used; for example, currentFilename
            // "main" and no extra saves "main". If both are empty, saveCache does nothing.
            String filename = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the save always starts; with it, only when a status changed
            // after the last completed save began.
            if (!intent.getBooleanExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.ONLY_IF_CHANGED", false) ||
                    hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; loadCache ignores an empty name and a repeat of the
            // load already running.
            String filename = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            loadCache(filename);
        } else if (action.equals("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download is dropped, so a request that could not start, for
            // example with no network, gives the caller no reply from here.
            download(
                    intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.action.DELETE")) {
            // The boolean result is dropped here as well; success or failure of the deletion
            // itself arrives later as a DELETED or ERROR broadcast.
            delete(intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI"));
        }

        return result;
    }

    // Both times are wall-clock milliseconds; a status change stamps lastUpdateTime, a finished
    // save stamps lastSaveTime with the time it started, so the map is dirty until a save that
    // started after the latest change completes.
    private boolean hasChanges() {
        return (lastUpdateTime > lastSaveTime);
    }

    // With an empty currentFilename startSave does nothing, so nothing is saved before a cache
    // file has been chosen.
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    // Requires a non-empty filename and a map, and skips a request for the filename already being
    // saved. The map is registered under the filename before the saver starts, because the intent
    // carries only the name. A new name while one save runs becomes savingFilename, so the first
    // save's reply is then ignored; for example, saving "a" then "b" leaves only the "b" reply
    // acted on. ContextCompat.startForegroundService uses startForegroundService on API 26 and
    // later and startService below.
    private void startSave(@Nullable String filename, @Nullable final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent si = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, map);
                    si.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME", filename);
                    savingFilename = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, si);
                }
            }
        }
    }

    // Built lazily and then reused; callers set the content text and progress before each build.
    // As an ongoing, alert-once notification it stays in place and does not sound again on each
    // update.
    @UiThread
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    // Backed by an ArraySet, so adding a URI that is already pending leaves the set unchanged.
    private void addPending(@NonNull String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    // Returns true when the URI is already pending, when it is cached and its file exists, or when
    // a new download was started; returns false when there is no map, the URI is null or empty, or
    // no network is available. For example, with overwrite false, a cached URI whose file still
    // exists is marked READY and answered with ALREADY_IN_CACHE without any network, while a
    // cached URI whose file is gone falls through and is downloaded again.
    public boolean download(@NonNull final String uri, boolean overwrite, boolean autoplay, @Nullable PendingIntent followOnAction) {
        // Checked first so a repeated request neither starts a second download nor raises the
        // counter twice.
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && cacheMap.isCached(uri)) {
                String localFile = cacheMap.getPath(uri);

                if (new File(localFile).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);

                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI", uri);
                    notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TO_PATH", localFile);
                    broadcastManager.sendBroadcast(notificationIntent);
                    return true;
                }
            }

            // The network is checked only when a download is actually needed, so answers from the
            // cache work offline.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                // Creating the directory is harmless when it already exists; its result is not
                // checked.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();

                // The filename is stored in the map before the intent is built, so getPath(uri)
                // below returns the new target path.
                String filename = cacheMap.makeFilename(uri);
                cacheMap.setFilename(uri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI", uri);
                intent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUTOPLAY", autoplay);
                // Replies echo this name back as AUDIO_CACHE_FILENAME, which
                // FileDownloaderReceiver compares with currentFilename to tell whether the
                // download belongs to the current map or must be written into another cache file.
                intent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (followOnAction != null) {
                    intent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUTOPLAY_INTENT", followOnAction);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.OVERWRITE", false);

                // A response of type text/html is listed as unacceptable for an audio file.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The counter goes up and the service enters the foreground only for a download
                // that is started, since only a download's end brings them down again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every started download calls startForeground with the same id, so a single
                // notification stands for all running downloads.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);
                // The URI becomes pending only after the start request, and it stays pending until
                // a downloader or updater end event removes it.
                addPending(uri);
                return true;
            }
        }

        return false;
    }

    // Sent when a cached file was deleted, with the key under FROM_URI and the removed path under
    // TO_PATH.
    void broadcastDeleted(@Nullable String key, @Nullable String localFile) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.DELETED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI", key);
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TO_PATH", localFile);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    // Sent when a download has been recorded; listeners get the source under FROM_URI and the
    // local path under TO_PATH.
    void broadcastDownloaded(@Nullable String key, @Nullable String localFile) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.DOWNLOADED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI", key);
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TO_PATH", localFile);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    // Used for cancelled loads and saves, so the key sent under FILENAME is a cache filename, not
    // a URI.
    void broadcastCancelled(@NonNull String key) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.CANCELLED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME", key);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    // The status travels as its enum name, so receivers can turn it back with
    // CacheItem.Status.valueOf; the key goes under FILE.
    void broadcastStatus(@NonNull String key, @NonNull CacheItem.Status status) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.STATUS_CHANGE");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.STATUS", status.name());
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILE", key);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    // Shares its action with broadcastErrorMessage but carries an empty FILE and no ERROR_MESSAGE,
    // so listeners can tell a general failure from one about a specific key only by these extras.
    void broadcastError() {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(notificationIntent);
    }

    // Tells listeners that a cache file was loaded, or merged into the current map, under
    // FILENAME.
    void broadcastLoaded(@NonNull String filename) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.LOADED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    // Ignores a null or empty name and a request for the load already running. Clearing a matching
    // queuedFilename keeps the saver receiver from loading the same file a second time when its
    // save ends.
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(i);

                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    // If no map is registered under the filename, a new empty map becomes current, is registered,
    // and its contents are requested from the loader; the data arrives later through LOADED.
    // Otherwise the registered map becomes current with both listeners attached and, when merge is
    // set, the previous current map merged into it, unless they are the same instance.
    // currentFilename changes in both cases, which is what the loader receiver compares its
    // replies against.
    void switchCache(@NonNull String filename, boolean merge) {
        final AudioCacheMap tempMap = getCacheMap(filename);

        if (tempMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            tempMap.deleteListener = mapListener;
            tempMap.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null && tempMap != cacheMap) {
                    tempMap.merge(cacheMap);
                }
            }
            cacheMap = tempMap;
        }

        currentFilename = filename;
    }

    void saveCache(@Nullable String filename) {
        startSave(filename, cacheMap);
    }

    // False for a null key and whenever no download is pending, since the set is null then.
    boolean isPending(@Nullable String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    // AudioCacheApi
    @Override
    public boolean enqueue(@NonNull String uri) {
        return download(uri, false, false, null);
    }

    // Reports the map's cached flag only; it does not check that the local file still exists.
    @Override
    public boolean contains(@NonNull String uri) {
        return (cacheMap != null && cacheMap.isCached(uri));
    }

    // Returns true whenever the URI is cached in the current map, even though the file is deleted
    // in the background and may fail; returns false with no map, a null or empty URI, no network,
    // or an uncached URI. A file that is already gone is simply marked uncached and READY with no
    // broadcast. The callback uses the map captured here, so if another cache becomes current
    // before the deletion finishes, the entry is still updated in the map it came from.
    @Override
    public boolean delete(@NonNull final String uri) {
        boolean result = false;

        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable()) {
            if (cacheMap.isCached(uri)) {
                final String localPath = cacheMap.getPath(uri);
                final AudioCacheMap map = cacheMap;
                // A cached entry with an empty path is left as it is, yet the method still returns
                // true.
                if (localPath != null && localPath.length() > 0) {
                    if (new File(localPath).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    map.setCached(uri, false);
                                    map.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, localPath);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        }).execute(localPath);
                    } else {
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    // Returns "" when no map is current, otherwise whatever the map gives for the URI.
    @Override
    public String getPath(@NonNull String uri) {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getPath(uri);
        }

        return path;
    }

    // True whenever the map holds an entry for the URI, whatever its status.
    @Override
    public boolean isFinished(@NonNull String uri) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.hasItem(uri);
        }

        return result;
    }

    // Sends the ERROR action with the message under ERROR_MESSAGE and the key under FILE.
    final void broadcastErrorMessage(@NonNull String key, @NonNull String message) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.ERROR_MESSAGE", message);
        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILE", key);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    // Falls back to CacheItem.empty() when no map is current, so callers always receive an item
    // object.
    @Override
    public CacheItem getItem(@NonNull String uri) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(uri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    // Has no effect when no map is current, as do the two setters below.
    public void setStatus(@NonNull String uri, @NonNull CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public void setProgress2(@NonNull String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    // Pinning is stored as the map's cached flag, the same flag that downloads set and deletions
    // clear.
    public void setPinned(@NonNull String uri, boolean isPinned) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, isPinned);
        }
    }

    // Handles loader replies in two modes. With MERGE_AND_DELETE the loaded file is an extra cache
    // that is folded into the current map and then deleted; without it, the reply completes a
    // normal load of the current cache file.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean broadcast = false;
            String action = intent.getAction();

            if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode ignores the current cache file itself and needs the loader to
                    // have registered the loaded map under the filename; otherwise nothing happens
                    // and no broadcast is sent.
                    if (intent.getBooleanExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.MERGE_AND_DELETE", false)) {
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap tempMap = getCacheMap(filename);
                            if (tempMap != null) {
                                tempMap.deleteListener = mapListener;
                                tempMap.statusListener = statusListener;
                                // The current map's entries are merged into the loaded map, which
                                // then becomes current and is registered under currentFilename.
                                // For example, with current file "main" holding map M and loaded
                                // file "old" holding map T: T.merge(M), cacheMap becomes T, "main"
                                // maps to T, and "old" is removed below.
                                if (tempMap != cacheMap && cacheMap != null) {
                                    tempMap.merge(cacheMap);
                                }
                                cacheMap = tempMap;
                                putCacheMap(currentFilename, cacheMap);

                                // The merged file lives in the app's private files directory and
                                // is deleted in the background; a failed deletion is not reported.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // The merged cache file needs no follow-up once removed.
                                        }
                                    }).execute(path);
                                }

                                // The flag makes isNotFound report true for this file from now on,
                                // and dropping the registry entry leaves the merged map registered
                                // only under the current name.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                broadcast = true;
                            }
                        }

                        // Stamping the update time makes hasChanges true, so the merged result is
                        // written by the next save.
                        if (broadcast) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its file is still current; a reply for
                        // a file that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            // If the loader registered a map other than the current placeholder,
                            // the placeholder's entries, including any changes made while loading,
                            // are merged into the loaded map before it becomes current.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Marks the freshly loaded map as changed so the next saveIfChanged
                            // writes it back.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load this service is waiting for is reported as cancelled and frees
                // loadingFilename.
                String filename = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");

                // In merge mode a missing file is only recorded through the not-found flag; in
                // normal mode it is reported as a general error for the load in progress.
                if (intent.getBooleanExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");
                // Errors in merge mode are dropped silently; only the load in progress is reported
                // and cleared.
                if (!intent.getBooleanExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Acts only on replies for the save in progress. Each of the three outcomes clears
    // savingFilename and then starts any queued load, so a queued load begins only after the save
    // has ended.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the time the save started makes hasChanges false until the next
                    // status change, and keeps a change made while the save ran for the next save.
                    lastSaveTime = saveStartTime;

                    // Listeners are told the save finished, under the cache filename.
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.SAVED");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notificationIntent);

                    // Cleared before the queued load starts, so a later save of the same file is
                    // not skipped by startSave.
                    savingFilename = "";

                    // Clearing again after loadCache also covers the case where loadCache skipped
                    // the name because that load was already running.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // isCurrent is true when the event belongs to a download started for the current cache file.
    // Events for other cache files are still applied when the current map happens to hold the URI.
    // The map is read without a null check; that holds because the receiver is unregistered in
    // onDestroy before cacheMap is cleared.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The URI is recorded as pending even when this instance did not start the
                        // download, so its end event is treated like one it started.
                        addPending(fromUri);

                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.DOWNLOADING");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI", fromUri);
                        notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(notificationIntent);
                    }
                }
            }

            if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TO_PATH");
                        // The entry is flagged as cached before its status changes, so the status
                        // listener and anyone reacting to DOWNLOADED see it as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The follow-on action is sent only when autoplay was requested; one that
                        // has already been cancelled is ignored.
                        if (intent.getBooleanExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before removal; once the URI leaves the set, isPending would return
                        // false and the counter would not go down.
                        boolean isPending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // For example, two downloads started give a counter of 2; the first end
                        // lowers it to 1 and the service stays in the foreground; the second
                        // lowers it to 0, saves any changes and calls stopForeground(true), which
                        // also removes the notification.
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is written into that file by
                    // AudioCacheUpdater, which gets every original extra plus KEY and PATH. A
                    // non-empty cache filename and path are required. This runs even when the
                    // current map also held the URI.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TO_PATH");

                        if (filename != null && filename.length() > 0) {
                            if (toPath != null && toPath.length() > 0) {
                                Intent i = new Intent("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(), AudioCacheUpdater.class);
                                i.putExtras(intent.getExtras());
                                i.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUDIO_CACHE_FILENAME", filename);
                                i.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.KEY", fromUri);
                                i.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, i);
                            }
                        }
                    }
                }
            } else if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // Byte counts arrive as longs and are cast to int for the progress bar, so
                        // values beyond 2147483647 wrap around.
                        long progress = intent.getLongExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TO_PATH");
                        String fileName = "";

                        // Only the last path segment is shown; for example "/data/x/abc.mp3" shows
                        // "abc.mp3". A backslash is tried when there is no slash, a path with
                        // neither is shown whole, and a null path shows "".
                        if (toPath != null) {
                            fileName = toPath;
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = fileName.substring(index + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // Posting with the id passed to startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The status becomes CANCELLED even when the download is not pending, but the
                    // pending set and counter change only when it is.
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean isPending = isCurrent || isPending(fromUri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A non-empty message is sent in the FILE extra of the ERROR broadcast;
                        // without one, the general error broadcast is sent.
                        String errorMessage = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCache.broadcast.ERROR");
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notificationIntent.putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(notificationIntent);
                        } else {
                            broadcastError();
                        }

                        // Same pending and counter handling as for a cancelled download, so a
                        // failed download also releases the foreground once the counter reaches
                        // zero.
                        boolean isPending = isCurrent || isPending(fromUri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Handles replies from AudioCacheUpdater for downloads written into other cache files. Only
    // URIs still pending lower the counter, and only SAVED is passed on to listeners; a cancel or
    // error here just releases the pending entry.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.PATH");

                    // Autoplay is fired here because, for a download outside the current cache,
                    // this is the point where it has been recorded.
                    if (intent.getBooleanExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast whether or not the URI was pending; being pending
                    // only decides whether the pending set and counter change.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update is not broadcast; it only releases the pending entry and
                    // possibly the foreground.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // An update error is likewise not broadcast; it frees the pending entry and,
                    // at a zero counter, saves and leaves the foreground.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
