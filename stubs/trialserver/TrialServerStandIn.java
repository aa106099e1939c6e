package trialserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the trial server that trial/TrialLibrary posts to (a licence server that cannot be
 * had here). It listens on this machine only (the loopback address) and ALWAYS refuses: every post
 * to the trial path is answered with the "trial over" status 3 and no expiry date, whatever it
 * carries, so no trial is ever granted. The app reaches it through the setting
 * R.string.trial_server_url, which points at 127.0.0.1.
 */
public final class TrialServerStandIn {

    /** The path the setting's URL names. */
    public static final String PATH = "/trial/request.php";

    private final HttpServer server;
    private volatile int requestCount;

    public TrialServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::refuse);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests it has refused. */
    public int getRequestCount() {
        return requestCount;
    }

    private void refuse(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            while (body.read() != -1) {
                // the request is read whole and not looked at: the answer is always a refusal
            }
        }
        requestCount++;
        byte[] answer = "{\"response\":\"response_ok\",\"status\":3}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
