package com.pelvedex.unofficial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server: the SHOUTcast-style status page /7.html on the
 * stream's host and port. Takes the stream url; any failure gives StreamInfo.empty().
 */
public class ImageTrackInfoTask extends TrackInfoTask<String> {

    public ImageTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            // The server sends the status page, not the stream, only to a browser user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The answer is one short line; a longer body is not a status page.
            while((count = in.read(buffer)) != -1 && answer.size() < 8192 && !this.isCancelled()) {
                answer.write(buffer, 0, count);
            }
            in.close();
            return StreamInfo.parse(answer.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}
