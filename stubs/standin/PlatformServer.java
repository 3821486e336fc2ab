// Stand-in for the platform's passport (sign-in) and SGI (semantic graph index) servers: one small
// HTTP server on the loopback address and a free port, configured by its caller. The passport logs in
// by account or on behalf of a service and hands out a ticket cookie, which logout drops; the SGI
// answers its health check, and its Kafka server lists only to a request bearing a live ticket.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformServer implements AutoCloseable {
    private static final String TICKET_COOKIE = "TICKET";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Map<String, String> passwordPerUser = new ConcurrentHashMap<>();
    private final Set<String> liveTickets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger failingHealthChecks = new AtomicInteger();
    private volatile String onBehalfServiceName;
    private volatile String onBehalfServiceKey;
    private volatile List<String> kafkaServers = List.of();
    private volatile List<String> kafkaSecureServers = List.of();

    public PlatformServer() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/passport/login", exchange -> {
            final Map<String, String> form = readForm(exchange);
            final String password = this.passwordPerUser.get(String.valueOf(form.get("username")));
            answerLogin(exchange, password != null && password.equals(form.get("password")));
        });
        this.server.createContext("/passport/login/onbehalf", exchange -> {
            final Map<String, String> form = readForm(exchange);
            answerLogin(exchange, form.get("login") != null && this.onBehalfServiceName != null
                    && this.onBehalfServiceName.equals(form.get("serviceName"))
                    && this.onBehalfServiceKey.equals(form.get("serviceKey")));
        });
        this.server.createContext("/passport/logout", exchange -> {
            this.liveTickets.remove(ticketOf(exchange));
            exchange.getResponseHeaders().add("Set-Cookie", TICKET_COOKIE + "=; Path=/; Max-Age=0");
            answer(exchange, 200, "");
        });
        this.server.createContext("/sgi/health", exchange ->
                answer(exchange, this.failingHealthChecks.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? 503 : 200, ""));
        this.server.createContext("/sgi/kafka/servers", exchange -> answerServers(exchange, this.kafkaServers));
        this.server.createContext("/sgi/kafka/servers/secure", exchange -> answerServers(exchange, this.kafkaSecureServers));
        this.server.start();
    }

    public String getPassportUrl() {
        return baseUrl() + "/passport";
    }

    public String getSgiUrl() {
        return baseUrl() + "/sgi";
    }

    public PlatformServer withAccount(String user, String password) {
        this.passwordPerUser.put(user, password);
        return this;
    }

    public PlatformServer withOnBehalfService(String serviceName, String serviceKey) {
        this.onBehalfServiceName = serviceName;
        this.onBehalfServiceKey = serviceKey;
        return this;
    }

    public PlatformServer withKafkaServers(List<String> plain, List<String> secure) {
        this.kafkaServers = List.copyOf(plain);
        this.kafkaSecureServers = List.copyOf(secure);
        return this;
    }

    /**
     * The next count health checks answer 503.
     */
    public void failNextHealthChecks(int count) {
        this.failingHealthChecks.set(count);
    }

    public int getLiveTicketCount() {
        return this.liveTickets.size();
    }

    @Override
    public void close() {
        this.server.stop(0);
    }

    private String baseUrl() {
        return "http://" + this.server.getAddress().getAddress().getHostAddress() + ":" + this.server.getAddress().getPort();
    }

    private void answerLogin(HttpExchange exchange, boolean accepted) throws IOException {
        if (!accepted) {
            answer(exchange, 401, "");
            return;
        }
        final String ticket = UUID.randomUUID().toString();
        this.liveTickets.add(ticket);
        exchange.getResponseHeaders().add("Set-Cookie", TICKET_COOKIE + "=" + ticket + "; Path=/");
        answer(exchange, 200, "");
    }

    private void answerServers(HttpExchange exchange, List<String> servers) throws IOException {
        if (this.liveTickets.contains(ticketOf(exchange))) {
            answer(exchange, 200, MAPPER.writeValueAsString(servers));
        } else {
            answer(exchange, 401, "");
        }
    }

    private static String ticketOf(HttpExchange exchange) {
        for (final String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (final String cookie : header.split(";")) {
                final String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(TICKET_COOKIE)) {
                    return nameValue[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        final Map<String, String> form = new HashMap<>();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (final String pair : body.split("&")) {
            final String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
