/*
 * Checks three TrackInfoTask variants: HtmlFetchTask parsing a stream server's status page from a
 * local HttpServer, and AssetInfoTask and TrackLookupTask reading title and bitrate tags primed in
 * ShadowMediaMetadataRetriever. Each task is awaited with get, then the main looper is drained so
 * the listener receives the result exactly once, on the main thread. Failed, non-200, empty or
 * untagged sources must yield the shared TrackInfo.empty() instance.
 */
package com.almerel.menyentuhqolbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<TrackInfo> got = new ArrayList<>();
    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        public void onTrackInfo(TrackInfo trackInfo) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            got.add(trackInfo);
        }
    };
    private HttpServer server;
    /**
     * fetch sets these before each request and the server handler reads them, so one server serves
     * every case.
     */
    private int status;
    private String page;

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    // Waits for the task, delivers its result and checks the listener got exactly one call.
    private TrackInfo result(TrackInfoTask<?> task) throws Exception {
        // get waits at most 20 seconds for the background work; the listener call is posted to the
        // main looper and runs on the idle below.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the result leaves got empty for the next task.
        assertEquals(1, got.size());
        return got.remove(0);
    }

    private TrackInfo fetch(int code, String body) throws Exception {
        status = code;
        page = body;
        HtmlFetchTask task = new HtmlFetchTask(listener);
        // Only /7.html is served, so parsed values prove the task builds that page's address from
        // the stream URL's host and port.
        task.execute(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"});
        return result(task);
    }

    @Test
    public void htmlFetchReadsShoutcastStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = page.getBytes("UTF-8");
            // A length of -1 makes HttpServer send no body, for the empty page.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();

        // Fields map in order to current listeners, status, peak, maximum, unique listeners and
        // bitrate; everything after the sixth comma is the title, its own comma kept.
        TrackInfo info = fetch(200,
                "<html><body>12,1,40,100,9,128,Mishary Rashid, Al-Fatihah</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Mishary Rashid, Al-Fatihah", info.getStreamTitle());

        // A non-200 status gives empty even with a well-formed body, as does an empty page.
        assertSame(TrackInfo.empty(), fetch(404, "3,1,4,5,6,64,Not found"));
        assertSame(TrackInfo.empty(), fetch(200, ""));
    }

    @Test
    public void assetInfoReadsTagsOfShippedAsset() throws Exception {
        AssetFileDescriptor af = RuntimeEnvironment.getApplication().getAssets().openFd("audio/silence.wav");
        DataSource source = DataSource.toDataSource(af.getFileDescriptor(), af.getStartOffset(), af.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Ikhlas");
        // 192000 bits per second become a bitrate of 192.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        AssetInfoTask task = new AssetInfoTask(listener);
        task.execute(new AssetFileDescriptor[]{af});
        TrackInfo info = result(task);
        assertEquals("Al-Ikhlas", info.getStreamTitle());
        assertEquals(192, info.bitrate);

        // Nothing is registered for this newly opened descriptor, so the result is empty.
        task = new AssetInfoTask(listener);
        task.execute(new AssetFileDescriptor[]{
                RuntimeEnvironment.getApplication().getAssets().openFd("audio/silence.wav")});
        assertSame(TrackInfo.empty(), result(task));
    }

    private TrackInfo lookup(String url) throws Exception {
        TrackLookupTask task = new TrackLookupTask(listener);
        task.execute(new String[]{url});
        return result(task);
    }

    @Test
    public void trackLookupReadsTagsOfRemoteFile() throws Exception {
        String url = "http://127.0.0.1/audio/an-nas.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "An-Nas");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        TrackInfo info = lookup(url);
        assertEquals("An-Nas", info.getStreamTitle());
        assertEquals(64, info.bitrate);

        // A URL with no registered tags gives empty.
        assertSame(TrackInfo.empty(), lookup("http://127.0.0.1/audio/untagged.mp3"));
        String broken = "http://127.0.0.1/audio/broken.mp3";
        // Setting this data source throws, and the task still delivers empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));
        assertSame(TrackInfo.empty(), lookup(broken));
    }
}
