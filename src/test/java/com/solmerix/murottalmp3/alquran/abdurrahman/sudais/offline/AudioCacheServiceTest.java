package com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The test plays the host: it runs each worker service that AudioCacheService started.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.solmerix.murottalmp3.alquran.abdurrahman.sudais.offline.";
    static final byte[] BODY = "ID3 audio bytes".getBytes();

    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.registerReceiver(receiver, new IntentFilter("test.AUTOPLAY"));
    }

    // LocalBroadcastManager outlives a test, so its services and receiver go with it.
    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    // A local HTTP server: audio, an HTML page and a missing file.
    private void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, 4);
                out.flush();
                // A slow body waits until the test has stopped the downloader.
                if (path.contains("slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(BODY, 4, BODY.length - 4);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private static Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name);
    }

    private AudioCacheService start(Intent intent) {
        services.add(Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1));
        return services.get(services.size() - 1).get();
    }

    private static void run(Class<? extends Service> type, Intent intent) {
        assertNotNull(intent);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    // The next service started of that class; others started before it are passed over.
    private Intent next(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().endsWith(action)) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(final String action) throws Exception {
        waitFor(() -> find(action) != null);
        return find(action);
    }

    private void writeFile(String filename, String key, String file) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(("[{\"key\":\"" + key + "\",\"filename\":\"" + file + "\",\"cached\":true}]").getBytes("UTF-8"));
        }
    }

    @Test
    public void startAndBindAnswersTheApi() {
        AudioCacheService service = start(action("START"));
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        service.cacheMap.setFilename("http://host/bind.mp3", "bind.mp3");
        service.setPinned("http://host/bind.mp3", true);

        assertTrue(api.contains("http://host/bind.mp3"));
        assertTrue(api.getPath("http://host/bind.mp3").endsWith("/AudioCache/bind.mp3"));
        assertEquals("http://host/bind.mp3", api.getItem("http://host/bind.mp3").getKey());
        CacheItem unknown = api.getItem("http://host/unknown.mp3");
        assertEquals("", unknown.getKey());
        assertFalse(unknown.isCached());
        assertEquals(CacheItem.Status.READY, unknown.getStatus());
    }

    @Test
    public void downloadFetchesIntoCacheThenFindsItCached() throws Exception {
        serve();
        String uri = base + "/song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = start(action("DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        run(FileDownloader.class, next(FileDownloader.class));

        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.contains(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).getStatus());
        assertNotNull(await("test.AUTOPLAY"));

        service.enqueue(uri);
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        serve();
        AudioCacheService service = start(action("START"));
        for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
            received.clear();
            String uri = base + name;
            service.enqueue(uri);
            Intent download = next(FileDownloader.class);
            run(FileDownloader.class, download);

            assertFalse(await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").isEmpty());
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).getStatus());
            assertFalse(new File(download.getStringExtra(P + "extra.TO_PATH")).exists());
        }
    }

    @Test
    public void downloaderStoppedMidwayCancelsAndKeepsNoFile() throws Exception {
        serve();
        String uri = base + "/slow.mp3";
        AudioCacheService service = start(action("START"));
        service.enqueue(uri);
        Intent download = next(FileDownloader.class);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        final File part = new File(download.getStringExtra(P + "extra.TO_PATH") + ".part");
        waitFor(() -> part.length() > 0);

        downloader.destroy();
        waitFor(() -> service.getItem(uri).getStatus() == CacheItem.Status.CANCELLED);
        release.countDown();
        waitFor(() -> !part.exists());
        assertFalse(new File(download.getStringExtra(P + "extra.TO_PATH")).exists());
    }

    @Test
    public void deleteRemovesCachedFileOnly() throws Exception {
        AudioCacheService service = start(action("START"));
        service.cacheMap.setFilename("http://host/delete.mp3", "delete.mp3");
        service.setPinned("http://host/delete.mp3", true);
        File file = new File(service.getPath("http://host/delete.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        service.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", "http://host/delete.mp3"), 0, 2);
        await("AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.contains("http://host/delete.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/delete.mp3").getStatus());

        received.clear();
        assertFalse(service.delete("http://host/never.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void setStatusBroadcastsAndSetPinnedCaches() throws Exception {
        AudioCacheService service = start(action("START"));
        service.setStatus("http://host/status.mp3", CacheItem.Status.QUEUED);
        Intent change = await("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
        assertEquals("http://host/status.mp3", change.getStringExtra(P + "extra.FILE"));

        assertFalse(service.contains("http://host/status.mp3"));
        service.setPinned("http://host/status.mp3", true);
        assertTrue(service.contains("http://host/status.mp3"));
    }

    @Test
    public void saveCacheWritesTheFileUnlessUnchanged() throws Exception {
        AudioCacheService service = start(action("START"));
        service.switchCache("save5", false);
        service.cacheMap.setFilename("http://host/save.mp3", "save.mp3");
        service.setPinned("http://host/save.mp3", true);
        service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "save5"), 0, 2);
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));

        assertEquals("save5", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(AudioCacheMap.read(app, "save5").isCached("http://host/save.mp3"));

        service.onStartCommand(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "save5")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        assertNull(next(AudioCacheSaver.class));
    }

    @Test
    public void switchCacheLoadsTheFileAndAMissingFileIsAnError() throws Exception {
        writeFile("load6", "http://host/load.mp3", "load.mp3");
        AudioCacheService service = start(action("START"));
        service.switchCache("load6", false);
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));

        assertEquals("load6", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.contains("http://host/load.mp3"));
        assertTrue(service.getPath("http://host/load.mp3").endsWith("/AudioCache/load.mp3"));

        service.onStartCommand(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "none6"), 0, 2);
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertNotNull(await("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        serve();
        String uri = base + "/other.mp3";
        AudioCacheService service = start(action("START"));
        service.switchCache("update7a", false);
        service.enqueue(uri);
        service.switchCache("update7b", false);
        run(FileDownloader.class, next(FileDownloader.class));

        String path = await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        run(AudioCacheUpdater.class, next(AudioCacheUpdater.class));
        assertEquals(uri, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        AudioCacheMap saved = AudioCacheMap.read(app, "update7a");
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getPath(uri));
        assertFalse(service.contains(uri));
    }

    @Test
    public void mergeAndDeleteJoinsAnOldFile() throws Exception {
        writeFile("old8", "http://host/old.mp3", "old.mp3");
        AudioCacheService service = start(action("START"));
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "old8")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));

        assertEquals("old8", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.contains("http://host/old.mp3"));
        assertTrue(AudioCacheService.isNotFound(app, "old8"));
        waitFor(() -> !app.getFileStreamPath("old8").exists());
    }
}
