/*
 * Tests of the MyClaw plugin that starts the bundled gateway, keeps its config and the account
 * token, and forwards API requests to it. Most tests call plugin methods through the harness and
 * check the resolved object, the files under the app's files directory or the shared preferences.
 * Harnesses built with true can run the gateway, while those built with false fail to start it,
 * which the logs test relies on. The last two tests reach private plugin helpers by reflection to
 * check token scoping and the path allow list directly.
 */
package com.quarenex.she;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
  /**
   * A three-part token whose second part the scope rules read; its expected account directory
   * appears in the token test.
   */
  private static final String USER_1 = "eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1c2VyLTEifQ.c2ln";
  private AppHarness app;

  @After
  public void stop() {
    // Not every test creates a harness before it fails, so app may still be null here.
    if (app != null) app.destroy();
  }

  private JSObject claw(String method, String json) throws Exception {
    return app.resolve("MyClaw", method, json);
  }

  private static File files() {
    return RuntimeEnvironment.getApplication().getFilesDir();
  }

  private static boolean portOpen() {
    // The gateway's fixed local port: a connection that succeeds means something is still
    // listening.
    try (Socket socket = new Socket("127.0.0.1", 18790)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Test
  public void gatewayStartsWithThePluginAndStopsAndRestarts() throws Exception {
    app = new AppHarness(true);
    JSObject status = claw("start", "{}");
    assertTrue(status.getBoolean("ready"));
    assertEquals("running", status.getString("gateway_status"));
    assertEquals(1, status.getLong("generation"));
    // alreadyRunning is true because the harness started the gateway before this call, so start
    // only reports on it.
    assertTrue(status.getBoolean("alreadyRunning"));
    assertFalse(status.getString("picoToken").isEmpty());
    assertEquals(1, status.getInt("protocolVersion"));

    JSObject restarted = claw("restart", "{}");
    assertEquals(2, restarted.getLong("generation"));
    // A restart gives a new process and a new token and raises the generation from 1 to 2.
    assertNotEquals(status.getLong("pid"), restarted.getLong("pid"));
    assertNotEquals(status.getString("picoToken"), restarted.getString("picoToken"));

    JSObject stopped = claw("stop", "{}");
    assertEquals("stopped", stopped.getString("gateway_status"));
    // Once stopped, the status no longer carries a token and the port is closed.
    assertFalse(stopped.has("picoToken"));
    assertFalse(portOpen());
    assertEquals("stopped", claw("getStatus", "{}").getString("gateway_status"));
  }

  @Test
  public void startPatchesTheConfigAndCleansTheSecurityOverlay() throws Exception {
    // signed-out is the home used when no account token is set, so the config has to be written
    // here before the harness starts.
    File home = new File(files(), "quarenex-accounts/signed-out");
    home.mkdirs();
    Files.writeString(new File(home, "config.json").toPath(), "{\"providers\":{\"x\":1},\"agents\":{\"defaults\":{\"model\":\"m\","
        + "\"max_tokens\":100,\"routing\":{}},\"list\":[{\"model\":\"a\",\"subagents\":{\"model\":\"b\"}}]},"
        + "\"channel_list\":{\"pico\":{\"settings\":{\"token\":\"old\"}}},\"custom\":true}");
    // Includes a blank line between blocks so the test also covers how the security file is
    // rewritten around it.
    Files.writeString(new File(home, ".security.yml").toPath(), "keys: 1\nmodel_list:\n  - a: 1\n\nproviders: {x: 1}\nother: 2\n");
    app = new AppHarness(true);
    assertTrue(claw("start", "{}").getBoolean("ready"));

    JSONObject config = new JSONObject(Files.readString(new File(home, "config.json").toPath()));
    assertTrue(config.getBoolean("custom"));
    // Start keeps unknown keys such as custom but removes providers and replaces the model list
    // with a single quarenex entry.
    assertFalse(config.has("providers"));
    assertEquals("quarenex", config.getJSONArray("model_list").getJSONObject(0).getString("model_name"));
    JSONObject defaults = config.getJSONObject("agents").getJSONObject("defaults");
    assertFalse(defaults.has("model") || defaults.has("routing"));
    // The default model and routing are dropped and max_tokens is set to 8192, overwriting the 100
    // written above.
    assertEquals(8192, defaults.getInt("max_tokens"));
    assertEquals("{}", config.getJSONObject("agents").getJSONArray("list").getJSONObject(0).getJSONObject("subagents").toString());
    JSONObject pico = config.getJSONObject("channel_list").getJSONObject("pico").getJSONObject("settings");
    assertFalse(pico.has("token"));
    // The old pico token is removed and only the https localhost origin is allowed.
    assertEquals("[\"https:\\/\\/localhost\"]", pico.getJSONArray("allow_origins").toString());
    JSONObject phone = phoneServer(home);
    assertTrue(phone.getString("url").matches("http://127\\.0\\.0\\.1:\\d+/mcp"));
    assertTrue(phone.getJSONObject("headers").getString("Authorization").matches("Bearer \\S+"));
    // The model_list block, the blank line and providers are removed from the security file, which
    // leaves only keys and other.
    assertEquals("keys: 1\nother: 2\n", Files.readString(new File(home, ".security.yml").toPath()));
  }

  /** The phone MCP server's entry in the gateway's config, where the gateway finds its URL and token. */
  static JSONObject phoneServer(File home) throws Exception {
    return new JSONObject(Files.readString(new File(home, "config.json").toPath()))
        .getJSONObject("tools").getJSONObject("mcp").getJSONObject("servers").getJSONObject("android_phone");
  }

  @Test
  public void runtimeManifest() throws Exception {
    app = new AppHarness(false);
    JSObject version = claw("getRuntimeVersion", "{}");
    assertEquals(1, version.getInt("schemaVersion"));
    assertEquals("android-arm64", version.getString("platform"));
    assertEquals("1.13.1", version.getString("sherpaVersion"));
    JSObject capabilities = claw("getRuntimeCapabilities", "{}");
    assertEquals(1, capabilities.getInt("protocolVersion"));
    assertTrue(capabilities.getJSONObject("capabilities").getBoolean("phoneControl"));
  }

  @Test
  public void accountTokenIsStoredEncryptedAndScopesTheGatewayHome() throws Exception {
    app = new AppHarness(true);
    claw("start", "{}");
    JSObject changed = claw("setAuthToken", "{\"token\":\"" + USER_1 + "\"}");
    // Setting a token restarts a running gateway under a home named from the hash of the token's
    // scope, which raises the generation to 2.
    assertTrue(changed.getBoolean("restarted"));
    String home = changed.getJSONObject("gateway").getString("home");
    assertTrue(home.endsWith("quarenex-accounts/account-" + sha256("uuid:user-1")));
    assertEquals(2, changed.getJSONObject("gateway").getLong("generation"));
    assertEquals(USER_1, claw("getAuthToken", "{}").getString("token"));
    String stored = app.app.getSharedPreferences("she_secure_secrets", 0).getString("account.auth-token", "");
    // The stored value is not empty and does not contain the token, so the token is not kept as
    // plain text.
    assertFalse(stored.isEmpty() || stored.contains(USER_1));

    AppHarness.Result malformed = app.call("MyClaw", "setAuthToken", "{\"token\":\"a.b.\"}");
    // A token that fails the scope rules is rejected with an error code, and both the current home
    // and the stored token stay as they were.
    assertEquals("MYCLAW_TOKEN_WRITE_FAILED", malformed.code);
    assertEquals(home, claw("getStatus", "{}").getString("home"));
    assertEquals(USER_1, claw("getAuthToken", "{}").getString("token"));

    JSObject signedOut = claw("setAuthToken", "{\"token\":\"\"}");
    // An empty token signs out: the home moves to signed-out and getAuthToken returns an empty
    // string.
    assertTrue(signedOut.getJSONObject("gateway").getString("home").endsWith("signed-out"));
    assertEquals("", claw("getAuthToken", "{}").getString("token"));
  }

  @Test
  public void legacyTokenFileIsMigratedIntoTheSecureStore() throws Exception {
    File legacy = new File(files(), "she/quarenex-auth-token");
    legacy.getParentFile().mkdirs();
    // The surrounding space and newline must be trimmed during migration, and the file is deleted
    // once it has been read.
    Files.writeString(legacy.toPath(), " " + USER_1 + "\n");
    app = new AppHarness(false);
    assertEquals(USER_1, claw("getAuthToken", "{}").getString("token"));
    assertFalse(legacy.exists());
  }

  @Test
  public void logsKeepTheNewestLinesAndClear() throws Exception {
    app = new AppHarness(false);
    // With false the runtime is missing, so both calls fail, and each failure adds a log line
    // after the automatic startup failure.
    assertEquals("MYCLAW_START_FAILED", app.call("MyClaw", "start", "{}").code);
    assertEquals("MYCLAW_RESTART_FAILED", app.call("MyClaw", "restart", "{}").code);
    JSONArray all = claw("getLogs", "{}").getJSONArray("logs");
    assertEquals(3, all.length());
    assertTrue(all.getString(0).startsWith("Automatic startup failed: Bundled MyClaw runtime is missing"));
    JSONArray two = claw("getLogs", "{\"limit\":2}").getJSONArray("logs");
    // A limit keeps the newest lines, so limit 2 returns the last two of the three.
    assertEquals(all.getString(1), two.getString(0));
    assertTrue(two.getString(1).startsWith("MYCLAW_RESTART_FAILED"));
    // A limit of 0 still returns one line.
    assertEquals(1, claw("getLogs", "{\"limit\":0}").getJSONArray("logs").length());
    claw("clearLogs", "{}");
    assertEquals(0, claw("getLogs", "{}").getJSONArray("logs").length());
  }

  @Test
  public void gatewayRequestsReachTheApiWithItsSessionToken() throws Exception {
    app = new AppHarness(true);
    claw("start", "{}");
    // The body is sent as JSON, and the lower-case method is accepted.
    JSObject put = claw("gatewayRequest", "{\"path\":\"/api/v1/workspace/USER.md\",\"method\":\"put\",\"body\":{\"content\":\"Likes tea.\"}}");
    assertTrue(put.getBoolean("ok"));
    JSObject get = claw("gatewayRequest", "{\"path\":\"/api/v1/workspace/USER.md\"}");
    assertEquals("Likes tea.", get.getString("content"));
    // Rejected paths and methods resolve with a code instead of rejecting the call, so the caller
    // reads code from the result.
    assertEquals("GATEWAY_PATH_INVALID", claw("gatewayRequest", "{\"path\":\"/api/v1/../x\"}").getString("code"));
    assertEquals("GATEWAY_METHOD_INVALID", claw("gatewayRequest", "{\"path\":\"/api/v1/tools\",\"method\":\"PATCH\"}").getString("code"));
    claw("stop", "{}");
    JSObject down = claw("gatewayRequest", "{\"path\":\"/api/v1/tools\"}");
    assertEquals("PICOCLAW_UNAVAILABLE", down.getString("code"));
    // When the gateway is stopped the request resolves with PICOCLAW_UNAVAILABLE and marks itself
    // retryable.
    assertTrue(down.getBoolean("retryable"));
  }

  @Test
  public void exitAppResolvesAndFinishesTheActivity() throws Exception {
    app = new AppHarness(false);
    claw("exitApp", "{}");
    // The activity finishes only after the call has resolved, so the test polls for up to two
    // seconds.
    AppHarness.waitFor(() -> app.controller.get().isFinishing(), 2_000);
    assertTrue(app.controller.get().isFinishing());
  }

  /**
   * Calls a private one-argument method on a new plugin and rethrows the target's own exception,
   * so assertThrows sees the real type and not InvocationTargetException.
   */
  private static Object invoke(String name, Class<?> type, Object argument) throws Throwable {
    Method method = MyClawPlugin.class.getDeclaredMethod(name, type);
    method.setAccessible(true);
    try {
      return method.invoke(new MyClawPlugin(), argument);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private static String scope(String payload) throws Throwable {
    // The payload is base64url encoded without padding, and dummy first and last parts make a
    // three-part token.
    String middle = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
    return (String) invoke("accountScopeForToken", String.class, "h." + middle + ".s");
  }

  static String sha256(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Lower-case hex with two digits per byte, the same form the plugin's account directory names
    // are expected to use.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  @Test
  public void tokenScopeRules() throws Throwable {
    // sub is trimmed and wins over userId, giving account- plus the hash of uuid:u.
    assertEquals("account-" + sha256("uuid:u"), scope("{\"sub\":\" u \",\"userId\":\"9\"}"));
    assertEquals(scope("{\"sub\":\"u\"}"), scope("{\"userUuid\":\"u\"}"));
    // An empty sub falls back to userId, and a numeric 9 becomes id:9.
    assertEquals("account-" + sha256("id:9"), scope("{\"sub\":\"\",\"userId\":9}"));
    // A blank token maps to signed-out and does not throw.
    assertEquals("signed-out", invoke("accountScopeForToken", String.class, "  "));
    for (String bad : new String[] {"a.b.", "a.b"}) {
      assertThrows(bad, IllegalArgumentException.class, () -> invoke("accountScopeForToken", String.class, bad));
    }
    // A token with an empty payload, with only two parts, or whose payload has no id field throws
    // IllegalArgumentException; a payload that is not JSON throws JSONException instead.
    assertThrows(IllegalArgumentException.class, () -> scope("{\"name\":\"x\"}"));
    assertThrows(org.json.JSONException.class, () -> scope("not json"));
  }

  @Test
  public void allowedGatewayPaths() throws Throwable {
    // Allowed paths are fixed prefixes with at most one further segment, a single q query on
    // skills, and only the USER.md workspace file.
    for (String ok : new String[] {"/api/v1/skills", "/api/v1/skills?q=pdf", "/api/v1/skills/pdf-1.2", "/api/v1/tools",
        "/api/v1/tools/phone_click", "/api/v1/channels/pico", "/api/v1/cron", "/api/v1/cron/job%20a", "/api/v1/workspace/USER.md"}) {
      assertTrue(ok, (Boolean) invoke("isAllowedGatewayPath", String.class, ok));
    }
    // Other versions, extra query keys, traversal plain or encoded, encoded slashes, backslashes,
    // fragments, wrong case, other workspace files, nested segments and control characters are all
    // refused.
    for (String bad : new String[] {"/api/v2/tools", "/api/v1/tools?q=x", "/api/v1/skills?q=a&b=c", "/api/v1/skills?x=1",
        "/api/v1/../x", "/api/v1/tools/%2e%2e", "/api/v1/tools/a%2Fb", "/api/v1/tools\\x", "/api/v1/tools#x",
        "/api/v1/channels/Pico", "/api/v1/workspace/OTHER.md", "/api/v1/tools/a/b", "/api/v1/tools\n"}) {
      assertFalse(bad, (Boolean) invoke("isAllowedGatewayPath", String.class, bad));
    }
  }
}
