/*
 * A stand-in for the forum server, which cannot be had here: a small working replacement on the
 * JDK alone. At /ws it answers the SOAP method bbsforumpublish from the request itself; at
 * /upload?pic=<name>&thumb=<name> it stores a picture and a thumbnail of it in its folder.
 * Start it with: java stubs/ForumServer.java [port, 8088] [folder, uploads]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ForumServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        start(port, folder);
        System.out.println("Forum server on port " + port + ", pictures in " + folder);
    }

    /** Starts the server on localhost; port 0 takes a free port. */
    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ws", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            if (!request.contains("<bbsforumpublish>")) {
                answer(exchange, 500, "unknown method");
                return;
            }
            String forumId = value(request, "bbsforumid");
            String replyId = value(request, "replyid");
            String userId = value(request, "userid");
            // A post earns points and experience, a reply none.
            boolean post = replyId.isEmpty();
            String json = "{\"info\":\"" + (forumId.isEmpty() || userId.isEmpty() ? "400" : "500")
                    + "\",\"data\":{\"bbsforumid\":\"" + forumId + "\",\"replyid\":\"" + replyId
                    + "\",\"userid\":\"" + userId + "\",\"type\":\"" + value(request, "type")
                    + "\",\"add_jifen\":" + (post ? 5 : 0) + ",\"add_empiric\":" + (post ? 10 : 0)
                    + "}}";
            answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                    + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<bbsforumpublishResponse><return>" + json + "</return>"
                    + "</bbsforumpublishResponse></soap:Body></soap:Envelope>");
        });
        server.createContext("/upload", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
            if (image == null) {
                answer(exchange, 200, "0");
                return;
            }
            Files.write(new File(folder, query.get("pic")).toPath(), body);
            int width = Math.min(100, image.getWidth());
            int height = Math.max(1, image.getHeight() * width / image.getWidth());
            BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            thumb.createGraphics().drawImage(image, 0, 0, width, height, null);
            String thumbName = query.get("thumb");
            ImageIO.write(thumb, thumbName.substring(thumbName.lastIndexOf('.') + 1),
                    new File(folder, thumbName));
            answer(exchange, 200, "1");
        });
        server.start();
        return server;
    }

    /** The text of the request's element of that name, or "" when it has none. */
    private static String value(String request, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(request);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
