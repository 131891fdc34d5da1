// Stand-in for the news backend at App.initRestAdapter's endpoint: a small server on a loopback
// port. It answers RestInterface.getNews with the day of the asked date built from articles.json
// beside it, and each image that it names with a plain placeholder PNG of the asked size.
package newsbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

public class NewsBackend {

    private final JsonObject projects;
    private final HttpServer server;
    private final String base;

    /** Serves the projects of articlesJson, an object of project ids, on a free loopback port. */
    public NewsBackend(String articlesJson) throws IOException {
        projects = JsonParser.parseString(articlesJson).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/api.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange, 200, "application/json", news(query(exchange)).getBytes("UTF-8"));
                } catch (ParseException e) {
                    answer(exchange, 400, "text/plain", e.getMessage().getBytes("UTF-8"));
                }
            }
        });
        server.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = query(exchange);
                BufferedImage image = new BufferedImage(Integer.parseInt(query.get("width")),
                        Integer.parseInt(query.get("height")), BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(new Color(0x2E8B3A));
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                answer(exchange, 200, "image/png", png.toByteArray());
            }
        });
        server.start();
    }

    /** The bundled articles.json. */
    public static String articles() {
        InputStream in = NewsBackend.class.getResourceAsStream("/articles.json");
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** What App.initRestAdapter takes as its endpoint. */
    public String getEndpoint() {
        return base + "/api.php";
    }

    public void stop() {
        server.stop(0);
    }

    private String news(Map<String, String> query) throws ParseException {
        JsonObject response = new JsonObject();
        JsonArray days = new JsonArray();
        response.add("days", days);
        JsonObject project = projects.getAsJsonObject(query.get("project_id"));
        if (project == null) {
            return response.toString();
        }
        Date date = new SimpleDateFormat("dd.MM.yyyy").parse(query.get("item_name"));
        JsonObject day = new JsonObject();
        day.addProperty("item_id", Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(date)));
        day.add("item_name", project.get("item_name"));
        // the edition of a day appears at 08:00
        day.addProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(date) + " 08:00:00");
        JsonArray articles = project.getAsJsonArray("articles").deepCopy();
        for (JsonElement article : articles) {
            for (JsonElement element : article.getAsJsonObject().getAsJsonArray("items_items")) {
                JsonObject item = element.getAsJsonObject();
                if (item.has("image")) {
                    item.remove("image");
                    item.addProperty("src", base + "/images/" + item.get("item_id").getAsInt() + ".png?width="
                            + query.get("width") + "&height=" + query.get("height"));
                }
            }
        }
        day.add("days_items", articles);
        days.add(day);
        return response.toString();
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
