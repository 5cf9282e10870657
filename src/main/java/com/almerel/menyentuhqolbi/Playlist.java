/*
 * Holds a list of AudioItems and the index of the current one, and moves that index according to
 * the shuffle and repeat modes. Sequential play steps the index directly. In shuffle mode, next
 * and previous turn the current index into its position in shuffleOrder, step that position and
 * map it back to an index. The order is rebuilt whenever its length differs from the list. Builder
 * collects track arrays and settings, and build copies them into a fresh Playlist.
 */
package com.almerel.menyentuhqolbi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

// The tracks the player plays, with the modes that order them.
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Type { AUTOMATIC }

    // MANUAL: the user's next/previous; END_OF_TRACK: the player at a track's end.
    public enum AdvanceMode { MANUAL, END_OF_TRACK }

    // What shuffle draws on; shared by all playlists.
    private static Random random;

    public String name;
    public String id;
    public Type type;
    public String folder;
    public Builder.Source source;
    public String ownerClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int flags;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    /**
     * Creates the shared Random on first use; synchronized so concurrent callers don't each create
     * one.
     */
    public static synchronized void prepare() {
        if (random == null)
            random = new Random();
    }

    public int size() {
        // A null items list counts as empty, so isValidIndex, getItem and getUrl give false or
        // null instead of throwing.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an index outside the list makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    // The same playlist, whatever tracks it holds now.
    public boolean isSame(Playlist other) {
        return other != null && Equality.equal(id, other.id) &&
                Equality.equal(ownerClass, other.ownerClass);
    }

    /**
     * Builds a random permutation of 0..size-1; for three tracks, e.g. [2, 0, 1] plays track 2,
     * then 0, then 1.
     */
    public void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    // Moves to the next track; false when the player should stop (repeat OFF after the last track).
    public boolean next(AdvanceMode mode) {
        int size = size();
        if (size == 0)
            return false;
        // ONE_TRACK keeps currentIndex only when a track ends; a MANUAL next moves on as usual.
        if (mode == AdvanceMode.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK &&
                isValidIndex(currentIndex))
            return true;
        int position = position() + 1;
        // Past the end, only END_OF_TRACK with repeat OFF stops; otherwise it wraps. Example:
        // three tracks, sequential, current 2: position 3 >= 3, so it goes to 0.
        if (position >= size) {
            if (mode == AdvanceMode.END_OF_TRACK && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    public void previous() {
        int size = size();
        if (size == 0)
            return;
        // With nothing played yet (currentIndex -1), position() is -1 and this gives -2, which
        // wraps to the last track; next from -1 gives position 0, the first.
        int position = position() - 1;
        if (position < 0)
            position = size - 1;
        currentIndex = indexAt(position);
    }

    // Where the current track stands in play order.
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return currentIndex;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        // indexOf gives -1 when currentIndex isn't in the order, e.g. -1 before playback, so next
        // then starts at the first shuffled track.
        return shuffleOrder.indexOf(currentIndex);
    }

    private int indexAt(int position) {
        // Relies on position() having run first, so that shuffleOrder exists and matches the list
        // size.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    // True when the app's track list has an entry (an m3u) that the playlist manager expands.
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio524960_track_types)) {
            if (AudioItem.Type.fromWord(type) == AudioItem.Type.PLAYLIST)
                return true;
        }
        return false;
    }

    public static class Builder {

        public enum Source { RESOURCES }

        public String id;
        public Source source;
        public Type type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String folder;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
            // The folder comes from the audio_assets_folder string resource.
            folder = context.getString(R.string.audio_assets_folder);
        }

        // One track per index of the four arrays; types hold the words of AudioItem.Type.
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces earlier tracks rather than appending; titles, descriptions and types must
            // be at least as long as files, or indexing throws ArrayIndexOutOfBoundsException.
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromWord(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.folder = folder;
            // Copies the list, so a later setTracks on this builder leaves built playlists
            // unchanged; shuffleOrder is left null and built on first use.
            playlist.items = new ArrayList<AudioItem>(tracks);
            return playlist;
        }
    }
}
