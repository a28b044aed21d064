/*
 * Serves the files under its root folder at /files/ and builds an RSS feed at /podcast/feed.xml
 * from the MP3 files in root/podcast, sorted by file name. It reads only ID3v1 tags. It ignores
 * any Range header and answers every found file with 200 and all of its bytes. Its items carry no
 * pubDate or guid, which podcast hosts usually give.
 */
package com.mivorio.dev687069.app841757.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for a podcast host and the web server of the app's remote tracks. It serves the files
 * under its folder (stubs/server/files) at /files/..., and at /podcast/feed.xml an RSS feed of the
 * MP3 files in its podcast folder, each episode titled and described by its file's ID3 tag.
 */
public final class PodcastHost {
    private final File root;

    public PodcastHost(File root) {
        this.root = root;
    }

    public void register(HttpServer server) {
        server.createContext("/files/", this::serveFile);
        server.createContext("/podcast/feed.xml", this::serveFeed);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream",
                Files.readAllBytes(file.toPath()));
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        File[] episodes = new File(root, "podcast").listFiles((dir, name) -> name.endsWith(".mp3"));
        Arrays.sort(episodes);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/podcast/";
        StringBuilder items = new StringBuilder();
        String channel = "Podcast";
        for (File episode : episodes) {
            String[] tag = readTag(episode);
            if (tag[2].length() > 0) {
                channel = tag[2];
            }
            items.append("<item><title>").append(escape(tag[0].length() > 0 ? tag[0] : episode.getName()))
                    .append("</title><description>").append(escape(tag[1]))
                    .append("</description><enclosure url=\"").append(escape(base + episode.getName()))
                    .append("\" length=\"").append(episode.length()).append("\" type=\"audio/mpeg\"/></item>\n");
        }
        String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>"
                + escape(channel) + "</title>\n" + items + "</channel></rss>\n";
        send(exchange, 200, "application/rss+xml", rss.getBytes(StandardCharsets.UTF_8));
    }

    /** Title, comment and album of the file's ID3v1 tag, empty where it has none. */
    private static String[] readTag(File file) throws IOException {
        byte[] tag = new byte[128];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(Math.max(0, file.length() - 128));
            in.readFully(tag);
        }
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return new String[] {"", "", ""};
        }
        return new String[] {field(tag, 3, 30), field(tag, 97, 28), field(tag, 63, 30)};
    }

    private static String field(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
