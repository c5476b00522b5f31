// REST server stand-in (JDK only) for the scripts UserActivity calls: setInviteRequest.php stores an
// invite from userid to recipient; setConfirmRequest.php confirms the invite that recipient sent to
// userid, if there is one; signupCheck.php answers 1 for the paid types given at start, else 0.
// Run: java stubs/standin/RestServerStandIn.java [port, default 18080 as in server_url] [paid type ...]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RestServerStandIn {
    public static final int DEFAULT_PORT = 18080;
    private final HttpServer server;
    private final List<String> paidTypes;
    private final Map<String, Boolean> invites = new ConcurrentHashMap<>(); // "from>to" -> confirmed

    public RestServerStandIn(int port, List<String> paidTypes) throws IOException {
        this.paidTypes = paidTypes;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void invite(String from, String to) {
        invites.putIfAbsent(from + ">" + to, false);
    }

    public Boolean inviteConfirmed(String from, String to) {
        return invites.get(from + ">" + to);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], URLDecoder.decode(nameValue[nameValue.length - 1], StandardCharsets.UTF_8));
        }
        String from = form.get("userid"), to = form.get("recipient"), answer = "ERROR";
        String script = exchange.getRequestURI().getPath();
        if (script.equals("/signupCheck.php")) {
            answer = paidTypes.contains(form.get("type")) ? "1" : "0";
        } else if (from != null && to != null && script.equals("/setInviteRequest.php")) {
            invite(from, to);
            answer = "OK";
        } else if (from != null && to != null && script.equals("/setConfirmRequest.php") && invites.replace(to + ">" + from, true) != null) {
            answer = "OK";
        }
        byte[] answerBytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answerBytes.length);
        exchange.getResponseBody().write(answerBytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        List<String> paidTypes = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        new RestServerStandIn(port, paidTypes);
        System.out.println("REST stand-in on port " + port + ", paid types " + paidTypes);
    }
}
