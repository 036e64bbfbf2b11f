/*
 * Stand-in for the app's stream server (a SHOUTcast v1 style radio server with a web folder),
 * which can't be had here. Run it with
 *
 *     java stubs/StreamServer.java PORT FOLDER [MAX_LISTENERS] [BITRATE_KBPS]
 *
 * It serves the files of FOLDER under /files/, a live stream at /stream that sends the bytes of
 * the folder's first file, over and over at the bitrate, to each listener for as long as it stays
 * connected, and the statistics page /7.html computed from its own live state:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * where the song title is the name of the file being streamed.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {
    private static final AtomicInteger listeners = new AtomicInteger();
    private static final AtomicInteger peak = new AtomicInteger();
    private static final Set<String> addresses = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        int maxListeners = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        int bitrate = args.length > 3 ? Integer.parseInt(args[3]) : 64;
        File[] files = folder.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            throw new IOException("No files in " + folder);
        }
        Arrays.sort(files);
        File streamed = files[0];

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
            }
        });
        server.createContext("/7.html", exchange -> {
            // STREAMSTATUS is always 1 here, while a SHOUTcast v1 server reports 0 whenever no
            // source is connected.
            String body = listeners.get() + ",1," + peak.get() + "," + maxListeners + "," + addresses.size() + ","
                    + bitrate + "," + streamed.getName();
            send(exchange, 200, "text/html", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/stream", exchange -> {
            int now = listeners.incrementAndGet();
            peak.accumulateAndGet(now, Math::max);
            addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            byte[] data = Files.readAllBytes(streamed.toPath());
            int chunk = Math.max(bitrate * 1000 / 8 / 4, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.getResponseHeaders().set("Content-Type", contentType(streamed));
                exchange.sendResponseHeaders(200, 0);
                for (int offset = 0; ; ) {
                    int length = Math.min(chunk, data.length - offset);
                    out.write(data, offset, length);
                    offset = (offset + length) % data.length;
                    out.flush();
                    Thread.sleep(250);
                }
            } catch (IOException | InterruptedException e) {
                // The listener has gone.
            } finally {
                listeners.decrementAndGet();
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/ (stream: " + streamed.getName() + ")");
    }

    private static String contentType(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".ogg") ? "audio/ogg" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
