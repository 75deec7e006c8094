package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

// Reads the app's private file FILENAME into a new map with no listeners and registers it under
// that name; the service attaches its own listeners when it takes the map.
public class AudioCacheLoader extends Service {
    private final Set<LoadTask> tasks = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoadTask task = new LoadTask(intent);
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (LoadTask task : tasks) {
            task.cancel(false);
            broadcast(task.start, "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.CANCELLED");
        }
        tasks.clear();
        super.onDestroy();
    }

    // The broadcast carries FILENAME and MERGE_AND_DELETE as they were given.
    private void broadcast(Intent start, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(start));
    }

    private class LoadTask extends AsyncTask<Void, Void, String> {
        private final Intent start;

        LoadTask(Intent start) {
            this.start = start;
        }

        @Override
        protected String doInBackground(Void... params) {
            String filename = start.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FILENAME");
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(AudioCacheLoader.this, filename));
                return "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                return "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                return "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.AudioCacheLoader.broadcast.ERROR";
            }
        }

        @Override
        protected void onPostExecute(String action) {
            tasks.remove(this);
            broadcast(start, action);
            if (tasks.isEmpty()) {
                stopSelf();
            }
        }
    }
}
