/*
 * Tests the Audio524960 playlist manager service: loading a saved playlist within a maximum age,
 * expanding the shipped track list or one holding an m3u served over local HTTP, and saving edits.
 * Each request goes through run, which starts the intent, builds the given manager class from it
 * and waits for the single broadcast it sends, captured by a receiver on the manager's broadcast
 * actions. The playlist itself passes through the manager's static getPlaylist and setPlaylist, so
 * tests clear it with setPlaylist(null) before a load to show the data came from the file.
 */
package com.almerel.menyentuhqolbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Saved playlist file name, relative to the app's files directory.
     */
    static final String FILE = "Audio524960_playlist.json";
    static final String BROADCAST = "com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.";
    static final String EXTRA = "com.almerel.menyentuhqolbi.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as a maximum age.
     */
    static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;

    // The app's track list with an m3u of the test's choosing in its place.
    public static class OtherListManager extends Audio524960_PlaylistManager {
        /**
         * Static because Android builds the service instance; each test sets it before expanding.
         */
        static String m3u;

        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                // Only the files and types arrays are replaced; any other array, such as titles or
                // descriptions, reads Intro and More.
                public String[] getStringArray(int id) {
                    if (id == R.array.Audio524960_track_files)
                        return new String[]{"intro.wav", m3u};
                    if (id == R.array.Audio524960_track_types)
                        return new String[]{"asset", "playlist"};
                    return new String[]{"Intro", "More"};
                }
            };
        }
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(BROADCAST + name);
        // Keeps broadcasts that carry CATEGORY_DEFAULT matching, since all of an intent's
        // categories must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Only the m3u test creates a server.
        if (server != null)
            server.stop(0);
    }

    // Starts the intent as the app does, runs the service as Android would and gives the one broadcast.
    private Intent run(Class<? extends Audio524960_PlaylistManager> cls, Intent intent) throws Exception {
        app.startService(intent);
        // The loop below then waits up to about 10 seconds, sleeping and idling the main looper,
        // until a broadcast has arrived.
        Robolectric.buildService(cls, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one broadcast per request; removing it leaves got empty for the next call.
        assertEquals(1, got.size());
        return got.remove(0);
    }

    private String load(long maxAge) throws Exception {
        Intent intent = Audio524960_PlaylistManager.createLoadIntent(app, FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // Returns only the broadcast name, e.g. "PLAYLIST_LOADED".
        return run(Audio524960_PlaylistManager.class, intent).getAction().substring(BROADCAST.length());
    }

    // As the screen's loadExpandedPlaylist.
    private Intent expand(Class<? extends Audio524960_PlaylistManager> cls) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio524960/playlist_0";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClass = "com.almerel.menyentuhqolbi.Audio524960";
        // The manager expands the playlist that is current, so the repeat mode set on this builder
        // reappears after the saved file is loaded.
        Audio524960_PlaylistManager.setPlaylist(builder.build());
        // The intent names the base manager class, but run builds whichever class it is given, so
        // OtherListManager's resources apply when that class is passed.
        Intent intent = new Intent("com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.action.EXPAND",
                null, app, Audio524960_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio524960_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio524960_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio524960_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio524960_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Saving after expanding writes FILE, which the later loads read.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return run(cls, intent);
    }

    private List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (AudioItem item : playlist.items)
            urls.add(item.url);
        return urls;
    }

    @Test
    public void expandsSavesAndLoadsTheShippedList() throws Exception {
        // No file has been saved yet, so the load fails.
        assertEquals("PLAYLIST_NOT_LOADED", load(DAY));
        assertTrue(Playlist.isExpandable(app));

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expand(Audio524960_PlaylistManager.class).getAction());
        assertEquals(PlaylistState.EXPANDED, Audio524960_PlaylistManager.getState(app));
        Playlist expanded = Audio524960_PlaylistManager.getPlaylist();
        assertEquals(Arrays.asList("intro.wav", "tausiyah.wav", "doa_1.wav", "doa_2.wav"), urls(expanded));
        assertEquals("Doa 2", expanded.items.get(3).title);
        for (AudioItem item : expanded.items) {
            assertEquals(AudioItem.Type.ASSET, item.type);
            InputStream in = app.getAssets().open(expanded.folder + "/" + item.url);
            // WAV files begin with "RIFF", so a first byte of 'R' shows each expanded track
            // resolves to a real asset under the playlist folder.
            assertEquals('R', in.read());
            in.close();
        }

        Audio524960_PlaylistManager.setPlaylist(null);
        // The playlist in memory was cleared, so this load can only succeed from the file written
        // after expanding.
        assertEquals("PLAYLIST_LOADED", load(DAY));
        Playlist loaded = Audio524960_PlaylistManager.getPlaylist();
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.isSame(expanded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("audio", loaded.folder);

        // SAVE writes what the screen changed.
        loaded.items.remove(0);
        // The edits are made in place on the manager's own playlist object, so SAVE writes them
        // without being handed a list.
        loaded.items.get(0).artist = "Ustadz";
        Intent save = new Intent("com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.action.SAVE",
                null, app, Audio524960_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", run(Audio524960_PlaylistManager.class, save).getAction());
        assertEquals(PlaylistState.SAVED, Audio524960_PlaylistManager.getState(app));
        Audio524960_PlaylistManager.setPlaylist(null);
        assertEquals("PLAYLIST_LOADED", load(DAY));
        assertEquals(loaded.items, Audio524960_PlaylistManager.getPlaylist().items);
        assertEquals("Ustadz", Audio524960_PlaylistManager.getPlaylist().items.get(0).artist);

        // Too old for a day's freshness, not for 0 (any age).
        File file = new File(app.getFilesDir(), FILE);
        // Backdates the file two days so it is older than DAY.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        assertEquals("PLAYLIST_NOT_LOADED", load(DAY));
        assertEquals("PLAYLIST_LOADED", load(0));
        // No manager work is left running after these requests.
        assertFalse(Audio524960_PlaylistManager.isRunning(app));
    }

    @Test
    public void expandsAnM3uOverHttpAndFailsOnOneThatCannotBeRead() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // One titled entry with a relative path and one absolute URL; any other path gets
                // 404 with no body.
                byte[] body = "#EXTM3U\n#EXTINF:-1,Remote\nfiles/a.mp3\nhttp://127.0.0.1:1/b.mp3\n".getBytes("UTF-8");
                boolean found = exchange.getRequestURI().getPath().equals("/list.m3u");
                // A length of -1 means no response body.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found)
                    exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        OtherListManager.m3u = base + "list.m3u";
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expand(OtherListManager.class).getAction());
        Playlist expanded = Audio524960_PlaylistManager.getPlaylist();
        // The relative entry is resolved against the m3u's own URL and the absolute one is kept as
        // given, both after the asset from the resource list.
        assertEquals(Arrays.asList("intro.wav", base + "files/a.mp3", "http://127.0.0.1:1/b.mp3"), urls(expanded));
        // Entries from the m3u become FILE items, and the EXTINF line gives the following entry
        // its title.
        assertEquals(AudioItem.Type.FILE, expanded.items.get(1).type);
        assertEquals("Remote", expanded.items.get(1).title);

        // Both a URL that answers 404 and a bare name that is no URL must fail the expansion the
        // same way.
        for (String m3u : new String[]{base + "gone.m3u", "gone.m3u"}) {
            OtherListManager.m3u = m3u;
            Intent error = expand(OtherListManager.class);
            assertEquals(BROADCAST + "ERROR", error.getAction());
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistState.ERROR_EXPANDING, Audio524960_PlaylistManager.getState(app));
        }
    }
}
