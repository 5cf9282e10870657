/*
 * Keeps one playlist and its state in static fields and changes them from intents, which the
 * service handles one at a time on its worker thread. LOAD reads the playlist from a JSON file in
 * the app's files directory. EXPAND rebuilds its tracks from four parallel string-array resources,
 * replacing each m3u entry with the tracks that list names. SAVE writes the playlist back as JSON.
 * Each action first sets a busy state and ends in finish, which sets the final state and sends a
 * local broadcast named after the outcome. EXPAND needs a playlist already set, by LOAD or
 * setPlaylist, because it takes the folder from it.
 */
package com.almerel.menyentuhqolbi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

// Loads the screen's playlist from its JSON file, expands the shipped track list (m3u entries
// replaced by the tracks they list) and saves the playlist, telling the screen by local broadcasts.
public class Audio524960_PlaylistManager extends IntentService {

    final static String PREFIX = "com.almerel.menyentuhqolbi.Audio524960.PlaylistManager.";
    final static String ACTION_LOAD = PREFIX + "action.LOAD";
    final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    final static String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Every broadcast action is BROADCAST plus an outcome word, such as PREFIX +
     * "broadcast.PLAYLIST_SAVED", so receivers must match on those full names.
     */
    final static String BROADCAST = PREFIX + "broadcast.";

    final static String EXTRA_FILENAME = "com.almerel.menyentuhqolbi.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS =
            "com.almerel.menyentuhqolbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_FILES_RES_ID = "com.almerel.menyentuhqolbi.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.almerel.menyentuhqolbi.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.almerel.menyentuhqolbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.almerel.menyentuhqolbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.almerel.menyentuhqolbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS = "com.almerel.menyentuhqolbi.PlaylistManager.extra.STATUS";

    // Handed between the screen and the service; outlive a restart of the screen.
    private static volatile Playlist playlist;
    /**
     * Starts as NOT_LOADED and is changed only by onHandleIntent and finish, so the static queries
     * below report the service's latest step.
     */
    private static volatile PlaylistState state = PlaylistState.NOT_LOADED;

