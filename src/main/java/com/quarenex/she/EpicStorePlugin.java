/*
 * Bridges JavaScript store calls to native payment functions, running at most one request at a
 * time. Each request method hops to the main-thread handler, where begin checks readiness,
 * foreground state and any active request, assigns an increasing request id and arms a 120-second
 * timeout. Native code answers through onNativeResult, which matches the id, clears the shared
 * pending call, id and operation, and resolves the call. Pause and resume stop and restart the
 * tick loop and carry the remaining timeout forward, while destroy fails any pending call and
 * releases the platform.
 */
package com.quarenex.she;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import annotation.CalledByNative;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "EpicStore")
public class EpicStorePlugin extends Plugin {
    /**
     * Budget for one request, counted only while in the foreground; each pause subtracts the time
     * spent since it was last armed.
     */
    private static final long FOREGROUND_TIMEOUT_MS = 120_000L;
    private static final String LOG_TAG = "SheEpicPayment";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Drives the native loop about every 16 ms; the chain reposts itself only while initialized
     * and not destroyed, and pause and destroy remove it.
     */
    private final Runnable tick = () -> {
        nativeTick();
        if (this.initialized && !this.destroyed) main.postDelayed(this.tick, 16L);
    };
    private final Runnable timeout = new PluginActionRunnable(this, 0);

    /**
     * Resolves the waiting call with a timeout failure but leaves activeRequestId and
     * activeOperation set, so getStatus reports busy with operationTimedOut true and begin refuses
     * new work until a matching native result or destroy clears them.
     */
    private void onTimeout() {
        PluginCall call = this.pending;
        if (call == null || this.activeRequestId == 0L) return;
        long requestId = this.activeRequestId;
        this.pending = null;
        fail(call, "EPIC_OPERATION_TIMEOUT", this.activeOperation, requestId, "timeout", "");
    }
    private boolean initialized;
    private boolean destroyed;
    /**
     * Call awaiting a native result; null when idle or once a timeout has already answered it.
     */
    private PluginCall pending;
    /**
     * Starts at 1 so that 0 in activeRequestId can mean no active request.
     */
    private long nextRequestId = 1L;
    private long activeRequestId;
    private String activeOperation = "";
    /**
     * Cleared on pause and set on resume; begin rejects new work while it is false.
     */
    private boolean foreground = true;
    /**
     * elapsedRealtime when the timeout was last armed; with timeoutRemaining it lets a pause carry
     * the unspent budget over.
     */
    private long timeoutStarted;
    private long timeoutRemaining;
    /**
     * Volatile so a diagnostic written on one thread, such as during input validation before
     * posting, is seen by getStatus on the main thread.
     */
    private volatile JSObject lastDiagnostic;

    @PluginMethod
    public void getPlatformConfig(PluginCall call) {
        boolean epic = isEpic();
        JSObject result = new JSObject();
        result.put("platform", "mobile");
        result.put("distributionPlatform", "account");
        result.put("authPlatform", "account");
        result.put("epicSdkIncluded", false);
        result.put("acceptanceOnly", false);
        result.put("gatewayPort", MyClawPlugin.GATEWAY_PORT);
        result.put("platformName", epic ? "Epic Games Store Android" : "Mobile");
        call.resolve(result);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Posted so status is read on the main thread, where the request state is changed.
        main.post(new PluginCallRunnable(this, call, 1));
    }

    @PluginMethod
    public void login(PluginCall call) {
        // interactive defaults to false, while authorizePayment always starts non-interactively.
        boolean interactive = Boolean.TRUE.equals(call.getBoolean("interactive", Boolean.FALSE));
        startPaymentAuthorization(call, interactive);
    }

    @PluginMethod
    public void authorizePayment(PluginCall call) {
        startPaymentAuthorization(call, false);
    }

    @PluginMethod
    public void prepareCheckout(PluginCall call) {
        startCheckoutOperation(call, true);
    }

    @PluginMethod
    public void checkout(PluginCall call) {
        startCheckoutOperation(call, false);
    }

    @PluginMethod
    public void logout(PluginCall call) {
        main.post(new PluginCallRunnable(this, call, 0));
    }

    @Override
    public void handleOnPause() {
        // Lifecycle work is posted rather than run inline, so it runs in order with requests
        // already queued on the main handler.
        main.post(new PluginActionRunnable(this, 1));
    }

    @Override
    public void handleOnResume() {
        main.post(new PluginActionRunnable(this, 3));
    }

