package com.nortavel.songs.bryou;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records by track uri. Files live in one directory, "audio_cache" under the app's
 * external cache folder when external storage is mounted, else under its files folder; an item
 * keeps only its file name there. The methods are synchronized, because receivers change the map
 * on the main thread while the saver writes it on a worker thread. itemListener hears of every
 * state or keep change.
 */
public class AudioCacheMap {

    /** Hears the result of deleting a cached file. */
    public interface MapListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** A map that stands for "none"; nothing is ever put in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;
    private static final String DIRECTORY_NAME = "audio_cache";

    public ItemListener itemListener;
    public MapListener mapListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * True if the map holds a record for the uri, whatever its state.
     */
    public synchronized boolean isInCache(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True if the uri's record exists and is complete (downloaded and kept).
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.complete;
    }

    /**
     * Returns the record of the uri, or the shared empty item when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Returns the state of the uri's record, NONE when there is none.
     */
    public synchronized CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Returns the full path of the uri's local file, or "" when it has no file name.
     */
    public String getPath(String uri) {
        String name;
        synchronized (this) {
            name = getItem(uri).localFilename;
        }
        if (name == null || name.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + name;
    }

    /**
     * Stores the file name of the given path (or plain name) as the uri's local file.
     */
    public synchronized void setPath(String uri, String path) {
        obtain(uri).localFilename = new File(path).getName();
    }

    public void setState(String uri, CacheItem.State state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        notifyChanged(uri);
    }

    /**
     * Sets whether the uri's file is complete and kept.
     */
    public void setKeep(String uri, boolean keep) {
        synchronized (this) {
            obtain(uri).complete = keep;
        }
        notifyChanged(uri);
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Returns the cache directory (see the class comment).
     */
    public String getDirectory() {
        Context context = ConnectivityChecker.getContext();
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, DIRECTORY_NAME).getPath();
    }

    /**
     * Makes a file name for the uri: the SHA-1 of the uri in hex, plus the extension of the uri's
     * last path segment when it has a short one (e.g. "…3f.mp3").
     */
    public String makeFilename(String uri) {
        String path = uri;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        String extension = "";
        if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = segment.substring(dot).toLowerCase();
        }
        return sha1Hex(uri) + extension;
    }

    /**
     * Adds copies of the other map's records for the uris this map lacks.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Writes the records: a format version, the count, then per record the uri, file name,
     * state name, complete flag and progress.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.localFilename != null ? item.localFilename : "");
            out.writeUTF(item.state.name());
            out.writeBoolean(item.complete);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Reads records written by write into this map, replacing records of the same uri.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("Unknown cache map format " + version);
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.localFilename = in.readUTF();
            try {
                item.state = CacheItem.State.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item state", e);
            }
            item.complete = in.readBoolean();
            item.progress = in.readInt();
            items.put(uri, item);
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyChanged(String uri) {
        ItemListener listener = itemListener;
        if (listener != null) {
            listener.onStatusChanged(uri, getState(uri));
        }
    }

    private static String sha1Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
