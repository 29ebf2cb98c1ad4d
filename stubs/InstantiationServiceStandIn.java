/*
 * A plain stand-in for the mediation's instantiation service, an ad service that is not rebuilt
 * here. Run it as `java stubs/InstantiationServiceStandIn.java PORT`: it listens on 127.0.0.1,
 * answers POST /v1/initialize and /v1/waterfall with 200 and an empty body (the encoding of the
 * empty InitializationResponse and ConfigurationResponse), any other request with 404, and prints
 * each request's method, path and body size.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class InstantiationServiceStandIn {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            int size = exchange.getRequestBody().readAllBytes().length;
            System.out.println(method + " " + path + " " + size + " bytes");
            boolean known = method.equals("POST") && (path.equals("/v1/initialize") || path.equals("/v1/waterfall"));
            exchange.sendResponseHeaders(known ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Instantiation service stand-in listening on http://127.0.0.1:" + args[0]);
    }
}