    @Override
    public void handleOnDestroy() {
        main.post(new PluginActionRunnable(this, 2));
    }

    /**
     * Static package-private accessors that forward to the private handlers, so code outside this
     * class can trigger them.
     */
    static void invokeTimeout(EpicStorePlugin plugin) {
        plugin.onTimeout();
    }

    static void runPause(EpicStorePlugin plugin) {
        plugin.doPause();
    }

    static void runDestroy(EpicStorePlugin plugin) {
        plugin.handleDestroy();
    }

    static void runResume(EpicStorePlugin plugin) {
        plugin.doResume();
    }

    static void runLogout(EpicStorePlugin plugin, PluginCall call) {
        plugin.doLogout(call);
    }

    static void runGetStatus(EpicStorePlugin plugin, PluginCall call) {
        plugin.doGetStatus(call);
    }

    private void handleDestroy() {
        // destroyed is set first so late native results and later begin calls are refused; the
        // pending call is failed with the id it had, then state is reset and the platform is
        // released only if it had been initialized.
        destroyed = true;
        main.removeCallbacks(tick);
        main.removeCallbacks(timeout);
        if (pending != null) {
            fail(pending, "EPIC_ACTIVITY_DESTROYED", activeOperation, activeRequestId, "lifecycle", "");
            pending = null;
        }
        activeRequestId = 0L;
        activeOperation = "";
        if (initialized) nativeReleasePlatform();
        initialized = false;
    }

    private void doPause() {
        foreground = false;
        main.removeCallbacks(tick);
        main.removeCallbacks(timeout);
        // Example: armed at 10,000 ms elapsed with 120,000 left and paused at 40,000 leaves
        // 90,000; the result is clamped at 0 so it never goes negative.
        if (pending != null && activeRequestId != 0L) timeoutRemaining = Math.max(0, timeoutRemaining - (SystemClock.elapsedRealtime() - timeoutStarted));
        if (initialized) nativeSetApplicationStatus(false);
    }

    private void doResume() {
        foreground = true;
        // Nothing restarts before initialization or after destroy; the tick is removed before
        // posting so repeated resumes keep a single loop.
        if (!initialized || destroyed) return;
        nativeSetApplicationStatus(true);
        main.removeCallbacks(tick);
        main.post(tick);
        // Rearms with what is left, such as the 90,000 ms from the pause example.
        resumeTimeout();
    }

    private void doLogout(PluginCall call) {
        if (!begin(call, "logout")) return;
        // begin has already stored the call and the new id; the answer comes back through
        // onNativeResult.
        nativeLogout(activeRequestId);
    }

    private void doGetStatus(PluginCall call) {
        // initialize is run for its error code; ready is true only when that code is empty, and
        // the account id is read only once initialized.
        String error = initialize();
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("ready", error.isEmpty());
        result.put("provider", "eos-ecom");
        result.put("error", error);
        result.put("busy", activeRequestId != 0L);
        result.put("operation", activeOperation);
        // An active id with no pending call is the state onTimeout leaves behind.
        result.put("operationTimedOut", activeRequestId != 0L && pending == null);
        if (lastDiagnostic != null) result.put("lastDiagnostic", lastDiagnostic);
        if (initialized) result.put("epicAccountId", nativeGetAccountId());
        call.resolve(result);
    }

    private void doPaymentAuthorization(PluginCall call, boolean interactive) {
        if (!begin(call, "authorizePayment")) return;
        nativeAuthorizePayment(activeRequestId, interactive);
    }

    private void doCheckout(PluginCall call, String operation, boolean prepareOnly, String offerId, String accountId) {
        if (!begin(call, operation)) return;
        // prepareOnly picks the native call; both get the id that begin just assigned.
        if (prepareOnly) nativePrepareCheckout(activeRequestId, offerId, accountId);
        else nativeCheckout(activeRequestId, offerId, accountId);
    }

