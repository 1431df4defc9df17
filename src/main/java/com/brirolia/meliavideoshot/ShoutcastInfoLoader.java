package com.brirolia.meliavideoshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's statistics from its Shoutcast server's status page, /7.html on the
 * stream's host and port. The page's body is one line: current listeners, status, peak, max,
 * unique listeners, bitrate, song title. execute(streamUrl).
 */
public class ShoutcastInfoLoader extends ContentLoaderTask {

    /** The page is not a status page: no body, or a body that does not start with a number. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The status line has fewer than its seven fields. */
    static final int SHORT_STATUS_LINE = -3;

    /** Called on the UI thread; cancelled loaders call neither method. */
    public interface Callback {
        /** The statistics, or DialogResult.empty() when there are none. */
        void onResult(DialogResult result);

        /** Comes before onResult when the page could not be read: its text and the code. */
        void onFailure(String html, int code);
    }

    // The most of a page read; a server that streams audio at this path gives no status line.
    private static final int MAX_PAGE = 16384;

    private final Callback callback;
    private String html;
    private int failure;

    public ShoutcastInfoLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... urls) {
        try {
            URL page = new URL(new URL((String) urls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers send the stream instead of the page to clients not named Mozilla.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = (connection.getResponseCode() < 400)
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                html = read(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // No answer: nothing to show, and nothing to hold against the stream.
            return DialogResult.empty();
        }
        return parse();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((page.size() < MAX_PAGE) && ((count = in.read(buffer)) != -1)) {
            page.write(buffer, 0, count);
        }
        in.close();
        return page.toString("ISO-8859-1");
    }

    private DialogResult parse() {
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if ((start < 0) || (end < start)) {
            failure = NOT_A_STATUS_PAGE;
            return DialogResult.empty();
        }
        // The song title is last and may hold commas of its own.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        try {
            // A status line starts with a number; one that stops before the title is short.
            int currentListeners = Integer.parseInt(fields[0].trim());
            if (fields.length < 7) {
                failure = SHORT_STATUS_LINE;
                return DialogResult.empty();
            }
            DialogResult result = new DialogResult(fields[6].trim());
            result.currentListeners = currentListeners;
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            failure = NOT_A_STATUS_PAGE;
            return DialogResult.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (failure != 0) {
            callback.onFailure(html, failure);
        }
        callback.onResult((DialogResult) result);
    }
}
