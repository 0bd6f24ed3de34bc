/*
 * Fetches a stream server's status page, strips its HTML and parses the text into TrackMetadata.
 * Failures become codes for the listener.
 */
package com.prideno.a_zaman;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the "7.html" page of the server the stream URI names.
 */
public class StreamInfoTask extends DetailsTask<String, TrackMetadata> {
    private final AudioDialogHost.DialogListener listener;
    /**
     * Set in doInBackground and read in onPostExecute, so one task instance serves one request.
     */
    private String uri;
    /**
     * Stays 0 on success; otherwise -1 for I/O, -2 for a non-OK response and -3 for a page that
     * doesn't parse.
     */
    private int error;

    public StreamInfoTask(AudioDialogHost.DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];

        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -2;
                    return null;
                }

                StringBuilder page = new StringBuilder();
                InputStream in = connection.getInputStream();
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[1024];

                for (int count; (count = reader.read(buffer)) != -1; )
                    page.append(buffer, 0, count);

                reader.close();
                TrackMetadata metadata =
                        TrackMetadata.parse(page.toString().replaceAll("<[^>]*>", "").trim());

                if (metadata == null)
                    error = -3;

                return metadata;
            } finally {
                // Runs on every return path, including the non-OK one.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed uri is also an IOException, so it gives -1 as well.
            error = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null metadata means error holds the code set during the fetch.
        if (metadata == null)
            listener.onDialogError(uri, error);

        listener.onDialogResult(metadata);
    }
}
