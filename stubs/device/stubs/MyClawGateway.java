// Stand-in for the bundled agent gateway (libmyclaw.so), a separate program that cannot be had
// here. Device.installGateway puts a launcher for it in the app's native library dir. It reads
// PICOCLAW_CONFIG, listens on the configured gateway host and port, writes .picoclaw.pid in
// PICOCLAW_HOME, answers /ready, serves workspace/USER.md, lists and calls the phone tools through
// the configured android_phone MCP server, lists channels and logs one line per request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MyClawGateway {
    private final JSONObject config;
    private final Path workspace;
    private final String token;
    private boolean mcpInitialized;
    private int nextRpcId = 1;

    private MyClawGateway(JSONObject config, String token) {
        this.config = config;
        this.token = token;
        JSONObject defaults = config.optJSONObject("agents") == null ? null : config.optJSONObject("agents").optJSONObject("defaults");
        String dir = defaults == null ? "" : defaults.optString("workspace", "");
        workspace = Paths.get(dir.isEmpty() ? System.getenv("PICOCLAW_HOME") + "/workspace" : dir);
    }

    public static void main(String[] args) throws Exception {
        // args: the binary's own path, then "gateway --host <host>".
        String host = "127.0.0.1";
        for (int n = 0; n + 1 < args.length; n++) {
            if (args[n].equals("--host")) host = args[n + 1];
        }
        JSONObject config = new JSONObject(Files.readString(Paths.get(System.getenv("PICOCLAW_CONFIG"))));
        JSONObject gateway = config.optJSONObject("gateway");
        if (gateway != null) host = gateway.optString("host", host);
        int port = gateway == null ? 18790 : gateway.optInt("port", 18790);
        byte[] secret = new byte[24];
        new SecureRandom().nextBytes(secret);
        StringBuilder token = new StringBuilder();
        for (byte value : secret) token.append(String.format("%02x", value & 0xff));

        MyClawGateway gatewayApp = new MyClawGateway(config, token.toString());
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 16);
        server.createContext("/", gatewayApp::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        JSONObject session = new JSONObject()
            .put("pid", ProcessHandle.current().pid())
            .put("host", host)
            .put("port", port)
            .put("token", token.toString());
        Files.writeString(Paths.get(System.getenv("PICOCLAW_HOME"), ".picoclaw.pid"), session.toString());
        log("gateway listening on " + host + ":" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            log("gateway stopped");
            Runtime.getRuntime().halt(0);
        }));
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        int status;
        JSONObject body;
        try {
            if (path.equals("/ready")) {
                status = 200;
                body = new JSONObject().put("ok", true).put("status", "ready");
            } else if (!path.startsWith("/api/v1/")) {
                status = 404;
                body = notFound(path);
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = new JSONObject().put("ok", false).put("code", "UNAUTHORIZED").put("error", "Missing or wrong bearer token");
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = api(method, path, text.isBlank() ? new JSONObject() : new JSONObject(text));
                status = body.optInt("status", 200);
                body.remove("status");
            }
        } catch (Exception e) {
            status = 500;
            body = new JSONObject();
            try {
                body.put("ok", false).put("code", "GATEWAY_ERROR").put("error", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
                // The plain status still answers.
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
        log(method + " " + path + " " + status);
    }

    private JSONObject api(String method, String path, JSONObject request) throws Exception {
        if (path.equals("/api/v1/workspace/USER.md")) {
            Path file = workspace.resolve("USER.md");
            if (method.equals("PUT")) {
                Files.createDirectories(workspace);
                Files.writeString(file, request.optString("content", ""));
                return new JSONObject().put("ok", true).put("path", "USER.md").put("bytes", Files.size(file));
            }
            if (method.equals("GET")) {
                String content = Files.isRegularFile(file) ? Files.readString(file) : "";
                return new JSONObject().put("ok", true).put("path", "USER.md").put("content", content);
            }
        } else if (path.equals("/api/v1/tools") && method.equals("GET")) {
            return new JSONObject().put("ok", true).put("tools", mcp("tools/list", new JSONObject()).getJSONArray("tools"));
        } else if (path.startsWith("/api/v1/tools/") && method.equals("POST")) {
            String name = path.substring("/api/v1/tools/".length());
            JSONObject arguments = request.optJSONObject("arguments");
            JSONObject result = mcp("tools/call", new JSONObject().put("name", name)
                .put("arguments", arguments == null ? request : arguments));
            String text = result.getJSONArray("content").getJSONObject(0).getString("text");
            if (result.optBoolean("isError")) {
                return new JSONObject().put("ok", false).put("tool", name).put("code", "TOOL_FAILED").put("error", text);
            }
            return new JSONObject().put("ok", true).put("tool", name).put("result", new JSONObject(text));
        } else if (path.equals("/api/v1/channels") && method.equals("GET")) {
            JSONArray channels = new JSONArray();
            JSONObject list = config.optJSONObject("channel_list");
            if (list != null) {
                for (Iterator<String> names = list.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONObject channel = list.optJSONObject(name);
                    channels.put(new JSONObject().put("name", name)
                        .put("type", channel == null ? "" : channel.optString("type", name))
                        .put("enabled", channel != null && channel.optBoolean("enabled")));
                }
            }
            return new JSONObject().put("ok", true).put("channels", channels);
        }
        return notFound(path).put("status", 404);
    }

    private static JSONObject notFound(String path) throws JSONException {
        return new JSONObject().put("ok", false).put("code", "NOT_FOUND").put("error", "No such endpoint: " + path);
    }

    /** One JSON-RPC call to the android_phone MCP server, after the MCP handshake on first use. */
    private synchronized JSONObject mcp(String method, JSONObject params) throws Exception {
        if (!mcpInitialized) {
            rpc(new JSONObject().put("jsonrpc", "2.0").put("id", nextRpcId++).put("method", "initialize")
                .put("params", new JSONObject().put("protocolVersion", "2025-03-26")
                    .put("clientInfo", new JSONObject().put("name", "myclaw-gateway").put("version", "1"))));
            rpc(new JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized"));
            mcpInitialized = true;
        }
        JSONObject response = rpc(new JSONObject().put("jsonrpc", "2.0").put("id", nextRpcId++)
            .put("method", method).put("params", params));
        if (response.has("error")) {
            throw new IOException("MCP error: " + response.getJSONObject("error").optString("message"));
        }
        return response.getJSONObject("result");
    }

    private JSONObject rpc(JSONObject request) throws Exception {
        JSONObject server = config.getJSONObject("tools").getJSONObject("mcp").getJSONObject("servers").getJSONObject("android_phone");
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getString("url")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json, text/event-stream");
        JSONObject headers = server.optJSONObject("headers");
        if (headers != null) {
            for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
                String name = names.next();
                connection.setRequestProperty(name, headers.getString(name));
            }
        }
        try (OutputStream output = connection.getOutputStream()) {
            output.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        if (status == 202) return new JSONObject();
        if (status != 200) throw new IOException("MCP server answered HTTP " + status);
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
