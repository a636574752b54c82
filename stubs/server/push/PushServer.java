/*
 * Stub push server: a small working replacement for the apps' push server, which can't be had
 * here. It listens on 127.0.0.1 and answers GET requests under /push/:
 *   registerGCM.php?email&reg_id&app_type  keeps the registration; FAIL if email or id is empty
 *   getCategories.php?email               [{"id":1,"cat_name":"..."}, ...], ids counted from 1
 *   setCategories.php?email&cat=1,3       keeps that email's selection; FAIL if the email is not
 *                                          registered or an id is unknown
 * Registrations and selections live in memory; categories come from a text file, one a line.
 * By hand: java stubs/server/push/PushServer.java 8080 stubs/categories.txt
 */
package push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {

    private static final String SUCCESS = "{\"status\":\"SUCCESS\"}";
    private static final String FAIL = "{\"status\":\"FAIL\"}";

    /** email to {registration id, app type} */
    public final Map<String, String[]> registrations = new ConcurrentHashMap<>();
    /** email to the selected category ids */
    public final Map<String, Set<String>> selections = new ConcurrentHashMap<>();
    private final List<String> categories = new ArrayList<>();
    private final HttpServer server;

    public PushServer(int port, Path categoriesFile) throws IOException {
        for (String line : Files.readAllLines(categoriesFile)) {
            if (!line.isBlank()) {
                categories.add(line.trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/push/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/push/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String email = query.getOrDefault("email", "");
        String file = exchange.getRequestURI().getPath().substring("/push/".length());
        String body;
        switch (file) {
            case "registerGCM.php":
                body = register(email, query.getOrDefault("reg_id", ""), query.getOrDefault("app_type", ""));
                break;
            case "getCategories.php":
                body = categoriesJson();
                break;
            case "setCategories.php":
                body = select(email, query.getOrDefault("cat", ""));
                break;
            default:
                body = null;
        }
        System.out.println("push server: " + file + " " + query + " -> " + body);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private String register(String email, String regId, String appType) {
        if (email.isEmpty() || regId.isEmpty()) {
            return FAIL;
        }
        registrations.put(email, new String[]{regId, appType});
        return SUCCESS;
    }

    private String categoriesJson() {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < categories.size(); i++) {
            String name = categories.get(i).replace("\\", "\\\\").replace("\"", "\\\"");
            json.append(i > 0 ? "," : "").append("{\"id\":").append(i + 1)
                    .append(",\"cat_name\":\"").append(name).append("\"}");
        }
        return json.append(']').toString();
    }

    private String select(String email, String cat) {
        Set<String> ids = new TreeSet<>();
        for (String id : cat.split(",")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        if (!registrations.containsKey(email) || !ids.stream().allMatch(this::isCategoryId)) {
            return FAIL;
        }
        selections.put(email, ids);
        return SUCCESS;
    }

    private boolean isCategoryId(String id) {
        try {
            int n = Integer.parseInt(id);
            return n >= 1 && n <= categories.size();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new TreeMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stub push server at " + server.baseUrl());
    }
}
