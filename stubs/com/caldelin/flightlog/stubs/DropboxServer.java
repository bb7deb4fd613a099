/*
 * Serves Dropbox v2 file uploads and downloads from memory on a loopback HTTP server, and accepts
 * only bearer tokens it issued itself.
 */
package com.caldelin.flightlog.stubs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Dropbox's servers, which can't be reached here. A small HTTP server on the
 * loopback address keeps files by path, case-insensitive as Dropbox does, and answers the v2 API's
 * files/upload and files/download calls the way the Dropbox SDK reads them: file metadata as JSON,
 * Dropbox's path/not_found error for a missing file, and invalid_access_token for a token it did
 * not issue. start() also installs an https handler that sends requests for Dropbox's API hosts
 * to this server; no other https host is served.
 */
public class DropboxServer {
    private static DropboxServer running;

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> displayPaths = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /**
     * One counter serves every file, so a file's reported rev changes whenever any file is
     * uploaded, unlike Dropbox, where a file's rev changes only with that file.
     */
    private long revision = 0x100000000L;

    /** Starts the server once and routes Dropbox's hosts to it. */
    public static synchronized DropboxServer start() throws IOException {
        if (running == null) {
            running = new DropboxServer();
            final int port = running.server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().endsWith(".dropboxapi.com")) {
                        throw new IOException("No network here for " + url.getHost());
                    }
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    return openConnection(url);
                }
            });
        }
        return running;
    }

    private DropboxServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/files/", this::handle);
        server.start();
    }

    /** What a sign-in hands the app: a token this server accepts. */
    public String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    public void revoke(String token) {
        tokens.remove(token);
    }

    /** The stored content at a path, or null. */
    public byte[] file(String path) {
        return files.get(path.toLowerCase());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                reply(exchange, 401, "application/json", error("invalid_access_token/", "{\".tag\": \"invalid_access_token\"}"), null);
                return;
            }
            String path = pathArgument(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            String key = path.toLowerCase();
            switch (exchange.getRequestURI().getPath()) {
                case "/2/files/upload":
                    // Upload always replaces what is stored at the path and ignores the argument's
                    // mode, unlike Dropbox, whose default add mode keeps an existing file and
                    // answers with a path conflict error.
                    files.put(key, exchange.getRequestBody().readAllBytes());
                    displayPaths.put(key, path);
                    synchronized (this) { revision++; }
                    reply(exchange, 200, "application/json", metadata(key).getBytes(StandardCharsets.UTF_8), null);
                    break;
                case "/2/files/download":
                    if (!files.containsKey(key)) {
                        reply(exchange, 409, "application/json", error("path/not_found/", "{\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}"), null);
                    } else {
                        reply(exchange, 200, "application/octet-stream", files.get(key), metadata(key));
                    }
                    break;
                default:
                    reply(exchange, 400, "text/plain", ("Unknown API function: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (IOException | RuntimeException e) {
            reply(exchange, 400, "text/plain", ("Error in call: " + e.getMessage()).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** The "path" of the call's JSON argument. */
    private static String pathArgument(String json) throws IOException {
        try (JsonParser p = new JsonFactory().createParser(json)) {
            for (JsonToken t = p.nextToken(); t != null; t = p.nextToken()) {
                if (t == JsonToken.FIELD_NAME && p.getCurrentName().equals("path") && p.getParsingContext().getParent().inRoot()) {
                    p.nextToken();
                    return p.getText();
                }
            }
        }
        throw new IOException("missing path");
    }

    private static byte[] error(String summary, String error) {
        return ("{\"error_summary\": \"" + summary + "..\", \"error\": " + error + "}").getBytes(StandardCharsets.UTF_8);
    }

    private synchronized String metadata(String key) {
        String display = displayPaths.get(key);
        // Both timestamps are taken at reply time and the argument's client_modified is ignored,
        // so a download reports the current time, whereas Dropbox reports the times the upload was
        // stored.
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        return "{\"name\": \"" + display.substring(display.lastIndexOf('/') + 1) + "\", \"id\": \"id:" + Integer.toHexString(key.hashCode())
                + "\", \"client_modified\": \"" + now + "\", \"server_modified\": \"" + now + "\", \"rev\": \"" + Long.toHexString(revision)
                + "\", \"size\": " + files.get(key).length + ", \"path_lower\": \"" + key + "\", \"path_display\": \"" + display + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body, String result) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("X-Dropbox-Request-Id", UUID.randomUUID().toString());
        if (result != null) exchange.getResponseHeaders().set("Dropbox-API-Result", result);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
