/*
 * Checks that SetRingtoneService copies a track into the public folder for its sound type, records
 * it with the media provider and makes it that type's default, and that a failure sends only an
 * error broadcast. Each test runs onHandleIntent on the test thread and then drains the main
 * looper, so the file, the provider rows and the recorded broadcasts are complete before any
 * assertion reads them.
 */
package com.almerel.menyentuhqolbi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String RINGTONE_SET = "com.almerel.menyentuhqolbi.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.almerel.menyentuhqolbi.SetRingtoneService.ERROR";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions received, in order; assertSet clears the list after each successful set.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // Building a Host mounts external storage and registers MediaProvider for
        // MediaStore.AUTHORITY, so every insert the service makes lands in media.rows.
        media = new Host(app).media;
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction(ERROR);
        // Intents without a category match either way; adding the default category also admits
        // intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    // Starts the service the way the screen does and lets it run.
    private void setRingtone(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.almerel.menyentuhqolbi.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.almerel.menyentuhqolbi.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.almerel.menyentuhqolbi.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        // startService only records the intent, and reading it back gives the service the same
        // component and extras.
        Intent started = shadowOf(app).getNextStartedService();
        // Calling onHandleIntent directly does the work synchronously, so it has finished when
        // this line returns.
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        // Local broadcasts are posted to the main looper and reach the receiver only when it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The file holds the bytes, the MediaStore got it as that kind of sound only, and the default is its entry.
    private void assertSet(int type, String directory, String name, byte[] bytes) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        ContentValues values = media.rows.get(media.rows.size() - 1);
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        // Types 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm, so exactly one
        // flag is true; type 2 expects false, true, false.
        assertEquals(Arrays.asList(type == 1, type == 2, type == 4), Arrays.asList(
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION),
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)));
        // MediaProvider.insert returns the row count as the id, so the third insert must become
        // the default under the external audio URI with id 3.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // Exactly one success broadcast and no error.
        assertEquals(Arrays.asList(RINGTONE_SET), broadcasts);
        broadcasts.clear();
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationOrAlarm() throws IOException {
        byte[] asset = app.getAssets().open("audio/silence.wav").readAllBytes();
        int[] types = {1, 2, 4};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // Each type starts with no default, so a set default can only come from this
            // iteration.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            setRingtone(new AudioItem("silence.wav", "Silence", "", AudioItem.Type.ASSET), "audio", types[i]);
            assertSet(types[i], directories[i], "silence.wav", asset);
        }
    }

    @Test
    public void remoteTrackIsDownloaded() throws IOException {
        final byte[] tone = "RIFF-remote-tone".getBytes("UTF-8");
        // Port 0 takes a free port, which the URL below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/bell.wav", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/bell.wav";
            setRingtone(new AudioItem(url, "Bell", "", AudioItem.Type.FILE), "audio", 2);
        } finally {
            server.stop(0);
        }
        // The file is named after the URL's last path segment and holds exactly the served bytes.
        assertSet(2, Environment.DIRECTORY_NOTIFICATIONS, "bell.wav", tone);
    }

    @Test
    public void unreadableTrackSendsErrorAndSetsNothing() {
        // No asset has this name, so reading it fails.
        setRingtone(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), "audio", 1);
        // Only the error broadcast arrives, and nothing is inserted, made default or written.
        assertEquals(Arrays.asList(ERROR), broadcasts);
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, 1));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "missing.wav").exists());
    }
}
