/*
 * Stand-in for the game's server, which is not to be had: it answers the sync service's requests
 * with the project's own Packet, enough to log in, poll, send a result, reconnect and log out.
 * Start it with: java -cp target/tanks-1.0.0-stubs.jar GameServer [port] (8080 by default).
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler {

    private final Set<Integer> sessions = new HashSet<Integer>();
    private int nextId = 1;

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new GameServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("GameServer: listening on port " + server.getAddress().getPort());
    }

    public synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Packet reply;
        int status = 200;
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                int id = Integer.parseInt(query.substring(query.indexOf("id=") + 3));
                System.out.println("GameServer: poll from " + id);
                reply = sessions.contains(id) ? new Packet(0, id, 0) : null;
                if (reply != null) {
                    reply.writeString("");
                }
            } else {
                Packet request = new Packet(readAll(exchange.getRequestBody()));
                System.out.println("GameServer: POST " + path + " packet (" + request.type + ", " + request.clientId + ", " + request.command + ")");
                reply = path.endsWith("/login") ? login(request) : in(request);
            }
        } catch (Exception e) {
            reply = null;
        }
        if (reply == null) {
            status = 403;
            reply = new Packet(5, -2, 0);
            reply.writeString("Unknown session");
        }
        byte[] body = reply.toBytes();
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Packet login(Packet request) throws Exception {
        if (request.type != 1 || request.command != 1) {
            Packet refusal = new Packet(5, -2, request.command);
            refusal.writeString("Log in first");
            return refusal;
        }
        String user = request.readString();
        String password = request.readString();
        if (user.length() == 0 || password.length() == 0) {
            Packet refusal = new Packet(5, -2, 1);
            refusal.writeString("A user name and a password are needed");
            return refusal;
        }
        int id = nextId++;
        sessions.add(id);
        Packet reply = new Packet(1, id, 1);
        reply.writeString("Welcome, " + user);
        return reply;
    }

    /** Null for an unknown session. */
    private Packet in(Packet request) throws Exception {
        if (!sessions.contains(request.clientId)) {
            return null;
        }
        Packet reply = new Packet(request.type, request.clientId, request.command);
        if (request.type == 1 && request.command == 5) {
            sessions.remove(request.clientId);
            reply = new Packet(1, -2, 5);
            reply.writeString("Logged out");
        } else if (request.type == 2 && request.command == 3) {
            reply.writeString("Reconnected, code " + request.readInt());
        } else if (request.type == 3 && request.command == 8) {
            reply.writeString("Result " + request.readInt() + " received");
        } else {
            reply = new Packet(5, request.clientId, request.command);
            reply.writeString("Unknown request");
        }
        return reply;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
