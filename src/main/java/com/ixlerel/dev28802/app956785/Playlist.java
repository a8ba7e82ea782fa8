/*
 * Holds a playlist's tracks, the current index and a play order, and moves through them with
 * next() and previous() under the repeat mode. The play order is the item order or a shuffled
 * permutation of it. The order array always has one slot per item, but navigation consults it only
 * in SHUFFLE mode. PlaylistExpander builds a Playlist from parallel track arrays, fetching M3U
 * lists over HTTP in place of their entries. PlaylistLoader writes a Playlist as JSON to an
 * app-private file and reads it back.
 */
package com.ixlerel.dev28802.app956785;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes, and the play order
 * that shuffling gives.
 *
 * The screens describe their tracks with four parallel string arrays (files, titles,
 * descriptions, types). A type is one of the TYPE_ values: a bundled asset under the playlist's
 * folder, a file (remote or local), a live stream, or a remote playlist (M3U). A remote playlist
 * is the expandable entry: expanding fetches it and puts its tracks in its place.
 */
public class Playlist {

    /**
     * These strings are matched against the screens' types array; any other value, including an
     * empty one, becomes a FILE item in expand().
     */
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_STREAM = "stream";
    public static final String TYPE_PLAYLIST = "playlist";

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * How the list was made: AUTOMATIC is built from the screen's track arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Why the list moves on: MANUAL for the user's next, COMPLETED at the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public String id;
    public String title;
    // The asset folder: an asset track is at folder + "/" + uri.
    public String folder;
    public String ownerClassName;
    public String author;
    public String imageUrl;
    public String description;
    public String category;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Stored as given, not copied, so whoever holds the list sees the same items; build() passes
     * in its own copy.
     */
    private final List<AudioItem> items;
    // The play order while shuffling: a permutation of the item indexes.
    private int[] order;
    /**
     * Holds -1 for an empty list. setCurrentIndex() accepts any value, and the getters then give
     * null for out-of-range ones.
     */
    private int currentIndex;

    /**
     * The play order starts as the identity [0, 1, ..., n-1], so until shuffle() is called,
     * navigation is the same in either mode.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether the track arrays hold an expandable entry, so that the list goes through the
     * playlist manager.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only entries up to the length of the shorter array are checked, and a playlist entry
        // with an empty file does not count.
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before lists are compared. Nothing in the code tells what it checks, so it checks
     * nothing.
     */
    public static void checkLoaded() {
    }

