/*
 * Holds per-uri cache entries in a HashMap guarded by the object's monitor: getters read without
 * adding, and setters go through entry, which adds an empty CacheItem on first use. write and read
 * persist the entries as a versioned binary stream for the loader and saver services, while
 * writeToParcel and CREATOR carry the same fields inside intents. getFileName and makePath turn a
 * uri into a file name and a path under resolveCacheDir.
 */
package com.renvovik.martingarrixnewsong;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvovik.martingarrixnewsong.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by uri. Setters create a missing entry; a change of status is passed
 * to the status listener (outside the map's lock). Parcelled to and from the loader and saver.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * Written first by write; read rejects a stream that starts with any other number.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Touched only while holding this object's monitor.
     */
    private final Map<String, CacheItem> entries = new HashMap<>();
    /**
     * Volatile because notifyStatus reads it outside the lock; null means no one is told.
     */
    private volatile CacheStatusListener statusListener;

    public AudioCacheMap() {
    }

    private synchronized CacheItem entry(String fromUri) {
        CacheItem item = this.entries.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            this.entries.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheStatus oldStatus, CacheStatus status) {
        // Read once, so the listener cannot turn null between the check and the call.
        CacheStatusListener listener = this.statusListener;
        if (oldStatus != status && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * An unknown uri gets a new empty item that is not stored (cached false, status NONE, path "",
     * progress 0), so changes made to it are lost.
     */
    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = this.entries.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String resolveCacheDir() {
        // The app's files folder on external storage (getExternalFilesDir's), without a Context.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.renvovik.martingarrixnewsong/files/audio_cache").getPath();
    }

    @Override
    public void setStatusListener(CacheStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheStatus status) {
        CacheStatus oldStatus;
        // Example: an entry that is DOWNLOADING at 40 and is set to 70 and DOWNLOADING reports
        // nothing; set to 100 and DOWNLOADED, the listener hears DOWNLOADED once.
        synchronized (this) {
            CacheItem item = entry(fromUri);
            oldStatus = item.status;
            item.progress = progress;
            item.status = status;
        }
        // Called after the lock is released, so a listener that calls back into the map or blocks
        // does not hold it.
        notifyStatus(fromUri, oldStatus, status);
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        CacheStatus oldStatus;
        synchronized (this) {
            CacheItem item = entry(fromUri);
            oldStatus = item.status;
            item.status = status;
        }
        notifyStatus(fromUri, oldStatus, status);
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        entry(fromUri).path = path;
    }

    @Override
    public synchronized void setCached(String fromUri, boolean cached) {
        entry(fromUri).cached = cached;
    }

    @Override
    public synchronized boolean hasEntry(String fromUri) {
        return this.entries.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public synchronized CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getFileName(String fromUri) {
        // A null or empty uri maps to "" rather than to a hash-prefixed name.
        if (fromUri == null || fromUri.length() == 0) {
            return "";
        }
        // The uri's hash keeps uris with the same last segment apart; the segment keeps the
        // file's extension.
        String name = fromUri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Over 100 characters, the leading part is cut so the extension survives.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        return String.format("%08x_%s", fromUri.hashCode(), name);
    }

    @Override
    public String makePath(String fromUri) {
        return new File(resolveCacheDir(), getFileName(fromUri)).getPath();
    }

    /**
     * Layout: version, count, then for each entry its uri, cached flag, status name, path and
     * progress, in the HashMap's iteration order.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(this.entries.size());
        for (Map.Entry<String, CacheItem> e : this.entries.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /** Reads what write wrote; a file of another version or bad content throws. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; a repeated uri reuses the same entry, so the
        // later record wins.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            item.cached = in.readBoolean();
            try {
                // An unknown status name becomes an IOException, which the loader service reports
                // as ERROR.
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same fields and order as write, minus the version; createFromParcel must read them back
        // in this order.
        dest.writeInt(this.entries.size());
        for (Map.Entry<String, CacheItem> e : this.entries.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            // The listener is not carried over, so a received map notifies no one until
            // setStatusListener is called.
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.entry(source.readString());
                item.cached = source.readInt() != 0;
                item.status = CacheStatus.valueOf(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
