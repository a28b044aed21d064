package com.mivorio.dev687069.app841757.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stand-in for a live stream server (the kind with a 7.html status page), under /stream of the
 * stub server. /stream/7.html is the status page: current listeners, stream status, peak
 * listeners, maximum listeners, unique listeners (by client address), bitrate (kbit/s) and the
 * title being sent, comma-separated in its body. Any other /stream address sends the MP3 file
 * stubs/server/files/Tone A440.mp3 over and over at its bitrate, for as long as the client reads;
 * its name is the title. Up to MAX_LISTENERS clients listen at once.
 */
public final class StreamServer implements HttpHandler {
    public static final int MAX_LISTENERS = 8;
    private static final File AUDIO = new File("stubs/server/files/Tone A440.mp3");
    /** Layer III bitrates in kbit/s by the frame header's index, MPEG-1 and MPEG-2/2.5. */
    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    private final byte[] audio;
    private final int bitrate;
    private final String title;
    /** The address of each client being sent audio. */
    private final List<String> listeners = new ArrayList<String>();
    private int peak;

    StreamServer() throws IOException {
        audio = Files.readAllBytes(AUDIO.toPath());
        bitrate = bitrate(audio);
        title = AUDIO.getName().replaceFirst("\\.mp3$", "");
    }

    private static int bitrate(byte[] mp3) {
        for (int i = 0; i + 2 < mp3.length; i++) {
            // A frame header: 11 sync bits, then version, and layer III.
            if ((mp3[i] & 0xFF) == 0xFF && (mp3[i + 1] & 0xE6) == 0xE2) {
                return BITRATES[(mp3[i + 1] & 0x18) == 0x18 ? 0 : 1][(mp3[i + 2] >> 4) & 0x0F];
            }
        }
        throw new IllegalArgumentException("no MP3 frame in " + AUDIO);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/stream/7.html")) {
            byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + status() + "</body></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            return;
        }
        final String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!join(client)) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        final HttpExchange listening = exchange;
        // The server's own thread goes back to taking requests.
        Thread sender = new Thread("stream to " + client) {
            @Override
            public void run() {
                send(listening, client);
            }
        };
        sender.setDaemon(true);
        sender.start();
    }

    private synchronized String status() {
        return listeners.size() + ",1," + peak + "," + MAX_LISTENERS + ","
                + new HashSet<String>(listeners).size() + "," + bitrate + "," + title;
    }

    private synchronized boolean join(String client) {
        if (listeners.size() >= MAX_LISTENERS) {
            return false;
        }
        listeners.add(client);
        peak = Math.max(peak, listeners.size());
        return true;
    }

    private synchronized void leave(String client) {
        listeners.remove(client);
    }

    /** Sends a quarter second of audio each quarter second until the client stops reading. */
    private void send(HttpExchange exchange, String client) {
        int chunk = bitrate * 1000 / 8 / 4;
        try {
            OutputStream out = exchange.getResponseBody();
            for (int at = 0; ; at = (at + chunk) % audio.length) {
                int end = Math.min(at + chunk, audio.length);
                out.write(audio, at, end - at);
                out.write(audio, 0, chunk - (end - at));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The client went.
        } finally {
            leave(client);
            exchange.close();
        }
    }
}
