/*
 * Holds one cache file's entries in an access-ordered map, so the first key in iteration is always
 * the entry used least recently. Every setter goes through itemFor, which creates a missing entry.
 * Changes to status, saved flag or file name notify the status listener and then call evict, as
 * merge and readFile also do. Eviction removes an entry under the lock and deletes its file
 * outside the lock. Entries round-trip through writeFile and readFile as one JSON object.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the remote URI, with the downloaded copies in one
 * directory on external storage. The least recently used entries beyond the capacity are dropped
 * with their files. Safe to use from several threads.
 */
public class AudioCacheMap {

    /**
     * Receives the key and path of each evicted entry whose file existed, and whether the delete
     * succeeded.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Capacity 0: any status, saved or file-name change triggers an eviction that empties it
     * again.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both callbacks are volatile and are copied to a local before use, so they can be swapped
     * from another thread while an eviction or notification runs.
     */
    public volatile DeleteCallback deleteCallback;
    public volatile StatusListener statusCallback;

    private final int capacity;
    /**
     * The third argument, true, orders entries by access: get and put move a key to the end, and
     * evict takes the first key. containsKey, as isCached uses it, does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * The item of the key, or the empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // A listener is notified only when the status really changes. Setting DOWNLOADED twice
            // notifies once.
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    public boolean isSaved(String key) {
        return getItem(key).flagged;
    }

    public void setSaved(String key, boolean saved) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.flagged = saved;
            status = item.status;
        }
        // Notifies even when the flag is unchanged, passing the item's current status, so
        // listeners can redraw the saved mark.
        notifyStatus(key, status);
    }

    public int getProgress(String key) {
        return getItem(key).progress;
    }

    /**
     * Changes only the number: no listener call and no eviction, so an entry created here can
     * exceed the capacity until the next change that evicts.
     */
    public synchronized void setProgress(String key, int millis) {
        itemFor(key).progress = millis;
    }

    public void setProgressAndStatus(String key, int millis, CacheItem.CacheStatus status) {
        setProgress(key, millis);
        setStatus(key, status);
    }

    /**
     * Every file name in the map is resolved against this one directory, so a copy stored
     * elsewhere is not found by getFilePath.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + BuildConfig.APPLICATION_ID + "/files/audio_cache").getAbsolutePath();
    }

    /**
     * A name no earlier download of the key used: the time, then the URL's last part.
     */
    public String newFileName(String key) {
        String base = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return System.currentTimeMillis() + "_" + base;
    }

    public void setFileName(String key, String fileName) {
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.fileName = fileName;
            status = item.status;
        }
        notifyStatus(key, status);
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The downloaded copy's path, or "" when the key has no file name.
     */
    public String getFilePath(String key) {
        String fileName = getFileName(key);
        // readFile's optString turns a missing fileName into "", so both null and "" mean that no
        // copy is recorded.
        return fileName == null || fileName.length() == 0 ? "" : getDirectory() + "/" + fileName;
    }

    /**
     * Takes the other map's entries for keys this one lacks, and its saved copies where this one
     * has none.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so the two locks are never held together. The copied CacheItem objects are the
        // same instances, shared by both maps.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: when this map has the key unsaved and the other has it saved, the
                // other's item replaces it; when both are saved, this map's item stays.
                if (mine == null || (!mine.flagged && entry.getValue().flagged)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        evict();
    }

    /**
     * Writes the entries to the app's private file of that name, as JSON.
     */
    public void writeFile(Context context, String filename) throws IOException {
        // The JSON is built under the lock and written to disk after the lock is released. The
        // shape is {key: {"status": name, "saved": bool, "fileName": text, "progress": millis}}.
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    value.put("status", item.status.name());
                    value.put("saved", item.flagged);
                    value.put("fileName", item.fileName);
                    value.put("progress", item.progress);
                    json.put(entry.getKey(), value);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries of the app's private file of that name, replacing those of the same keys.
     * A missing file throws FileNotFoundException; one that isn't a cache file, IOException.
     */
    public void readFile(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. The whole file is
            // buffered before parsing.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            synchronized (this) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject value = json.getJSONObject(key);
                    CacheItem item = new CacheItem();
                    // An unknown status name makes valueOf throw IllegalArgumentException, and a
                    // missing "saved" makes getBoolean throw JSONException; the catch below turns
                    // both into IOException. Entries put before the bad one stay in the map.
                    item.status = CacheItem.CacheStatus.valueOf(value.getString("status"));
                    item.flagged = value.getBoolean("saved");
                    // fileName and progress are optional: missing values become "" and 0.
                    item.fileName = value.optString("fileName");
                    item.progress = value.optInt("progress");
                    // put replaces an existing entry of the key and moves it to the most-recent
                    // end, so entries just read are the last to be evicted.
                    items.put(key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
        // Entries read beyond the capacity are dropped at once, oldest access first.
        evict();
    }

    /**
     * The caller must hold the map's lock, since this reads and writes items unguarded.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        // The listener is called outside the lock, so it may call back into the map.
        StatusListener listener = statusCallback;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
        evict();
    }

    /** Drops the least recently used entries past the capacity, deleting their copies. */
    private void evict() {
        // Takes one entry per pass under the lock and does the file I/O with the lock released.
        // The loop ends only when the size is within the capacity.
        while (true) {
            String key;
            String path;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                key = items.keySet().iterator().next();
                // getFilePath re-enters the lock through getItem, which Java allows; its get moves
                // the key to the end just before remove drops it.
                path = getFilePath(key);
                items.remove(key);
            }
            // The delete callback fires only for an entry that had a file on disk; entries without
            // a copy vanish silently.
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDelete(key, path, deleted);
                }
            }
        }
    }
}
