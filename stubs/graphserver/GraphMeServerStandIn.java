package graphserver;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small local replacement for the Microsoft Graph server's /me endpoint (the Graph service cannot
 * be had here). It listens on this machine only (the loopback address), under the path of the
 * service root that the app's setting AppPreferences.getGraphServiceRoot names
 * (R.string.graph_service_root, pointing at 127.0.0.1). It knows only the users it is given, each
 * under the access token that signs them in, and answers GET /me with that user's JSON; a request
 * without a known bearer token gets 401. Plain HTTP/1.1 over a socket, one request a connection
 * (the Graph SDK reads the "Content-Type" header name as written).
 */
public final class GraphMeServerStandIn {

    private final ServerSocket socket;
    private final String mePath;
    private final Map<String, JsonObject> usersByToken = new ConcurrentHashMap<>();
    private Thread acceptThread;

    /**
     * @param port        port on the loopback address
     * @param servicePath path part of the service root, e.g. "/v1.0"
     */
    public GraphMeServerStandIn(int port, String servicePath) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mePath = servicePath + "/me";
    }

    public void start() {
        acceptThread = new Thread(this::acceptLoop, "graph-me-stand-in");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing ends the accept loop
        }
    }

    /**
     * Signs a user in under the given access token.
     */
    public void addUser(String accessToken, String displayName, String mail, String userPrincipalName) {
        JsonObject user = new JsonObject();
        // Only these three fields; the Graph /me answer also carries others, such as id.
        user.addProperty("displayName", displayName);
        user.addProperty("mail", mail);
        user.addProperty("userPrincipalName", userPrincipalName);
        usersByToken.put(accessToken, user);
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                answer(connection);
            } catch (IOException e) {
                // a closed server socket or a dropped connection: go on or stop with the socket
            }
        }
    }

    private void answer(Socket connection) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        String authorization = null;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Authorization")) {
                authorization = line.substring(colon + 1).trim();
            }
        }
        String[] parts = requestLine.split(" ");
        // The query is dropped, so options such as $select, which Graph honours, change nothing
        // here.
        String path = parts.length > 1 ? parts[1].split("\\?")[0] : "";
        JsonObject user = null;
        if (authorization != null && authorization.startsWith("Bearer ")) {
            user = usersByToken.get(authorization.substring("Bearer ".length()));
        }
        int status;
        JsonObject body;
        if (!path.equals(mePath)) {
            status = 404;
            body = error("Request_ResourceNotFound", "Only " + mePath + " is served");
        } else if (!"GET".equals(parts[0])) {
            status = 405;
            body = error("Request_BadRequest", "Only GET is served");
        } else if (user == null) {
            status = 401;
            body = error("InvalidAuthenticationToken", "Access token is missing or unknown");
        } else {
            status = 200;
            body = user;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\n"
                + "Content-Type: application/json\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = connection.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 401:
                return "Unauthorized";
            case 404:
                return "Not Found";
            default:
                return "Method Not Allowed";
        }
    }

    private static JsonObject error(String code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject outer = new JsonObject();
        outer.add("error", inner);
        return outer;
    }
}
