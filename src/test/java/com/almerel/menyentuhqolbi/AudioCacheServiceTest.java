/*
 * Drives AudioCacheService under Robolectric against a local HTTP server whose answers are two
 * fixed byte bodies, one of them held back halfway on request. Tests send the service start
 * commands, then runStarted plays Android's part by building each service the cache started and
 * calling its onHandleIntent on the test thread, while await polls and idles the main looper for
 * work that finishes elsewhere. Every cache broadcast lands in the sent list through a receiver
 * registered on a fresh LocalBroadcastManager, and the sent helper searches that list by action
 * and extra.
 */
package com.almerel.menyentuhqolbi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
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
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names, e.g. P + "extra.FROM_URI".
     */
    static final String P = "com.almerel.menyentuhqolbi.";
    /**
     * Response bodies: paths starting with "/b" get B and all others get A, so a cached file's
     * bytes show which URL it came from.
     */
    static final byte[] A = new byte[20000], B = new byte[30000];

    Application app;
    HttpServer server;
    final CountDownLatch release = new CountDownLatch(1);
    final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance"); // one per test, as per process
        lbm.setAccessible(true);
        lbm.set(null, null);
        // One marked byte each, so the two bodies differ in content as well as in length.
        A[5] = 1;
        B[7] = 2;
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            String path = ex.getRequestURI().getPath();
            // Only paths ending in ".mp3" are served as audio; "/page" gets an HTML type, which
            // htmlAnswerIsAnError expects the cache to reject.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // A length of 0 makes the server send a chunked body of any length, which /slow needs
            // because it writes a second part later.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(path.startsWith("/b") ? B : A);
            if (path.startsWith("/slow")) { // a second part only once the test lets it go
                out.flush();
                // An interrupt just ends the wait, and the second part is written anyway.
                try { release.await(); } catch (InterruptedException e) { }
                out.write(B);
            }
            out.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) filter.addAction(P + "AudioCache.broadcast." + a);
        // An intent's categories must all be in the filter, so this keeps broadcasts that carry
        // CATEGORY_DEFAULT matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { sent.add(i); }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any /slow handler still blocked on the latch, so its exchange can finish when the
        // server stops.
        release.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent action(String name, String uri) {
        // Explicit intent for AudioCacheService carrying the URL in the FROM_URI extra, the way
        // the activity sends a cache request.
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    void idle() {
        // Runs the tasks queued on the main looper, which is where LocalBroadcastManager delivers
        // broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void await(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each
        // round so posted work and broadcasts can proceed; the final check fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) { Thread.sleep(10); idle(); }
        assertTrue(done.call());
    }

    // Android's part: create each service the cache started and hand it its intent
    void runStarted() throws Exception {
        Intent i;
        // getNextStartedService removes the intent it returns, so the loop ends only once no
        // started service is left, including one started by a service run here.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = Robolectric.buildService(cls, i).create();
            // onHandleIntent is looked up on the started class and made accessible, so the work
            // runs synchronously on the test thread.
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(c.get(), i);
            c.destroy();
            // Delivers the broadcasts sent during that run before the next started service is
            // handled.
            idle();
        }
    }

    /**
     * Returns the first recorded broadcast with that action whose extra equals value; a null extra
     * matches on the action alone, and null is returned when none was sent.
     */
    Intent sent(String action, String extra, String value) {
        for (Intent i : sent) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + action) && (extra == null || value.equals(i.getStringExtra(P + "extra." + extra)))) return i;
        }
        return null;
    }

    ServiceController<AudioCacheService> downloadAll(String... paths) throws Exception {
        // One service instance receives every DOWNLOAD, each with start id 1, before runStarted
        // runs the downloads it started.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        for (String p : paths) c.withIntent(action("DOWNLOAD", url(p))).startCommand(0, 1);
        runStarted();
        return c;
    }

    @Test
    public void downloadLeavesEachUrlsFileInCache() throws Exception {
        AudioCacheService s = downloadAll("/a.mp3", "/b.mp3").get();
        for (String p : new String[]{"/a.mp3", "/b.mp3"}) {
            CacheItem item = s.getItem(url(p));
            assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
            assertTrue(item.available);
            File file = new File(s.getItemPath(url(p)));
            assertEquals(s.getCacheDirectory(), file.getParent());
            // Compares full contents, so a truncated file or the other URL's body fails.
            assertArrayEquals(p.startsWith("/b") ? B : A, Files.readAllBytes(file.toPath()));
            assertNotNull(sent("DOWNLOADED", "FROM_URI", url(p)));
        }
    }

    @Test
    public void requestForCachedItemLeavesNoForegroundBehind() throws Exception {
        ServiceController<AudioCacheService> c = downloadAll("/a.mp3");
        c.withIntent(action("DOWNLOAD", url("/a.mp3"))).startCommand(0, 2); // already in cache: nothing to download
        c.withIntent(action("DOWNLOAD", url("/b.mp3"))).startCommand(0, 3);
        runStarted();
        assertNotNull(sent("DOWNLOADED", "FROM_URI", url("/b.mp3")));
        // Both the request for the cached URL and the finished download must leave the service out
        // of the foreground.
        assertTrue(shadowOf(c.get()).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        AudioCacheService s = downloadAll("/page").get();
        assertEquals(CacheItem.ItemState.ERROR, s.getItem(url("/page")).state);
        // The error broadcast names the rejected content type, and no partial file is kept.
        assertTrue(sent("ERROR", null, null).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(s.getItemPath(url("/page"))).exists());
        assertNull(sent("DOWNLOADED", null, null));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        ServiceController<AudioCacheService> c = downloadAll("/a.mp3");
        File file = new File(c.get().getItemPath(url("/a.mp3")));
        assertTrue(file.exists());
        c.withIntent(action("DELETE", url("/a.mp3"))).startCommand(0, 2);
        // The delete is not run through runStarted, so the test polls until the DELETED broadcast
        // arrives.
        await(() -> sent("DELETED", "FROM_URI", url("/a.mp3")) != null);
        assertFalse(file.exists());
        assertFalse(c.get().isItemCached(url("/a.mp3")));
    }

    @Test
    public void savedCacheLoadsBackInFreshService() throws Exception {
        ServiceController<AudioCacheService> c = downloadAll("/a.mp3", "/page");
        c.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.dat")).startCommand(0, 3);
        runStarted();
        assertNotNull(sent("SAVED", "FILENAME", "saved.dat"));
        // getFileStreamPath resolves the name in the app's private files directory, where the
        // cache was saved.
        assertTrue(app.getFileStreamPath("saved.dat").exists());
        String path = c.get().getItemPath(url("/a.mp3"));
        c.destroy();

        AudioCacheService.registerCache("saved.dat", null); // a new process has no cache in memory
        AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
        s.setActiveCache("saved.dat", false);
        // while it loads, the activity marks the playing track: that must not drop its downloaded file
        s.setItemState(url("/a.mp3"), CacheItem.ItemState.PLAYING);
        // Runs the load started by setActiveCache, after the PLAYING mark was already set.
        runStarted();
        assertNotNull(sent("LOADED", "FILENAME", "saved.dat"));
        assertTrue(s.isItemCached(url("/a.mp3")));
        assertEquals(path, s.getItemPath(url("/a.mp3")));
        // The PLAYING mark set during the load does not replace the loaded DOWNLOADED state.
        assertEquals(CacheItem.ItemState.DOWNLOADED, s.getItem(url("/a.mp3")).state);
        // An item that failed keeps its ERROR state across save and load.
        assertEquals(CacheItem.ItemState.ERROR, s.getItem(url("/page")).state);
    }

    @Test
    public void changeWhileSavingIsSavedNextTime() throws Exception {
        ServiceController<AudioCacheService> c = downloadAll("/a.mp3");
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "saved.dat");
        c.withIntent(save).startCommand(0, 2);
        Intent write = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, write).create().get().onHandleIntent(write); // SAVED waits on the main looper
        Thread.sleep(5);
        // The state changes after the write has finished but before its SAVED result is handled on
        // the main looper.
        c.get().setItemState(url("/a.mp3"), CacheItem.ItemState.PLAYING);
        // Now the SAVED handling runs, after the change; the change must still count as unsaved.
        idle();
        // The second save asks for ONLY_IF_CHANGED; the file can hold PLAYING afterwards only if
        // this save still wrote it.
        c.withIntent(save.putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
        runStarted();
        // readFrom parses the saved file directly, apart from any cache held in memory.
        assertEquals(CacheItem.ItemState.PLAYING, AudioCacheMap.readFrom(app.getFileStreamPath("saved.dat")).getItem(url("/a.mp3")).state);
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
        s.setActiveCache("first.dat", false);
        // The download is only queued here; it runs later in runStarted, after the switch to
        // another cache.
        s.enqueueDownload(url("/a.mp3"));
        // the activity's switch to another cache while the download runs
        AudioCacheService.registerCache(s.currentFilename, s.cache);
        s.saveCache(s.currentFilename);
        // From here the active cache is second.dat, yet the download's result must be written to
        // first.dat's file.
        s.setActiveCache("second.dat", false);
        runStarted();
        CacheItem item = AudioCacheMap.readFrom(app.getFileStreamPath("first.dat")).getItem(url("/a.mp3"));
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertTrue(item.available);
        // The item's filename is relative to the cache directory.
        assertTrue(new File(s.getCacheDirectory(), item.filename).exists());
        assertNotNull(sent("DOWNLOADED", "FROM_URI", url("/a.mp3")));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        String uri = url("/slow.mp3");
        c.withIntent(action("DOWNLOAD", uri)).startCommand(0, 1);
        // The downloader is built from the intent the service started, but its onHandleIntent runs
        // on a separate thread so the test thread can cancel it mid-transfer.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // The /slow body has sent its first part and is waiting on the latch, so the download is
        // in progress.
        await(() -> c.get().getItem(uri).state == CacheItem.ItemState.DOWNLOADING);
        // as the activity sends it; Android hands it to the running downloader
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // Lets the server write the rest, so a downloader still reading can reach the end of the
        // body.
        release.countDown();
        // Waits at most 5 seconds for the download thread.
        worker.join(5000);
        await(() -> c.get().getItem(uri).state == CacheItem.ItemState.CANCELLED);
        // A cancelled download leaves no file at the item's path.
        assertFalse(new File(c.get().getItemPath(uri)).exists());
    }
}
