package com.pelvedex.unofficial;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public final class HttpTransfer {

    public interface ProgressCallback {
        /**
         * Called with the bytes received so far; returning true stops the transfer.
         */
        boolean onProgress(long progressBytes);

        /**
         * Adds n to the expected size of the transfer.
         */
        void addBytes(long n);
    }

    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;
    private static final long PROGRESS_INTERVAL_NS = 500000000L;

    private HttpTransfer() {
    }

    /**
     * Opens and connects a GET to url with the given Accept header (and User-Agent unless null).
     * Redirects are followed, also between http and https, which HttpURLConnection alone does not
     * do.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            final URLConnection connection = target.openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP url: " + target);
            }
            final HttpURLConnection conn = (HttpURLConnection) connection;
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setInstanceFollowRedirects(true);
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            final int code = conn.getResponseCode();
            final String location = conn.getHeaderField("Location");
            if (code < 300 || code > 399 || location == null || redirects >= MAX_REDIRECTS) {
                return conn;
            }
            conn.disconnect();
            target = new URL(target, location);
        }
    }

    /**
     * True when the response's media type (without parameters such as charset) is one of types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> types) {
        final String contentType = conn.getContentType();
        if (contentType == null) {
            return false;
        }
        final String mimeType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the response body to file. A status other than 2xx is an IOException. The body is
     * written to file.part, which becomes file only when the whole body has arrived, so a stopped
     * or failed transfer never leaves a file that looks complete. Progress is reported at the
     * start, every 64 KiB or half second, and at the end.
     */
    public static void downloadToFile(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
        try {
            final int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            final int length = conn.getContentLength();
            if (length > 0) {
                callback.addBytes(length);
            }
            final File partFile = new File(file.getPath() + ".part");
            final InputStream in = conn.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try {
                if (callback.onProgress(0)) {
                    return;
                }
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                long reportedBytes = 0;
                long reportedAt = System.nanoTime();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reportedBytes >= PROGRESS_STEP_BYTES || System.nanoTime() - reportedAt >= PROGRESS_INTERVAL_NS) {
                        reportedBytes = bytes;
                        reportedAt = System.nanoTime();
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                    }
                }
                if (callback.onProgress(bytes)) {
                    return;
                }
            } finally {
                out.close();
                in.close();
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
        } finally {
            conn.disconnect();
        }
    }
}
