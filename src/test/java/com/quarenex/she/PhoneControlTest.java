/*
 * Tests of the phone control MCP server that the gateway reaches over local HTTP, checking the
 * bearer token, JSON-RPC handling and each phone tool against a fake accessibility tree. Setup
 * starts the gateway and reads the server's URL and token from the config that start wrote.
 * Requests run on another thread while the test thread runs the main looper, because the tools act
 * on the main thread. connect builds the service and a three-node screen, and tests that check the
 * not-connected case call tools before it.
 */
package com.quarenex.she;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PhoneControlTest {
  private AppHarness app;
  private ServiceController<PhoneControlService> service;
  private String url;
  private String token;
  private AccessibilityNodeInfo button;
  private AccessibilityNodeInfo field;

  @Before
  public void start() throws Exception {
    app = new AppHarness(true);
    // The phone server's address and token only exist in the config once start has run.
    JSONObject phone = GatewayTest.phoneServer(new File(app.resolve("MyClaw", "start", "{}").getString("home")));
    url = phone.getString("url");
    // The header value is Bearer followed by the token, so the prefix is cut off and the token is
    // added back per request.
    token = phone.getJSONObject("headers").getString("Authorization").substring("Bearer ".length());
  }

  @After
  public void stop() {
    if (service != null) service.destroy();
    app.destroy();
  }

  /** Connects the service, on a screen of a title, an OK button and a text field. */
  private void connect() {
    service = Robolectric.buildService(PhoneControlService.class).create();
    service.get().onServiceConnected();
    AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
    root.setPackageName("com.example.notes");
    AccessibilityNodeInfo title = AccessibilityNodeInfo.obtain();
    title.setText("New note");
    button = AccessibilityNodeInfo.obtain();
    button.setText("OK");
    button.setClassName("android.widget.Button");
    button.setClickable(true);
    field = AccessibilityNodeInfo.obtain();
    field.setEditable(true);
    // The children are added in this order, so the title, button and field become screen indexes
    // 0, 1 and 2.
    for (AccessibilityNodeInfo node : new AccessibilityNodeInfo[] {title, button, field}) shadowOf(root).addChild(node);
    shadowOf(service.get()).setRootInActiveWindow(root);
  }

  /** POSTs to the MCP endpoint from another thread, normally while the main looper runs; "status body". */
  private String post(String token, String body) throws Exception {
    return post(token, body, true);
  }

  private String post(String token, String body, boolean runMainLooper) throws Exception {
    CompletableFuture<String> response = CompletableFuture.supplyAsync(() -> {
      try {
        HttpURLConnection connection = (HttpURLConnection)
            new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // The body is only read on 200; any other status returns just the code and a space, as in
        // "401 ".
        return status + " " + (status == 200 ? new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "");
      } catch (Exception e) {
        return "failed " + e;
      }
    });
    // The request blocks until the main looper does the tool work, so the test thread keeps
    // running the looper until the reply arrives or 15 seconds pass.
    if (runMainLooper) AppHarness.waitFor(response::isDone, 15_000);
    return response.get();
  }

  private JSONObject rpc(String method, JSONObject params) throws Exception {
    // Every request uses id 7, which the protocol test expects to be echoed back.
    String reply = post(token, new JSONObject().put("jsonrpc", "2.0").put("id", 7).put("method", method).put("params", params).toString());
    assertTrue(reply, reply.startsWith("200 "));
    // Drops the status code and space, leaving only the JSON body.
    return new JSONObject(reply.substring(4));
  }

  /** A tool's text content, prefixed "error: " when the result is an error. */
  private String tool(String name, String arguments) throws Exception {
    JSONObject result = rpc("tools/call", new JSONObject().put("name", name).put("arguments", new JSONObject(arguments))).getJSONObject("result");
    String text = result.getJSONArray("content").getJSONObject(0).getString("text");
    return result.getBoolean("isError") ? "error: " + text : text;
  }

  @Test
  public void toolsSeeAndOperateTheScreenThroughMcp() throws Exception {
    connect();
    JSONArray tools = rpc("tools/list", new JSONObject()).getJSONObject("result").getJSONArray("tools");
    // Five tools are listed, and phone_set_text at position 3 requires both index and text.
    assertEquals(5, tools.length());
    assertEquals("phone_set_text", tools.getJSONObject(3).getString("name"));
    assertEquals("[\"index\",\"text\"]", tools.getJSONObject(3).getJSONObject("inputSchema").getJSONArray("required").toString());
    JSONObject status = new JSONObject(tool("phone_status", "{}"));
    assertTrue(status.getBoolean("connected"));
    assertEquals("com.example.notes", status.getString("package"));
    JSONArray nodes = new JSONObject(tool("phone_read_screen", "{}")).getJSONArray("nodes");
    assertEquals(3, nodes.length());
    // Node 1 is the OK button, reported as clickable, and node 2 is the field, reported as
    // editable.
    assertEquals("OK", nodes.getJSONObject(1).getString("text"));
    assertTrue(nodes.getJSONObject(1).getBoolean("clickable"));
    assertTrue(nodes.getJSONObject(2).getBoolean("editable"));
    tool("phone_click", "{\"index\":1}");
    // Clicking index 1 performs exactly one click on the button node.
    assertEquals(java.util.List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).getPerformedActions());
    tool("phone_set_text", "{\"index\":2,\"text\":\"Buy milk\"}");
    // The text reaches the field as the argument of its set-text action.
    assertEquals("Buy milk", shadowOf(field).getPerformedActionsWithArgs().get(0).second
        .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
    tool("phone_global_action", "{\"action\":\"back\"}");
    assertEquals(java.util.List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service.get()).getGlobalActionsPerformed());
  }

  @Test
  public void toolErrorsComeBackAsErrorResults() throws Exception {
    assertFalse(new JSONObject(tool("phone_status", "{}")).getBoolean("connected"));
    // Before the service connects, phone_status still answers with connected false, but screen
    // tools return an error result.
    assertTrue(tool("phone_read_screen", "{}").startsWith("error: PHONE_CONTROL_NOT_CONNECTED"));
    connect();
    // An index out of range names both the index asked for and how many nodes are on screen, here
    // 99 and 3.
    assertTrue(tool("phone_click", "{\"index\":99}").startsWith("error: PHONE_NODE_NOT_FOUND: no node at index 99 (3 on screen)"));
    // A missing index is reported as node not found.
    assertTrue(tool("phone_click", "{}").startsWith("error: PHONE_NODE_NOT_FOUND"));
    assertEquals("error: PHONE_TOOL_UNKNOWN: phone_fly", tool("phone_fly", "{}"));
    assertTrue(tool("phone_set_text", "{\"index\":1,\"text\":\"x\"}").startsWith("error: PHONE_NODE_NOT_EDITABLE"));
    assertEquals("error: PHONE_ACTION_UNKNOWN: sideways", tool("phone_global_action", "{\"action\":\"sideways\"}"));
    shadowOf(button).setOnPerformActionListener((action, arguments) -> false);
    // When the node's action returns false the tool reports the action as refused.
    assertTrue(tool("phone_click", "{\"index\":1}").startsWith("error: PHONE_ACTION_REFUSED"));
  }

  @Test
  public void aToolThatNeverRunsTimesOut() throws Exception {
    connect();
    // The main looper is not run, so the tool cannot act within its six seconds.
    String reply = post(token, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"phone_read_screen\"}}", false);
    // The timeout still comes back as a normal tool result with isError true, and the reply text
    // tells the caller to observe the screen again.
    assertTrue(reply, reply.contains("\"text\":\"PHONE_CONTROL_TIMED_OUT_REOBSERVE\""));
    assertTrue(reply.contains("\"isError\":true"));
  }

  @Test
  public void protocolRules() throws Exception {
    String list = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}";
    // A missing or wrong bearer token gets 401 with no body.
    assertEquals("401 ", post(null, list));
    assertEquals("401 ", post("wrong", list));
    // A message without an id is a notification and gets 202 with no body.
    assertEquals("202 ", post(token, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}"));
    JSONObject init = rpc("initialize", new JSONObject().put("protocolVersion", "2024-11-05")).getJSONObject("result");
    // initialize echoes the protocol version it was sent and names the server android_phone.
    assertEquals("2024-11-05", init.getString("protocolVersion"));
    assertEquals("android_phone", init.getJSONObject("serverInfo").getString("name"));
    JSONObject unknown = rpc("resources/list", new JSONObject());
    assertEquals(7, unknown.getInt("id"));
    // An unknown method returns the JSON-RPC method-not-found code with the request's id, and a
    // body that cannot be parsed returns the parse error code -32700.
    assertEquals(-32601, unknown.getJSONObject("error").getInt("code"));
    assertTrue(post(token, "{not json").contains("-32700"));
  }
}
