/*
 * Stand-in for the app's server, which can't be had here. Run: java stubs/FriendsServer.java PORT
 * (0 takes a free port). It serves /hello on 127.0.0.1 from memory and prints its base URL:
 * get_following_list, send_friend_request and accept_friend_request; anything else answers 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FriendsServer {
    /** Who follows whom: user id to the ids that the user follows. */
    private static final Map<String, Set<String>> following = new HashMap<>();
    /** Friend requests, as "user friend": user asks to follow friend. */
    private static final Set<String> requests = new HashSet<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/hello", FriendsServer::handle);
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/hello");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String user = params.get("user_facebook_id");
        String oper = params.getOrDefault("oper", "");
        int status = 200;
        String body = "ok";
        if (user != null && oper.equals("get_following_list")) {
            StringBuilder json = new StringBuilder("[");
            for (String id : following.getOrDefault(user, Set.of())) {
                json.append(json.length() > 1 ? "," : "").append("{\"facebook_id\":\"").append(id).append("\"}");
            }
            body = json.append("]").toString();
        } else if (user != null && oper.equals("send_friend_request") && params.containsKey("friend_facebook_id")) {
            requests.add(user + " " + params.get("friend_facebook_id"));
        } else if (oper.equals("accept_friend_request") && requests.remove(params.get("follower_facebook_id") + " " + user)) {
            following.computeIfAbsent(params.get("follower_facebook_id"), id -> new LinkedHashSet<>()).add(user);
        } else {
            status = 400;
            body = "bad request";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
