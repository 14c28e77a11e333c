// Stand-in for the book server the app talks to: answers its requests from stubs/bookserver/books.json.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject data;

    private BookServer(int port) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get("stubs/bookserver/books.json"));
        data = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public static BookServer start(int port) throws IOException {
        return new BookServer(port);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8866;
        start(port);
        System.out.println("book server on 127.0.0.1:" + port);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject result;
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject req = readBody(exchange.getRequestBody());
            if (path.equals("/book/search")) {
                result = list(req, str(req, "keyword"), null);
            } else if (path.equals("/book/category")) {
                result = list(req, null, str(req, "category"));
            } else if (path.equals("/book/detail")) {
                result = detail(str(req, "row"));
            } else if (path.equals("/book/chapter")) {
                result = chapter(req);
            } else if (path.equals("/book/recommend")) {
                JsonObject rec = new JsonObject();
                rec.addProperty("tuijian_v3", data.get("recommend").toString());
                result = ok(rec);
            } else {
                status = 404;
                result = error("not found: " + path);
            }
        } catch (RuntimeException e) {
            result = error("bad request: " + e);
        }
        byte[] out = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    // Search when keyword is set, else category list; paged by the string fields size and offset.
    private JsonObject list(JsonObject req, String keyword, String category) {
        int size = req.has("size") ? Integer.parseInt(req.get("size").getAsString()) : 10;
        int offset = req.has("offset") ? Integer.parseInt(req.get("offset").getAsString()) : 0;
        JsonArray found = new JsonArray();
        int matched = 0;
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject book = e.getAsJsonObject();
            boolean match = keyword != null
                    ? str(book, "book").contains(keyword) || str(book, "author").contains(keyword)
                    : Arrays.asList(str(book, "category").split(",")).contains(category);
            if (match && matched++ >= offset && found.size() < size) {
                JsonObject item = book.deepCopy();
                JsonArray chapters = (JsonArray) item.remove("chapters");
                item.addProperty("last_chapter_id", chapters.size());
                item.addProperty("last_chapter_name", name(chapters, chapters.size()));
                found.add(item);
            }
        }
        return ok(found);
    }

    private JsonObject detail(String id) {
        JsonObject book = find("id", id, null, null);
        if (book == null) {
            return error("no book " + id);
        }
        JsonObject d = new JsonObject();
        for (String key : new String[]{"image", "book", "author", "intro", "status", "source", "update"}) {
            d.addProperty("m:" + key, str(book, key));
        }
        JsonArray chapters = book.getAsJsonArray("chapters");
        d.addProperty("m:last_chapter_id", chapters.size());
        d.addProperty("m:last_chapter_name", name(chapters, chapters.size()));
        for (int i = 1; i <= chapters.size(); i++) {
            d.addProperty("m:c" + i + "n", name(chapters, i));
            d.addProperty("m:c" + i + "c", id + i);
        }
        return ok(d);
    }

    private JsonObject chapter(JsonObject req) {
        JsonObject book = find("book", str(req, "book"), "author", str(req, "author"));
        int n = Integer.parseInt(str(req, "chapter"));
        if (book == null || n < 1 || n > book.getAsJsonArray("chapters").size()) {
            return error("no chapter");
        }
        JsonArray lines = book.getAsJsonArray("chapters").get(n - 1).getAsJsonArray();
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < lines.size(); i++) {
            text.append(i > 1 ? "<br>" : "").append(lines.get(i).getAsString());
        }
        return ok(new JsonPrimitive(text.toString()));
    }

    private JsonObject find(String key, String value, String key2, String value2) {
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject book = e.getAsJsonObject();
            if (str(book, key).equals(value) && (key2 == null || str(book, key2).equals(value2))) {
                return book;
            }
        }
        return null;
    }

    // Each chapter is an array: its name, then its lines.
    private static String name(JsonArray chapters, int number) {
        return chapters.get(number - 1).getAsJsonArray().get(0).getAsString();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static JsonObject ok(JsonElement value) {
        JsonObject result = new JsonObject();
        result.addProperty("error", 0);
        result.add("data", value);
        return result;
    }

    private static JsonObject error(String msg) {
        JsonObject result = new JsonObject();
        result.addProperty("error", 1);
        result.addProperty("msg", msg);
        return result;
    }
}
