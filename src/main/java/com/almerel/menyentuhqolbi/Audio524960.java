/*
 * Shows a list of audio tracks with a player bar and drives a separate AudioService through
 * intents and a bound connection. The playlist comes from one of two places: it is built directly
 * from string-array resources, or it is loaded or expanded by the Audio524960_PlaylistManager
 * service, which replies with local broadcasts. When a new playlist arrives, loadQueueInto lines
 * it up with the track the service is already on and hands it to the service. Receivers registered
 * in onStart and removed in onStop turn service broadcasts into updates of the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes are stored in shared preferences
 * and copied into both the local and the service playlist. Context-menu actions cover ringtone
 * setting behind permission checks, sharing, cache downloads and a track-info dialog filled by
 * background tasks.
 */
package com.almerel.menyentuhqolbi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the player buttons and as item and context-menu listener for the
 * PlaylistAdapter rows. Most members read the shared fields playlist, audioService and
 * cacheService, and check them for null each time, because the services connect asynchronously and
 * audioService stays null until onServiceConnected runs.
 */
public class Audio524960 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Reconciles each playlist entry's cache record with the file on external storage and with
     * what the audio service is doing, and reports whether any record changed. The activity field
     * must be assigned before execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity; set by whoever starts the task. The background thread reads its
         * playlist, audioService and cacheService fields directly.
         */
        Audio524960 activity;

        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            // Returning false makes onPostExecute skip the adapter refresh, so nothing is touched
            // while either source of data is missing.
            if (playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(false);
            }

            boolean changed = false;
            String state = Environment.getExternalStorageState();
            // A read-only mount still counts as available, because the scan below only tests
            // whether files exist and never writes.
            boolean isExternalStorageAvailable =
                    (Environment.MEDIA_MOUNTED.equals(state)) ||
                            (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
            // Captured once per run; it only gates re-enqueueing of QUEUED items, not the file
            // checks.
            boolean canDownloadFile = NetworkGate.canDownload();
            if (activity.audioService != null) {
                // True when the service holds a playlist that isSame reports as the one shown
                // here; the play-state mirroring at the end of the loop only runs in that case.
                boolean current_playlist =
                        activity.playlist.isSame(
                                activity.audioService.getPlaylist());
                AudioItem current;
                if (current_playlist)
                    current = activity.audioService.getCurrentItem();
                else {
                    // When the service is on another playlist, an empty item takes the place of
                    // the service's current item, and the block that mirrors play state is skipped
                    // anyway because current_playlist is false.
                    current = AudioItem.empty();
                }

                int count = activity.playlist.size();
                // isCancelled is tested on every pass, so the cancel(true) issued in onStop ends a
                // long scan between items instead of after the whole list.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioitem = activity.playlist.getItem(i);
                    if (audioitem == null)
                        continue;
                    String item_url = audioitem.url;
                    boolean isCurrent = false;
                    // URLs are normalized and then compared ignoring case, so two spellings of one
                    // address that differ only in letter case still mark the row as the current
                    // track.
                    if (current != null && audioitem.url != null &&
                            current.url != null) {
                        String remote_url1 =
                                AudioItem.normalizeUrl(audioitem.url);
                        String remote_url2 =
                                AudioItem.normalizeUrl(current.url);
                        isCurrent = remote_url1.equalsIgnoreCase(remote_url2);
                    }

                    if (activity.cacheService.hasItem(item_url)) {
                        CacheItem cacheitem = activity.cacheService.getItem(item_url);
                        // An entry marked available whose file cannot be found is disabled. With
                        // storage unmounted or no filename recorded, file_exists stays false, so
                        // every available entry is disabled in that pass.
                        if (cacheitem.available) {
                            boolean file_exists = false;
                            if (isExternalStorageAvailable && activity.cacheService != null &&
                                    cacheitem.filename != null && cacheitem.filename.length() > 0) {
                                String path =
                                        activity.cacheService.getItemPath(cacheitem.filename);
                                File file = new File(path);
                                if (file.exists())
                                    file_exists = true;
                            }

                            if (!file_exists) {
                                activity.cacheService.setItemEnabled(item_url, false);
                                changed = true;
                            }
                        } else {
                            // For entries that are not available but are recorded as DOWNLOADED:
                            // if the file is present the entry is re-enabled, otherwise its state
                            // drops back to NONE. changed is set in both cases.
                            CacheItem.ItemState itemstate = cacheitem.state;
                            if (itemstate == CacheItem.ItemState.DOWNLOADED) {
                                boolean file_exists = false;
                                if (isExternalStorageAvailable && activity.cacheService != null &&
                                        cacheitem.filename != null && cacheitem.filename.length() > 0) {
                                    String path =
                                            activity.cacheService.getItemPath(cacheitem.filename);
                                    File file = new File(path);
                                    if (file.exists())
                                        file_exists = true;
                                }

                                if (file_exists)
                                    activity.cacheService.setItemEnabled(
                                            item_url, true);
                                else {
                                    activity.cacheService.setItemState(
                                            item_url, CacheItem.ItemState.NONE);
                                }
                                changed = true;
                            }
                        }
                        // With downloads allowed, a QUEUED, downloadable, non-live item is handed
                        // back to the download queue. Otherwise an entry still marked PLAYING or
                        // STREAMING that is not the service's current track of this playlist is
                        // reset to STOPPED.
                        CacheItem.ItemState itemstate = cacheitem.state;
                        if (canDownloadFile && itemstate == CacheItem.ItemState.QUEUED) {
                            if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                activity.cacheService.enqueueDownload(audioitem.url);
                        } else {
                            if (itemstate == CacheItem.ItemState.PLAYING ||
                                    itemstate == CacheItem.ItemState.STREAMING) {
                                if (!current_playlist ||
                                        !isCurrent) {
                                    activity.cacheService.setItemState(
                                            item_url, CacheItem.ItemState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    // Copies the service state onto the current row's cache entry: STREAMING or
                    // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                    // entry as the earlier steps set it.
                    if (current_playlist && isCurrent) {
                        CacheItem.ItemState itemstate;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                itemstate = CacheItem.ItemState.STREAMING;
                                activity.cacheService.setItemState(
                                        item_url, itemstate);
                                changed = true;
                            } else {
                                itemstate = CacheItem.ItemState.PLAYING;
                                activity.cacheService.setItemState(
                                        item_url, itemstate);
                                changed = true;
                            }
                        } else {
                            if (activity.audioService.isPaused()) {
                                itemstate = CacheItem.ItemState.PAUSED;
                                activity.cacheService.setItemState(
                                        item_url, itemstate);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound audio service only the file reconciliation runs; no play-state
                // fields are written.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioitem = activity.playlist.getItem(i);
                    if (audioitem == null)
                        continue;
                    String url = audioitem.url;
                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheitem = activity.cacheService.getItem(url);
                        if (cacheitem.available) {
                            boolean file_exists = false;
                            if (isExternalStorageAvailable && activity.cacheService != null &&
                                    cacheitem.filename != null && cacheitem.filename.length() > 0) {
                                String path =
                                        activity.cacheService.getItemPath(cacheitem.filename);
                                File file = new File(path);
                                if (file.exists())
                                    file_exists = true;
                            }

                            if (!file_exists) {
                                activity.cacheService.setItemEnabled(url, false);
                                changed = true;
                            }
                        } else {
                            CacheItem.ItemState itemstate = cacheitem.state;
                            if (itemstate == CacheItem.ItemState.DOWNLOADED) {
                                boolean file_exists = false;
                                if (isExternalStorageAvailable && activity.cacheService != null &&
                                        cacheitem.filename != null && cacheitem.filename.length() > 0) {
                                    String path =
                                            activity.cacheService.getItemPath(cacheitem.filename);
                                    File file = new File(path);
                                    if (file.exists())
                                        file_exists = true;
                                }

                                if (file_exists)
                                    activity.cacheService.setItemEnabled(url, true);
                                else {
                                    activity.cacheService.setItemState(
                                            url, CacheItem.ItemState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The task is declared with raw generic types, so the result travels as an Object and
            // onPostExecute unboxes it.
            return Boolean.valueOf(changed);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is rebound only when the task was not cancelled and at
         * least one cache record changed, so an unchanged scan costs no redraw.
         */
        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean) obj).booleanValue();
            if (!isCancelled() && changed &&
                    activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's local broadcasts into player-bar updates. Every broadcast is
     * dropped unless the service is bound and holds this screen's playlist, so events from another
     * playlist never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.almerel.menyentuhqolbi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.almerel.menyentuhqolbi.extra.STATE");
                // Enum valueOf needs the extra to be an exact State name: an unknown name throws
                // IllegalArgumentException and a missing extra throws NullPointerException.
                switch (AudioService.State.valueOf(state)) {

                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops the blinker and resets the seek bar and current time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        startBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        startBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // Paused starts the blinker so the current-time label toggles visibility.
                        // The running flag keeps a second broadcast from posting the task twice.
                        if (blinker != null && !blinker.running) {
                            blinker.handler.postDelayed(blinker.task, blinker.interval);
                            blinker.running = true;
                        }
                        break;

                    case Stopped:
                        // onStop clears progressBar, so a Stopped broadcast after a restart looks
                        // the seek bar up again before resetting it.
                        if (progressBar == null) {
                            progressBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlink();
                        // After a stop, a real track title is cleared to an empty string, but the
                        // no_track text is left in place. For example, a title showing a song name
                        // becomes blank, while no_track stays no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Each state change rebinds every row, so per-row state drawn by the adapter
                // follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (
                    "com.almerel.menyentuhqolbi.broadcast.POSITION_CHANGED".
                            equals(action)) {
                // The position extra is written straight into the seek bar, whose maximum
                // updatePlayerUi set from getDuration. Both therefore have to use the same unit,
                // and the label is formatted by TimeFormat from the same number.
                if (progressBar != null) {
                    int seek_position =
                            intent.getIntExtra(
                                    "com.almerel.menyentuhqolbi.extra.SEEK_POSITION",
                                    0);
                    progressBar.setProgress(seek_position);
                    String time_text =
                            TimeFormat.format(seek_position);
                    setCurrentTime(time_text);
                }
            } else if (
                    "com.almerel.menyentuhqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED".
                            equals(action)) {
                String new_status_text =
                        intent.getStringExtra(
                                "com.almerel.menyentuhqolbi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is Stopped and a real title is shown is replaced by an
                // empty string, which matches the blanking done for Stopped above.
                if (new_status_text == null || new_status_text.length() == 0) {
                    new_status_text =
                            getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState()
                            == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        new_status_text = "";
                    }

                }
                setTrackTitle(new_status_text);
            } else if ("com.almerel.menyentuhqolbi.broadcast.TRACK_CHANGED".
                    equals(action)) {
            } else if ("com.almerel.menyentuhqolbi.broadcast.ERROR".
                    equals(action)) {
                // The error message replaces the track title; without the extra the title is left
                // unchanged.
                String new_status_text =
                        intent.getStringExtra(
                                "com.almerel.menyentuhqolbi.extra.ERROR_MESSAGE");
                if (new_status_text != null) {
                    setTrackTitle(new_status_text);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.almerel.menyentuhqolbi.SetRingtoneService.RINGTONE_SET".
                    equals(action)) {
                "com.almerel.menyentuhqolbi.SetRingtoneService.ERROR".
                        equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, loadExpandedPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            boolean update_service = false;
            String action = intent.getAction();
            if ("com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Decided before this.playlist is replaced, so the test compares the service's
                // playlist with the old local one: the service gets the new list only if it had
                // none or was on this screen's list.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist))) {
                    update_service = true;
                }

                // Modes are read before the field is swapped. If the preference read falls back to
                // playlist.repeatMode or shuffleMode, it therefore sees the previous playlist.
                Playlist.RepeatMode repeat_mode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffle_mode =
                        getShuffleMode();
                // The manager passes the loaded list through a static field, not through the
                // intent, so it must be read while handling this broadcast.
                Playlist playlist = Audio524960_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio524960.this.playlist = playlist;
                    Audio524960.this.playlist.repeatMode = repeat_mode;
                    Audio524960.this.playlist.shuffleMode = shuffle_mode;
                    // The order matters: loadQueueInto moves the new list's current index onto the
                    // track the service is already on before the list is shown and saved.
                    loadQueueInto(Audio524960.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back through the manager, so the stored file
                    // also carries the current shuffle and repeat modes.
                    savePlaylist();
                    if (update_service) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // A paused service on this playlist gets the blinking time label back after
                    // the reload, as it would after a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused){
                        if (blinker != null && !blinker.running) {
                            blinker.handler.postDelayed(blinker.task, blinker.interval);
                            blinker.running = true;
                        }
                    }
                }
            } else if ("com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No stored list could be loaded, so the list is rebuilt from the resource arrays;
                // loadExpandedPlaylist also shows the refresh indicator.
                loadExpandedPlaylist();
            } else if ("com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Same steps as a load, except that no save is requested here (the EXPAND intent
                // already asked the manager to save) and the refresh indicator is hidden even when
                // no playlist came back.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist))) {
                    update_service = true;
                }
                Playlist.RepeatMode repeat_mode =
                        getRepeatMode();
                Playlist.ShuffleMode shuffle_mode =
                        getShuffleMode();
                Playlist playlist = Audio524960_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio524960.this.playlist = playlist;
                    Audio524960.this.playlist.repeatMode = repeat_mode;
                    Audio524960.this.playlist.shuffleMode = shuffle_mode;
                    loadQueueInto(Audio524960.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (update_service) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
            } else if ("com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            } else if ("com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.ERROR".
                    equals(action)) {

                // The status extra must be a valid PlaylistState name; valueOf throws on any other
                // value. Only ERROR_EXPANDING changes the screen, by hiding the refresh indicator.
                String status_string =
                        intent.getStringExtra(
                                "com.almerel.menyentuhqolbi.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    PlaylistState status =
                            PlaylistState.valueOf(status_string);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // context menu groups
    public static final int CONTEXT_RINGTONE = 1;
    public static final int CONTEXT_NOTIFICATION = 2;
    public static final int CONTEXT_ALARM = 3;
    public static final int CONTEXT_SHARE = 4;

    /**
     * Group ids 11 to 19 are handled in onContextItemSelected. Groups 1 to 3 also double as
     * permission request codes in requestStoragePermission and onRequestPermissionsResult.
     */
    public static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    public static final int CONTEXT_DOWNLOAD = 12;
    public static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    public static final int CONTEXT_PLAY = 14;
    public static final int CONTEXT_PLAY_NEXT = 15;
    public static final int CONTEXT_PAUSE_AFTER_TRACK = 16;
    public static final int CONTEXT_STOP_AFTER_TRACK = 17;
    public static final int CONTEXT_RESET_POSITION = 18;
    public static final int CONTEXT_DELETE_DOWNLOAD = 19;

    /**
     * Checked before the switch in onContextItemSelected, because track info needs no permission
     * or service.
     */
    public static final int CONTEXT_TRACK_INFO = 6;

    // dialogs
    private static final int DLG_SHOW_TRACK_INFO = 2;
    /**
     * DLG_GET_TRACK_INFO is the indeterminate progress dialog whose onPrepareDialog starts the
     * lookup task. DLG_SHOW_TRACK_INFO shows the result from the trackInfo fields.
     */
    private static final int DLG_GET_TRACK_INFO = 3;

    /**
     * Combined by getAnalyticsEventName into the lower-cased type followed by the suffix, which
     * gives "audio_event".
     */
    static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    private static final String ANALYTICS_EVENT = "_event";

    private static boolean defaultFlag = true;

    // service state
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view was missing. It is compared
     * with the no_track string to decide whether a title may be replaced, and it is saved and
     * restored across recreation.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it as
     * it is, so callers test it for null, not serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheEventListener mediaRequest;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a scan never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;

    // playlist state
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the list comes through the playlist manager. It decides
     * whether the refresh menu item exists, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    // track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; showTrackInfo resets it to zero for each new item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; showTrackInfo clears it. It is saved across
     * recreation, and a restored value makes onCreate ask the manager for a zero-age load instead
     * of one day.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream's URL; a matching URL skips the fetch and shows
     * empty info. It is saved and restored with the instance state.
     */
    volatile String lastHtml;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled; onPrepareDialog
     * fills nothing while it is false.
     */
    boolean showingTrackInfo;

    // refresh icon state
    private MenuItem refreshItem;
    /**
     * Set when showRefresh ran before the menu item existed, so onCreateOptionsMenu can expand the
     * indicator once the item is inflated.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    // list position
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onCreate without a null check; later code calls getAdapter on it directly, so
     * the layout must contain the recycler.
     */
    protected RecyclerView playlistView;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean retainingConfig;

    // player state
    private SeekBar progressBar;
    /**
     * These views are found lazily with findViewById and cached. onStop clears titleView and
     * progressBar, so the next use after a restart looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;

    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast;

    /**
     * The -1 values mean "none" for the index fields. The Handler binds to the thread that
     * constructs the activity, the main thread, so runnables posted to it may touch views.
     */
    public Audio524960() {
        activityIndex = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        autoPlayTrack = -1;
        displayRotation = -1;
        handler = new Handler();
        playerType = PlayerType.STREAM;

        refreshPending = false;
        toast = null;

        // Starting colors used until applyTheme replaces both in onCreate and again when the
        // toolbar swatch arrives.
        accentColor = 0xdfffffff;
        tintColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        cacheTask = null;
    }

    private int accentColor;
    private int tintColor;
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Each flag gates one context-menu entry and its handler; all are on by default.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * When true, the next refreshList or service connection starts track 0 unless something is
     * already playing.
     */
    private boolean refreshPending;

    /**
     * Toggled by the blinker on every tick; it starts false, so the first tick hides the time
     * label.
     */
    private boolean blinkVisible = false;

    private final Handler handler;


    /**
     * Position of this class's name in R.array.activity_000_classes, or -1. Used to look up the
     * screen title when sharing has no track text.
     */
    private int activityIndex;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; consumed once by refreshList
     * or the service connection and then reset to -1.
     */
    private int autoPlayTrack;


    /**
     * Remembers which context action (a group id) and which row are waiting on a permission
     * answer. Every outcome path resets both to -1, so a stale request is never replayed.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * Builds share text for one item: the title, then album, artist and year in brackets, joined
     * by commas and skipping empty parts. For example, title "Song", album "Live" and artist
     * "Band" give "Song (Live, Band)". A shareable URL is appended after a space. An item without
     * a title contributes only its URL.
     */
    private String describeTrack(AudioItem audioitem) {

        String remote_url, title, album, artist, year;
        String description = "";

        if (audioitem != null) {
            title = audioitem.title;
            if (title != null && title.length() > 0) {
                album = audioitem.album;
                artist = audioitem.artist;
                year = audioitem.year;
                boolean has_album = false;
                if (album != null && album.length() > 0)
                    has_album = true;
                boolean has_artist = false;
                if (artist != null && artist.length() > 0)
                    has_artist = true;
                boolean has_year = false;
                if (year != null && year.length() > 0)
                    has_year = true;

                if (has_album || has_artist || has_year) {
                    title = title + " (";
                    if (has_album) {
                        title = title + album;
                        if (has_artist)
                            title = title + ", " + artist;
                        if (has_year)
                            title = title + ", " + year;
                    } else if (has_artist) {
                        title = title + artist;
                        if (has_year)
                            title = title + ", " + year;
                    } else if (has_year)
                        title = title + year;
                    title = title + ")";
                }

                if (audioitem.isUrlShareable()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + audioitem.url;
                }
                description = title;
            } else {
                remote_url = audioitem.url;
                if (remote_url != null && remote_url.length() > 0)
                    description = audioitem.url;
            }
        }
        // Always formatted through listening_to, so even a null item or an empty description
        // returns the template text, not an empty string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Records the pending action, then either runs it at once when storage writing is already
     * granted, or asks for the permission. In that case the answer comes back in
     * onRequestPermissionsResult with request_code equal to the context group id.
     */
    private void requestStoragePermission(final int request_code, int track_index) {
        pendingRequestCode = request_code;
        pendingTrackIndex = track_index;
        int permissionCheck =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            DialogInterface.OnClickListener click_handler;
            // When the platform asks for a rationale, a confirm dialog explains first. OK requests
            // the permission using the stored pendingRequestCode, while Cancel or back clears the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);
                click_handler = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio524960.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                // Returning here keeps the pending values alive for
                                // onRequestPermissionsResult; the other paths fall through and
                                // clear them.
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message,
                                click_handler,
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(
                                    DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                        );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, request_code);
            }
        } else {
            // Only the three ringtone group ids map to a RingtoneManager type; any other code just
            // clears the pending state.
            switch ( request_code) {
                case CONTEXT_RINGTONE:
                    setRingtone(track_index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_NOTIFICATION:
                    setRingtone(track_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_ALARM:
                    setRingtone(track_index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored JSON list, passing the maximum age in
     * milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long freshness_time) {
        Intent intent = new Intent(
                "com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.action.LOAD",
                null, this, Audio524960_PlaylistManager.class);
        intent.putExtra(
                "com.almerel.menyentuhqolbi.PlaylistManager.extra.FILENAME",
                "Audio524960_playlist.json");
        intent.putExtra(
                "com.almerel.menyentuhqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                freshness_time);
        startService(intent);
    }

    /**
     * Called from lookup listeners and error paths. Posting to the handler makes the dialog work
     * run on the main thread whatever thread delivered the result. The task and pending item are
     * cleared at once so a cancel does not act on a finished lookup.
     */
    private void showTrackInfo(AudioItem item, TrackInfo track_info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DLG_GET_TRACK_INFO);
                    String status_text;
                    // Info that is null, or is the same object TrackInfo.empty() returns, is
                    // treated as no data: only the item title is shown, with an empty status
                    // section.
                    if (track_info != null && track_info != TrackInfo.empty()) {
                        String line_separator = System.getProperty("line.separator");
                        // With a non-empty stream title, the dialog title becomes the item title,
                        // a blank line, and the stream title.
                        trackInfoTitle =
                                track_info.getStreamTitle().length() <= 0 ? item.title :
                                        item.title + line_separator + line_separator + track_info.getStreamTitle();
                        String stream_status;
                        // Any non-zero stream status counts as online; the listener, peak, max and
                        // bitrate lines follow, one per line separator.
                        if (track_info.streamStatus != 0)
                            stream_status = getString(R.string.metadata_status_online);
                        else
                            stream_status = getString(R.string.metadata_status_offline);
                        status_text =
                                 stream_status + line_separator +
                                getString(R.string.metadata_current_listeners, track_info.currentListeners, track_info.uniqueListeners) + line_separator +
                                getString(R.string.metadata_peak_listeners, track_info.peakListeners) + line_separator +
                                getString(R.string.metadata_max_listeners, track_info.maxListeners) + line_separator +
                                getString(R.string.metadata_bitrate, track_info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        status_text = "";
                    }
                    trackInfoShoutcast = status_text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be filled before this call, because showDialog runs
                    // onPrepareDialog, which reads them to fill the dialog.
                    showDialog(DLG_SHOW_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist. When their
     * lengths agree the service copies the local shuffle order, so both lists step through the
     * tracks in the same order. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast_text) {
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // && binds tighter than ||. The service list is reshuffled on its own when there
                // is no local order, or when it has items and their count differs from the local
                // order's length. Otherwise the local order is copied. For example, 10 local
                // entries against 10 service items copies the order, and against 12 items
                // reshuffles.
                if (playlist == null ||
                        playlist.shuffleOrder == null ||
                        currentPlaylist.items != null &&
                                currentPlaylist.items.size() != 0 &&
                                playlist.shuffleOrder.size() != currentPlaylist.items.size())
                    currentPlaylist.shuffle();
                else
                    currentPlaylist.shuffleOrder =
                            new ArrayList(playlist.shuffleOrder);
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }
        if (toast_text != null && toast_text.length() > 0)
            showToast(toast_text);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other value reset the shuffle drawable and use the plainer tint color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle_indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            int color;
            switch (shuffleMode) {
                default:
                    shuffle_indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffle_indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    color = accentColor;
                    shuffle_indicator.setColorFilter(color,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffle_indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    shuffle_indicator.setColorFilter(color,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist, the icon and the REPEAT_MODE preference,
     * in that order. getRepeatMode reads the preference first, so the stored value wins later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast_text) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast_text != null && toast_text.length() > 0)
            showToast(toast_text);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the accent
     * color, while OFF and any other value use the tint color with the plain repeat drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat_indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            int color;
            switch (repeatMode) {
                default:
                    repeat_indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeat_indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    repeat_indicator.setColorFilter(color,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat_indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    repeat_indicator.setColorFilter(color,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat_indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    repeat_indicator.setColorFilter(color,
                            PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which argument; the
     * cancel handler covers back and outside taps.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener click_handler,
                                   DialogInterface.OnCancelListener cancel_handler) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, click_handler);
        builder.setNegativeButton(android.R.string.cancel, click_handler);
        builder.setOnCancelListener(cancel_handler);
        builder.create().show();
    }

    /**
     * Shows the pause button in place of play only when enable is true and the service holds this
     * playlist, so broadcasts about another playlist never flip these buttons.
     */
    private void updatePlayButtons(boolean enable) {
        boolean show_playing;
        if (!enable || !isPlayingThisPlaylist())
            show_playing = false;
        else
            show_playing = true;

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show_playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show_playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            } else {
                pauseButton.setVisibility(View.GONE);
                return;
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastHtml. With lastHtml null, every non-null URL
     * counts as new.
     */
    private boolean isNewHtml(String URL) {
        return URL != null && !URL.equals(lastHtml);
    }

    /**
     * Hands new_playlist to the service, but first keeps the service on its current track. If the
     * local and service playlists differ in any compared field, and the service list is the same
     * playlist by isSame, the service's current item is looked up in the new list and that index
     * is selected. The service's player state is copied over too.
     */
    private void loadQueueInto(Playlist new_playlist) {
        if (audioService != null && new_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean same = true;
                // The same object needs no comparison. A null local playlist fails the instanceof
                // test and counts as different.
                if (current != service_playlist) {
                    if (current instanceof Playlist) {
                        if (!Equality.equal(service_playlist.name, current.name)
                                || !Equality.equal(service_playlist.id, current.id)
                                || !Equality.equal(service_playlist.type, current.type)
                                || !Equality.equal(service_playlist.folder, current.folder)
                                || !Equality.equal(service_playlist.shuffleMode, current.shuffleMode)
                                || !Equality.equal(service_playlist.source, current.source)
                                || !Equality.equal(service_playlist.repeatMode, current.repeatMode)
                                || !Equality.equal(service_playlist.flags, current.flags)
                                || !Equality.equal(service_playlist.items, current.items)
                                || !Equality.equal(service_playlist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playing an unrelated playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!service_playlist.isSame(new_playlist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current; otherwise a search by item and then by URL
                    // follows.
                    int index = service_playlist.getCurrentIndex();
                    // find the service's current track in the new playlist, by item and then by url
                    if (index == -1 || !AudioItem.isSame(service_playlist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (new_playlist.items != null) {
                                int size = new_playlist.items.size();
                                for (int n = 0; n < size; n++) {
                                    // Matching by equals comes first; the URL pass ignores case,
                                    // so a re-fetched list whose items differ in other fields
                                    // still finds the playing track.
                                    if (item.equals(new_playlist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = item.url;
                                if (new_playlist.items != null && url != null) {
                                    int size = new_playlist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(new_playlist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A failed search leaves index at -1, which isValidIndex rejects, so the new
                    // list keeps its own current index.
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                // Copied so saveListPosition can store the player state with the list position.
                new_playlist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is adopted
            // without any index matching.
            audioService.setPlaylist(new_playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once and its text replaced on later
     * calls.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;
        else {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

        return;
    }

    /**
     * Explains the need, then opens the system screen where the user can let this package change
     * system settings. The outcome arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which
     * continues with the storage permission.
     */
    private void requestWriteSettingsPermission(final int request_code, int track_index) {
        pendingRequestCode = request_code;
        pendingTrackIndex = track_index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(
                                        Uri.parse("package:com.almerel.menyentuhqolbi"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * A custom_color of -1 means the toolbar theme's primary color, when the theme attribute
     * resolves, becomes the accent. The tint is the theme's secondary color, derived from the
     * accent, or the accent itself when no toolbar theme is set. Controls take the accent, while
     * the shuffle and repeat icons take the tint.
     */
    private void applyTheme(int custom_color) {
        if (custom_color == -1) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                int default_color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbar_theme));
                accentColor = default_color;
            }
        } else {
            accentColor = custom_color;
        }

        tintColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, theme), accentColor);
        }

        ImageView play_button =
                (ImageView) findViewById(R.id.play);
        if (play_button != null)
            play_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause_button =
                (ImageView) findViewById(R.id.pause);
        if (pause_button != null)
            pause_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView track_title =
                (TextView) findViewById(R.id.track_title);
        if (track_title != null)
            track_title.setTextColor(accentColor);
        TextView current_time =
                (TextView) findViewById(R.id.time_current);
        if (current_time != null)
            current_time.setTextColor(accentColor);
        ImageView prev_button =
                (ImageView) findViewById(R.id.prev);
        if (prev_button != null)
            prev_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next_button =
                (ImageView) findViewById(R.id.next);
        if (next_button != null)
            next_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle_indicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat_indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total_time =
                (TextView) findViewById(R.id.time_total);
        if (total_time != null) {
            total_time.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and,
     * for ringtones only, a device with telephony. Each failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int list_position, int ringtone_type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selected_item = null;

                if (playlist.isValidIndex(list_position))
                    selected_item = playlist.getItem(list_position);
                if (selected_item != null) {
                    String message;
                    if (selected_item.type.isLiveStream()) {
                        message =
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtone_type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone type is refused there.
                    if (!isPhone() && ringtone_type == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.almerel.menyentuhqolbi.SetRingtoneService.AUDIO_ITEM",
                            selected_item);
                    intent.putExtra(
                            "com.almerel.menyentuhqolbi.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.almerel.menyentuhqolbi.SetRingtoneService.RINGTONE_TYPE",
                            ringtone_type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtone_type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null)
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Moves the local current index, then starts the service with the play action and the track
     * index. The item is taken from the adapter, so a row index the adapter cannot resolve does
     * nothing. titleView is dropped so the next title update finds the view again.
     */
    private void playTrack(int track_index) {
        if (playlist != null) {
            playlist.setCurrentIndex(track_index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selected_item = null;
        if (adapter != null) {
            selected_item =
                    adapter.getItem(track_index);
        }
        if (selected_item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPauseAfterTrack(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    "com.almerel.menyentuhqolbi.extra.TRACK_INDEX",
                    track_index);
            startService(intent);
            titleView = null;
            // The first play before any connection also binds with the same intent;
            // onServiceConnected then refreshes the player bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + ANALYTICS_EVENT;
    }

    /**
     * The parameter is reused to hold the string resource id. Any type other than the three
     * RingtoneManager constants throws IllegalArgumentException, so callers must pass one of
     * those.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
        }
        return getString(type);
    }

    /**
     * statusText is updated even when the view cannot be found, so comparisons with no_track still
     * see the latest text.
     */
    private void setTrackTitle(String status_text) {
        statusText = status_text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status_text);
        }
    }

    /**
     * Hands the manager an empty playlist shell with this screen's id, modes and owner class
     * through its static field. It then asks the manager to fill it from the four resource arrays
     * and save the result to the JSON file. The reply is PLAYLIST_EXPANDED or an ERROR broadcast,
     * and the refresh indicator stays on until then.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent(
                "com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio524960_PlaylistManager.class);

        Playlist.Builder playlist_builder =
                new Playlist.Builder(this);
        playlist_builder.id =
                "Audio524960/playlist_0";
        playlist_builder.type = Playlist.Type.AUTOMATIC;
        playlist_builder.shuffleMode = getShuffleMode();
        playlist_builder.repeatMode = getRepeatMode();
        playlist_builder.ownerClass = getClass().getName();
        Audio524960_PlaylistManager.setPlaylist(playlist_builder.build());

        intent.putExtra(
                "com.almerel.menyentuhqolbi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524960_track_files);
        intent.putExtra(
                "com.almerel.menyentuhqolbi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524960_track_titles);
        intent.putExtra(
                "com.almerel.menyentuhqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524960_track_descriptions);
        intent.putExtra(
                "com.almerel.menyentuhqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524960_track_types);
        intent.putExtra(
                "com.almerel.menyentuhqolbi.PlaylistManager.extra.FILENAME",
                "Audio524960_playlist.json");
        intent.putExtra(
                "com.almerel.menyentuhqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefresh();
    }


    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
     * position, and may then start playback once. For example, autoPlayTrack 3 with the service
     * stopped plays row 3 and resets autoPlayTrack to -1. Without autoPlayTrack, a pending refresh
     * plays row 0 under the same conditions.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        boolean is_playing_this_list = false;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist));
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack < 0) {
                if (refreshPending) {
                    if (!playlist.isSame(audioService.getPlaylist())) {
                        is_playing_this_list = false;
                    } else {
                        is_playing_this_list = true;
                    }

                    // && binds first: playback starts when the service is stopped, or when it is
                    // paused on a different playlist. A paused session of this list, or anything
                    // still playing, is left alone.
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !is_playing_this_list) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            } else {
                if (!playlist.isSame(audioService.getPlaylist())) {
                    is_playing_this_list = false;
                } else {
                    is_playing_this_list = true;
                }
                if (audioService.isStopped() ||
                        audioService.isPaused() && !is_playing_this_list) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            }
        }
    }

    /**
     * A named preference file holds the shuffle and repeat modes. The list position uses
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.almerel.menyentuhqolbi.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because readRepeatPref supplies OFF as the default, the playlist
     * and service fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat_mode =
                readRepeatPref();
        if (repeat_mode == null) {
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            } else if (audioService != null) {
                repeat_mode = audioService.getRepeatMode();
            } else {
                repeat_mode =
                        Playlist.RepeatMode.OFF;
            }
        }
        return repeat_mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle_mode =
                readShufflePref();
        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getShuffleMode();
            } else {
                shuffle_mode =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant, so
     * only names written by setRepeatMode may be stored under this key.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences shared_prefs = getPrefs();
        if (shared_prefs != null) {
            String key =
                    shared_prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            repeat_mode =
                    Playlist.RepeatMode.valueOf(key);
        }

        return repeat_mode;
    }

    /**
     * Same rule as readRepeatPref: SEQUENTIAL is the default, and a stored name outside
     * ShuffleMode throws.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffle_mode = null;
        SharedPreferences shared_prefs = getPrefs();
        if (shared_prefs != null) {
            String key =
                    shared_prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle_mode =
                    Playlist.ShuffleMode.valueOf(key);
        }
        return shuffle_mode;
    }

    /**
     * Scrolls to the saved first row, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        int list_index = 0;
        SharedPreferences shared_prefs = getPreferences(MODE_PRIVATE);
        if (shared_prefs != null) {
            list_index =
                    shared_prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(list_index);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1 (no row fully visible) is saved as 0. The playlist's
     * player state and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first_visible_item =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first_visible_item == -1)
                first_visible_item = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first_visible_item);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Says only that the service's playlist isSame as the local one, not that audio is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing telephony manager is treated as a phone; only an explicit PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean isPhone() {
        TelephonyManager telephony_manager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        return telephony_manager == null ||
                telephony_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs a writable mount; a read-only mount fails here, unlike the check in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        String result =
                Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(result);
    }

    /**
     * With the menu item present the indicator expands at once. Otherwise progressRunning
     * remembers the request so onCreateOptionsMenu can replay it.
     */
    private void showRefresh() {
        boolean start_when_ready = true;
        if (refreshItem != null) {
            start_when_ready = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        progressRunning = start_when_ready;
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Re-fetches the seek bar on every call; without one nothing is updated. With no service, or a
     * service on another playlist, the bar is disabled and reset to zeros and no_track. Otherwise
     * it takes its range and position from the service, position and duration values of -1 show as
     * "0:00", and a one-second updater is scheduled while playing.
     */
    private void updatePlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            if (audioService == null || !isPlayingThisPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int audio_duration = audioService.getDuration();
                    progressBar.setMax(audio_duration);

                    // The service's now-playing text replaces the title only when no title was set
                    // yet or it shows no_track, so an error or custom text shown earlier survives.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int audio_position = audioService.getPosition();
                    String current_time_label;
                    if (audio_position != -1) {
                        progressBar.setProgress(audio_position);
                        current_time_label = TimeFormat.format(audio_position);
                    } else {
                        progressBar.setProgress(0);
                        current_time_label = "0:00";
                    }
                    setCurrentTime(current_time_label);
                    String duration_string;

                    audio_duration = audioService.getDuration();
                    if (audio_duration != -1)
                        duration_string = TimeFormat.format(audio_duration);
                    else
                        duration_string = "0:00";
                    setTotalTime(duration_string);
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                } else {
                    progressBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is in the service. The time
                // label follows the thumb in either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
    }

    /**
     * The playlist is passed through the manager's static field before the SAVE intent is sent, so
     * the manager reads the current list; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.action.SAVE",
                null, this, Audio524960_PlaylistManager.class);
        intent.putExtra(
                "com.almerel.menyentuhqolbi.PlaylistManager.extra.FILENAME",
                "Audio524960_playlist.json");
        Audio524960_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each tick flips blinkVisible and applies the previous value. Starting from false, the first
     * tick hides the time label and the second shows it again; when ticks are scheduled is decided
     * by Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                blinkVisible = !blinkVisible;
                currentTimeView.setVisibility(visibility);
            }
        }
    });

    /**
     * Copies the service position into the seek bar and label, then reposts itself every 1000 ms
     * only while the service reports playing. Clearing progressBar in onStop therefore stops the
     * chain.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int audio_position = audioService.getPosition();
                    String current_time_label;
                    if (audio_position != -1) {
                        progressBar.setProgress(audio_position);
                        current_time_label = TimeFormat.format(audio_position);
                    } else {
                        progressBar.setProgress(audio_position);
                        current_time_label = "0:00";
                    }
                    setCurrentTime(current_time_label);
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater,
                                1000L);
                }
            }
        }
    };

    /**
     * Stops the blinker and forces the time label visible; used when playback starts, prepares or
     * stops, so the label never stays hidden.
     */
    private void startBlink() {
        if (blinker == null || currentTimeView == null) {
            return;
        }

        blinker.stop();

        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the bound service into the screen. If the service already holds a non-empty list that
     * isSame as ours, its object replaces the local one, so both share one current index. An empty
     * or missing service list receives ours instead. Pending auto-play runs after that.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinker != null && !blinker.running) {
                    blinker.handler.postDelayed(blinker.task, blinker.interval);
                    blinker.running = true;
                }

            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // The local variable shadows the field here, so the field is reached through
                    // Audio524960.this.
                    if (Audio524960.this.playlist
                            .isSame(playlist)) {
                        Audio524960.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setPauseAfterTrack(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio524960.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setPauseAfterTrack(false);
                }
                // autoPlayTrack takes priority over refreshPending, and both are cleared so
                // playback starts only once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }

            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag changes; audioService keeps its last reference.
        public final void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };


    /**
     * Makes audio_cache.dat the active cache file. If another file was active and named, it is
     * registered and saved before the switch. If no cache was loaded, the default is loaded. Then,
     * if a file named Audio524960_cache.dat exists and is not the active one, AudioCacheLoader is
     * started with the merge-and-delete flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            AudioCacheService cache_service = cacheService;
            String defaultCacheFilename = "audio_cache.dat";
            if (defaultCacheFilename != null && defaultCacheFilename.length() > 0) {
                boolean other_cache_loaded = false;
                if (cache_service.cache != null) {
                    String currentCacheID = cache_service.currentFilename;
                    if (!defaultCacheFilename.equals(currentCacheID))
                        other_cache_loaded = true;
                }

                if (other_cache_loaded) {
                    String currentCacheID = cache_service.currentFilename;
                    // Another cache is loaded but has no file name, so nothing is saved and the
                    // default is activated with the second argument set to true.
                    if (currentCacheID == null || currentCacheID.length() <= 0) {
                        cache_service.setActiveCache(defaultCacheFilename, true);
                    } else {
                        AudioCacheService.registerCache(cache_service.currentFilename,
                                cache_service.cache);
                        cache_service.saveCache(cache_service.currentFilename);
                        cache_service.setActiveCache(defaultCacheFilename, false);
                    }
                } else if (cache_service.cache == null) {
                    cache_service.setActiveCache(defaultCacheFilename, false);
                }
            }

            String alternateCache = "Audio524960_cache.dat";
            if (alternateCache.length() > 0) {
                boolean loadAsAlternate = true;
                if (!AudioCacheService.isNotFound(cache_service, alternateCache)) {
                    if (alternateCache.equals(cache_service.currentFilename))
                        loadAsAlternate = false;
                    if (loadAsAlternate) {
                        // merge the activity's own cache file into the active cache
                        Intent intent = new Intent(cache_service, AudioCacheLoader.class);
                        intent.putExtra(
                                "com.almerel.menyentuhqolbi.extra.FILENAME",
                                alternateCache);
                        intent.putExtra(
                                "com.almerel.menyentuhqolbi.extra.MERGE_AND_DELETE",
                                true);
                        cache_service.startService(intent);
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            mediaRequest = null;
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Row actions are added with the action as group id and the row position as item id;
     * onContextItemSelected reads them back the same way. The ringtone entry also requires
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audio_item = playlist.getItem(position);
            if (audio_item != null) {
                contextmenu.setHeaderTitle(audio_item.title);
                contextmenu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isPhone()) {
                contextmenu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
                contextmenu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextmenu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextmenu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524960_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names listed in this array are matched in onCreate to find activityIndex.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the system write-settings screen: if the grant is now present and an action
     * is pending, the flow continues with the storage permission. Otherwise the pending action is
     * dropped.
     */
    public void onActivityResult(int request_code, int result_code, Intent intent) {
        if (request_code == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request_code, result_code, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Play hands the local playlist to the service and starts at its current index (0 without a
     * playlist). Previous and next go through the service only when it holds this playlist;
     * otherwise they just move the local index and redraw. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    public void onClick(View view) {
        if (view != null) {
            int view_id = view.getId();
            if (view_id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.almerel.menyentuhqolbi.extra.TRACK_INDEX",
                            playlist == null ? 0 : playlist.getCurrentIndex());
                    intent.putExtra(
                            "com.almerel.menyentuhqolbi.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view_id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (view_id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else {
                if (view_id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (view_id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else if (view_id == R.id.indicator_shuffle) {
                    String toast_text = null;
                    Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                    if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                        toast_text = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                        toast_text = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffle_mode, toast_text);
                } else if (view_id == R.id.indicator_repeat) {
                    String toast_text = null;
                    Playlist.RepeatMode repeat_mode = getRepeatMode();
                    switch (repeat_mode) {
                        case OFF:
                            repeat_mode =
                                    Playlist.RepeatMode.ONE_TRACK;
                            toast_text =
                                    getString(
                                            R.string.repeating_current_song);
                            break;

                        case ONE_TRACK:
                            repeat_mode =
                                    Playlist.RepeatMode.ALL_TRACKS;
                            toast_text =
                                    getString(
                                            R.string.repeating_all_songs);
                            break;

                        case ALL_TRACKS:
                            repeat_mode =
                                    Playlist.RepeatMode.OFF;
                            toast_text =
                                    getString(
                                            R.string.repeat_is_off);
                            break;

                        default:
                            return;
                    }
                    setRepeatMode(repeat_mode, toast_text);
                }
            }
        }
    }

    /**
     * Item id -1 is passed to the base class. Otherwise the group id picks the action and the item
     * id is the playlist row. Every group handled here returns true, even when a guard skipped the
     * work.
     */
    public boolean onContextItemSelected(MenuItem menuitem) {
        int item_id = menuitem.getItemId();
        if (item_id == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int context_id = menuitem.getGroupId();
        // Sets the item to look up and shows the progress dialog; onPrepareDialog starts the
        // matching lookup task.
        if (context_id == CONTEXT_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audio_item = playlist.getItem(item_id);
                if (audio_item != null) {
                    pendingItem = audio_item;
                    showDialog(DLG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        switch (context_id) {
            default:
                return super.onContextItemSelected(menuitem);

            // Write-settings access is obtained first when it is missing. The storage-permission
            // step then either sets the ringtone or asks for the permission.
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_RINGTONE, item_id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_RINGTONE,
                                item_id);
                    }
                }
                break;

            case CONTEXT_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_NOTIFICATION,
                                item_id);
                    } else {
                        requestWriteSettingsPermission
                                (CONTEXT_NOTIFICATION, item_id);
                    }
                }
                break;

            case CONTEXT_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_ALARM,
                                item_id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ALARM,
                                item_id);
                    }
                }
                break;

            // Shares describeTrack's text through a plain-text SEND intent; a missing row or
            // playlist only shows a toast.
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    String share_text;

                    if (playlist != null) {
                        AudioItem audio_item =
                                playlist.getItem(item_id);
                        if (audio_item != null) {
                            share_text = describeTrack(audio_item);
                            if (share_text.length() == 0) {
                                share_text = getString(R.string.listening_to,
                                        ActivityTitles.get(this, activityIndex));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT",
                                    share_text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a play intent for this row and wraps it in a PendingIntent that the cache
            // service fires once the download completes. The intent carries the playlist id, the
            // manager prefix, the title, and a pending reload of the stored playlist. Separate
            // request codes from RequestCodeGenerator keep the two PendingIntents from matching
            // each other.
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audio_item =
                            playlist.getItem(item_id);
                    if (audio_item != null && audio_item.isDownloadable() &&
                            !audio_item.type.isLiveStream()) {
                        int request_code = RequestCodeGenerator.next();
                        Playlist current_playlist = playlist;
                        String title = audio_item.title;
                        Intent play_intent = new Intent(
                                "com.almerel.menyentuhqolbi.audio.action.PLAY",
                                null, this, AudioService.class);
                        play_intent.putExtra(
                                "com.almerel.menyentuhqolbi.extra.TRACK_INDEX",
                                item_id);
                        play_intent.putExtra(
                                "com.almerel.menyentuhqolbi.extra.PLAYER_TYPE",
                                0);
                        if (current_playlist != null) {
                            play_intent.putExtra(
                                    "com.almerel.menyentuhqolbi.extra.PLAYLIST_ID",
                                    current_playlist.id);
                        }
                        play_intent.putExtra(
                                "com.almerel.menyentuhqolbi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio524960_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            play_intent.putExtra(
                                    "com.almerel.menyentuhqolbi.extra.TITLE",
                                    title);
                        }
                        Intent load_intent = Audio524960_PlaylistManager.createLoadIntent(this,
                                "Audio524960_playlist.json");
                        play_intent.putExtra(
                                "com.almerel.menyentuhqolbi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), load_intent, 0));
                        PendingIntent autoplay_intent = PendingIntent.getService(this, request_code,
                                play_intent, 0);
                        if (autoplay_intent != null) {
                            // A bound cache service takes the request directly; otherwise the
                            // DOWNLOAD action starts the service with the same URL and autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(audio_item.url, false, true, autoplay_intent);
                            } else {
                                Intent intent = new Intent(
                                        "com.almerel.menyentuhqolbi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.almerel.menyentuhqolbi.extra.FROM_URI",
                                        audio_item.url);
                                intent.putExtra(
                                        "com.almerel.menyentuhqolbi.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.almerel.menyentuhqolbi.extra.AUTOPLAY_INTENT",
                                        autoplay_intent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the file without playing it: directly when the cache is bound, otherwise
            // through a DOWNLOAD intent with autoplay off.
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audio_item =
                            playlist.getItem(item_id);
                    if (audio_item != null && audio_item.isDownloadable() &&
                            !audio_item.type.isLiveStream()) {
                        AudioCacheService cache_service = cacheService;
                        if (cache_service == null) {
                            Intent intent = new Intent(
                                    "com.almerel.menyentuhqolbi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.almerel.menyentuhqolbi.extra.FROM_URI",
                                    audio_item.url);
                            intent.putExtra(
                                    "com.almerel.menyentuhqolbi.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            cache_service.enqueueDownload(audio_item.url);
                        }
                    }
                }
                break;

            // Only entries that are QUEUED or DOWNLOADING are cancelled, through FileDownloader
            // with the URL, a timestamp and the active cache file name; other states are left
            // alone.
            case CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audio_item =
                            playlist.getItem(item_id);
                    if (audio_item != null) {
                        AudioCacheService cache_service = cacheService;
                        String url = audio_item.url;
                        if (cache_service.cache != null && url != null && url.length() > 0) {
                            CacheItem.ItemState item_state = cache_service.cache.getItemState(url);
                            if (item_state == CacheItem.ItemState.QUEUED ||
                                    item_state == CacheItem.ItemState.DOWNLOADING) {
                                Intent intent = new Intent("com.almerel.menyentuhqolbi.FileDownloader.action.CANCEL",
                                        null, cache_service.getApplicationContext(),
                                        FileDownloader.class);
                                intent.putExtra(
                                        "com.almerel.menyentuhqolbi.extra.FROM_URI",
                                        url);
                                intent.putExtra("com.almerel.menyentuhqolbi.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra(
                                        "com.almerel.menyentuhqolbi.extra.AUDIO_CACHE_FILENAME",
                                        cache_service.currentFilename);
                                cache_service.startService(intent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_PLAY:
            case CONTEXT_PLAY_NEXT:
                playTrack(item_id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Acts only on the current row of the playlist the service holds. It clears the
            // pause-after-track flag and sends the pause action at once.
            case CONTEXT_PAUSE_AFTER_TRACK:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(item_id)) {
                    audioService.startPosition = 0;
                    audioService.setPauseAfterTrack(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Same guard as the pause entry, but sends the stop action.
            case CONTEXT_STOP_AFTER_TRACK:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(item_id)) {
                    audioService.startPosition = 0;
                    audioService.setPauseAfterTrack(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current row of the service's playlist, playback seeks to zero and the cached
            // size is reset. For any other row only the cached size is reset, which needs the
            // cache service. The list is redrawn only when something was reset.
            case CONTEXT_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(item_id)) {
                        audioService.startPosition = 0;
                        audioService.setPauseAfterTrack(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(item_id), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUrl(item_id), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter =
                                playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when the cache is bound, otherwise through a DELETE
            // intent to the cache service.
            case CONTEXT_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audio_item =
                            playlist.getItem(item_id);
                    if (audio_item != null) {

                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.almerel.menyentuhqolbi.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.almerel.menyentuhqolbi.extra.FROM_URI",
                                    audio_item.url);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audio_item.url);
                        }
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Builds the player bar and list, restores saved state and picks the playlist source. If the
     * manager is idle, an expandable playlist is loaded from its stored file and any other is
     * built from the resource arrays. If the manager is already running, only the flags and
     * refresh indicator are set, and the list arrives by broadcast once onStart registers the
     * receiver.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524960_activity_title);

        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id already set in the inflated layout, so the later lookups of the
            // buttons and of R.id.music_controls in onToolbarSwatchReady still work.
            viewstub.setInflatedId(View.NO_ID);
            View view = viewstub.inflate();
            if (view == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton =
                    (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev_button =
                (ImageButton) findViewById(R.id.prev);
        if (prev_button != null)
            prev_button.setOnClickListener(this);
        ImageButton next_button =
                (ImageButton) findViewById(R.id.next);
        if (next_button != null)
            next_button.setOnClickListener(this);
        ImageButton shuffle_indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null)
            shuffle_indicator.setOnClickListener(this);
        ImageButton repeat_indicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null)
            repeat_indicator.setOnClickListener(this);
        playlistView =
                (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Names in the array are relative to the package. For example, the entry "Audio524960"
        // matches getPackageName() plus "." plus that entry. No match leaves -1.
        if (activityIndex == -1) {
            String classnames[] =
                    getResources().getStringArray(R.array.activity_000_classes);
            String local_class_name = getClass().getName();
            String classname_base = getPackageName() + ".";
            int local_index = -1;

            for (int array_index = 0; array_index < classnames.length; array_index++) {
                String classname = classname_base + classnames[array_index];
                if (!local_class_name.equals(classname))
                    continue;
                local_index = array_index;
                break;
            }

            activityIndex = local_index;
        }
        boolean show_track_info = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                show_track_info = true;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
        }


        refreshPending = false;
        if (!Audio524960_PlaylistManager.isRunning(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                long freshness_time = 0L;

                // A track-info dialog that was showing or loading before recreation passes a zero
                // max age instead of one day.
                if (showingTrackInfo || show_track_info)
                    freshness_time = 0L;
                else
                    freshness_time = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(freshness_time);
            } else {
                Playlist.Builder playlist_builder =
                        new Playlist.Builder(this);

                playlist_builder.id =
                        "Audio524960/playlist_0";
                playlist_builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();

                playlist_builder.setTracks(
                        resources.getStringArray(R.array.Audio524960_track_files),
                        resources.getStringArray(R.array.Audio524960_track_titles),
                        resources.getStringArray(R.array.Audio524960_track_descriptions),
                        resources.getStringArray(R.array.Audio524960_track_types));
                playlist_builder.type = Playlist.Type.AUTOMATIC;
                playlist_builder.shuffleMode = getShuffleMode();
                playlist_builder.repeatMode = getRepeatMode();
                playlist_builder.ownerClass = getClass().getName();
                playlist = playlist_builder.build();
                refreshList();
            }
        } else {
            // A fresh start reads the expandable flag; after recreation both flags already came
            // from the saved bundle.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this);
            if (Audio524960_PlaylistManager.isExpanding(this))
                showRefresh();
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager window_manager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display default_display = window_manager.getDefaultDisplay();
        if (default_display != null)
            displayRotation = default_display.getRotation();

        // -1 selects the toolbar theme's default color until onToolbarSwatchReady supplies one.
        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo. The
     * progress dialog is indeterminate.
     */
    @SuppressLint("InflateParams")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DLG_SHOW_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener dialog_click_listener =
                        new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialoginterface,
                                        int i) {
                        showingTrackInfo = false;
                    }
                };

                builder.setPositiveButton(android.R.string.ok, dialog_click_listener);
                DialogInterface.OnCancelListener cancel_listener =
                        new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                };

                builder.setOnCancelListener(cancel_listener);
                dialog = builder.create();
                break;

            case DLG_GET_TRACK_INFO:
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;

                String loading_text =
                        getString(R.string.getting_track_info);
                progress_dialog.setMessage(loading_text);
                progress_dialog.setIndeterminate(true);
                DialogInterface.OnCancelListener listener =
                        new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog create it again, so
                            // onPrepareDialog runs with the new pending item.
                            removeDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                };
                progress_dialog.setOnCancelListener(listener);
                break;
        }

        return dialog;
    }

    /**
     * Pins the share item to the toolbar or removes it, keeps the refresh item only when
     * needRefresh, and replays a showRefresh that was requested before this item existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menu_inflater = getMenuInflater();
        menu_inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share_item
                        .setIcon(R.drawable.ic_share_black_24dp);
            }


        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem =
                    menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu_inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the service reference before the base teardown.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices return unhandled and also reach the base class. Repeat choices are handled
     * only when a playlist exists. Refresh saves the list position before asking the manager to
     * rebuild the list.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean click_handled = false;
        switch (item.getItemId()) {
            default:
                break;

            case R.id.goto_current_track:
                click_handled = true;
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            setRepeatMode(Playlist.RepeatMode.OFF, null);
                            break;

                        case R.id.repeat_mode_single:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                            break;

                        case R.id.repeat_mode_all:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                            break;
                    }
                    click_handled = true;
                }
                break;


            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                click_handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                loadExpandedPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                click_handled = true;
                break;

            // The service's now-playing text is preferred, unless it is empty or no_track, and a
            // shareable URL is appended. Without a service track, the local current item is
            // described. Empty text falls back to the screen title.
            case R.id.share:
                String share_message = "";
                String track_title = "";
                if (audioService != null && audioService.hasTrack()) {
                    track_title = audioService.getNowPlayingText();
                    if (track_title != null && track_title.length() > 0 &&
                            !track_title.equals(getString(R.string.no_track)))
                        share_message = getString(R.string.listening_to, track_title);
                    AudioItem audio_item = audioService.getCurrentItem();
                    if (audio_item != null && audio_item.isUrlShareable()) {
                        if (share_message.length() > 0)
                            share_message = share_message + " ";
                        share_message = share_message + audio_item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audio_item = playlist.getCurrentItem();

                    share_message = describeTrack(audio_item);
                }

                if (share_message.length() == 0) {
                    share_message = getString(R.string.listening_to,
                            ActivityTitles.get(this, activityIndex));
                }


                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", share_message);
                startActivity(intent);
                click_handled = true;
                break;
        }

        return click_handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty and hidden
     * otherwise, and the description's scroll offset is restored. For the progress dialog, a task
     * is chosen: live streams use HtmlFetchTask when the URL is new, assets use AssetInfoTask, and
     * everything else uses TrackLookupTask. Each reports back through showTrackInfo.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_SHOW_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            } else {
                TextView title_view =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title_view != null) {
                    String title_format;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title_format = trackInfoTitle;
                    else
                        title_format = getString(R.string.track_has_no_title);
                    title_view.setText(title_format);
                }
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.VISIBLE);
                    if (artist_view != null) {
                        artist_view.setText(trackInfoArtist);
                        artist_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.GONE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.GONE);
                    if (artist_view != null)
                        artist_view.setVisibility(View.GONE);
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_view =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null)
                        album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null)
                        album_line.setVisibility(View.VISIBLE);
                    if (album_view != null) {
                        album_view.setText(trackInfoAlbum);
                        album_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null)
                        album_heading.setVisibility(View.GONE);
                    if (album_line != null)
                        album_line.setVisibility(View.GONE);
                    if (album_view != null)
                        album_view.setVisibility(View.GONE);
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null)
                        year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null)
                        year_line.setVisibility(View.VISIBLE);
                    if (year_view != null) {
                        year_view.setText(trackInfoYear);
                        year_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null)
                        year_heading.setVisibility(View.GONE);
                    if (year_line != null)
                        year_line.setVisibility(View.GONE);
                    if (year_view != null)
                        year_view.setVisibility(View.GONE);
                }

                View shoutcast_heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast_view != null) {
                        shoutcast_view.setText(trackInfoShoutcast);
                        shoutcast_view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast_view != null)
                        shoutcast_view.setVisibility(View.GONE);
                }

                View description_heading =
                        trackInfoView.findViewById(R.id.description_heading);
                View description_line =
                        trackInfoView.findViewById(R.id.description_line);
                TextView description_view =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (description_heading != null)
                        description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null)
                        description_line.setVisibility(View.VISIBLE);
                    if (description_view != null) {
                        description_view.setText(trackInfoDescription);
                        description_view.setVisibility(View.VISIBLE);

                        ScrollView scroll_view =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll_view != null) {
                            // Posting delays the scroll until the view has been laid out;
                            // scrolling before layout would have no content height to scroll in.
                            scroll_view.post(new Runnable() {

                                public final void run() {
                                    scroll_view.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_heading != null)
                        description_heading.setVisibility(View.GONE);
                    if (description_line != null)
                        description_line.setVisibility(View.GONE);
                    if (description_view != null)
                        description_view.setVisibility(View.GONE);
                }
            }
        } else if (id == DLG_GET_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        TrackInfoTask.Listener html_listener = new TrackInfoTask.Listener() {

                            public final void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(html_listener);
                        trackInfoTask = task;
                        task.execute(new String[]{
                                item.url
                        });
                        return;
                    }
                    // A live stream whose URL matches lastHtml skips the fetch and shows only the
                    // item's own fields.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoTask.Listener lookup_listener = new TrackInfoTask.Listener() {

                    public final void onTrackInfo(TrackInfo trackInfo) {
                        showTrackInfo(item, trackInfo);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(lookup_listener);
                    trackInfoTask = task;

                    try {
                        String url = item.url;

                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "sounds" and URL "a.mp3" open "sounds/a.mp3".
                        if (folder != null && !"".equals(folder))
                            url = folder + "/" + url;
                        AssetFileDescriptor af = getAssets().openFd(url);
                        task.execute(new AssetFileDescriptor[] {
                                af
                        });
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                TrackLookupTask task = new TrackLookupTask(lookup_listener);
                trackInfoTask = task;
                task.execute(new String[] {
                        item.url
                });
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(DLG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items of the shuffle and repeat submenus from the stored modes each time
     * the menu opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub_menu = item.getSubMenu();
            if (sub_menu != null) {
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                int item_id;
                if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
                    item_id = R.id.shuffle_mode_off;
                else
                    item_id = R.id.shuffle_mode_on;
                MenuItem menu_item = sub_menu.findItem(item_id);
                if (menu_item != null)
                    menu_item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub_menu = item.getSubMenu();
            if (sub_menu != null) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                int item_id;
                switch (repeat_mode) {
                    default:
                        item_id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        item_id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menu_item = sub_menu.findItem(item_id);
                if (menu_item != null)
                    menu_item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results for the three ringtone codes call setRingtone with the remembered row when granted.
     * An interrupted request delivers an empty results array, which the length check treats as
     * denied. The pending action is cleared in every case, including codes passed on to the base
     * class.
     */
    public void onRequestPermissionsResult(int request_code,
                                           String permissionArray[], int[] grantResults) {

        switch (request_code){
        case CONTEXT_RINGTONE:
            if(grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED){
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case CONTEXT_NOTIFICATION:
            if(grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED){
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case CONTEXT_ALARM:
            if(grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED){
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(request_code, permissionArray, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;

        return;
    }

    /**
     * Coming back after a stop: an EXPANDED manager state triggers a fresh expand, and SAVED
     * reloads the stored file with a one-day max age. Any other state, or a non-expandable list,
     * leaves the current playlist alone.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistState playlist_manager_state =
                    Audio524960_PlaylistManager.getState(this);
            if (playlist_manager_state == PlaylistState.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }

            if (playlist_manager_state == PlaylistState.SAVED) {
                long freshness_time =
                        DateUtils.DAY_IN_MILLIS;
                loadPlaylist(freshness_time);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are the ones onCreate reads back. The dialog's scroll offset is captured
     * only while the info dialog is showing; otherwise the last known value is kept.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll_view =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scroll_view != null) {
                int scroll_y = scroll_view.getScrollY();
                trackInfoScrollY = scroll_y;
                outState.putInt("TrackInfoScrollY", scroll_y);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Kept apart from the context group ids 1 to 19, which also serve as permission request codes.
     */
    public static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Binds only when not bound and no bind is in flight, so a bind started by playTrack is not
     * repeated. The three receivers are registered on the local broadcast manager, and each is
     * created only if onStop cleared it. The player bar is refreshed last.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.almerel.menyentuhqolbi.audio.action.START", null, this, AudioService.class);
            intent.putExtra(
                    "com.almerel.menyentuhqolbi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentfilter =
                    new IntentFilter("com.almerel.menyentuhqolbi.broadcast.STATE_CHANGED");
            intentfilter.addAction(
                    "com.almerel.menyentuhqolbi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter
                    .addAction("com.almerel.menyentuhqolbi.broadcast.POSITION_CHANGED");
            intentfilter
                    .addAction("com.almerel.menyentuhqolbi.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.almerel.menyentuhqolbi.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentfilter =
                    new IntentFilter(
                            "com.almerel.menyentuhqolbi.SetRingtoneService.RINGTONE_SET");
            intentfilter
                    .addAction("com.almerel.menyentuhqolbi.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentfilter = new IntentFilter(
                    "com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter
                    .addAction("com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter
                    .addAction("com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter
                    .addAction("com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction(
                    "com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache scan,
     * unbinds only if a bind was requested, and unregisters all three receivers. Views that depend
     * on the service are dropped so onStart finds them again.
     */
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio524960_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (bindRequested) {
            // bindRequested is set before every bindService call, so it is the guard for a
            // matching unbind; clearing it lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }


        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        progressBar = null;

        hideRefresh();
    }
    /**
     * -1 means no swatch color, so the controls background is left unchanged. The theme colors are
     * recomputed from default_color either way.
     */
    protected void onToolbarSwatchReady(int color, int default_color) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null)
                music_controls.setBackgroundColor(toolbarColor);
        }

        applyTheme(default_color);
        return;
    }

    protected void onUserLeaveHint() {
    }

    /**
     * The screen uses the audio_main layout, which must contain the recycler, the music_controls
     * stub and the ad container looked up in onCreate.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