    public Audio524960_PlaylistManager() {
        super("Audio524960_PlaylistManager");
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static void setPlaylist(Playlist new_playlist) {
        playlist = new_playlist;
    }

    public static PlaylistState getState(Context context) {
        return state;
    }

    /**
     * True only while a LOAD, EXPAND or SAVE is under way. After any finish, for example LOADED or
     * ERROR_SAVING, it is false.
     */
    public static boolean isRunning(Context context) {
        return state == PlaylistState.LOADING || isExpanding(context) || isSaving(context);
    }

    public static boolean isExpanding(Context context) {
        return state == PlaylistState.EXPANDING;
    }

    public static boolean isSaving(Context context) {
        return state == PlaylistState.SAVING;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    // The LOAD intent; with no MAX_AGE_MILLISECS a saved playlist of any age loads.
    public static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio524960_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // The file is built before the action is checked, so every intent needs EXTRA_FILENAME,
        // EXPAND included. EXPAND writes to the file only when SAVE_AFTER_EXPANDING is set.
        File file = new File(getFilesDir(), intent.getStringExtra(EXTRA_FILENAME));
        if (ACTION_LOAD.equals(action)) {
            state = PlaylistState.LOADING;
            // Zero, the default, means no age limit. With 3600000 and a file last modified two
            // hours ago, 7200000 is not below the limit, so the file is ignored and the result is
            // NOT_LOADED.
            long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            Playlist loaded = null;
            if (file.exists() && (max_age == 0L ||
                    System.currentTimeMillis() - file.lastModified() < max_age)) {
                try {
                    // Any failure, from reading the file to an unknown enum name in fromJson,
                    // leaves loaded null. A bad file therefore ends as NOT_LOADED and the current
                    // playlist is kept.
                    loaded = fromJson(new JSONObject(read(new FileInputStream(file))));
                } catch (Exception e) {
                    loaded = null;
                }
            }
            if (loaded != null) {
                playlist = loaded;
                finish(PlaylistState.LOADED, "PLAYLIST_LOADED");
            } else {
                finish(PlaylistState.NOT_LOADED, "PLAYLIST_NOT_LOADED");
            }
        } else if (ACTION_EXPAND.equals(action)) {
            state = PlaylistState.EXPANDING;
            // This is the shared playlist itself, not a copy, so its items are replaced below
            // before the optional save is tried.
            Playlist expanded = playlist;
            try {
                Resources resources = getResources();
                // A missing res-id extra falls back to 0, which names no resource. getStringArray
                // then throws and the action ends in ERROR_EXPANDING.
                String[] files = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                String[] descriptions =
                        resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                String[] types = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                List<AudioItem> items = new ArrayList<AudioItem>();
                // The four arrays are read at the same index, so titles, descriptions and types
                // must each be at least as long as files. A shorter array throws and the action
                // ends in ERROR_EXPANDING.
                for (int i = 0; i < files.length; i++) {
                    // An unknown type word throws from fromWord and fails the whole expansion
                    // instead of skipping that entry.
                    AudioItem.Type type = AudioItem.Type.fromWord(types[i]);
                    // The tracks of an m3u take their titles from the list itself, so the array's
                    // title and description for that entry are not used.
                    if (type == AudioItem.Type.PLAYLIST)
                        items.addAll(readM3u(expanded.folder, files[i]));
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                expanded.items = items;
                // If this write fails, the action also ends in ERROR_EXPANDING, with the
                // playlist's items already replaced.
                if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    write(file, expanded);
            } catch (Exception e) {
                finish(PlaylistState.ERROR_EXPANDING, "ERROR");
                return;
            }
            playlist = expanded;
            finish(PlaylistState.EXPANDED, "PLAYLIST_EXPANDED");
        } else if (ACTION_SAVE.equals(action)) {
            state = PlaylistState.SAVING;
            try {
                write(file, playlist);
            } catch (Exception e) {
                finish(PlaylistState.ERROR_SAVING, "ERROR");
                return;
            }
            finish(PlaylistState.SAVED, "PLAYLIST_SAVED");
        }
    }

    /**
     * State is set before the broadcast, so a receiver that calls getState sees the outcome. Only
     * the "ERROR" broadcast carries EXTRA_STATUS, holding ERROR_EXPANDING or ERROR_SAVING, which
     * tells a receiver which action failed.
     */
    private void finish(PlaylistState new_state, String broadcast) {
        state = new_state;
        Intent intent = new Intent(BROADCAST + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if ("ERROR".equals(broadcast))
            intent.putExtra(EXTRA_STATUS, new_state.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // The tracks an m3u lists: a URL's entries are remote files, an asset's are assets beside it.
    private List<AudioItem> readM3u(String folder, String name) throws IOException {
        // An m3u named by a URL is fetched from the network. Any other name is an asset under the
        // playlist's folder: folder "audio" and "list.m3u" open "audio/list.m3u".
        boolean remote = name.contains("://");
        InputStream in = remote ? new URL(name).openStream() :
                getAssets().open(folder == null || folder.isEmpty() ? name : folder + "/" + name);
        List<AudioItem> items = new ArrayList<AudioItem>();
        String title = null;
        for (String line : read(in).split("\r?\n")) {
            line = line.trim();
            // An #EXTINF line such as "#EXTINF:215,Morning Talk" keeps the text after its first
            // comma, "Morning Talk", as the title of the next entry. An #EXTINF line with no comma
            // falls through to the next branch and is ignored as a comment.
            if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                title = line.substring(line.indexOf(',') + 1).trim();
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                boolean url = remote || line.contains("://");
                String entry = remote ? new URL(new URL(name), line).toString() : line;
                // Without a preceding #EXTINF, the entry's own text becomes its title. The title
                // is reset after each entry so it applies only once. Entries of a remote list, or
                // entries containing a scheme, become FILE, and the rest become ASSET.
                items.add(new AudioItem(entry, title != null ? title : line, "",
                        url ? AudioItem.Type.FILE : AudioItem.Type.ASSET));
                title = null;
            }
        }
        return items;
    }

    private static String read(InputStream in) throws IOException {
        // The stream is closed in finally even when reading fails. Lines are rejoined with '\n',
        // so \r\n endings become \n and any non-empty text ends in a newline.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder text = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; )
                text.append(line).append('\n');
            return text.toString();
        } finally {
            in.close();
        }
    }

    private static void write(File file, Playlist playlist) throws IOException, JSONException {
        // Replaces the file's contents. The writer is closed even when writing throws.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(toJson(playlist).toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Enums are stored by their constant name, which fromJson turns back with valueOf. Renaming a
     * constant makes previously saved files fail to load.
     */
    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
            items.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("album", item.album).put("artist", item.artist).put("year", item.year)
                    .put("description", item.description).put("type", item.type.name()));
        }
        return new JSONObject().put("name", playlist.name).put("id", playlist.id)
                .put("type", name(playlist.type)).put("folder", playlist.folder)
                .put("source", name(playlist.source)).put("ownerClass", playlist.ownerClass)
                .put("shuffleMode", name(playlist.shuffleMode)).put("repeatMode", name(playlist.repeatMode))
                .put("flags", playlist.flags).put("items", items);
    }

    /**
     * Missing optional keys leave fields null or at the Playlist's defaults, and flags becomes 0.
     * items is required: getJSONArray throws without it, as valueOf does for an unknown type name.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.name = string(json, "name");
        playlist.id = string(json, "id");
        playlist.folder = string(json, "folder");
        playlist.ownerClass = string(json, "ownerClass");
        playlist.flags = json.optInt("flags");
        if (json.has("type"))
            playlist.type = Playlist.Type.valueOf(json.getString("type"));
        if (json.has("source"))
            playlist.source = Playlist.Builder.Source.valueOf(json.getString("source"));
        if (json.has("shuffleMode"))
            playlist.shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
        if (json.has("repeatMode"))
            playlist.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            AudioItem item = new AudioItem(string(object, "url"), string(object, "title"),
                    string(object, "description"), AudioItem.Type.valueOf(object.getString("type")));
            item.album = string(object, "album");
            item.artist = string(object, "artist");
            item.year = string(object, "year");
            playlist.items.add(item);
        }
        return playlist;
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    // JSON leaves out a null; it comes back null.
    private static String string(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getString(key) : null;
    }
}
