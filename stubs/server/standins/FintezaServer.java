/*
 * Stand-in for the Finteza server, which can't be had here. It receives the events the SDK posts
 * to /fz/event (form fields event and app, the cookie string in the Cookie header) and keeps what
 * each carried; GET /fz/events answers them all as a JSON array, so a run can read them.
 */
package standins;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FintezaServer implements HttpHandler {

    private final List<Map<String, String>> events = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer = "";
        int status = 200;
        if (exchange.getRequestURI().getPath().equals("/fz/event") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> event = new LinkedHashMap<>(RatesService.parse(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String pair : cookies.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        event.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
                    }
                }
            }
            synchronized (events) {
                events.add(event);
            }
        } else if (exchange.getRequestURI().getPath().equals("/fz/events")) {
            synchronized (events) {
                answer = new Gson().toJson(events);
            }
        } else {
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
