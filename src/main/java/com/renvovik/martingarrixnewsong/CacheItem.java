package com.renvovik.martingarrixnewsong;

/**
 * One entry of the audio cache: whether its file is cached, where the file is, the download or
 * playback status and the stored playback position.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    /**
     * Status and path start non-null, as AudioCacheMap's write calls name() and writeUTF on them.
     */
    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
