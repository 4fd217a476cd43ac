/*
 * Stand-in for the hosts the remote tracks live on: a small HTTP server on 127.0.0.1 that serves
 * short generated tones as audio files (/audio/NAME.wav), a live stream (/stream) with its
 * seven-value status page (/stream/7.html), a stream whose status page is unusable
 * (/badstream, /badstream/7.html), a playlist file naming two audio files (/list.m3u) and an
 * HTML page (/page.html) that downloads refuse by its MIME type.
 * Run: java MediaServer [port] (default 8089); tests use start(port) and stop().
 */
package com.bravenix.india.momohabbatein;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class MediaServer {
    static final int DEFAULT_PORT = 8089;
    // current listeners, status (1 = online), peak, max, unique, bitrate, song title
    static final String STATUS_VALUES = "3,1,7,100,5,128,Test Artist - Test Song";

    private final HttpServer server;

    private MediaServer(HttpServer server) {
        this.server = server;
    }

    public static MediaServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final MediaServer media = new MediaServer(server);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                media.serve(exchange);
            }
        });
        server.start();
        return media;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        MediaServer media = start(port);
        System.out.println("MediaServer serving " + media.url("/") + " (Ctrl-C stops it)");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/audio/") && path.endsWith(".wav")) {
            send(exchange, 200, "audio/x-wav", tone(1));
        } else if (path.equals("/stream") || path.equals("/badstream")) {
            // The stream here is a fixed three-second WAV body, sent with its length and then
            // closed, and labelled audio/mpeg although the bytes are WAV. A live stream instead
            // keeps sending with no set length.
            send(exchange, 200, "audio/mpeg", tone(3));
        } else if (path.equals("/stream/7.html")) {
            send(exchange, 200, "text/html", html("<body>" + STATUS_VALUES + "</body>"));
        } else if (path.equals("/badstream/7.html")) {
            send(exchange, 200, "text/html", html("<body><p>Server status unavailable</p></body>"));
        } else if (path.equals("/list.m3u")) {
            String list = "#EXTM3U\n#EXTINF:1,First tone\n" + url("/audio/one.wav")
                    + "\n#EXTINF:1,Second tone\n" + url("/audio/two.wav") + "\n";
            send(exchange, 200, "audio/x-mpegurl", list.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html", html("<body><p>Not audio</p></body>"));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] html(String body) {
        return ("<html><head><title>MediaServer</title></head>" + body + "</html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /** A 440 Hz tone as 8 kHz 16-bit mono WAV bytes. */
    static byte[] tone(int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        writeInt(out, 36 + samples * 2, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, rate, 4);
        writeInt(out, rate * 2, 4);
        writeInt(out, 2, 2);
        writeInt(out, 16, 2);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        writeInt(out, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)), 2);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }
}
