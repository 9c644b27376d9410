/*
 * Starts the stand-ins of this folder on 127.0.0.1, once a JVM: the rates service at /api.php and
 * the Finteza server at /fz/. It points the app at them through its settings, the system
 * properties dolarcolombia.api_url and finteza.server, and answers the base address.
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The key the app's api_pass holds, which the service checks each request's pass against. */
    public static final String API_KEY = "API_PASS_PLACEHOLDER";

    private static String base;
    private static RatesService rates;

    private StandInServer() {
    }

    public static synchronized String start() throws IOException {
        if (base == null) {
            rates = new RatesService(Paths.get("stubs/server/standins/rates.csv"), API_KEY);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api.php", rates);
            server.createContext("/fz/", new FintezaServer());
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("dolarcolombia.api_url", base + "/api.php");
        System.setProperty("finteza.server", base);
        return base;
    }

    /** The rates service, once started. */
    public static synchronized RatesService rates() {
        return rates;
    }
}
