/*
 * Stand-in for the catalog web server's image upload (upload.xhtml), which can't be had here. It
 * listens on loopback. A multipart POST to .../upload.xhtml stores its imageSearchUpload part and
 * answers 302 to the result page of that upload, with a SessionIdForApp session cookie; a GET of
 * the result page shows what was stored. A POST without that part is refused with 400.
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    public static class Upload {
        public final String fileName;
        public final byte[] content;
        public final String userAgent;
        public final String sessionId = UUID.randomUUID().toString();

        Upload(String fileName, byte[] content, String userAgent) {
            this.fileName = fileName;
            this.content = content;
            this.userAgent = userAgent;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's root, e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
    }

    public List<Upload> uploads() {
        return uploads;
    }

    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/upload.xhtml")) {
            Upload upload = readUpload(exchange);
            if (upload == null) {
                send(exchange, 400, "no imageSearchUpload part");
                return;
            }
            uploads.add(upload);
            exchange.getResponseHeaders().add("Location", url().replaceAll("/$", "")
                    + path.replace("upload.xhtml", "result.xhtml") + "?upload=" + (uploads.size() - 1));
            exchange.getResponseHeaders().add("Set-Cookie", "SessionIdForApp=" + upload.sessionId + "; Path=/");
            send(exchange, 302, "");
        } else if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/result.xhtml")) {
            String query = exchange.getRequestURI().getQuery();
            int index = query != null && query.matches("upload=\\d+") ? Integer.parseInt(query.substring(7)) : -1;
            if (index < 0 || index >= uploads.size()) {
                send(exchange, 404, "no such upload");
                return;
            }
            Upload upload = uploads.get(index);
            send(exchange, 200, "<html><body>" + upload.fileName + ": " + upload.content.length + " bytes</body></html>");
        } else {
            send(exchange, 404, "not found");
        }
    }

    /** The imageSearchUpload part of a multipart/form-data body, or null when there is none. */
    private static Upload readUpload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return null;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        // A CRLF in front lets the first delimiter match like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int position = indexOf(data, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            int headersEnd = indexOf(data, headerEnd, start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + headerEnd.length);
            if (next < 0) {
                return null;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"imageSearchUpload\"")) {
                Matcher fileName = FILE_NAME.matcher(headers);
                return new Upload(fileName.find() ? fileName.group(1) : "",
                        Arrays.copyOfRange(data, headersEnd + headerEnd.length, next),
                        exchange.getRequestHeaders().getFirst("User-Agent"));
            }
            position = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
