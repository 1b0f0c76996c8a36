package com.zalvolor.miai.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the web services the app reads, which these machines cannot reach: one small JDK
 * HttpServer on loopback over the data files of a folder (stubs/data by default). It serves the
 * files under /files/ as they are (feeds, episode media) and answers each web API in that API's
 * request and response shape from the data it searches. Started by the tests and the start.
 */
public class StandInServer {
    public final HttpServer server;

    public final File data;

    public StandInServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(StandInServer.this.data, exchange.getRequestURI().getPath().substring("/files/".length()));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(StandInServer.this.data.getCanonicalPath())) {
                    send(exchange, 404, "text/plain", "not found");
                    return;
                }
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
        });
        // the web APIs
        // places
        server.createContext("/maps/api/place/", new PlacesApi(this));
        // encyclopedia
        server.createContext("/w/api.php", new EncyclopediaApi(this));
        server.createContext("/api/rest_v1/", new EncyclopediaApi(this));
        // weather, stock quotes, podcast directory
        for (String context : new String[]{"/data/2.5/", "/query", "/search", "/files/feeds/"}) server.createContext(context, new WeatherQuotesPodcastsApi(this));
        server.start();
    }

    /** The data folder given by -Dmiai.data, else stubs/data. */
    public static StandInServer start() throws IOException {
        return new StandInServer(Integer.getInteger("miai.port", 0),
                new File(System.getProperty("miai.data", "stubs/data")));
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The data folder's miai_resources.json and miai_share_resources.json, with BASE replaced by
     * this server's address, written into folder as the app's config.
     */
    public void writeConfig(File folder) throws IOException {
        folder.mkdirs();
        for (String name : new String[]{"miai_resources.json", "miai_share_resources.json"}) {
            File template = new File(data, name);
            if (template.isFile()) {
                String text = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
                Files.write(new File(folder, name).toPath(), text.replace("BASE", base()).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String contentType(String name) {
        if (name.endsWith(".rss") || name.endsWith(".xml") || name.endsWith(".atom")) {
            return "application/xml";
        } else if (name.endsWith(".json") || name.endsWith(".geojson")) {
            return "application/json";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
