package com.renvovik.martingarrixnewsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's files under FILENAME on its worker thread and
 * broadcasts it with LOADED. A missing file loads as an empty map; a file that cannot be read
 * gives ERROR, and a load ended by the service's destruction gives CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FILENAME");
        File file = new File(getFilesDir(), filename);
        AudioCacheMap map = null;
        // A missing file is an empty cache rather than an error.
        if (!file.exists()) {
            map = new AudioCacheMap();
        } else {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                map = AudioCacheMap.read(in);
            } catch (IOException e) {
                // Any read failure, including an unknown file version or cache status, is reported
                // as ERROR.
                map = null;
            }
        }
        Intent reply = new Intent();
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.renvovik.martingarrixnewsong.extra.FILENAME", filename);
        // Checked after reading, so a cancelled load sends no map even when the read itself
        // succeeded.
        if (this.cancelled) {
            reply.setAction("com.renvovik.martingarrixnewsong.AudioCacheLoader.broadcast.CANCELLED");
        } else if (map == null) {
            reply.setAction("com.renvovik.martingarrixnewsong.AudioCacheLoader.broadcast.ERROR");
        } else {
            reply.setAction("com.renvovik.martingarrixnewsong.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.renvovik.martingarrixnewsong.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(reply);
    }
}
