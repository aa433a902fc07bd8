/*
 * Contract for per-uri cache state: setters and getters take the track's uri, getFileName and
 * makePath derive a file name and a full path under resolveCacheDir, and one listener hears status
 * changes.
 */
package com.renvovik.martingarrixnewsong;

import com.renvovik.martingarrixnewsong.CacheItem.CacheStatus;

/**
 * The audio cache's entries, keyed by the track's uri.
 */
public interface AudioCacheStore {
    interface CacheStatusListener {
        /**
         * AudioCacheMap passes the entry's uri as the first argument, not its file path.
         */
        void onStatusChanged(String path, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String fromUri);

    String resolveCacheDir();

    void setStatusListener(CacheStatusListener statusListener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheStatus status);

    void setStatus(String fromUri, CacheStatus status);

    void setPath(String fromUri, String path);

    void setCached(String fromUri, boolean cached);

    boolean hasEntry(String fromUri);

    boolean isCached(String fromUri);

    CacheStatus getStatus(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String makePath(String fromUri);
}
