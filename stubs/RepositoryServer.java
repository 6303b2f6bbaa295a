// Stand-in for the rule-package repository server, which can't be had here: a small in-memory
// repository behind the REST calls that ConcurrentAddTest makes, for trying it on this machine.
// Run with `java stubs/RepositoryServer.java PORT [PORT...]`: every port is one node of the same
// repository, on 127.0.0.1, under /jboss-brms/rest/packages/. Package defaultPackage exists from
// the start; user admin, password admin.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

public class RepositoryServer {

    static final String BASE = "/jboss-brms/rest/packages/";
    static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());

    static class Asset {
        byte[] content;
        String summary;
        String format;
    }

    static final Map<String, Map<String, Asset>> packages = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        packages.put("defaultPackage", new ConcurrentHashMap<>());
        for (String port : args) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
            server.createContext(BASE, RepositoryServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.out.println("listening on 127.0.0.1:" + port + BASE);
        }
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        int status;
        try {
            status = answer(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    // <package>/assets takes a POST, <package>/assets/<name> a PUT.
    static int answer(HttpExchange exchange) throws Exception {
        if (!AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"repository\"");
            return 401;
        }
        String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
        Map<String, Asset> assets = packages.get(path[0]);
        if (assets == null || path.length < 2 || !path[1].equals("assets") || path.length > 3) {
            return 404;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        if (path.length == 2 && method.equals("POST")) {
            String name = exchange.getRequestHeaders().getFirst("Slug");
            Asset asset = new Asset();
            asset.content = body;
            assets.put(name, asset);
            System.out.println("created " + path[0] + "/" + name + " (" + body.length + " bytes)");
            return 201;
        }
        if (path.length == 3 && method.equals("PUT")) {
            Asset asset = assets.get(path[2]);
            if (asset == null) {
                return 404;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element entry = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            Element format = child(child(entry, "metadata"), "format");
            synchronized (asset) {
                asset.summary = child(entry, "summary").getTextContent();
                asset.format = child(format, "value").getTextContent();
                System.out.println("updated " + path[0] + "/" + path[2] + " format=" + asset.format + " summary=" + asset.summary);
            }
            return 204;
        }
        return 405;
    }

    static Element child(Element parent, String name) {
        return (Element) parent.getElementsByTagNameNS("*", name).item(0);
    }
}
