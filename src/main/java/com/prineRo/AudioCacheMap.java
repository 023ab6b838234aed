/*
 * Keeps the index in a LinkedHashMap in access order, so each lookup through getItem or obtain
 * moves the item to the most recent end. A put past capacity evicts the least recently touched
 * item and deletes its file. Setters create the item on first use, then tell statusListener after
 * leaving the lock. read and write convert the map to and from a tab-separated text file, oldest
 * item first, so a reloaded map evicts in the same order.
 */
package com.prineRo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per URI, most recently used last. Beyond its capacity the least
 * recently used item is dropped and its file deleted. Every method is synchronized, since the
 * service uses the map on the main thread while the loader, saver and updater use it on theirs.
 */
public class AudioCacheMap {

    /**
     * Called for each file deleted by eviction, with the evicted key, the file's path and whether
     * File.delete succeeded.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Where every map keeps its files; the application sets it when it starts.
     */
    static String directory = "";

    /**
     * With capacity 0, any item put into this map is dropped again by that same put, so the map
     * always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The index file that every screen selects (AudioCacheService.selectCache).
     */
    static final String SHARED_INDEX_FILE = "audio_cache.dat";

    /**
     * The shared index while the cache service holds it in memory, otherwise EMPTY; for the parts
     * that read downloads without binding the service.
     */
    static AudioCacheMap shared() {
        AudioCacheMap map = AudioCacheService.getCacheMap(SHARED_INDEX_FILE);
        return map != null ? map : EMPTY;
    }

    /**
     * These fields are volatile so a listener set on one thread is seen by changed() and by
     * eviction on another thread without taking the lock.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order. removeEldestEntry is asked after every
        // put, so each put evicts at most one entry.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: put A, put B, get A, then put C. B is now the eldest,
                // so B is dropped and its file deleted, leaving A then C.
                if (size() <= capacity)
                    return false;
                String path = getPath(eldest.getValue());
                // An item with no file name, or whose file is already gone, is dropped without a
                // delete or a listener call. Both the delete and the listener run inside the put
                // that caused the eviction.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * The other map's entries are copied under its lock, then put here in its order. They become
     * the most recent items here and may evict older ones. Both maps then hold the same CacheItem
     * objects.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        items.putAll(copy);
    }

    public synchronized boolean contains(String key) {
        // containsKey is not an access, so checking membership leaves the order unchanged.
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // A missing or null key returns CacheItem.empty() rather than null. A key that is found
        // counts as an access and moves to the end.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers hold the lock, or, in read's case, own a map not yet shared. Creating the item here
     * is why every setter adds unknown keys, and the put may evict the eldest item.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).state = status;
        }
        changed(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.cached = downloaded;
            // The listener receives the item's unchanged status, so a change to the download flag
            // still notifies it.
            status = item.state;
        }
        changed(key, status);
    }

    public void setSize(String key, int size) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.size = size;
            status = item.state;
        }
        changed(key, status);
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.size = size;
            item.state = status;
        }
        changed(key, status);
    }

    /**
     * The listener is called outside the lock, so it may read the map again.
     */
    private void changed(String key, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized boolean isCached(String key) {
        // Intrinsic locks are reentrant, so getItem can take the same lock again.
        return getItem(key).cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The item's file in the cache directory, or "" when it has no file name yet.
     */
    public synchronized String getPath(String key) {
        return getPath(getItem(key));
    }

    private String getPath(CacheItem item) {
        if (item.fileName == null || item.fileName.length() <= 0) return "";
        // Only the name is stored. The directory comes from the static field on every call.
        return new File(getDirectory(), item.fileName).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The URI's last path segment, prefixed with the URI's hash so that two URIs ending in the
     * same name get two files: "http://host/a/song.mp3" gives "1f2e3d4c_song.mp3".
     */
    public String createFileName(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints a negative hashCode as its unsigned value. The hash covers the whole key,
        // query included, so the same path with a different query gets a different file.
        return String.format("%08x_%s", key.hashCode(), name.length() > 0 ? name : "audio");
    }

    /**
     * Reads an index file written by write(): a line per item, "key TAB fileName TAB cached TAB
     * state TAB size".
     */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so a line ending in an empty size still
                // has five fields and fails in parseInt rather than in the count check.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                    throw new IOException("Bad line in " + file + ": " + line);
                // Lines are read oldest first, so with more lines than capacity the first ones are
                // evicted as reading goes on. A repeated key overwrites the earlier line's fields
                // and moves that key to the end.
                CacheItem item = map.obtain(fields[0]);
                item.fileName = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.state = CacheItem.Status.valueOf(fields[3]);
                item.size = Integer.parseInt(fields[4]);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad index file " + file, e);
        } finally {
            reader.close();
        }
        return map;
    }

    /**
     * The text is built under the lock and written after it is released, so file I/O doesn't block
     * the map's other users. The file is overwritten with that snapshot.
     */
    void write(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                text.append(entry.getKey()).append('\t').append(item.fileName).append('\t').append(item.cached)
                        .append('\t').append(item.state.name()).append('\t').append(item.size).append('\n');
            }
        }
        Writer writer = new FileWriter(file);
        try {
            writer.write(text.toString());
        } finally {
            writer.close();
        }
    }
}
