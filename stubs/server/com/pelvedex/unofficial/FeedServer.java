// Stand-in for the podcast's web server: serves the files of one folder (the RSS feed and its audio) over HTTP
// on 127.0.0.1:8911, the address that R.array.Podcast32911_track_files names. The start and the tests run it.
package com.pelvedex.unofficial;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FeedServer {
    public static final int PORT = 8911;
    private static HttpServer server;
    /** The folder whose files are served. */
    public static volatile File root;
    /** Milliseconds to wait after each KiB of a file, so that a download can be seen and cancelled midway. */
    public static volatile int delayPerKiB;

    public static synchronized void serve(File folder) throws IOException {
        root = folder;
        delayPerKiB = 0;
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath().substring(1));
            try (OutputStream out = exchange.getResponseBody()) {
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                String name = file.getName();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                        : name.endsWith(".ogg") ? "audio/ogg" : name.endsWith(".html") ? "text/html" : "application/octet-stream");
                exchange.sendResponseHeaders(200, data.length);
                for (int i = 0; i < data.length; i += 1024) {
                    out.write(data, i, Math.min(1024, data.length - i));
                    out.flush();
                    if (delayPerKiB > 0) {
                        Thread.sleep(delayPerKiB);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The client went away, as a cancelled download does.
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "feed-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }
}
