/*
 * Tests AudioService playback under Robolectric, with every media source reported by
 * ShadowMediaPlayer as a 1000 ms track that prepares at once. setUp binds the service as the
 * screen does, gives it a three-track asset playlist and records each broadcast as a state name,
 * "text:" plus now-playing text, or "error:" plus a message. Actions go through send, which starts
 * the intent and delivers it to the bound service, and advance moves the main looper's clock so
 * playback position and track ends follow it.
 */
package com.almerel.menyentuhqolbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String B = "com.almerel.menyentuhqolbi.broadcast.";
    /**
     * Duration every track reports; advancing the clock by it ends the current track.
     */
    private static final int TRACK_MS = 1000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A preparation delay of 0, so a track reaches Playing within the idle that follows the
        // command.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(B + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.almerel.menyentuhqolbi.extra.STATE");
                String text = intent.getStringExtra("com.almerel.menyentuhqolbi.extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra("com.almerel.menyentuhqolbi.extra.ERROR_MESSAGE");
                // An intent with none of the three extras is recorded as "error:null".
                events.add(state != null ? state : text != null ? "text:" + text : "error:" + error);
            }
        }, filter);
        // bound as the screen binds it, with the START action
        Intent bind = new Intent("com.almerel.menyentuhqolbi.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind returns a ServiceBinder whose serviceRef yields the service instance the test
        // calls directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        playlist = playlist("track1.wav", "track2.wav", "track3.wav");
        service.setPlaylist(playlist);
    }

    private Playlist playlist(String... files) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio524960/playlist_0";
        // Titles, descriptions and types are fixed at three entries, so callers pass exactly three
        // files.
        builder.setTracks(files, new String[] {"One", "Two", "Three"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"});
        return builder.build();
    }

    // Sends an action the way the screen does; Android's part: the started intent reaches the service.
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0)
            intent.putExtra("com.almerel.menyentuhqolbi.extra.TRACK_INDEX", trackIndex);
        app.startService(intent);
        // Takes the intent back from the started queue and hands it to the same service instance,
        // then idles so its broadcasts arrive.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    private void advance(int ms) {
        // idleFor moves the main looper clock forward by ms, running tasks that fall due, such as
        // the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertPlaying(int trackIndex) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(trackIndex, playlist.getCurrentIndex());
        // Checks that the service state, the playlist's index and the service's current item all
        // agree.
        assertEquals(playlist.getItem(trackIndex), service.getCurrentItem());
    }

    @Test
    public void playPauseResumeStop() {
        play(0);
        // Exactly these three events for a first play: preparing, the title of track 0, then
        // playing.
        assertEquals(Arrays.asList("Preparing", "text:One", "Playing"), events);
        assertPlaying(0);
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertEquals(TRACK_MS, service.getDuration());
        advance(300);
        // Position follows the clock: 300 ms advanced means position 300.
        assertEquals(300, service.getPosition());

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.State.Paused, service.getState());
        advance(200);
        // While paused, the clock moves 200 ms but the position stays at 300.
        assertEquals(300, service.getPosition());
        play(0);
        assertPlaying(0);
        // Playing the same index resumes from 300 instead of restarting.
        assertEquals(300, service.getPosition());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", events.get(events.size() - 1));
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        assertFalse(service.hasTrack());
        // Stop drops the track, so the position reports -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveAndWrap() {
        play(2);
        send(service.getNextAction(), -1);
        // Next from the last index wraps to 0, and previous from 0 wraps back to 2.
        assertPlaying(0);
        send(service.getPreviousAction(), -1);
        assertPlaying(2);
        send(service.getPreviousAction(), -1);
        assertPlaying(1);
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        play(1);
        advance(TRACK_MS);
        assertPlaying(2);
        advance(TRACK_MS);
        // With the default repeat mode, the end of the last track stops playback instead of
        // wrapping.
        assertEquals(AudioService.State.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        advance(TRACK_MS);
        assertPlaying(1);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        advance(TRACK_MS);
        assertPlaying(0);

        service.setPauseAfterTrack(true);
        // With pause-after-track, the end of track 0 pauses and stays on 0 rather than moving to
        // 1.
        advance(TRACK_MS);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsShuffleOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order [2, 0, 1]: after index 2 comes 0, then 1, which is last.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        play(2);
        advance(TRACK_MS);
        assertPlaying(0);
        send(service.getNextAction(), -1);
        assertPlaying(1);
        send(service.getPreviousAction(), -1);
        assertPlaying(0);
        advance(TRACK_MS);
        advance(TRACK_MS);
        // Track 1 is last in shuffle order, so its end stops playback and the index stays at 1.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void trackThatCannotBeOpenedSendsError() {
        service.setPlaylist(playlist = playlist("track1.wav", "missing.wav", "track3.wav"));
        play(1);
        // The unreadable second track produces no Preparing event, only Stopped followed by an
        // error naming its title.
        assertEquals(Arrays.asList("Stopped", "error:Cannot play Two"), events);
        assertEquals(AudioService.State.Stopped, service.getState());
    }
}
