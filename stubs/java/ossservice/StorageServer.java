// Stand-in for the OSS storage service, which can't be had here: a small storage server over HTTP
// on a loopback port. Buckets are the folders under its data folder; a PUT of /<bucket>/<key>
// stores the body as the object. With x-oss-callback it POSTs the callback body, its ${...}
// variables filled, to the callback URL and answers with that answer's body.
package ossservice;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request runs handle, which writes the PUT body into the bucket folder, adds a quoted
 * uppercase MD5 ETag, and, only when the callback header is present, waits for the callback POST
 * before replying.
 */
public class StorageServer {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    private final File dataFolder;
    private final HttpServer server;

    /** Starts on a free loopback port. */
    public StorageServer(File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
            // Unlike OSS, this refuses every method but PUT, GET included, and checks no request
            // signature.
            if (!exchange.getRequestMethod().equals("PUT") || path.length < 2) {
                reply(exchange, 405, error("MethodNotAllowed", "Only PUT of an object is served."));
                return;
            }
            File bucket = new File(dataFolder, path[0]);
            if (!bucket.isDirectory()) {
                reply(exchange, 404, error("NoSuchBucket", "The specified bucket does not exist."));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            File object = new File(bucket, path[1]);
            object.getParentFile().mkdirs();
            Files.write(object.toPath(), body);
            StringBuilder etag = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                etag.append(String.format("%02X", b));
            }
            exchange.getResponseHeaders().add("ETag", etag.append('"').toString());
            Headers headers = exchange.getRequestHeaders();
            String callback = headers.getFirst("x-oss-callback");
            byte[] answer = callback == null ? new byte[0]
                    : callBack(decode(callback), decode(headers.getFirst("x-oss-callback-var")), path[0], path[1], body.length);
            reply(exchange, 200, answer);
        } catch (Exception e) {
            reply(exchange, 500, error("InternalError", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private static JSONObject decode(String header) throws Exception {
        return header == null ? new JSONObject()
                : new JSONObject(new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8));
    }

    private static byte[] callBack(JSONObject callback, JSONObject vars, String bucket, String object, long size)
            throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String key : vars.keySet()) {
            values.put(key, vars.getString(key));
        }
        values.put("bucket", bucket);
        values.put("object", object);
        values.put("size", String.valueOf(size));
        Matcher matcher = VARIABLE.matcher(callback.getString("callbackBody"));
        String body = matcher.replaceAll(m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), "")));
        HttpURLConnection connection = (HttpURLConnection) new URL(callback.getString("callbackUrl")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] error(String code, String message) {
        // RequestId and HostId are fixed here, while OSS gives each request its own id.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
