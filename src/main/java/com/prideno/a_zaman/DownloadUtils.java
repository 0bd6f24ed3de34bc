/*
 * Streams one HTTP response body into a file in 8 KB reads. The status and content type are
 * checked before the file is opened, so a refused response creates no file. After that the
 * Callback gets the content length, then progress calls it can use to stop, then a final call. Any
 * ending other than a complete copy that was not stopped deletes the file.
 */
package com.prideno.a_zaman;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a Callback that can stop it.
 */
public final class DownloadUtils {
    public interface Callback {
        /**
         * bytesRead counts from the start. Returning true stops the download.
         */
        boolean onProgress(long bytesRead);

        /**
         * Bytes between progress calls; at 0 or below, every read reports.
         */
        int getProgressInterval();

        /**
         * Receives -1 when the response gives no length.
         */
        void setContentLength(long contentLength);
    }

    private DownloadUtils() {
    }

    /**
     * accept goes out as the Accept header. An HTTP error status, or a response whose type is in
     * acceptNot, fails with an IOException. The listener is told the length, then the bytes read
     * every getProgressInterval bytes and at the end. A failed or stopped download leaves no file.
     */
    public static void downloadFile(String from, File toFile, String accept, Collection<String> acceptNot,
                                    Callback listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            if (type != null && acceptNot != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg", ignoring case.
                String mimeType = type.split(";")[0].trim();
                for (String refused : acceptNot) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + from);
                    }
                }
            }
            listener.setContentLength(connection.getContentLength());
            int interval = listener.getProgressInterval();
            boolean done = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Example with an interval of 10000: after two 8192-byte reads the total is
                    // 16384, so onProgress(16384) runs and reported becomes 16384.
                    if (total - reported >= interval) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
                // Done only when not stopped and either the last total was already reported or a
                // final onProgress(total) did not ask to stop. Otherwise, as after any exception,
                // the finally block deletes the partial file.
                done = !stopped && (reported == total || !listener.onProgress(total));
            } finally {
                if (!done) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
