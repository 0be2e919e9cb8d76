package com.quarenex.she;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayAndStoreTest {
  private static final String URL = "https://openauth.alipay.com/oauth2/publicAppAuthorize.htm?app_id=1&state=a%26b";
  private AppHarness app;

  @Before
  public void start() throws Exception {
    app = new AppHarness(false);
  }

  @After
  public void stop() {
    app.destroy();
  }

  private String open(String url) throws Exception {
    JSObject result = app.resolve("AlipayWelcome", "openAuthorization", new JSONObject().put("authorizationUrl", url).toString());
    return result.getBoolean("ok") ? "ok" : result.getString("error");
  }

  @Test
  public void authorizationOpensTheAlipayAppOnlyWhenItIsInstalled() throws Exception {
    assertEquals("ALIPAY_NOT_INSTALLED", open(URL));
    PackageInfo alipay = new PackageInfo();
    alipay.packageName = "com.eg.android.AlipayGphone";
    shadowOf(app.app.getPackageManager()).installPackage(alipay);
    ComponentName activity = new ComponentName(alipay.packageName, alipay.packageName + ".Main");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("alipays");
    shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(activity);
    shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(activity, filter);

    assertEquals("ok", open(URL));
    Intent started = shadowOf(app.controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("com.eg.android.AlipayGphone", started.getPackage());
    assertEquals("alipays://platformapi/startapp?appId=20000067&url="
        + "https%3A%2F%2Fopenauth.alipay.com%2Foauth2%2FpublicAppAuthorize.htm%3Fapp_id%3D1%26state%3Da%2526b",
        started.getDataString());
    assertEquals("INVALID_ALIPAY_AUTHORIZATION_URL", open("http://openauth.alipay.com/oauth2/publicAppAuthorize.htm"));
    assertEquals("INVALID_ALIPAY_AUTHORIZATION_URL", app.resolve("AlipayWelcome", "openAuthorization", "{}").getString("error"));
  }

  @Test
  public void authorizationUrlRules() {
    String path = "openauth.alipay.com/oauth2/publicAppAuthorize.htm";
    assertTrue(AlipayWelcomePlugin.authorizationScheme("HTTPS://OPENAUTH.alipay.com:443/oauth2/publicAppAuthorize.htm")
        .startsWith("alipays://platformapi/startapp?appId=20000067&url=HTTPS%3A%2F%2F"));
    for (String bad : new String[] {
        "http://" + path, "https://evil.com/oauth2/publicAppAuthorize.htm", "https://openauth.alipay.com:8443/oauth2/publicAppAuthorize.htm",
        "https://openauth.alipay.com/oauth2/other.htm", "https://user@" + path, "https://" + path + "#frag",
        "https://openauth.alipay.com/oauth2/publicAppAuthorize%2Ehtm", "", null}) {
      assertThrows(bad, IllegalArgumentException.class, () -> AlipayWelcomePlugin.authorizationScheme(bad));
    }
    // The query is not checked, and its '&' and '=' cannot split the outer query.
    assertTrue(AlipayWelcomePlugin.authorizationScheme("https://" + path + "?a=1&b=2").endsWith("%3Fa%3D1%26b%3D2"));
  }

  @Test
  public void platformConfig() throws Exception {
    JSObject config = app.resolve("EpicStore", "getPlatformConfig", "{}");
    assertEquals(18790, config.getInt("gatewayPort"));
    assertEquals("Mobile", config.getString("platformName"));
    assertFalse(config.getBoolean("epicSdkIncluded"));
  }

  @Test
  public void statusIsNotReadyOffThePlatformAndKeepsTheLastAttempt() throws Exception {
    JSObject status = app.resolve("EpicStore", "getStatus", "{}");
    assertFalse(status.getBoolean("ready"));
    assertEquals("EPIC_PLATFORM_REQUIRED", status.getString("error"));
    assertFalse(status.getBoolean("busy"));
    assertFalse(status.has("lastDiagnostic"));
    app.resolve("EpicStore", "checkout", "{\"offerId\":\"offer_1\",\"epicAccountId\":\"acct-1\"}");
    JSONObject diagnostic = app.resolve("EpicStore", "getStatus", "{}").getJSONObject("lastDiagnostic");
    assertEquals("checkout", diagnostic.getString("operation"));
    assertEquals("initialize", diagnostic.getString("stage"));
    assertEquals("EPIC_PLATFORM_REQUIRED", diagnostic.getString("code"));
    assertEquals(0, diagnostic.getLong("requestId"));
  }

  private String code(String method, String json) throws Exception {
    JSObject result = app.resolve("EpicStore", method, json);
    assertFalse(result.getBoolean("ok"));
    return result.getString("code") + "@" + result.getString("stage");
  }

  @Test
  public void everyStoreOperationIsRefusedByThePlatformCheck() throws Exception {
    String ids = "{\"offerId\":\" offer_1 \",\"epicAccountId\":\"acct-1\"}";
    assertEquals("EPIC_PLATFORM_REQUIRED@initialize", code("login", "{\"interactive\":true}"));
    assertEquals("EPIC_PLATFORM_REQUIRED@initialize", code("authorizePayment", "{}"));
    assertEquals("EPIC_PLATFORM_REQUIRED@initialize", code("prepareCheckout", ids));
    assertEquals("EPIC_PLATFORM_REQUIRED@initialize", code("checkout", ids));
    assertEquals("EPIC_PLATFORM_REQUIRED@initialize", code("logout", "{}"));
  }

  @Test
  public void offerAndAccountAreValidatedBeforeThePlatform() throws Exception {
    assertEquals("INVALID_EPIC_OFFER@offer_validation", code("checkout", "{\"offerId\":\"bad id!\",\"epicAccountId\":\"a\"}"));
    assertEquals("INVALID_EPIC_OFFER@offer_validation", code("prepareCheckout", "{\"epicAccountId\":\"a\"}"));
    assertEquals("INVALID_EPIC_OFFER@offer_validation", code("checkout", "{\"offerId\":\"" + "x".repeat(129) + "\",\"epicAccountId\":\"a\"}"));
    assertEquals("INVALID_EPIC_ACCOUNT@offer_validation", code("checkout", "{\"offerId\":\"o\",\"epicAccountId\":\"a.b\"}"));
    JSONObject diagnostic = app.resolve("EpicStore", "getStatus", "{}").getJSONObject("lastDiagnostic");
    assertEquals("offer_validation", diagnostic.getString("stage"));
    assertEquals("INVALID_EPIC_ACCOUNT", diagnostic.getString("code"));
  }

  @Test
  public void afterDestroyEveryOperationReportsTheDestroyedActivity() throws Exception {
    app.controller.pause();
    app.controller.resume();
    app.destroy();
    assertEquals("EPIC_ACTIVITY_DESTROYED@initialize", code("checkout", "{\"offerId\":\"o\",\"epicAccountId\":\"a\"}"));
    assertEquals("EPIC_ACTIVITY_DESTROYED", app.resolve("EpicStore", "getStatus", "{}").getString("error"));
  }
}