    /**
     * Checks run in order: initialization error, background, then an active request; each failure
     * resolves the call with request id 0 and leaves the state untouched. The initialize code
     * passes through safeNativeCode, which keeps only EOS_ codes, so EPIC_SDK_MISSING is logged
     * with an empty native code.
     */
    private boolean begin(PluginCall call, String operation) {
        String error = initialize();
        if (!error.isEmpty()) {
            fail(call, error, operation, 0L, "initialize", safeNativeCode(error));
            return false;
        }
        if (!foreground) {
            fail(call, "EPIC_ACTIVITY_BACKGROUND", operation, 0L, "lifecycle", "");
            return false;
        }
        if (activeRequestId != 0L) {
            fail(call, "EPIC_OPERATION_IN_PROGRESS", operation, 0L, "begin", "");
            return false;
        }
        pending = call;
        activeOperation = operation;
        long requestId = nextRequestId++;
        activeRequestId = requestId;
        timeoutRemaining = FOREGROUND_TIMEOUT_MS;
        // Maps the operation to its first stage name, so prepareCheckout becomes query_offers;
        // anything not matched, including logout, becomes logout.
        recordDiagnostic("begin", operation, requestId, operation.equals("authorizePayment") ? "authorize" : operation.equals("prepareCheckout") ? "query_offers" : operation.equals("checkout") ? "checkout" : "logout", "", "", true);
        resumeTimeout();
        return true;
    }

    private boolean isEpic() {
        return false;
    }

    private void startCheckoutOperation(PluginCall call, boolean prepareOnly) {
        String operation = prepareOnly ? "prepareCheckout" : "checkout";
        String offerId = call.getString("offerId", "").trim();
        String accountId = call.getString("epicAccountId", "").trim();
        // Validated on the calling thread before posting: after trimming, 1 to 128 letters,
        // digits, underscores or hyphens, so a blank id or one with inner spaces fails.
        if (!offerId.matches("[A-Za-z0-9_-]{1,128}")) {
            fail(call, "INVALID_EPIC_OFFER", operation, 0L, "offer_validation", "");
            return;
        }
        if (!accountId.matches("[A-Za-z0-9_-]{1,128}")) {
            fail(call, "INVALID_EPIC_ACCOUNT", operation, 0L, "offer_validation", "");
            return;
        }
        main.post(() -> doCheckout(call, operation, prepareOnly, offerId, accountId));
    }

    private void startPaymentAuthorization(PluginCall call, boolean interactive) {
        main.post(() -> doPaymentAuthorization(call, interactive));
    }

    /**
     * Every path returns a non-empty code, checked as destroyed first, then platform; callers
     * treat any non-empty code as not ready.
     */
    private String initialize() {
        if (destroyed) return "EPIC_ACTIVITY_DESTROYED";
        if (!isEpic()) return "EPIC_PLATFORM_REQUIRED";
        return "EPIC_SDK_MISSING";
    }

    @CalledByNative
    private void onNativeResult(long requestId, boolean ok, String code, String stage, String nativeCode, String accountId, String idToken, String transactionId) {
        // Results for an older id, or after destroy, are dropped so a late answer cannot resolve a
        // newer call.
        if (destroyed || requestId != activeRequestId) return;
        PluginCall call = pending;
        String operation = activeOperation;
        // Removing the timeout before clearing state keeps onTimeout from firing on a call that is
        // already answered.
        main.removeCallbacks(timeout);
        pending = null;
        activeRequestId = 0L;
        activeOperation = "";
        String safeStage = safeStage(stage);
        String safeLogCode = safeNativeCode(nativeCode);
        recordDiagnostic("result", operation, requestId, safeStage, safeLogCode, code, ok);
        JSObject result = new JSObject();
        result.put("ok", ok);
        result.put("stage", safeStage);
        result.put("nativeCode", safeLogCode);
        // code and error are sent only when code is non-empty; error carries the mapped message.
        if (!code.isEmpty()) {
            result.put("code", code);
            result.put("error", paymentErrorMessage(code));
        }
        if (!accountId.isEmpty()) result.put("epicAccountId", accountId);
        if (!idToken.isEmpty()) result.put("idToken", idToken);
        if (!transactionId.isEmpty()) result.put("transactionId", transactionId);
        // call is null when the timeout already answered, yet the state above is still cleared and
        // the event below can still fire.
        if (call != null) call.resolve(result);
        if (ok && "checkout".equals(operation)) {
            JSObject event = new JSObject();
            event.put("epicAccountId", accountId);
            event.put("transactionId", transactionId);
            // retainUntilConsumed true keeps the event for a listener that registers later.
            notifyListeners("checkoutCompleted", event, true);
        }
    }