    public int size() {
        return items.size();
    }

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

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The very same instance.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * The same list: same id and the same tracks, in any order.
     */
    public boolean isSame(Playlist other) {
        // Sizes must match first; then both uri lists are sorted and compared. So [a, b, c] and
        // [c, a, b] match, while [a, a, b] and [a, b, b] do not. A null uri takes part as the
        // string "null".
        if (other == null || !TextUtils.equals(id, other.id) || size() != other.size()) {
            return false;
        }
        List<String> uris = new ArrayList<>();
        List<String> otherUris = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            uris.add(String.valueOf(getUri(i)));
            otherUris.add(String.valueOf(other.getUri(i)));
        }
        Collections.sort(uris);
        Collections.sort(otherUris);
        return uris.equals(otherUris);
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || size() != other.size()) {
            return false;
        }
        // Walks both order arrays whatever the shuffle mode, comparing the uri found at each play
        // position; the underlying item order does not matter.
        for (int i = 0; i < order.length; i++) {
            if (!TextUtils.equals(getUri(order[i]), other.getUri(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order. The items keep their places and the current item stays current.
     */
    public void shuffle() {
        // Each position from the end swaps with a random one at or before it (Fisher-Yates), so
        // every permutation is equally likely. Only order changes, so currentIndex still names the
        // same item, now at some other play position.
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    // The position of the current item in the play order.
    private int currentPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // The position is found by linear search. An index that is not in the order, such as -1,
        // gives -1, and next() then starts at play position 0.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // Maps a play position back to an item index; the caller must pass a value from 0 to
        // size()-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves back one track in the play order. At the first track it wraps to the last when all
     * tracks repeat, and stays otherwise.
     *
     * @return whether the current track changed.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example: three items shuffled to order [2, 0, 1] with item 0 current. Its position is 1,
        // so previous() goes to position 0, which is item 2. From item 2 (position 0) it stops, or
        // under ALL_TRACKS wraps to position 2, which is item 1.
        int position = currentPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves on one track in the play order. At the end of a track that repeats, it stays. After
     * the last track it wraps to the first when all tracks repeat, and stays otherwise.
     *
     * @return whether there is a track to play next.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that ends under ONE_TRACK plays again: true is returned with the index
        // unchanged. A MANUAL advance skips this and moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = currentPosition() + 1;
        // Example: order [2, 0, 1] with item 1 current (position 2). Position 3 is past the end,
        // so the result is false and currentIndex is left as is; under ALL_TRACKS it wraps to
        // position 0, which is item 2.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays, expanding the remote playlists among them.
     */
    public static class PlaylistExpander {

        /**
         * build() copies these fields onto the Playlist, and id also becomes its asset folder.
         */
        public String id;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String imageUrl;
        public String description;
        public String category;

        /**
         * Collects tracks across calls: calling expand() twice appends the second set after the
         * first.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set by cancel(), possibly from another thread, and read between entries and between the
         * lines of a fetched list.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;
        /**
         * Set when any remote list fails and never cleared, so build() gives null even if the
         * other entries expanded.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Takes the tracks from the four string arrays of the resources.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            return expand(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * Takes the tracks from four parallel arrays. A remote playlist entry is fetched, and each
         * of its tracks becomes a file item; a fetch that fails makes build() give null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            running = true;
            try {
                // The files array sets the count. A shorter titles, descriptions or types array
                // gives "" for the missing positions, and a missing type makes a FILE item.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = at(types, i);
                    String description = at(descriptions, i);
                    // A failed fetch is logged and marked but does not stop the loop, and tracks
                    // read from that list before the error stay in items.
                    if (TYPE_PLAYLIST.equals(type)) {
                        try {
                            fetch(files[i], description);
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), description,
                                TYPE_ASSET.equals(type) ? AudioItem.Type.ASSET
                                        : TYPE_STREAM.equals(type) ? AudioItem.Type.STREAM
                                        : AudioItem.Type.FILE));
                    }
                }
            } finally {
                // Runs however expand() ends, even on a runtime exception, so afterwards the
                // expander reads as done and not running.
                running = false;
                done = true;
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        // Reads an M3U playlist: "#EXTINF:<seconds>,<title>" names the next entry, other lines
        // starting with # are skipped, and each other line is a track, relative to the list.
        private void fetch(String playlistUrl, String description) throws IOException {
            // The list's own URL is the base for resolving relative track lines.
            URL base = new URL(playlistUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                // A status outside 200–299 throws, and expand() records it as a failure.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                // Cancelling stops reading after the current line; tracks already added are kept.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // Example: "#EXTINF:215,Intro" sets the next title to "Intro", and an EXTINF
                    // line with no comma clears it. The title applies only to the next track line.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A relative line such as "b.mp3" resolves against the list's folder, and
                        // an absolute URL stays as it is. A line that cannot form a URL throws
                        // MalformedURLException, which is an IOException and fails the expansion.
                        String uri = new URL(base, line).toString();
                        // With no EXTINF title, the raw line is used as the title.
                        items.add(new AudioItem(uri, entryTitle != null ? entryTitle : line,
                                description, AudioItem.Type.FILE));
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Made but not expanding yet.
         */
        public boolean isPending() {
            return !running && !done;
        }

        /**
         * The playlist, or null when an entry could not be expanded.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The items are copied, so a later expand() on this expander does not change the
            // returned playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.folder = id;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.category = category;
            // The current index stays 0 after shuffling, so playback starts at item 0 wherever it
            // falls in the new order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to an app-private JSON file and loads it back, with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderAction {
            NONE,
            CANCEL
        }

        /**
         * Set to CANCEL from another thread to stop load(). It is read between 8 KB reads and
         * between parsed items, and save() ignores it.
         */
        public volatile LoaderAction action = LoaderAction.NONE;
        // When the loaded file was saved, in milliseconds since the epoch.
        public long timestamp;

        /**
         * Holds either the playlist given to the constructor, for save(), or the one load() built.
         * load() replaces it only when it finishes without a cancel or failure.
         */
        private Playlist playlist;
        private volatile boolean running;
        private volatile boolean done;
        private boolean cancelled;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or is not a playlist file.
         */
        public void load(Context context, String filename) throws IOException {
            running = true;
            // getFileStreamPath() points into the app's private files directory, where save()
            // writes through openFileOutput().
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel returns without a playlist and with cancelled set; the finally
                    // block still marks the loader done.
                    if (action == LoaderAction.CANCEL) {
                        cancelled = true;
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The bytes are collected first and decoded as UTF-8 in one piece, matching what
                // save() writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.optJSONArray("items");
                // A file that is valid JSON but has no items array sets failed instead of
                // throwing.
                if (array == null) {
                    failed = true;
                    return;
                }
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (action == LoaderAction.CANCEL) {
                        cancelled = true;
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    // uri and type are required, and an unknown type name throws
                    // IllegalArgumentException, which is reported below as IOException. title and
                    // description come back as "" when absent, the other tags as null.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                            o.optString("description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.genre = o.optString("genre", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                // source, repeatMode, shuffleMode, currentIndex, order and savedAt are required;
                // the other playlist fields may be absent and then read as null.
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // currentIndex is taken as stored, without being checked against the item count.
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                // Copies up to the shorter of the two lengths; slots the file does not cover keep
                // the identity order from the constructor.
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                timestamp = json.getLong("savedAt");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                running = false;
                done = true;
            }
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void save(Context context, String filename) throws IOException {
            running = true;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // org.json's put() drops a key whose value is null, so null fields are absent from
                // the file, and load() reads these playlist fields back as null through
                // optString().
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("source", playlist.source.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // The current index and play order are saved as they stand, so a shuffled list
                // resumes in the same order at the same track.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("genre", item.genre)
                            .put("type", item.type.name()));
                }
                json.put("items", items);
                // The save time is kept in timestamp as well as written to the file, so the caller
                // can read it after save() returns.
                timestamp = System.currentTimeMillis();
                json.put("savedAt", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }

        /**
         * The loaded playlist.
         */
        public Playlist getPlaylist(Context context) {
            // Returns whatever the loader holds: the constructor's playlist, the loaded one, or
            // null before a successful load().
            return playlist;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The file was read but held no tracks list.
         */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Made but not started yet.
         */
        public boolean isPending() {
            return !running && !done;
        }
    }
}
