package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

// Writes the map registered under FILENAME to the app's private file of that name.
public class AudioCacheSaver extends Service {
    private final Set<SaveTask> tasks = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground before anything else.
        startForeground(notificationId(), new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        SaveTask task = new SaveTask(intent);
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (SaveTask task : tasks) {
            task.cancel(false);
            broadcast(task.start, cancelledAction());
        }
        tasks.clear();
        super.onDestroy();
    }

    // AudioCacheUpdater saves the same way, with a notification and broadcasts of its own.
    int notificationId() {
        return R.id.audio_save_notification;
    }

    String cancelledAction() {
        return "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheSaver.broadcast.CANCELLED";
    }

    // Runs off the main thread; answers the action to broadcast.
    String save(Intent start) {
        String filename = start.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                return "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        return "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheSaver.broadcast.ERROR";
    }

    // The broadcast carries every extra it was given: FILENAME, and for the updater KEY, PATH,
    // AUTOPLAY and AUTOPLAY_INTENT.
    private void broadcast(Intent start, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(start));
    }

    private class SaveTask extends AsyncTask<Void, Void, String> {
        private final Intent start;

        SaveTask(Intent start) {
            this.start = start;
        }

        @Override
        protected String doInBackground(Void... params) {
            return save(start);
        }

        @Override
        protected void onPostExecute(String action) {
            tasks.remove(this);
            broadcast(start, action);
            if (tasks.isEmpty()) {
                stopForeground(true);
                stopSelf();
            }
        }
    }
}
