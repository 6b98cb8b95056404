// Stand-in for the Strava upload API (POST /api/v3/uploads): a server on loopback that a test or example
// starts and points SqliteExport.stravaUploadUrl at. It takes a multipart upload (fields "file" and
// "data_type") with "Authorization: Bearer <token>", keeps the file and answers 201 with the upload's id;
// no or a wrong token gets 401.
package strava;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StravaStandIn {
    /** Files received with the right token, in order; the upload id is the index plus one. */
    public final List<byte[]> files = new CopyOnWriteArrayList<>();
    public final List<String> dataTypes = new CopyOnWriteArrayList<>();
    private final String token;
    private final HttpServer server;

    public StravaStandIn(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context also takes /api/v3/uploads/{id}, so a GET to poll an upload gets 405 here,
        // while Strava answers it with the upload's status.
        server.createContext("/api/v3/uploads", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v3/uploads";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int code;
        String answer;
        if (!"POST".equals(ex.getRequestMethod())) {
            code = 405;
            answer = "{\"message\":\"Method Not Allowed\"}";
        } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            answer = "{\"message\":\"Authorization Error\",\"errors\":[{\"resource\":\"Athlete\",\"field\":\"access_token\",\"code\":\"invalid\"}]}";
        } else {
            String file = null, dataType = null;
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (type != null && type.startsWith("multipart/form-data") && b >= 0) {
                for (String part : body.split("--" + type.substring(b + 9).replace("\"", ""), -1)) {
                    int h = part.indexOf("\r\n\r\n");
                    if (h < 0 || !part.endsWith("\r\n")) continue;
                    String content = part.substring(h + 4, part.length() - 2);
                    if (part.substring(0, h).contains("name=\"file\"")) file = content;
                    if (part.substring(0, h).contains("name=\"data_type\"")) dataType = content;
                }
            }
            if (file == null || dataType == null) {
                code = 400;
                answer = "{\"message\":\"Bad Request\",\"errors\":[{\"resource\":\"Upload\",\"field\":\"file\",\"code\":\"missing\"}]}";
            } else {
                synchronized (this) {
                    files.add(file.getBytes(StandardCharsets.ISO_8859_1));
                    dataTypes.add(dataType);
                    code = 201;
                    answer = "{\"id\":" + files.size() + ",\"id_str\":\"" + files.size() + "\",\"external_id\":null,"
                            + "\"error\":null,\"status\":\"Your activity is still being processed.\",\"activity_id\":null}";
                }
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
