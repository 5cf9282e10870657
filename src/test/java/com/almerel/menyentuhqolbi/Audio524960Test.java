/*
 * Robolectric tests that drive the Audio524960 screen through its views, options menu and context
 * menu, and check both the UI and the AudioService that host.service returns. Each test begins
 * with a freshly set-up activity and host. settle() runs the host's pending work and then advances
 * the main looper, so broadcasts, service callbacks and list layout have happened before anything
 * is asserted. Tests that restart the screen replace controller, so leave() ends the newest
 * instance.
 */
package com.almerel.menyentuhqolbi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The screen as the launcher starts it: the Host plays the device's part.
@RunWith(RobolectricTestRunner.class)
public class Audio524960Test {
    /**
     * Start.show output starts with the title line and then the numbered tracks; tests append the
     * player line or compare only this prefix.
     */
    private static final String SHOWN = "Menyentuh Qolbi\n  1. Intro\n  2. Tausiyah\n  3. Doa 1\n  4. Doa 2\n";
    private Application app;
    private Host host;
    private ActivityController<Audio524960> controller;
    private Audio524960 screen;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        start();
    }

    // The screen stops as it leaves: its receivers stay with LocalBroadcastManager otherwise
    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    private void start() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Audio524960.class).setup();
        screen = controller.get();
        settle();
    }

    // The host's work, then a frame so that the list lays out its rows
    private void settle() {
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private AudioService player() {
        return host.service(AudioService.class.getName());
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for rows not yet laid out, so rows are
        // read only after settle.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    // A long press on the row, then the context menu's item of that title
    private void choose(int position, String title) {
        row(position).performLongClick();
        ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Compares each menu entry by toString and clicks every one whose text matches.
            if (title.equals(menu.getAdapter().getItem(i).toString()))
                menu.clickOnItem(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so each share checks its own.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startShowsTheExpandedPlaylistWithNoTrack() {
        assertEquals(SHOWN + "No track", Start.show(screen));
    }

    @Test
    public void tapPlaysAndTheControlsFollowThePlayer() {
        row(1).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals("Tausiyah", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals("\u25B6 Tausiyah", ((TextView) row(1)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());

        // From Tausiyah at index 1, next lands on index 2 (Doa 1), and two previous steps return
        // to index 0 (Intro).
        click(R.id.next);
        assertEquals("Doa 1", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Intro", text(R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 30 s would; the position
        // may differ by up to 100 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        assertEquals(30000, player().getPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void modesSwitchWithToastsAndOutliveARestart() {
        // The repeat indicator cycles off, one track, all tracks, then off again, with a toast for
        // each step.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        Playlist before = player().getPlaylist();
        // A new screen gets a new Playlist object, yet the assertions expect the shuffle and
        // repeat modes to carry over.
        controller.pause().stop().destroy();
        start();
        assertNotSame(before, player().getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void optionsMenuSharesStopsRefreshesAndFindsNoCurrentTrack() {
        row(0).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to Intro", sharedText());
        menu(R.id.stop);
        assertTrue(player().isStopped());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        Playlist before = player().getPlaylist();
        // Refresh builds a new playlist object, yet the listed tracks stay the same.
        menu(R.id.refresh);
        assertNotSame(before, player().getPlaylist());
        assertEquals(SHOWN + "", Start.show(screen).substring(0, SHOWN.length()));
    }

    @Test
    public void contextMenuShowsTrackInfoSharesAndSetsSounds() {
        choose(0, "Track info");
        settle();
        View info = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.scrollview);
        assertEquals("Intro", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder recording", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        choose(1, "Share");
        assertEquals("Listening to Tausiyah", sharedText());

        // Before the permission is granted, the choice only requests WRITE_EXTERNAL_STORAGE and
        // starts no service.
        choose(1, "Alarm");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] titles = {"Ringtone", "Notification sound", "Alarm"};
        // 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            choose(1, titles[i]);
            // peek leaves the intent queued; after settle, the default for each type is expected
            // to be the i-th inserted media row, with id i + 1.
            Intent set = shadowOf(app).peekNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[i], set.getIntExtra("com.almerel.menyentuhqolbi.SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals("tausiyah.wav", ((AudioItem) set.getParcelableExtra(
                    "com.almerel.menyentuhqolbi.SetRingtoneService.AUDIO_ITEM")).url);
            settle();
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }

        // Changing the item in place to a live stream makes the screen refuse with a toast and
        // start no service.
        player().getPlaylist().getItem(1).type = AudioItem.Type.LIVE_STREAM;
        choose(1, "Ringtone");
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
