package com.renvovik.martingarrixnewsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's files under FILENAME on its worker thread and
 * broadcasts SAVED, ERROR, or CANCELLED when the service is destroyed before the file is
 * replaced. The map goes to a temporary file first, so the previous file stays whole until then.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.renvovik.martingarrixnewsong.extra.AUDIO_CACHE");
        File file = new File(getFilesDir(), filename);
        // The temporary file sits in the same folder, so renameTo only has to move it within one
        // file system.
        File temp = new File(getFilesDir(), filename + ".tmp");
        // Without a map extra nothing is written and ERROR is sent.
        if (map != null) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                map.write(out);
            } catch (IOException e) {
                // A failed write is reported as ERROR; the partial temporary file is deleted
                // below.
                map = null;
            }
        }
        Intent reply = new Intent();
        // Cancelled after a full write: the old file stays, and the temporary one is deleted.
        if (map != null && this.cancelled) {
            reply.setAction("com.renvovik.martingarrixnewsong.AudioCacheSaver.broadcast.CANCELLED");
        } else if (map != null && temp.renameTo(file)) {
            reply.setAction("com.renvovik.martingarrixnewsong.AudioCacheSaver.broadcast.SAVED");
        } else {
            reply.setAction("com.renvovik.martingarrixnewsong.AudioCacheSaver.broadcast.ERROR");
        }
        // After a successful rename nothing is left under temp, so this only removes leftovers.
        temp.delete();
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.renvovik.martingarrixnewsong.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
