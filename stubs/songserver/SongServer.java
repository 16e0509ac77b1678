/*
 * Stand-in for the songs' server, which can't be had here: a plain static file server that serves
 * the files of one folder (stubs/songs holds small placeholder audio files named as the
 * playlist's files) over HTTP on this machine.
 * Run: java -cp target/classes songserver.SongServer stubs/songs 8535
 */
package songserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class SongServer {
    public static void main(String[] args) throws IOException {
        final File folder = new File(args[0]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        System.out.println("Serving " + folder.getAbsolutePath() + " on port " + args[1]);
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(folder, name);
        if (name.isEmpty() || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }
}
