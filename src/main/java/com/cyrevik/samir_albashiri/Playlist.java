/*
 * Holds a list of AudioItem tracks with shuffle, repeat and load modes, and moves a current index
 * through them. A Playlist comes from one of two places: PlaylistBuilder gathers tracks from
 * resource arrays and expands PLAYLIST entries by fetching their M3U lists, and PlaylistFile
 * restores a playlist saved as JSON in the app's private files. next and previous turn the current
 * index into a position in the play order, step that position under the repeat mode, and turn it
 * back into an index. shuffleOrder is a permutation of the item indexes, and only SHUFFLE mode
 * reads it. PlaylistFile.write and read must stay in step: read requires the id, mode, items,
 * shuffleOrder, currentIndex and timestamp keys that write puts, and enums are stored by name.
 */
package com.cyrevik.samir_albashiri;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen plus the play order. The current index moves through the items in
 * index order (SEQUENTIAL) or in shuffleOrder (SHUFFLE), as the repeat mode allows.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only has an effect in next on a COMPLETED advance. ALL_TRACKS wraps at both ends
     * of the play order, in next and in previous.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * The only value; the builder defaults to it, and saved files store it by name.
     */
    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a skip by the user, COMPLETED the player reaching the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String sourceUrl;
    public PlaylistBuilder.SourceType sourceType;
    /** Asset folder of the FILE tracks: assets/<folder>/<uri>. */
    public String folder;
    public String author;
    public String description;
    public String category;
    public String language;
    public String ownerClassName;
    public List<AudioItem> items;
    /**
     * Must be a permutation of 0..size()-1 in SHUFFLE mode, because indexAt reads it at positions
     * up to size()-1; call shuffle() again whenever items changes size.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public LoadMode loadMode;
    /**
     * PlaylistFile does not save this field, so a restored playlist also starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * An item index, not a play-order position; -1 or any other out-of-range value means no
     * current track.
     */
    private int currentIndex;

    /**
     * Used by PlaylistFile.read, which then fills every field itself.
     */
    private Playlist() {
    }

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        sourceType = builder.sourceType;
        // The id names the asset folder, e.g. assets/Audio24596/playlist_239237_62321_24596/.
        folder = builder.id;
        author = builder.author;
        description = builder.description;
        category = builder.category;
        language = builder.language;
        ownerClassName = builder.ownerClassName;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        loadMode = builder.loadMode;
        // Copied, so later setTracks or addTracks calls on the same builder leave this playlist
        // unchanged.
        items = new ArrayList<>(builder.items);
        // An empty playlist has no current track; otherwise the current track is item 0, which in
        // SHUFFLE mode need not be first in shuffleOrder.
        currentIndex = items.isEmpty() ? -1 : 0;
        // The order is built whatever the mode, so switching shuffleMode to SHUFFLE later finds a
        // full permutation.
        shuffle();
    }

    /** The playlist a successful {@link PlaylistFile#read} found. */
    public Playlist(PlaylistFile file, Context context) {
        // items and shuffleOrder below are the same list objects as in the parsed playlist, not
        // copies.
        Playlist saved = file.playlist;
        id = saved.id;
        title = saved.title;
        sourceUrl = saved.sourceUrl;
        // The saved JSON holds no source type, so a restored playlist is always marked FILE.
        sourceType = PlaylistBuilder.SourceType.FILE;
        folder = saved.folder;
        author = saved.author;
        description = saved.description;
        category = saved.category;
        language = saved.language;
        ownerClassName = saved.ownerClassName;
        items = saved.items;
        shuffleOrder = saved.shuffleOrder;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        loadMode = saved.loadMode;
        // Restored without checking it against items; an out-of-range value acts as no current
        // track.
        currentIndex = saved.currentIndex;
    }

    /** Kept for its caller: a Playlist has no shared state to check. */
    static void checkState() { }

    /**
     * True when the context's track types (the string array `<Class>_track_types`) hold a
     * PLAYLIST entry, which the manager expands.
     */
    public static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        // The array name comes from the context's simple class name: a context class Player reads
        // the array Player_track_types. getIdentifier returns 0 when no such array exists.
        int arrayId = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types",
                "array", context.getPackageName());
        if (arrayId == 0) {
            return false;
        }
        // A single PLAYLIST entry is enough; the other entries are not looked at after it.
        for (String type : resources.getStringArray(arrayId)) {
            if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Out-of-range indexes give null rather than an exception; getUri and getCurrentItem rely on
     * this.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check here: after an invalid index, getCurrentItem returns null, and next or
     * previous start again at the first position.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        // Two playlists match when they are the same object or share a non-null id; playlists with
        // null ids match only themselves.
        return other != null && (this == other || id != null && id.equals(other.id));
    }

    /** A new random order of all indexes, used in SHUFFLE mode. */
    public void shuffle() {
        // Rebuilt from scratch, so it always covers exactly the indexes of the current items.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Collections.shuffle uses its default random source, so each call gives a fresh order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The new current index, or -1 (index unchanged) when there is no next track. */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // The work is done in play-order positions. In SHUFFLE mode with shuffleOrder [2, 0, 1]
        // and current index 0, the position is 1, the next position is 2, and the new index is 1.
        int position = positionOf(currentIndex);
        if (position == -1) {
            // With no valid current track, next starts at the first position (index 2 in the
            // example above), even under ONE_TRACK.
            position = 0;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // The same track repeats only when it ended by itself; a MANUAL skip still moves on.
            return currentIndex;
        } else if (position + 1 < items.size()) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps from the last position back to the first. Under OFF or ONE_TRACK, the end of
            // the order means there is no next track and the index stays as it was.
            position = 0;
        } else {
            return -1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** The new current index, or -1 (index unchanged) when there is no previous track. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Uses the same position mapping as next; ONE_TRACK is ignored here.
        int position = positionOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Only ALL_TRACKS wraps from the first position, and it goes to the last: with 3
            // tracks, position 0 becomes position 2.
            position = items.size() - 1;
        } else {
            return -1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Position of an item index in the play order, -1 for no valid index. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // indexOf scans the list, so this takes time linear in the number of items; an index
        // missing from shuffleOrder also gives -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // Precondition: position is in 0..size()-1 and, in SHUFFLE mode, inside shuffleOrder.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    public static class PlaylistBuilder {

        public enum SourceType { RESOURCES, FILE, URL }

        /**
         * Tracks the progress of addTracks: PENDING, then RUNNING, then DONE, unless cancel sets
         * CANCELLED, which then stays.
         */
        public enum BuilderSourceType { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Applies separately to connecting and to reading an M3U list.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public SourceType sourceType;
        public String author;
        public String description;
        public String category;
        public String language;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Written by cancel() on the main thread while addTracks runs on a worker. */
        public volatile BuilderSourceType state = BuilderSourceType.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /** A builder for the given activity's list. */
        public PlaylistBuilder(Context context) {
            // Only the owner class is set, and id stays null, so the built playlist's folder is
            // null and isSameAs matches it only with itself.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** The tracks exactly as the arrays list them; list entries stay unexpanded. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier tracks. titles, descriptions and types must be at least as long
            // as files, or the loop throws ArrayIndexOutOfBoundsException.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
            }
        }

        /**
         * Adds the tracks, replacing each PLAYLIST entry by the tracks its M3U lists. Runs on a
         * worker thread; a cancel stops it between entries.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Appends to the tracks already present and does not clear them.
            setState(BuilderSourceType.RUNNING);
            // Cancel is checked only before each entry: an M3U fetch already under way runs to its
            // end, and the tracks added so far stay in the builder.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    // The entry's own title and description are dropped, and a list that fails to
                    // load adds nothing.
                    items.addAll(readM3u(files[i]));
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // setState leaves CANCELLED in place, so a cancelled run never ends as DONE.
            setState(BuilderSourceType.DONE);
            return this;
        }

        public Playlist build() {
            // Works in any state, so a cancelled builder yields a playlist of the tracks gathered
            // before the cancel.
            return new Playlist(this);
        }

        /**
         * Shares the builder's lock with setState, so a cancel cannot fall between setState's
         * check and its write and then be overwritten.
         */
        public synchronized void cancel() {
            state = BuilderSourceType.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderSourceType.CANCELLED;
        }

        /** Never overwrites a cancel. */
        private synchronized void setState(BuilderSourceType newState) {
            if (state != BuilderSourceType.CANCELLED) {
                state = newState;
            }
        }

        /**
         * The tracks of a remote M3U list, titled by their #EXTINF line or else by their URL;
         * empty when the list cannot be fetched.
         */
        private static List<AudioItem> readM3u(String listUrl) {
            List<AudioItem> tracks = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(listUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 gives an empty list.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return tracks;
                }
                // The list is decoded as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    // Relative entries resolve against the list's URL after any redirect.
                    URL base = connection.getURL();
                    String title = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // The title is the text after the first comma, so "#EXTINF:215,Intro"
                            // gives "Intro". A line without a comma leaves the next track titled
                            // by its URL.
                            title = comma != -1 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Blank lines and other # lines are skipped. Every other line is a
                            // track, resolved against base, so song.mp3 in a list at
                            // .../lists/a.m3u becomes .../lists/song.mp3.
                            String uri = new URL(base, line).toString();
                            tracks.add(new AudioItem(uri, title != null && title.length() > 0 ? title : uri, "",
                                    AudioItem.TrackType.REMOTE));
                            // A title applies only to the next track line.
                            title = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failure partway through, including a line that is not a valid URL
                // (MalformedURLException is an IOException), discards the tracks already parsed,
                // so the result is all or nothing.
                tracks.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return tracks;
        }
    }

    /** A playlist saved as JSON in the app's private files. */
    public static class PlaylistFile {

        public enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread while a read runs on a worker. */
        public volatile FileState state;
        /** Save time of the file, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the one-argument constructor for writing, or by read once the whole JSON has
         * parsed. It keeps its earlier value when a read fails or is cancelled.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Reads the named file; content that is not a saved playlist leaves state FAILED. */
        public void read(Context context, String name) throws IOException {
            // Setting READING overwrites an earlier CANCELLED, so only a cancel made after read
            // starts takes effect.
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(name);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked after each block; the block just read is dropped and the loop
                // ends.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled read keeps state CANCELLED and leaves playlist as it was.
            if (isCancelled()) {
                return;
            }
            try {
                // From here on, a missing required key, a value of the wrong type or an unknown
                // enum name is caught below, and state ends as FAILED.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist saved = new Playlist();
                saved.id = json.getString("id");
                // These keys are optional: write stores null fields by removing their keys, and
                // optString's null fallback brings them back as null.
                saved.title = json.optString("title", null);
                saved.sourceUrl = json.optString("sourceUrl", null);
                saved.folder = json.optString("folder", null);
                saved.author = json.optString("author", null);
                saved.description = json.optString("description", null);
                saved.category = json.optString("category", null);
                saved.language = json.optString("language", null);
                saved.ownerClassName = json.optString("ownerClassName", null);
                saved.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                saved.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                saved.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                saved.items = new ArrayList<>();
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    saved.items.add(item);
                }
                // The order is restored as saved, not rebuilt, so the same shuffled order holds
                // after a save and reload.
                saved.shuffleOrder = new ArrayList<>();
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    saved.shuffleOrder.add(order.getInt(i));
                }
                saved.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // playlist is assigned only after everything has parsed, so a failed read never
                // exposes a half-built playlist.
                playlist = saved;
                // A cancel that arrives during parsing still leaves state CANCELLED, even though
                // playlist is already set.
                if (!isCancelled()) {
                    state = FileState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
            }
        }

        /** Writes the playlist as UTF-8 JSON, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            // The stamp is taken before serializing, so timestamp changes even if the write then
            // fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // playlist must already be set, either by the one-argument constructor or by an
                // earlier read.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("sourceUrl", playlist.sourceUrl);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("language", playlist.language);
                json.put("ownerClassName", playlist.ownerClassName);
                // Enums are written by name, so renaming a constant makes read end older files as
                // FAILED.
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("loadMode", playlist.loadMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                json.put("items", items);
                // The order is stored as plain integers, which read brings back with getInt.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                json.put("currentIndex", playlist.currentIndex);
                // Only the bytes are written: the caller flushes and closes out, and the stream
                // must hold just this one JSON object for read to parse it.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors come out as IOException, so callers deal with a single exception
                // type.
                throw new IOException(e);
            }
        }
    }
}
