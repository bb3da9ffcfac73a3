package com.alromex.newalbum;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the play order: the current index, the shuffle order and the
 * modes. The activity and AudioService share one instance while both play it.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String category;
    public String description;
    public int version;
    public Builder.Source source;
    public String owner;
    /** The asset folder that the items' relative uris are in. */
    public String folder;
    public Mode mode = Mode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    public enum Mode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** MANUAL: the user skipped; AUTOMATIC: the current track ended. */
    public enum Advance {
        MANUAL,
        AUTOMATIC
    }

    /** A playlist made from the app's resource arrays. */
    public enum Type {
        AUTOMATIC
    }

    Playlist() {
    }

    /** The playlist that the loader read. */
    Playlist(Loader loader, Context context, byte unused) {
        copy(loader.playlist, this);
    }

    /**
     * True when the app keeps its playlist in a file that the playlist manager loads, expands
     * from the resource arrays and saves.
     */
    static boolean isExpandable(Context context) {
        return true;
    }

    /** A playlist shared with the service is only touched on the main thread. */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist shared off the main thread");
        }
    }

    /** The same playlist: same id and owner, whatever its tracks or position. */
    boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(owner, other.owner);
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    /** A new random play order of all tracks. */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the track after the current one in play order (the shuffle order in SHUFFLE mode).
     * At the end of a track ONE_TRACK stays on it. After the last track ALL_TRACKS wraps to the
     * first; otherwise the index stays and the result is false.
     */
    boolean next(Advance advance) {
        if (size() == 0) {
            return false;
        }
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the track before the current one in play order; ALL_TRACKS wraps to the last. */
    boolean previous() {
        return size() > 0 && step(-1);
    }

    private boolean step(int direction) {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
            return true;
        }
        position += direction;
        if (position < 0 || position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return true;
    }

    private List<Integer> playOrder() {
        if (mode == Mode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        if (mode == Mode.SHUFFLE) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.name = from.name;
        to.title = from.title;
        to.category = from.category;
        to.description = from.description;
        to.version = from.version;
        to.source = from.source;
        to.owner = from.owner;
        to.folder = from.folder;
        to.mode = from.mode;
        to.repeatMode = from.repeatMode;
        to.items = new ArrayList<>(from.items);
        to.shuffleOrder = new ArrayList<>(from.shuffleOrder);
        to.currentIndex = from.currentIndex;
    }

    /** Builds a playlist of the tracks in an asset folder, named by the resource arrays. */
    public static class Builder {
        public enum Source {
            RESOURCES
        }

        public String path;
        public Type type;
        public Mode mode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public Source source;
        String title;
        String category;
        String description;
        int version;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Adds a track for each file, with the title, description and type of the same index. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i))));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /** The playlist is identified by its folder and the class of the screen that owns it. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.owner = ownerClass;
            playlist.name = ownerClass;
            playlist.title = title;
            playlist.category = category;
            playlist.description = description;
            playlist.version = version;
            playlist.source = source;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(tracks);
            if (mode == Mode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Turns the resource arrays into the playlist of the given id; a cancel ends it early. */
    public static class Expander {
        public enum State {
            READY,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        public volatile State state = State.READY;
        public String title;
        public String category;
        public String description;
        public int version;
        private final String id;
        private final String name;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** A builder of the expanded playlist; it holds no tracks when the expansion was cancelled. */
        public Builder expand(String[] files, String[] titles, String[] descrip, String[] types) {
            Builder builder = new Builder(null);
            builder.path = id;
            builder.ownerClass = name;
            builder.type = Type.AUTOMATIC;
            builder.source = Builder.Source.RESOURCES;
            builder.title = title;
            builder.category = category;
            builder.description = description;
            builder.version = version;
            if (state == State.READY) {
                state = State.EXPANDING;
                builder.addTracks(files, titles, descrip, types);
                if (state == State.EXPANDING) {
                    state = State.EXPANDED;
                }
            }
            return builder;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file: JSON text with the time it was saved, the playlist's
     * fields, its play order and its items.
     */
    public static class Loader {
        public enum State {
            LOADING,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        public volatile State state;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads the file from the app's files folder; FileNotFoundException when it is missing. */
        public void load(Context context, String fileName) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.category = json.optString("category", null);
                loaded.description = json.optString("description", null);
                loaded.version = json.optInt("version");
                loaded.source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
                loaded.owner = json.optString("owner", null);
                loaded.folder = json.optString("folder", null);
                loaded.mode = Mode.valueOf(json.optString("mode", Mode.SEQUENTIAL.name()));
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.Type.parse(item.optString("type")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    loaded.items.add(audioItem);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                for (int i = 0; order != null && i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("category", playlist.category);
                json.put("description", playlist.description);
                json.put("version", playlist.version);
                json.put("source", playlist.source == null ? null : playlist.source.name());
                json.put("owner", playlist.owner);
                json.put("folder", playlist.folder);
                json.put("mode", playlist.mode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name().toLowerCase());
                    items.put(item);
                }
                json.put("items", items);
                out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
