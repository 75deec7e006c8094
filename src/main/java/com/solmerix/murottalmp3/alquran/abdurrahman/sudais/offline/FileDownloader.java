package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

// Fetches FROM_URI into TO_PATH over HTTP, one task per start, several at once; it stops itself
// when the last one ends.
public class FileDownloader extends Service {
    private final Set<DownloadTask> tasks = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadTask task = new DownloadTask(intent);
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each running download stops at its next read and drops its temporary file.
        for (DownloadTask task : tasks) {
            task.cancel(false);
            send(broadcast(task.start, "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.CANCELLED"));
        }
        tasks.clear();
        super.onDestroy();
    }

    // Every broadcast carries all extras of the start intent, so FROM_URI and AUDIO_CACHE_FILENAME
    // come back exactly as given.
    @NonNull
    private Intent broadcast(@NonNull Intent start, @NonNull String action) {
        Intent notificationIntent = new Intent(action);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtras(start);
        return notificationIntent;
    }

    private void send(@NonNull Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class DownloadTask extends AsyncTask<Void, Void, Intent> {
        private final Intent start;

        DownloadTask(Intent start) {
            this.start = start;
        }

        private Intent error(String message) {
            return broadcast(start, "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.ERROR")
                    .putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.ERROR_MESSAGE", message);
        }

        @Override
        protected Intent doInBackground(Void... params) {
            String toPath = start.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TO_PATH");
            send(broadcast(start, "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.DOWNLOADING"));

            File target = new File(toPath);
            if (start.getBooleanExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.OVERWRITE", false) || !target.exists()) {
                // The body goes to a file beside the target that is renamed only when complete.
                File temp = new File(toPath + ".part");
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(start.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.FROM_URI")).openConnection();
                    String accept = start.getStringExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.ACCEPT_HEADER");
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    int code = connection.getResponseCode();
                    if (code < 200 || code > 299) {
                        return error(getString(R.string.download_http_error, code));
                    }
                    String type = connection.getContentType();
                    type = (type != null ? type.split(";")[0].trim().toLowerCase() : "");
                    ArrayList<String> unacceptable = start.getStringArrayListExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.UNACCEPTABLE_MIME_TYPES");
                    if (unacceptable != null && unacceptable.contains(type)) {
                        return error(getString(R.string.download_unacceptable_type, type));
                    }

                    long total = connection.getContentLength();
                    long progress = 0;
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) >= 0) {
                            if (isCancelled()) {
                                return null;
                            }
                            out.write(buffer, 0, count);
                            progress += count;
                            send(broadcast(start, "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.PROGRESS_BYTES", progress)
                                    .putExtra("com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.extra.TOTAL_BYTES", total));
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (!temp.renameTo(target)) {
                        return error(getString(R.string.unable_to_save_file, toPath));
                    }
                } catch (IOException e) {
                    return error(e.getMessage());
                } finally {
                    temp.delete();
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return broadcast(start, "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.FileDownloader.broadcast.DOWNLOADED");
        }

        @Override
        protected void onPostExecute(Intent result) {
            tasks.remove(this);
            send(result);
            if (tasks.isEmpty()) {
                stopSelf();
            }
        }
    }
}