    /**
     * Three known codes map to fixed Chinese support messages; any other code is returned
     * unchanged as the message.
     */
    private String paymentErrorMessage(String code) {
        if ("EPIC_PAYMENT_CLIENT_NOT_LINKED".equals(code)) return "商店支付客户端尚未关联应用，请联系支持。";
        if ("EPIC_PAYMENT_CLIENT_INVALID".equals(code)) return "商店支付客户端配置无效，请联系支持。";
        if ("EPIC_PAYMENT_PERMISSION_REQUIRED".equals(code)) return "商店支付权限尚未配置，请联系支持。";
        return code;
    }

    /**
     * Each field is filtered before it is stored or logged: an unlisted operation becomes unknown,
     * a code without an EPIC_, INVALID_EPIC_ or EOS_ prefix becomes empty, and any event other
     * than begin or timeout becomes result. The newest diagnostic replaces the previous one.
     */
    private void recordDiagnostic(String event, String operation, long requestId, String stage, String nativeCode, String code, boolean ok) {
        String safeOperation = "authorizePayment".equals(operation) || "prepareCheckout".equals(operation) || "checkout".equals(operation) || "logout".equals(operation) ? operation : "unknown";
        String safeCode = code != null && code.matches("^(?:EPIC_|INVALID_EPIC_|EOS_)[A-Za-z0-9_]{1,120}$") ? code : "";
        String safeEvent = "begin".equals(event) || "timeout".equals(event) ? event : "result";
        JSObject diagnostic = new JSObject();
        diagnostic.put("event", safeEvent);
        diagnostic.put("operation", safeOperation);
        diagnostic.put("requestId", requestId);
        diagnostic.put("stage", stage);
        diagnostic.put("nativeCode", nativeCode);
        diagnostic.put("code", safeCode);
        diagnostic.put("ok", ok);
        lastDiagnostic = diagnostic;
        Log.i(LOG_TAG, safeEvent + " operation=" + safeOperation + " requestId=" + requestId + " stage=" + stage + " nativeCode=" + nativeCode + " code=" + safeCode + " ok=" + ok);
    }

    /**
     * Always resolves, never rejects, with ok false; the diagnostic event is timeout only when the
     * stage is timeout, as when called from onTimeout.
     */
    private void fail(PluginCall call, String code, String operation, long requestId, String stage, String nativeCode) {
        String safeStage = safeStage(stage);
        String safeLogCode = safeNativeCode(nativeCode);
        recordDiagnostic("timeout".equals(safeStage) ? "timeout" : "result", operation, requestId, safeStage, safeLogCode, code, false);
        JSObject result = new JSObject();
        result.put("ok", false);
        result.put("code", code);
        result.put("error", paymentErrorMessage(code));
        result.put("stage", safeStage);
        result.put("nativeCode", safeLogCode);
        call.resolve(result);
    }

    /**
     * Allow-list for the stage strings placed in results and logs; null or any other value becomes
     * unknown.
     */
    private String safeStage(String stage) {
        if (stage == null) return "unknown";
        switch (stage) {
            case "initialize":
            case "offer_validation":
            case "offer_lookup":
            case "lifecycle":
            case "begin":
            case "query_offers":
            case "authorize":
            case "checkout":
            case "timeout":
            case "logout":
                return stage;
            default:
                return "unknown";
        }
    }

    private String safeNativeCode(String code) {
        // Keeps only EOS_ followed by 1 to 120 letters, digits or underscores, so EPIC_SDK_MISSING
        // becomes empty.
        return code != null && code.matches("EOS_[A-Za-z0-9_]{1,120}") ? code : "";
    }

    private void resumeTimeout() {
        // Arms only for an active request with a waiting call; timeoutStarted is reset so the next
        // pause measures from now, and the old callback is removed so only one stays queued.
        if (pending == null || activeRequestId == 0L) return;
        timeoutStarted = SystemClock.elapsedRealtime();
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, Math.max(0, timeoutRemaining));
    }

    /**
     * JNI entry points; the requestId passed to the asynchronous calls is matched against
     * activeRequestId when onNativeResult arrives.
     */
    private native String nativeInitialize(String modulePath, String productId, String sandboxId, String deploymentId, String clientId, String accountPlatform, String accountToken, String dataDir);
    private native String nativeGetAccountId();
    private native void nativePrepareCheckout(long requestId, String offerId, String accountId);
    private native void nativeAuthorizePayment(long requestId, boolean interactive);
    private native void nativeCheckout(long requestId, String offerId, String epicAccountId);
    private native void nativeSetApplicationStatus(boolean active);
    private native void nativeLogout(long requestId);
    private native void nativeReleasePlatform();
    private native void nativeTick();
}
