/*
 * Fetches a stream server's status page with one blocking HTTP GET and parses its seven
 * comma-separated fields into an ItemResult. Every failure becomes a LookupException carrying one
 * of the three negative codes, which ItemCallbacks passes on to its callback. As a network call it
 * has to run off the main thread.
 */
package com.prineRo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page: /7.html on the stream's server, whose body is
 * "current listeners,status,peak,maximum,unique listeners,bit rate,song title".
 */
final class ItemLookup {
    /**
     * The server answered, but not with a status page.
     */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /**
     * The server could not be reached or read.
     */
    static final int ERROR_UNREACHABLE = -2;
    /**
     * The page is not in the status page's format.
     */
    static final int ERROR_BAD_STATUS_PAGE = -3;

    /**
     * What a lookup for one item gives its owner: the result, or the stream's URL (what the owner
     * remembers so as not to ask again) with the error code.
     */
    interface ItemCallback {
        void onResult(ItemResult result);

        void onError(String html, int err);
    }

    /**
     * Thrown with the error code of a failed lookup.
     */
    static final class LookupException extends Exception {
        final int code;

        LookupException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ItemLookup() {
    }

    static ItemResult lookup(String streamUrl) throws LookupException {
        String page;
        try {
            // The absolute path replaces the stream's path but keeps its scheme, host and port, so
            // a stream on port 8000 at /stream is asked for /7.html on port 8000 of the same host.
            URL url = new URL(new URL(streamUrl), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Shoutcast sends the stream itself to anything that is not a browser
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new LookupException(ERROR_NO_STATUS_PAGE, "HTTP " + connection.getResponseCode() + " for " + url);
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The size is checked before each write, so reading stops once 65536 bytes are
                // held; the page can run up to one buffer past that.
                for (int count; (count = in.read(buffer)) != -1 && bytes.size() < 65536; )
                    bytes.write(buffer, 0, count);
                // The body is decoded as UTF-8.
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed stream URL, becomes ERROR_UNREACHABLE; the
            // status error above is not an IOException and keeps its own code.
            throw new LookupException(ERROR_UNREACHABLE, e.toString());
        }
        // Markup up to <body> and after </body> is cut away. The split is limited to seven parts
        // so the song title may keep its commas: 12,1,40,100,30,128,A, B gives the title A, B.
        String[] fields = page.replaceAll("(?s)^.*<body>|</body>.*$", "").split(",", 7);
        // With the limit there are never more than seven fields, so only a short page fails here.
        if (fields.length != 7)
            throw new LookupException(ERROR_BAD_STATUS_PAGE, page);
        try {
            ItemResult result = new ItemResult();
            // A count that is not a whole number also makes the page a bad one.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.totalListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            throw new LookupException(ERROR_BAD_STATUS_PAGE, page);
        }
    }
}
