// Stand-in for Discord and other webhook endpoints that the plugin posts to. See README.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** An HTTP server on the loopback address that keeps the JSON bodies posted to it, with their paths. */
public final class WebhookReceiver implements AutoCloseable {
    private final HttpServer server;
    private final List<Post> posts = new ArrayList<>();

    public record Post(String path, JsonObject body) {
    }

    public WebhookReceiver() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Always 204 with no body, unlike Discord, which answers 400 to an invalid post and
            // 200 with the message under ?wait=true.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            synchronized (posts) {
                posts.add(new Post(exchange.getRequestURI().getPath(), JsonParser.parseString(body).getAsJsonObject()));
                posts.notifyAll();
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** The posts to a path, after waiting up to five seconds for at least {@code count} of them. */
    public List<JsonObject> await(String path, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000L;
        synchronized (posts) {
            while (posts(path).size() < count && System.currentTimeMillis() < deadline) {
                posts.wait(100L);
            }
            return posts(path);
        }
    }

    public List<JsonObject> posts(String path) {
        synchronized (posts) {
            return posts.stream().filter(post -> post.path().equals(path)).map(Post::body).toList();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
