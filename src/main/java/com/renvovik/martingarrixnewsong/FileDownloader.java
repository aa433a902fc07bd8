/*
 * Runs each requested download on its own thread, keyed by source uri, and reports each outcome to
 * the rest of the app only through broadcasts. onStartCommand starts a Download or flags a running
 * one as cancelled. The thread checks the HTTP status and content type, copies the body, then
 * moves or deletes the part file. The shared downloads map, guarded by its own lock, is how a
 * start and a finishing thread agree when the service may stop itself.
 */
package com.renvovik.martingarrixnewsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI into TO_PATH, one worker thread per uri. The body goes to a ".part" file that
 * replaces TO_PATH only when complete, so a cancelled or failed download never leaves a partial
 * file at TO_PATH. CANCEL with FROM_URI stops that uri's running download.
 */
public class FileDownloader extends Service {
    /**
     * Entries are added by onStartCommand and removed by the thread's finally block; an empty map
     * means nothing is running.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * Volatile because worker threads read it when they finish.
     */
    private volatile int lastStartId;

    private final class Download extends Thread {
        final String fromUri;
        final String toPath;
        final String acceptHeader;
        final boolean autoplay;
        final ArrayList<String> unacceptableTypes;
        /**
         * Set on the main thread and read by the copy loop, so a cancel only takes effect once a
         * pending read returns.
         */
        volatile boolean cancelled;

        Download(Intent intent) {
            super("FileDownloader");
            this.fromUri = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI");
            this.toPath = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.TO_PATH");
            this.acceptHeader = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.ACCEPT_HEADER");
            this.autoplay = intent.getBooleanExtra("com.renvovik.martingarrixnewsong.extra.AUTOPLAY", false);
            ArrayList<String> types = intent.getStringArrayListExtra("com.renvovik.martingarrixnewsong.extra.UNACCEPTABLE_MIME_TYPES");
            // A missing list becomes empty, so run() needs no null check.
            this.unacceptableTypes = types != null ? types : new ArrayList<String>();
        }

        @Override
        public void run() {
            // For example, a toPath of /x/song.mp3 writes to /x/song.mp3.part.
            File part = new File(this.toPath + ".part");
            URLConnection connection = null;
            try {
                connection = new URL(this.fromUri).openConnection();
                if (this.acceptHeader != null) {
                    connection.setRequestProperty("Accept", this.acceptHeader);
                }
                // Only HTTP connections have a status; getResponseCode sends the request, and
                // other schemes skip this check.
                if (connection instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) connection).getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + this.fromUri);
                    }
                }
                // The type without its parameters ("text/html; charset=utf-8" is text/html).
                String type = connection.getContentType();
                // A missing header becomes an empty string, so the comparison below never sees
                // null.
                type = type == null ? "" : type.split(";")[0].trim();
                // The match ignores case and is made before any byte is written; the throw reaches
                // the catch, which broadcasts ERROR.
                for (String unacceptable : this.unacceptableTypes) {
                    if (unacceptable.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + type + " for " + this.fromUri);
                    }
                }
                // Sent only after the status and type checks have passed.
                broadcast("DOWNLOADING", null);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before every read, so at most one more 8192-byte buffer
                    // is written after a cancel.
                    while (!this.cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                if (this.cancelled) {
                    part.delete();
                    broadcast("CANCELLED", null);
                } else if (part.renameTo(new File(this.toPath))) {
                    broadcast("DOWNLOADED", null);
                } else {
                    throw new IOException("Unable to move the download to " + this.toPath);
                }
            } catch (IOException e) {
                part.delete();
                // An exception that follows a cancel, such as a failed read, is reported as
                // CANCELLED rather than ERROR.
                broadcast(this.cancelled ? "CANCELLED" : "ERROR", e.getMessage());
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
                // Removal and the idle check share the lock with onStartCommand, so a download
                // added in between keeps the service alive.
                synchronized (FileDownloader.this.downloads) {
                    FileDownloader.this.downloads.remove(this.fromUri);
                    // stopSelf(startId) is ignored when a later start has arrived, so a newer
                    // command is never cut short.
                    stopIfIdle(FileDownloader.this.lastStartId);
                }
            }
        }

        private void broadcast(String what, String errorMessage) {
            // Receivers tell downloads apart by the FROM_URI and TO_PATH extras, and outcomes by
            // the suffix DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            Intent intent = new Intent("com.renvovik.martingarrixnewsong.FileDownloader.broadcast." + what);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI", this.fromUri);
            intent.putExtra("com.renvovik.martingarrixnewsong.extra.TO_PATH", this.toPath);
            intent.putExtra("com.renvovik.martingarrixnewsong.extra.AUTOPLAY", this.autoplay);
            if (errorMessage != null) {
                intent.putExtra("com.renvovik.martingarrixnewsong.extra.ERROR_MESSAGE", errorMessage);
            }
            sendBroadcast(intent);
        }
    }

    /** Called with downloads locked: stops the service once nothing runs and no later start came. */
    private void stopIfIdle(int startId) {
        if (this.downloads.isEmpty()) {
            stopSelf(startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        String fromUri = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI");
        synchronized (this.downloads) {
            Download running = this.downloads.get(fromUri);
            if ("com.renvovik.martingarrixnewsong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                if (running != null) {
                    running.cancelled = true;
                }
            } else if (running == null && fromUri != null && fromUri.length() > 0) {
                // A second request for a uri already downloading is left to the running one.
                Download download = new Download(intent);
                // The entry is put before start, and the lock is held, so the thread's own removal
                // can never run first.
                this.downloads.put(fromUri, download);
                download.start();
            }
            // Every command ends with this check, so a CANCEL or an ignored request stops an idle
            // service at once.
            stopIfIdle(startId);
        }
        // START_NOT_STICKY
        return 2;
    }
}
