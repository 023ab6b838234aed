/*
 * Downloads one HTTP resource into a file through a static helper. It checks the status and
 * content type, then streams the body into the .part file while reporting progress to the listener
 * chunk by chunk, and finally renames the .part file into place. The listener can stop the copy
 * from any progress report, and the finally block removes the .part file in every outcome.
 */
package com.prineRo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies one URL into a file over HTTP. The bytes go to a ".part" file beside the target, which
 * is renamed only when the whole body arrived, so a failed or stopped transfer leaves no file.
 */
final class FileTransfer {

    interface TransferListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the transfer.
         */
        boolean reportProgress(long progressBytes);
    }

    private FileTransfer() {
    }

    static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File partFile = new File(file.getPath() + ".part");
        try {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Only status 200 is accepted; any other code throws an IOException naming it.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + uri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, lowercased and without parameters: text/HTML;
                // charset=utf-8 becomes text/html.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that as it is.
            listener.setTotalBytes(connection.getContentLength());

            long progress = 0;
            long reported = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Progress is reported once at least one chunk has arrived since the last
                    // report: with a 65536-byte chunk and full 8192-byte reads, every eighth read
                    // reports.
                    if (progress - reported >= listener.getChunkSize()) {
                        reported = progress;
                        if (stopped = listener.reportProgress(progress))
                            break;
                    }
                }
                // A last report covers the bytes after the final full chunk, unless the loop
                // stopped or already reported them.
                if (!stopped && reported != progress)
                    stopped = listener.reportProgress(progress);
            } finally {
                out.close();
                in.close();
            }
            // The target is written only by this rename; a stopped transfer skips it and returns
            // without an exception.
            if (!stopped && !partFile.renameTo(file))
                throw new IOException("Unable to write " + file);
        } finally {
            // After a successful rename the .part file no longer exists; otherwise this removes
            // the partial bytes.
            partFile.delete();
            connection.disconnect();
        }
    }
}
