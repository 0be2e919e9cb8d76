/*
 * Serves MCP tool calls through a minimal HTTP/1.1 server bound to loopback on a port the system
 * picks. The constructor opens the socket and starts the accept loop on a pooled daemon thread.
 * Each accepted connection gets its own pooled thread, which reads one request, checks token, path
 * and method, and passes the body to handle. handle answers in JSON-RPC and sends tools/call
 * through the ToolHandler. close stops both the socket and the pool.
 */
package com.quarenex.she;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The android_phone MCP server that the gateway calls: JSON-RPC 2.0 over HTTP at POST /mcp on
 * 127.0.0.1, behind a random bearer token. Tools are listed from PhoneControlService and run by
 * the handler.
 */
public final class McpHttpServer {
    /** Runs one phone tool and returns its result. */
    public interface ToolHandler {
        JSONObject call(String name, JSONObject arguments) throws InterruptedException, JSONException;
    }

    private static final String PROTOCOL_VERSION = "2025-03-26";

    /**
     * Opened on port 0, so the port that was actually chosen is read from this socket.
     */
    public final ServerSocket serverSocket;
    public final String token = new RandomTokenGenerator().token;
    private final ToolHandler handler;
    /**
     * A cached pool grows one thread per concurrent connection, plus one for the accept loop;
     * daemon threads never keep the process alive.
     */
    private final ExecutorService connections = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "she-mcp");
        thread.setDaemon(true);
        return thread;
    });

    public McpHttpServer(ToolHandler handler) throws IOException {
        this.handler = handler;
        serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        connections.execute(this::acceptLoop);
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // Closing is best effort; the accept loop ends either way.
        }
        // shutdownNow interrupts threads that are still serving, which can cut a tool call in
        // progress short.
        connections.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                connections.execute(() -> serve(socket));
            } catch (Exception e) {
                if (serverSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    /** One request per connection; the response closes it. */
    private void serve(Socket socket) {
        try (Socket client = socket) {
            // A read that stalls for 30 s throws, which ends the connection without a response.
            client.setSoTimeout(30_000);
            InputStream input = client.getInputStream();
            // The request line splits on spaces into method, path and version; a line with fewer
            // than two parts gets 400.
            String[] requestLine = readLine(input).split(" ");
            String authorization = "";
            int length = 0;
            String line;
            // Headers end at a blank line, or at end of stream, since readLine then returns an
            // empty string. Names compare without case, and only Authorization and Content-Length
            // are kept. A length that is not a number throws and closes the connection unanswered.
            while (!(line = readLine(input)).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (name.equals("authorization")) authorization = value;
                if (name.equals("content-length")) length = Integer.parseInt(value);
            }
            OutputStream output = client.getOutputStream();
            if (requestLine.length < 2) {
                respond(output, 400, "Bad Request", null);
                return;
            }
            // The token is checked before the path and the method, so a request without it gets
            // 401 whatever it asks for.
            if (!authorization.equals("Bearer " + token)) {
                respond(output, 401, "Unauthorized", null);
                return;
            }
            if (!requestLine[1].equals("/mcp")) {
                respond(output, 404, "Not Found", null);
                return;
            }
            if (!requestLine[0].equals("POST")) {
                respond(output, 405, "Method Not Allowed", null);
                return;
            }
            // With no Content-Length the body is empty, which handle answers with a JSON-RPC parse
            // error under status 200.
            byte[] body = new byte[length];
            new DataInputStream(input).readFully(body);
            JSONObject response = handle(new String(body, StandardCharsets.UTF_8));
            // A notification has no response body and gets 202.
            if (response == null) {
                respond(output, 202, "Accepted", null);
            } else {
                respond(output, 200, "OK", response.toString());
            }
        } catch (Exception ignored) {
            // A broken connection only loses its own request.
        }
    }

    /** The JSON-RPC response to a request, or null for a notification. */
    JSONObject handle(String text) throws JSONException {
        JSONObject request;
        try {
            request = new JSONObject(text);
        } catch (JSONException e) {
            return error(JSONObject.NULL, -32700, "Parse error");
        }
        // org.json gives JSONObject.NULL, not null, for an explicit null id. So only a request
        // with no id key at all counts as a notification.
        Object id = request.opt("id");
        String method = request.optString("method", "");
        if (id == null) {
            // notifications/initialized and any other notice need no answer.
            return null;
        }
        JSONObject params = request.optJSONObject("params");
        if (params == null) params = new JSONObject();
        switch (method) {
            case "initialize":
                // Echoes the client's protocol version when it sends one, and otherwise offers its
                // own; only the tools capability is advertised.
                return result(id, new JSONObject()
                    .put("protocolVersion", params.optString("protocolVersion", PROTOCOL_VERSION))
                    .put("capabilities", new JSONObject().put("tools", new JSONObject().put("listChanged", false)))
                    .put("serverInfo", new JSONObject().put("name", "android_phone").put("version", "1")));
            case "tools/list":
                return result(id, new JSONObject().put("tools", PhoneControlService.toolDefinitions()));
            case "tools/call":
                // A tool failure comes back as a result with isError set, never as a JSON-RPC
                // error.
                return result(id, callTool(params));
            default:
                return error(id, -32601, "Method not found: " + method);
        }
    }

    private JSONObject callTool(JSONObject params) throws JSONException {
        JSONObject arguments = params.optJSONObject("arguments");
        String text;
        boolean failed;
        try {
            // Missing arguments become an empty object. The handler's JSON result is returned as
            // the text of a single text content item.
            text = handler.call(params.optString("name", ""), arguments == null ? new JSONObject() : arguments).toString();
            failed = false;
        } catch (Exception e) {
            // The interrupt flag is restored, so the serving thread still sees it after the
            // failure is reported.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // An exception without a message is described by its toString, so the text is never
            // null.
            text = e.getMessage() == null ? e.toString() : e.getMessage();
            failed = true;
        }
        return new JSONObject()
            .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)))
            .put("isError", failed);
    }

    private static JSONObject result(Object id, JSONObject result) throws JSONException {
        return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result);
    }

    private static JSONObject error(Object id, int code, String message) throws JSONException {
        return new JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", id)
            .put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static void respond(OutputStream output, int status, String reason, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        // Content-Type is sent only with a body, and Connection: close matches the single request
        // each connection serves.
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
            + (json == null ? "" : "Content-Type: application/json\r\n")
            + "Content-Length: " + body.length + "\r\n"
            + "Connection: close\r\n\r\n";
        output.write(head.getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
    }

    /**
     * Reads one byte at a time from the raw stream, so nothing past the end of the headers is
     * buffered away from the body read that follows.
     */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1 && value != '\n') {
            if (value != '\r') line.write(value);
        }
        // ISO-8859-1 maps each byte to one character. Carriage returns are dropped, and the line
        // ends at a newline or at end of stream.
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }
}
