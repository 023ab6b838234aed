package com.prineRo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers that the screens' track URLs name: a small HTTP server on this
 * machine that serves the audio files of a folder, a podcast RSS feed made from the files of each
 * sub-folder (/DIR/feed.xml), a live stream (/stream, live.ogg sent over and over at the stream's
 * bit rate) and that stream's Shoutcast-style status page (/7.html), whose listener counts come
 * from the connections the server has had.
 *
 * Run: java stubs/server/com/prineRo/stubs/MediaServer.java [port] [media folder]
 * (defaults 8090 and stubs/media).
 */
public final class MediaServer implements AutoCloseable {
    static final int BITRATE_KBPS = 16;
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File media;
    private int currentListeners;
    private int peakListeners;
    private int totalListeners;

    public MediaServer(int port, File media) throws IOException {
        this.media = media;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File media = new File(args.length > 1 ? args[1] : "stubs/media");
        new MediaServer(port, media);
        System.out.println("Media server on http://localhost:" + port + "/ serving " + media.getAbsolutePath());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html"))
                send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/stream"))
                stream(exchange);
            else if (path.endsWith("/feed.xml"))
                send(exchange, "application/rss+xml", feed(exchange, path.substring(0, path.length() - "/feed.xml".length())));
            else
                sendFile(exchange, new File(media, path));
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(media.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        send(exchange, file.getName().endsWith(".ogg") ? "audio/ogg" : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /**
     * Shoutcast's 7.html: current listeners, stream status, peak, maximum, unique listeners, bit
     * rate and song title.
     */
    synchronized String statusPage() {
        // The stream status is always 1 and the song title always Live tone, whereas a Shoutcast
        // server reports 0 when no source is connected and gives the title that is playing. The
        // unique count here is every stream connection so far, including repeats from one
        // listener, unlike Shoutcast, which counts distinct listeners.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + totalListeners + "," + BITRATE_KBPS + ",Live tone</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(media, "live.ogg").toPath());
        synchronized (this) {
            currentListeners++;
            totalListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.sendResponseHeaders(200, 0);
        int bytesPerSecond = BITRATE_KBPS * 1000 / 8;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; ; offset = (offset + bytesPerSecond) % audio.length) {
                out.write(audio, offset, Math.min(bytesPerSecond, audio.length - offset));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /**
     * An RSS 2.0 podcast with an episode per audio file of the folder, newest file first.
     */
    private byte[] feed(HttpExchange exchange, String folder) {
        File dir = new File(media, folder);
        File[] files = dir.listFiles((d, name) -> name.endsWith(".ogg"));
        if (files == null)
            files = new File[0];
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + folder + "/";
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
                + "<title>" + dir.getName() + "</title>\n<description>Episodes served from " + dir.getName() + "</description>\n"
                + "<language>en</language>\n<itunes:author>Media server</itunes:author>\n"
                + "<itunes:category text=\"Music\"/>\n");
        for (File file : files) {
            String name = file.getName().substring(0, file.getName().length() - 4);
            rss.append("<item><title>").append(name).append("</title><description>").append(file.getName())
                    .append(", ").append(file.length()).append(" bytes</description><itunes:author>Media server</itunes:author><pubDate>")
                    .append(rfc822.format(new Date(file.lastModified()))).append("</pubDate><enclosure url=\"")
                    .append(base).append(file.getName()).append("\" length=\"").append(file.length())
                    .append("\" type=\"audio/ogg\"/></item>\n");
        }
        return rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
