/*
 * Keeps a map from each uri to its cancel time. onStartCommand fills it on the calling thread, and
 * the worker thread reads it before and during each download, so a cancel applies to every request
 * stamped at or before it. onHandleIntent runs one request at a time: a cancel check, connecting,
 * the status and type checks, a read loop into the part file that checks for a cancel before each
 * read, then a rename. result builds each broadcast and echoes the request's uri, path and cache
 * file name so receivers can match it to their request.
 */
package com.brirolia.meliavideoshot;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts. The body goes to a ".part"
 * file that replaces TO_PATH only when it is complete. A response of an UNACCEPTABLE_MIME_TYPES
 * type is refused with ERROR.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel requests carry this action and download requests carry none, which is how
     * onHandleIntent tells them apart.
     */
    static final String ACTION_CANCEL = "com.brirolia.meliavideoshot.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.brirolia.meliavideoshot.extra.";

    /** For each cancelled uri, the time of the cancel: requests made until then are cancelled. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on arrival, so the running download stops at its next read and
     * queued requests for the uri end as soon as they are reached. It still goes through the
     * queue, which ends the service once the last request is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes its arrival time. Entries are only ever added here,
            // so a later request for the same uri runs only if it carries a newer timestamp.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        // Example: a cancel at 1000 stops requests stamped 1000 or earlier, while a request
        // stamped 1001 runs.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if ((request == null) || (request.getAction() != null)) {
            // A cancel was handled when it arrived
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP reads as 0, so once its uri has any cancel recorded, it
        // always ends as CANCELLED.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            send(result("CANCELLED", request));
            return;
        }
        send(result("DOWNLOADING", request));

        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx, such as 404 or 304, is reported as ERROR before anything is
            // written.
            if ((code < 200) || (code >= 300)) {
                sendError(request, "HTTP " + code + " for " + uri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (refused != null) &&
                    refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(request, "Refused content type " + type + " for " + uri);
                return;
            }
            // This is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            File dir = part.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean cancelled;
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                // The cancel check comes before each read, so a cancel stops the download after at
                // most the buffer in progress. The flag stays false when the stream simply ends.
                while (!(cancelled = isCancelled(uri, timestamp)) && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first buffer always sends a report.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = result("PROGRESS", request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
            }
            if (cancelled) {
                part.delete();
                send(result("CANCELLED", request));
                return;
            }
            // TO_PATH is replaced only if the rename succeeds. A failure goes to the IOException
            // path, which deletes the part file and reports ERROR.
            if (!part.renameTo(new File(path))) {
                throw new IOException("Unable to write " + path);
            }
            Intent downloaded = result("DOWNLOADED", request);
            downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            // Timeouts (15 s to connect, 30 s with no data) end up here too, and the exception
            // text becomes ERROR_MESSAGE.
            part.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(String event, Intent request) {
        // Each event has its own action, such as the one ending in "broadcast.DOWNLOADED", so
        // receivers register only for the events they want.
        Intent intent = new Intent("com.brirolia.meliavideoshot.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent error = result("ERROR", request);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
