package com.nortavel.songs.bryou;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, its shuffle, repeat and start modes, and where
 * it came from. Its id is the resource name the screen gives its {@link Expander}
 * ("Audio614647/playlist_..."), and {@link #folder} is that name's part before the last '/': the
 * asset folder that asset tracks and asset .m3u files are read from.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum StartMode { AUTOMATIC, MANUAL }

    /** What asks for the next track: the user, or the end of the current one. */
    public enum Trigger { MANUAL, AUTOMATIC }

    /**
     * The application context last handed to {@link #isExpandable(Context)},
     * {@link Expander#Expander(Context)} or {@link #Playlist(PlaylistFile, Context)}. The manager's
     * background expansion uses {@link Expander#Expander(String, String)}, which gets no context,
     * so its asset .m3u files are read through this one.
     */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String source;
    public String artwork;
    public String category;
    public String notes;
    public String resourceName;
    public String ownerClassName;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public StartMode startMode = StartMode.AUTOMATIC;
    /** -1 while no track is current. */
    public int currentIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    /** Positions of {@link #items} in play order when shuffling; empty until shuffled. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /** Not saved with the playlist. */
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that {@link PlaylistFile#load(Context, String)} read.
     */
    public Playlist(PlaylistFile file, Context context) {
        appContext = context.getApplicationContext();
        Playlist loaded = file.playlist;
        id = loaded.id;
        title = loaded.title;
        source = loaded.source;
        artwork = loaded.artwork;
        category = loaded.category;
        notes = loaded.notes;
        resourceName = loaded.resourceName;
        ownerClassName = loaded.ownerClassName;
        folder = loaded.folder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        startMode = loaded.startMode;
        currentIndex = loaded.currentIndex;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
    }

    /**
     * True when the screen's track types hold a "playlist" entry (an .m3u file), which the
     * manager expands in the background.
     */
    static boolean isExpandable(Context context) {
        appContext = context.getApplicationContext();
        String[] types = context.getResources().getStringArray(R.array.Audio614647_track_types);
        return Arrays.asList(types).contains("playlist");
    }

    /**
     * Nothing in a playlist is loaded lazily: the items are all read when it is built or
     * rebuilt, so there is nothing left to load before two playlists are compared.
     */
    static void ensureLoaded() {
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /** The same playlist when the ids are equal, whatever the tracks and modes. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The item at the index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The uri of the item at the index, or null when the index is not valid. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Makes a new random play order of all items. The current track, if any, is put first, so
     * that the tracks after it in the new order are all the others.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the previous track in play order; from the first track (or none) it wraps to the
     * last. Returns false only for an empty playlist.
     */
    public boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        int position = playPosition();
        currentIndex = indexAt(position > 0 ? position - 1 : n - 1);
        return true;
    }

    /**
     * Moves to the next track in play order (from none to the first). An automatic trigger with
     * ONE_TRACK keeps the current track. At the end of the order a manual trigger, or repeating
     * all tracks, wraps to the first; an automatic trigger otherwise stops there and returns
     * false, leaving the index as it is.
     */
    public boolean next(Trigger trigger) {
        int n = size();
        if (n == 0) {
            return false;
        }
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition();
        if (position + 1 < n) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        if (trigger == Trigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /** The current track's position in play order, -1 when there is none. */
    private int playPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    /** The item index at a position in play order. */
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.get(position);
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). Each
     * entry gives one item, except a "playlist" entry: an .m3u file, an asset under the
     * playlist's folder or an http(s) URL, whose track URIs (one a line, blank and '#' lines
     * skipped) become items of their own. Cancelling stops the build between entries.
     */
    public static class Expander {

        public enum ExpandState { CREATE, PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile ExpandState expandState = ExpandState.CREATE;
        public String resourceName;
        public StartMode startMode = StartMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String source;
        public String artwork;
        public String category;
        public String notes;

        private final String id;
        private final String title;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /** An expander for the screen; the playlist's id is the resource name set later. */
        public Expander(Context context) {
            appContext = context.getApplicationContext();
            id = null;
            title = null;
        }

        /**
         * An expander for a playlist known by id (which is also its resource name), used by the
         * manager in the background. It reads assets through the context Playlist last got.
         */
        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
            resourceName = id;
        }

        /** Takes the track arrays, which {@link #build()} reads in the same order. */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            expandState = ExpandState.PENDING;
            return this;
        }

        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        /**
         * Builds the playlist. Returns what was built so far when cancelled, and null when an
         * .m3u file cannot be read.
         */
        public Playlist build() {
            expandState = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : resourceName;
            playlist.title = title;
            playlist.resourceName = resourceName;
            playlist.folder = resourceName != null && resourceName.lastIndexOf('/') >= 0
                    ? resourceName.substring(0, resourceName.lastIndexOf('/')) : "";
            playlist.source = source;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.notes = notes;
            playlist.startMode = startMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;

            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return playlist;
                }
                AudioItem item = new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.MediaType.fromTypeName(entry(types, i)));
                if (item.mediaType != AudioItem.MediaType.PLAYLIST) {
                    playlist.items.add(item);
                    continue;
                }
                try {
                    for (String uri : readM3u(item, playlist.folder)) {
                        playlist.items.add(new AudioItem(uri, fileName(uri), "", AudioItem.MediaType.AUDIO));
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Cannot read playlist " + item.uri, e);
                    expandState = ExpandState.FAILED;
                    return null;
                }
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (!isCancelled()) {
                expandState = ExpandState.FINISHED;
            }
            return playlist;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }

        /** The track URIs an .m3u file lists. */
        private static List<String> readM3u(AudioItem m3u, String folder) throws IOException {
            InputStream in;
            if (m3u.isRemote()) {
                in = new URL(m3u.uri).openStream();
            } else {
                String path = folder.length() > 0 ? folder + "/" + m3u.uri : m3u.uri;
                in = appContext.getAssets().open(path);
            }
            List<String> uris = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        uris.add(line);
                    }
                }
            } finally {
                in.close();
            }
            return uris;
        }

        /** The last path segment of a uri, without query or fragment. */
        private static String fileName(String uri) {
            String path = uri;
            int cut = path.indexOf('?');
            if (cut >= 0) {
                path = path.substring(0, cut);
            }
            cut = path.indexOf('#');
            if (cut >= 0) {
                path = path.substring(0, cut);
            }
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /**
     * A playlist stored as UTF-8 JSON in an app-private file, with the time it was written.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /** When the file was written, from its "timestamp". */
        public long timestampMillis;

        /** The playlist to write, or the one read by {@link #load(Context, String)}. */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file from the app's private files. A missing file throws
         * FileNotFoundException; content that is not a stored playlist leaves the state FAILED.
         * A cancel during the read leaves the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
                timestampMillis = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, "Bad playlist file " + filename, e);
                state = FileState.FAILED;
                return;
            }
            if (!isCancelled()) {
                state = FileState.FINISHED;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void write(DataOutputStream out) throws IOException {
            timestampMillis = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestampMillis);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("source", playlist.source);
                json.put("artwork", playlist.artwork);
                json.put("category", playlist.category);
                json.put("notes", playlist.notes);
                json.put("resourceName", playlist.resourceName);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("startMode", playlist.startMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("shoutcastStatus", item.shoutcastStatus);
                    jsonItem.put("mediaType", item.mediaType.name());
                    items.put(jsonItem);
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.source = json.optString("source", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.category = json.optString("category", null);
            playlist.notes = json.optString("notes", null);
            playlist.resourceName = json.optString("resourceName", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.folder = json.optString("folder", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.startMode = StartMode.valueOf(json.getString("startMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem(jsonItem.optString("uri", null),
                        jsonItem.optString("title", null), jsonItem.optString("description", null),
                        AudioItem.MediaType.valueOf(jsonItem.getString("mediaType")));
                item.album = jsonItem.optString("album", null);
                item.year = jsonItem.optString("year", null);
                item.shoutcastStatus = jsonItem.optString("shoutcastStatus", null);
                playlist.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            return playlist;
        }
    }
}
