/*
 * A service that is both bound and started. The screen binds to hand it a Playlist through
 * setPlaylist and to read its state, and it sends the ACTION_* intents through startService to
 * drive playback. Each track gets a new MediaPlayer prepared asynchronously: onPrepared starts it,
 * onCompletion advances the playlist or stops the service, and errors release the player and
 * report. Every state change is mirrored into playlist.playerState and broadcast locally with the
 * player type, next to the track, title, position and error broadcasts. Play, next and previous do
 * nothing until a non-empty playlist is set.
 */
package com.almerel.menyentuhqolbi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the screen's playlist with MediaPlayer and tells the screen through local broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * isPlaying counts Preparing as playing, but hasTrack does not, so duration and position read
     * -1 until onPrepared.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    final static String ACTION_PLAY = "com.almerel.menyentuhqolbi.audio.action.PLAY";
    final static String ACTION_PAUSE = "com.almerel.menyentuhqolbi.audio.action.PAUSE";
    final static String ACTION_STOP = "com.almerel.menyentuhqolbi.audio.action.STOP";
    final static String ACTION_PREVIOUS = "com.almerel.menyentuhqolbi.audio.action.PREVIOUS";
    final static String ACTION_NEXT = "com.almerel.menyentuhqolbi.audio.action.NEXT";

    final static String EXTRA_TRACK_INDEX = "com.almerel.menyentuhqolbi.extra.TRACK_INDEX";
    final static String EXTRA_PLAYER_TYPE = "com.almerel.menyentuhqolbi.extra.PLAYER_TYPE";
    final static String EXTRA_STATE = "com.almerel.menyentuhqolbi.extra.STATE";
    final static String EXTRA_SEEK_POSITION = "com.almerel.menyentuhqolbi.extra.SEEK_POSITION";
    final static String EXTRA_NOW_PLAYING_TEXT = "com.almerel.menyentuhqolbi.extra.NOW_PLAYING_TEXT";
    final static String EXTRA_ERROR_MESSAGE = "com.almerel.menyentuhqolbi.extra.ERROR_MESSAGE";

    final static String BROADCAST_STATE_CHANGED = "com.almerel.menyentuhqolbi.broadcast.STATE_CHANGED";
    final static String BROADCAST_POSITION_CHANGED = "com.almerel.menyentuhqolbi.broadcast.POSITION_CHANGED";
    final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.almerel.menyentuhqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    final static String BROADCAST_TRACK_CHANGED = "com.almerel.menyentuhqolbi.broadcast.TRACK_CHANGED";
    final static String BROADCAST_ERROR = "com.almerel.menyentuhqolbi.broadcast.ERROR";

    // Where the next track starts, in ms.
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True for every non-asset source, remote files as well as live streams.
     */
    private boolean streaming;
    /**
     * One-shot: onCompletion clears it after pausing once.
     */
    private boolean pauseAfterTrack;
    /**
     * Kept from the last bind or start intent that carried EXTRA_PLAYER_TYPE, and sent with each
     * state broadcast.
     */
    private int playerType;

    /**
     * The client reaches this service through the binder's weak serviceRef.
     */
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, does nothing.
        String action = intent == null ? null : intent.getAction();
        if (action == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            if (playlist == null || playlist.size() == 0)
                return START_NOT_STICKY;
            // Without EXTRA_TRACK_INDEX the playlist's current track plays; an out-of-range index
            // falls back to the first, e.g. index 7 in a four-track list plays index 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            if (!playlist.isValidIndex(index))
                index = 0;
            // Resumes in place only when paused on the same track, same meaning equal normalized
            // URLs ignoring case; any other case rebuilds the player and starts at startPosition.
            if (state == State.Paused && player != null &&
                    AudioItem.isSame(currentItem, playlist.getItem(index))) {
                player.start();
                setState(State.Playing);
            } else {
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while Preparing is ignored, since the player has not started yet.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist == null || playlist.size() == 0)
                return START_NOT_STICKY;
            // After moving the playlist, the track at its current index is played even when the
            // index did not change.
            if (ACTION_NEXT.equals(action))
                playlist.next(Playlist.AdvanceMode.MANUAL);
            else
                playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * The old player is released first so only one exists. The index is stored before
     * TRACK_CHANGED is sent, so receivers read the new current item.
     */
    private void playTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Asset URLs are relative to the playlist folder; e.g. folder "audio" and url
            // "intro.mp3" open "audio/intro.mp3".
            if (currentItem.isAsset()) {
                String path = currentItem.url;
                String folder = playlist.folder;
                if (folder != null && folder.length() > 0)
                    path = folder + "/" + path;
                // openFd throws for assets the build stored compressed, which ends in fail().
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer does not need this descriptor to stay open once setDataSource
                    // returns.
                    fd.close();
                }
                streaming = false;
            } else {
                player.setDataSource(currentItem.url);
                streaming = true;
            }
        } catch (IOException e) {
            fail();
            return;
        }
        // Preparing and the title are broadcast before prepareAsync, so the screen shows them
        // while loading.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player.prepareAsync();
    }

    public void onPrepared(MediaPlayer mp) {
        // The start position is used once and then reset, so later tracks start at zero.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    public void onCompletion(MediaPlayer mp) {
        // The state becomes Paused on a finished player; a later play of the same track calls
        // start(), which restarts a completed MediaPlayer from the beginning.
        if (pauseAfterTrack) {
            pauseAfterTrack = false;
            setState(State.Paused);
        } else if (playlist != null && playlist.next(Playlist.AdvanceMode.END_OF_TRACK)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    // Stopped first: the screen's Stopped handler clears the title that the error message then fills.
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_cannot_play, getNowPlayingText())));
    }

    /**
     * stopSelf ends the started state; fail() skips this step and leaves the service running.
     */
    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setState(State new_state) {
        state = new_state;
        // Mirrored so code holding only the playlist can read the player state.
        if (playlist != null)
            playlist.playerState = new_state;
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, new_state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Every category of the intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The new playlist takes the current state at once instead of keeping a stale one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setPauseAfterTrack(boolean pause) {
        pauseAfterTrack = pause;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    // A track is loaded and ready (playing or paused).
    public boolean hasTrack() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public int getDuration() {
        // -1 when no track is loaded, including while Preparing.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The broadcast carries the requested position, not the one the player settles on.
     */
    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // An empty or null title falls back to the URL.
        return currentItem.title != null && currentItem.title.length() > 0 ?
                currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
