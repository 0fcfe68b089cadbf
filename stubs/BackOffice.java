// Stand-in for the PHP back office that the app talks to (it can't be had here).
// A plain JDK HTTP server on 127.0.0.1 that answers each endpoint by its file name, whatever the path
// before it; agents and submitted serials are kept in memory; the vans with their locations
// (stubs/vans.csv) and the back office's review of serials (stubs/review.csv: status and amount)
// are read from data files. Run from the project root: java stubs/BackOffice.java <port>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class BackOffice {
    private static final String[] AGENT_FIELDS = {"Id_no", "name", "phone", "company", "van", "loc"};

    private final Map<String, Map<String, String>> agents = new HashMap<>();
    private final Map<String, String> serialOwners = new LinkedHashMap<>();
    private final List<String[]> vans = readCsv("vans.csv");
    private final Map<String, String[]> review = new HashMap<>();

    private BackOffice() throws IOException {
        for (String[] row : readCsv("review.csv")) {
            review.put(row[0], row);
        }
    }

    public static HttpServer start(int port) throws IOException {
        BackOffice backOffice = new BackOffice();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", backOffice::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Back office stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static List<String[]> readCsv(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs", name))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split(",", -1));
            }
        }
        return rows;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = query.getOrDefault("id", "");
        String body;
        switch (file) {
            case "Api.php":
                String call = query.getOrDefault("apicall", "");
                body = call.equals("signup") ? signup(form) : call.equals("login") ? login(form) : answer(true, "Invalid API call");
                break;
            case "populate_vans.php":
                StringJoiner list = new StringJoiner(",", "{\"vans\":[", "]}");
                for (String[] van : vans) {
                    list.add("{\"van_name\":" + quote(van[0]) + ",\"loc_name\":" + quote(van[1]) + "}");
                }
                body = list.toString();
                break;
            case "ser.php":
                body = submitSerial(form);
                break;
            case "fetch2.php":
                StringJoiner result = new StringJoiner(",", "{\"result\":[", "]}");
                for (String serial : serialsOf(id)) {
                    String[] reviewed = review.get(serial);
                    result.add("{\"name\":" + quote(serial) + ",\"amt\":" + quote(reviewed == null ? "0" : reviewed[2]) + "}");
                }
                body = result.toString();
                break;
            case "quality.php":
            case "not_quality.php":
            case "no_match.php":
                String status = file.substring(0, file.length() - ".php".length());
                body = "{\"result\":[{" + quote(status) + ":" + countReviewed(id, status) + "}]}";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String signup(Map<String, String> form) {
        if (agents.containsKey(form.get("Id_no"))) {
            return answer(true, "ID number already registered");
        }
        agents.put(form.get("Id_no"), form);
        return answer(false, "User registered successfully");
    }

    private String login(Map<String, String> form) {
        Map<String, String> agent = agents.get(form.get("Id_no"));
        if (agent == null || !agent.get("phone").equals(form.get("phone"))) {
            return answer(true, "Invalid ID number or phone");
        }
        StringJoiner user = new StringJoiner(",", "{", "}");
        for (String field : AGENT_FIELDS) {
            user.add(quote(field) + ":" + quote(agent.get(field)));
        }
        return "{\"error\":false,\"message\":\"Login successful\",\"user\":" + user + "}";
    }

    /** ser.php answers in plain text. */
    private String submitSerial(Map<String, String> form) {
        String serial = form.getOrDefault("serial", "");
        if (serialOwners.containsKey(serial)) {
            return "Error: Serial already exists";
        }
        serialOwners.put(serial, form.getOrDefault("Id_no", ""));
        return "Serial submitted successfully";
    }

    /** The agent's serials in the order submitted. */
    private List<String> serialsOf(String id) {
        List<String> serials = new ArrayList<>();
        serialOwners.forEach((serial, owner) -> {
            if (owner.equals(id)) {
                serials.add(serial);
            }
        });
        return serials;
    }

    private int countReviewed(String id, String status) {
        int count = 0;
        for (String serial : serialsOf(id)) {
            String[] reviewed = review.get(serial);
            if (reviewed != null && reviewed[1].equals(status)) {
                count++;
            }
        }
        return count;
    }

    private static String answer(boolean error, String message) {
        return "{\"error\":" + error + ",\"message\":" + quote(message) + "}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }
}
