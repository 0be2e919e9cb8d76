/*
 * Exposes one JavaScript method that checks an Alipay OAuth authorization URL, wraps it in an
 * alipays launch URI and opens it in the Alipay app. authorizationScheme validates and builds the
 * URI on the calling thread, openAlipay starts the activity on the main thread, and finish
 * resolves the call in every outcome with ok and, on failure, an error code.
 */
package com.quarenex.she;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

@CapacitorPlugin(name = "AlipayWelcome")
public class AlipayWelcomePlugin extends Plugin {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    private static final String ALIPAY_HOST = "openauth.alipay.com";
    private static final String ALIPAY_PATH = "/oauth2/publicAppAuthorize.htm";
    private static final String ALIPAY_APP_ID = "20000067";
    /**
     * Activities are started on the main looper through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void openAuthorization(PluginCall call) {
        try {
            // A missing authorizationUrl becomes an empty string, which has no scheme and is
            // rejected by authorizationScheme.
            String url = authorizationScheme(call.getString("authorizationUrl", ""));
            main.post(() -> openAlipay(url, call));
        } catch (IllegalArgumentException error) {
            finish(call, false, "INVALID_ALIPAY_AUTHORIZATION_URL");
        }
    }

    private void openAlipay(String url, PluginCall call) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Restricting the intent to the Alipay package makes startActivity throw
            // ActivityNotFoundException when that app is absent, instead of letting another app
            // handle the link.
            intent.setPackage(ALIPAY_PACKAGE);
            getActivity().startActivity(intent);
            finish(call, true, "");
        } catch (ActivityNotFoundException error) {
            finish(call, false, "ALIPAY_NOT_INSTALLED");
        } catch (RuntimeException error) {
            finish(call, false, "ALIPAY_OPEN_FAILED");
        }
    }

    /**
     * Always resolves, never rejects, so JavaScript must check ok; error is added only when ok is
     * false.
     */
    private void finish(PluginCall call, boolean ok, String error) {
        JSObject result = new JSObject();
        result.put("ok", ok);
        if (!ok) {
            result.put("error", error);
        }
        call.resolve(result);
    }

    public static String authorizationScheme(String url) {
        // URI.create throws IllegalArgumentException on malformed input, which openAuthorization
        // catches the same way as a failed check.
        URI uri = URI.create(url == null ? "" : url);
        // Accepts only https to the exact host and path, with no user info or fragment and either
        // no port or 443, so an explicit port of 8443 is rejected; the host compares
        // case-insensitively, the path exactly.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !ALIPAY_HOST.equalsIgnoreCase(uri.getHost())
                || uri.getRawUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443
                || !ALIPAY_PATH.equals(uri.getRawPath())
                || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Invalid Alipay authorization URL");
        }
        try {
            // The whole original URL is percent-encoded into the url parameter; UTF-8 is always
            // supported, so the catch below does not normally run.
            return "alipays://platformapi/startapp?appId="
                    + ALIPAY_APP_ID
                    + "&url="
                    + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }
}
