package com.quarenex.she;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "MyClaw")
public class MyClawPlugin extends Plugin {

	/**
	 * Resolved inside the app's native library directory, matched against /proc cmdline to
	 * recognise an inherited gateway, and used in log lines.
	 */
	private static final String BINARY_NAME = "libmyclaw.so";

	/**
	 * The one port used in the generated config, the /ready probe, the raw socket probe and the
	 * pid-file session check.
	 */
	static final int GATEWAY_PORT = 18790;

	private static final String TAG = "MyClaw";

	/**
	 * Capacitity of the log deque and also the upper clamp for the limit accepted by getLogs.
	 */
	private static final int MAX_LOG_LINES = 300;

	/**
	 * How long start, restart and a token change wait for /ready to answer 200 before reporting
	 * ready as false.
	 */
	private static final long GATEWAY_READY_TIMEOUT_MS = 12_000L;

	/**
	 * Guards gatewayProcess, picoChannelSession and phoneControlServer; startGateway holds it for
	 * its whole body, so two starts cannot launch two processes.
	 */
	private final Object processLock = new Object();

	private final Object logLock = new Object();

	/**
	 * Oldest line first; appendLog evicts from the head once MAX_LOG_LINES is reached.
	 */
	private final ArrayDeque<String> logs = new ArrayDeque<>();

	/**
	 * Single worker thread, so queued start, stop, restart and token changes never overlap; it is
	 * shut down in handleOnDestroy.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Source of the random key passphrase and credential key bytes created in ensureSecureSecrets.
	 */
	private final SecureRandom secureRandom = new SecureRandom();
	/**
	 * Replaced on every start and cleared on stop; its token goes to the child through the
	 * environment and is reported as picoToken only while the gateway is ready and alive.
	 */
	private RandomTokenGenerator picoChannelSession;

	/**
	 * The managed child process, or null when none is running or after stopGateway has detached
	 * it.
	 */
	private Process gatewayProcess;

	/**
	 * Incremented once per launch attempt that gets past the secret and directory setup, and
	 * reported as generation in every status result.
	 */
	private long gatewayGeneration;

	/**
	 * Volatile because the executor and the output reader threads write it while other threads
	 * read it; every assignment is a non-null string, so statusResult can call isEmpty on it
	 * directly.
	 */
	private volatile String lastGatewayError = "";
	/**
	 * Either "signed-out" or "account-" followed by 64 hex digits; getMyClawHome refuses any other
	 * value.
	 */
	private volatile String runtimeAccountKey = "signed-out";
	private SecureSecretStore secureSecretStore;
	/**
	 * Created lazily in startGateway and closed in stopGateway; its port and bearer token are
	 * written into the MCP section of the config.
	 */
	private McpHttpServer phoneControlServer;

	/**
	 * Turns a token into a directory-safe scope. A blank token maps to "signed-out"; otherwise the
	 * middle of three dot-separated segments is decoded as JSON and the identity comes from "sub",
	 * then "userUuid" (both prefixed "uuid:"), then "userId" (prefixed "id:"). The SHA-256 of
	 * prefix plus identity is hex-encoded. Example: a payload of {"userId":"42"} hashes "id:42"
	 * into "account-" plus 64 hex digits. The same value under sub or userUuid yields the same
	 * scope.
	 */
	private String accountScopeForToken(String token)
		throws
			NoSuchAlgorithmException,
			JSONException {
		if (token == null || token.trim().isEmpty()) return "signed-out";
		// The -1 limit keeps trailing empty segments, so "a.b." splits into three parts with an
		// empty third and is rejected instead of silently becoming two parts.
		String[] parts = token.trim().split("\\.", -1);
		if (parts.length != 3 || parts[0].isEmpty()
			|| parts[1].isEmpty()
			|| parts[2].isEmpty())
			throw new IllegalArgumentException(
				"Account token has no stable storage identity");
		// A payload that is not valid JSON throws JSONException here, which callers turn into a
		// failed start or token write.
		JSONObject payload = new JSONObject(decodeTokenPayload(parts[1]));
		String identity = SpeechSupport.optTrimmedString("sub", payload);
		String prefix = "uuid:";
		if (identity.isEmpty()) {
			identity = SpeechSupport.optTrimmedString("userUuid", payload);
		}
		if (identity.isEmpty()) {
			prefix = "id:";
			identity = SpeechSupport.optTrimmedString("userId", payload);
		}
		if (identity.isEmpty())
			throw new IllegalArgumentException(
				"Account token has no stable storage identity");
		// A 32-byte digest becomes exactly 64 hex characters, matching the pattern that
		// getMyClawHome accepts.
		byte[] digest = MessageDigest.getInstance("SHA-256")
			.digest((prefix + identity).getBytes(StandardCharsets.UTF_8));
		StringBuilder scope = new StringBuilder("account-");
		// Masking with 0xff keeps negative bytes from being sign-extended, so each byte prints as
		// exactly two digits.
		for (byte value : digest) scope.append(
			String.format(Locale.ROOT, "%02x", value & 0xff));
		return scope.toString();
	}

	/**
	 * Uses the URL-safe alphabet, where '-' and '_' replace '+' and '/'.
	 */
	private static String decodeTokenPayload(String segment) {
		return new String(
			Base64.decode(segment, Base64.URL_SAFE | Base64.NO_WRAP),
			StandardCharsets.UTF_8);
	}

	/**
	 * Drops output from a process that is no longer the current one, so a stopped or replaced run
	 * cannot write into the log of the next run; the comparison is made under processLock.
	 */
	private void appendGatewayLog(Process process, String text) {
		synchronized (processLock) {
			if (process == gatewayProcess) appendLog(text);
		}
	}

	/**
	 * The executor is shut down and the superclass notified even when stopping fails; shutdownNow
	 * interrupts the running task and discards queued plugin calls.
	 */
	@Override
	public void handleOnDestroy() {
		try {
			stopGateway();
		} catch (Exception e) {
			Log.e(TAG, "Unable to stop MyClaw on destroy", e);
		} finally {
			executor.shutdownNow();
			super.handleOnDestroy();
		}
	}

	/**
	 * The automatic start runs on the executor; a failure is recorded in lastGatewayError and the
	 * log instead of being thrown, so a later getStatus can report it.
	 */
	@Override
	public void load() {
		secureSecretStore = new SecureSecretStore(getContext());
		executor.execute(() -> {
			try {
				startGateway();
			} catch (Exception e) {
				lastGatewayError = "Automatic startup failed: " + e.getMessage();
				appendLog(lastGatewayError);
				Log.e(TAG, "Automatic MyClaw startup failed", e);
			}
		});
	}

	/**
	 * Resolves first so the web layer gets its reply before the activity is finished on the UI
	 * thread; with no activity attached it only resolves.
	 */
	@PluginMethod
	public void exitApp(PluginCall call) {
		call.resolve();
		if (getActivity() == null) return;
		getActivity().runOnUiThread(this::finishActivity);
	}

	private void finishActivity() {
		getActivity().finishAndRemoveTask();
	}

	/**
	 * alreadyRunning is read before startGateway because startGateway returns early when the
	 * process is alive, and the caller needs to know whether this call launched it.
	 */
	@PluginMethod
	public void start(PluginCall call) {
		executor.execute(() -> {
			try {
				boolean alreadyRunning = isProcessAlive();
				startGateway();
				call.resolve(
					statusResult(waitForGateway(GATEWAY_READY_TIMEOUT_MS), alreadyRunning));
			} catch (Exception e) {
				// A null exception message falls back to the error code, so lastGatewayError stays
				// non-null.
				lastGatewayError = e.getMessage() == null
					? "MYCLAW_START_FAILED"
					: e.getMessage();
				reject(call, "MYCLAW_START_FAILED", e);
			}
		});
	}

	/**
	 * Reports ready as false without probing, since the managed process has just been stopped.
	 */
	@PluginMethod
	public void stop(PluginCall call) {
		executor.execute(() -> {
			try {
				stopGateway();
				// Reached only when the process exited within two seconds or none was running;
				// otherwise stopGateway throws and the call is rejected.
				call.resolve(statusResult(false, false));
			} catch (Exception e) {
				reject(call, "MYCLAW_STOP_FAILED", e);
			}
		});
	}

	/**
	 * Stops and starts on the executor; the error message is kept in lastGatewayError for later
	 * status calls.
	 */
	@PluginMethod
	public void restart(PluginCall call) {
		executor.execute(() -> {
			try {
				call.resolve(restartGateway());
			} catch (Exception e) {
				lastGatewayError = e.getMessage() == null
					? "MYCLAW_RESTART_FAILED"
					: e.getMessage();
				reject(call, "MYCLAW_RESTART_FAILED", e);
			}
		});
	}

	/**
	 * Probes /ready live; the alreadyRunning slot is filled with whether the managed process is
	 * alive.
	 */
	@PluginMethod
	public void getStatus(PluginCall call) {
		executor.execute(() -> call.resolve(statusResult(isGatewayReady(), isProcessAlive())));
	}

	/**
	 * Each listed field must be present in the manifest, otherwise copyRuntimeField throws and the
	 * whole call is rejected with RUNTIME_MANIFEST_INVALID.
	 */
	@PluginMethod
	public void getRuntimeVersion(PluginCall call) {
		executor.execute(() -> {
			try {
				JSONObject manifest = readRuntimeManifest();
				JSObject result = new JSObject();
				result.put("ok", true);
				copyRuntimeField(manifest, result, "schemaVersion");
				copyRuntimeField(manifest, result, "sheVersion");
				copyRuntimeField(manifest, result, "frontendCommit");
				copyRuntimeField(manifest, result, "picoclawCommit");
				copyRuntimeField(manifest, result, "picoclawVersion");
				copyRuntimeField(manifest, result, "picoclawSourceRef");
				copyRuntimeField(manifest, result, "picoclawSourceHash");
				copyRuntimeField(manifest, result, "picoclawSourceDirty");
				copyRuntimeField(manifest, result, "sherpaVersion");
				copyRuntimeField(manifest, result, "speechCoreVersion");
				copyRuntimeField(manifest, result, "protocolVersion");
				copyRuntimeField(manifest, result, "platform");
				copyRuntimeField(manifest, result, "ui");
				copyRuntimeField(manifest, result, "models");
				copyRuntimeField(manifest, result, "artifacts");
				call.resolve(result);
			} catch (Exception e) {
				reject(call, "RUNTIME_MANIFEST_INVALID", e);
			}
		});
	}

	/**
	 * Same manifest validation as getRuntimeVersion, returning only the protocol, platform and
	 * capabilities fields.
	 */
	@PluginMethod
	public void getRuntimeCapabilities(PluginCall call) {
		executor.execute(() -> {
			try {
				JSONObject manifest = readRuntimeManifest();
				JSObject result = new JSObject();
				result.put("ok", true);
				copyRuntimeField(manifest, result, "protocolVersion");
				copyRuntimeField(manifest, result, "platform");
				copyRuntimeField(manifest, result, "capabilities");
				call.resolve(result);
			} catch (Exception e) {
				reject(call, "RUNTIME_MANIFEST_INVALID", e);
			}
		});
	}

	/**
	 * Goes through readAuthToken, so this read can also migrate the legacy token file and create
	 * missing secrets.
	 */
	@PluginMethod
	public void getAuthToken(PluginCall call) {
		executor.execute(() -> {
			try {
				JSObject result = new JSObject();
				result.put("ok", true);
				result.put("token", readAuthToken());
				call.resolve(result);
			} catch (Exception e) {
				reject(call, "MYCLAW_TOKEN_READ_FAILED", e);
			}
		});
	}

	/**
	 * Computes the new scope before touching any state, so a malformed token is rejected without
	 * stopping the gateway or writing anything. The gateway is stopped when either the token or
	 * the account changes, and started again only if it was running before. Example: running, same
	 * account, new token gives stop, write, start and a wait for ready; not running gives a write
	 * only, with ready true.
	 */
	@PluginMethod
	public void setAuthToken(PluginCall call) {
		executor.execute(() -> {
			try {
				String token = call.getString("token", "");
				token = token == null ? "" : token.trim();
				// Compared with the trimmed stored token; an empty argument clears the token and
				// maps to the "signed-out" scope.
				boolean sameToken = token.equals(readAuthToken());
				String accountScope = accountScopeForToken(token);
				boolean sameAccount = accountScope.equals(runtimeAccountKey);
				boolean running = isProcessAlive();
				// stopGateway throws if the old process does not exit in two seconds, which aborts
				// the call before the new token is written.
				if (!sameToken || !sameAccount) stopGateway();
				writeAuthToken(token);
				// Switched here so the status built below and any restart use the new account's
				// home directory.
				runtimeAccountKey = accountScope;
				// On an account switch the previous account's error and log lines are dropped so
				// they are not shown under the new account.
				if (!sameAccount) {
					lastGatewayError = "";
					synchronized (logLock) {
						logs.clear();
					}
				}
				boolean restarted = running && (!sameToken || !sameAccount);
				boolean ready;
				if (restarted) {
					startGateway();
					ready = waitForGateway(GATEWAY_READY_TIMEOUT_MS);
				} else {
					ready = true;
				}
				JSObject result = new JSObject();
				result.put("ok", true);
				result.put("restarted", restarted);
				result.put("ready", ready);
				// The alreadyRunning slot carries whether the gateway was running before this
				// call.
				result.put("gateway", statusResult(isGatewayReady(), running));
				call.resolve(result);
			} catch (Exception e) {
				reject(call, "MYCLAW_TOKEN_WRITE_FAILED", e);
			}
		});
	}

	/**
	 * Runs on the calling thread, not the executor. The limit defaults to 200 and is clamped to
	 * 1..MAX_LOG_LINES, so 0 becomes 1 and 1000 becomes 300; the newest limit lines are returned
	 * oldest first.
	 */
	@PluginMethod
	public void getLogs(PluginCall call) {
		int limit = Math.max(
			1,
			Math.min(MAX_LOG_LINES, call.getInt("limit", 200)));
		JSONArray lines = new JSArray();
		synchronized (logLock) {
			// Copies the deque under the lock so indexing does not race with appendLog.
			ArrayList<String> snapshot = new ArrayList<>(logs);
			for (int i = Math.max(0, snapshot.size() - limit); i < snapshot.size(); ++i)
				lines.put(snapshot.get(i));
		}
		JSObject result = new JSObject();
		result.put("ok", true);
		result.put("logs", lines);
		call.resolve(result);
	}

	/**
	 * Clears only the in-memory log; logcat output is left as it is.
	 */
	@PluginMethod
	public void clearLogs(PluginCall call) {
		synchronized (logLock) {
			logs.clear();
		}
		JSObject result = new JSObject();
		result.put("ok", true);
		call.resolve(result);
	}

	/**
	 * Validation failures and request errors are resolved with an ok:false object rather than
	 * rejected, so the web layer always receives a JSON payload.
	 */
	@PluginMethod
	public void gatewayRequest(PluginCall call) {
		final String path = call.getString("path", "").trim();
		final String method = call.getString("method", "GET").trim().toUpperCase();
		final Integer requestedTimeout = call.getInt("timeoutMs", 10_000);
		// Clamped to 1..180 seconds with a 10-second default; for example 500 becomes 1000 and
		// 300000 becomes 180000.
		final int timeoutMs = Math.max(
			1_000,
			Math.min(requestedTimeout != null ? requestedTimeout : 10_000, 180_000));
		executor.execute(() -> {
			try {
				if (!isAllowedGatewayPath(path)) {
					call.resolve(
						gatewayError(
							"GATEWAY_PATH_INVALID",
							new IllegalArgumentException("Gateway path is not allowed.")));
				} else if (
					!"GET".equals(method)
						&& !"POST".equals(method)
						&& !"PUT".equals(method)
						&& !"DELETE".equals(method)) {
					call.resolve(
						gatewayError(
							"GATEWAY_METHOD_INVALID",
							new IllegalArgumentException("Gateway method is not allowed.")));
				} else {
					JSONObject body = null;
					// A body is sent only for POST, PUT and DELETE; with GET a supplied body is
					// ignored.
					if (!"GET".equals(method) && call.getData().has("body")) {
						// A JSONObject is used as is, JSON null means no body, and anything else
						// is parsed from its string form, so a JSON text string also works.
						Object value = call.getData().get("body");
						body = value instanceof JSONObject
							? (JSONObject) value
							: value == null || value == JSONObject.NULL
							? null
							: new JSONObject(value.toString());
					}
					call.resolve(requestGatewayJson(path, method, body, timeoutMs));
				}
			} catch (Exception e) {
				// Any failure here, including an unparsable body or an invalid gateway session, is
				// reported as PICOCLAW_UNAVAILABLE, which gatewayError marks as retryable.
				call.resolve(gatewayError("PICOCLAW_UNAVAILABLE", e));
			}
		});
	}

	/**
	 * Line-based removal of named top-level YAML keys, without parsing YAML. A key line has zero
	 * indent and is exactly "name:" or starts with "name: "; it and the following blank or
	 * indented lines are dropped until the next unindented non-blank line. Example: "a:
	 * 1\nproviders:\n  x: y\n\nb: 2" becomes "a: 1\nb: 2". CRLF line endings in the kept lines
	 * come out as LF.
	 */
	private String removeYamlTopLevelSections(
		String input,
		List<String> sections) {
		// The -1 limit keeps a trailing empty element, so a final newline is preserved when the
		// last section is kept.
		String[] lines = input.split(
			"\\r?\\n", -1);
		StringBuilder output =
			new StringBuilder(input.length());
		boolean skipping = false;
		boolean changed = false;
		for (int i = 0; i < lines.length; ++i) {
			String line = lines[i];
			String trimmed = line.trim();
			// Leading tabs count as indentation too, because any Character.isWhitespace character
			// is counted.
			int indent = 0;
			while (indent < line.length()
				&& Character.isWhitespace(line.charAt(indent)))
				indent += 1;
			// While skipping, only an unindented non-blank line ends the section, and that line is
			// then checked as a possible new section itself.
			if (skipping) {
				if (trimmed.isEmpty() || indent > 0)
					continue;
				skipping = false;
			}
			if (indent == 0 && sections.stream()
				.anyMatch(section ->
					trimmed.equals(section + ":")
						|| trimmed.startsWith(section + ": "))) {
				skipping = true;
				changed = true;
				continue;
			}
			output.append(line);
			// Newlines go only between lines, so the output has no extra newline at the end.
			if (i < lines.length - 1) output.append('\n');
		}
		// Returns the original string when nothing was removed, so the caller's equality check
		// skips a needless rewrite.
		return changed ? output.toString() : input;
	}

	/**
	 * Runs at the end of ensureConfig on each start; .security.yml in the account home is
	 * rewritten only when a model_list or providers section was actually removed.
	 */
	private void sanitizeSecurityModelOverrides()
		throws
			IOException {
		File securityFile =
			new File(
				getMyClawHome(),
				".security.yml");
		if (!securityFile.isFile()) return;
		String input =
			readUtf8(securityFile);
		String output =
			removeYamlTopLevelSections(
				input,
				Arrays.asList(
					"model_list",
					"providers"));
		if (!input.equals(output)) {
			writeUtf8Atomically(
				securityFile,
				output);
			appendLog(
				"Removed obsolete model/provider overrides"
					+ " from the security overlay");
		}
	}

	/**
	 * Carries one phone tool call onto the handler passed in by callPhoneTool and completes the
	 * future with the result or the thrown exception.
	 */
	private static final class PhoneControlRunnable implements Runnable {
		private final Context context;
		private final String name;
		private final JSONObject arguments;
		private final CompletableFuture<JSONObject> future;

		private PhoneControlRunnable(Context context, String name,
			JSONObject arguments, CompletableFuture<JSONObject> future) {
			this.context = context;
			this.name = name;
			this.arguments = arguments;
			this.future = future;
		}

		/**
		 * Every exception is routed into the future, so the waiting thread always sees either a
		 * value or an ExecutionException unless its wait times out first.
		 */
		@Override
		public void run() {
			try {
				future.complete(PhoneControlService.callTool(
					context, name, arguments));
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		}
	}

	/**
	 * Fills a new array of the given size from the shared SecureRandom.
	 */
	private byte[] randomBytes(int size) {
		byte[] buffer = new byte[size];
		secureRandom.nextBytes(buffer);
		return buffer;
	}

	/**
	 * URL-safe, unpadded and single-line, so 32 bytes give 43 characters.
	 */
	private String randomBase64Url(int size) {
		return Base64.encodeToString(randomBytes(size),
			Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * If stopGateway throws, no start is attempted; the result always reports alreadyRunning as
	 * false because a fresh process was launched.
	 */
	private JSObject restartGateway()
		throws
			IOException,
			InterruptedException,
			URISyntaxException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			KeyStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			UnrecoverableEntryException,
			CertificateException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException,
			JSONException {
		stopGateway();
		startGateway();
		return statusResult(
			waitForGateway(GATEWAY_READY_TIMEOUT_MS),
			false);
	}

	/**
	 * Used as the phone-control server's tool handler. phone_status is answered directly on the
	 * calling thread; every other tool is posted to PhoneControlService.mainHandler and awaited
	 * for up to six seconds.
	 */
	private JSONObject callPhoneTool(
		String name,
		JSONObject arguments)
		throws
			InterruptedException,
			JSONException {
		Context context = getContext();
		if (name.equals("phone_status")) {
			return PhoneControlService.status(context);
		}
		CompletableFuture<JSONObject> future =
			new CompletableFuture<>();
		PhoneControlService.mainHandler.post(
			new PhoneControlRunnable(
				context,
				name,
				arguments,
				future));
		try {
			// A tool failure comes back wrapped in ExecutionException and is rethrown with the
			// cause's message.
			return future.get(6,
				TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw new IllegalStateException(
				e.getCause().getMessage());
		} catch (TimeoutException e) {
			// cancel(false) does not interrupt the posted work; if it still runs later, its
			// completion has no effect on the already cancelled future.
			future.cancel(false);
			throw new IllegalStateException(
				"PHONE_CONTROL_TIMED_OUT_REOBSERVE");
		}
	}

	/**
	 * Does nothing when the managed process is alive. The order matters: the account scope comes
	 * first because every later path depends on it; picoChannelSession must exist before
	 * processBuilder reads it; phoneControlServer must exist before ensureConfig writes its port
	 * and token.
	 */
	private void startGateway()
		throws
			IOException,
			InterruptedException,
			URISyntaxException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			KeyStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			UnrecoverableEntryException,
			CertificateException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException,
			JSONException {
		synchronized (processLock) {
			if (isAlive(gatewayProcess)) {
				return;
			}
			// Re-derived from the stored token on every start, which also runs secret migration
			// through readAuthToken.
			runtimeAccountKey =
				accountScopeForToken(
					readAuthToken());
			// Anything accepting connections on the gateway port is treated as an inherited
			// gateway; stopInheritedGateway throws if it cannot identify and kill it, which aborts
			// this start.
			if (canConnectToGateway()) {
				stopInheritedGateway();
			}
			File staleSession =
				new File(
					getMyClawHome(),
					".picoclaw.pid");
			// Removed after the inherited check because stopInheritedGateway reads this same file;
			// failing to delete it is only logged.
			if (staleSession.isFile()) {
				if (staleSession.delete()) {
					appendLog(
						"Removed stale .picoclaw.pid before gateway startup");
				} else {
					appendLog(
						"Unable to remove stale .picoclaw.pid"
							+ " before gateway startup");
				}
			}
			File binary =
				getBinaryFile();
			if (!binary.isFile()) {
				throw new IllegalStateException(
					"Bundled MyClaw runtime is missing: "
						+ binary);
			}
			// setExecutable(true, true) grants execute permission to the owner only.
			if (!binary.canExecute()
				&& !binary.setExecutable(
					true,
					true)) {
				throw new IllegalStateException(
					"Bundled MyClaw runtime is not executable: "
						+ binary);
			}
			ensureSecureSecrets();
			ensureRuntimeLayout();
			// A new token per start means a picoToken handed out for an earlier run stops being
			// reported.
			picoChannelSession =
				new RandomTokenGenerator();
			++gatewayGeneration;
			// Reused when a start follows a crash without a stop, and recreated after stopGateway
			// has closed it.
			if (phoneControlServer == null) {
				phoneControlServer =
					new McpHttpServer(
						(name, arguments) ->
							callPhoneTool(name, arguments));
			}
			ensureConfig();
			gatewayProcess =
				processBuilder(
					binary,
					Arrays.asList(
						"gateway",
						"--host",
						"127.0.0.1"))
					.start();
			// Cleared only after the launch succeeds, so an earlier failure leaves the previous
			// error visible.
			lastGatewayError = "";
			appendLog("Started " + BINARY_NAME);
			// stdout and stderr are merged, and reading them continuously keeps the child from
			// blocking on a full pipe.
			drainOutput(
				gatewayProcess);
		}
	}

	/**
	 * A daemon thread, so an open reader never keeps the runtime alive on shutdown.
	 */
	private void drainOutput(
		Process process) {
		Thread reader =
			new Thread(
				() ->
					readGatewayOutput(
						process),
				"myclaw-output");
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Reads lines until end of stream, then waits for the exit code. After stopGateway has
	 * detached a process, its exit is neither logged nor stored as an error. A crash of the
	 * current process with code 1 leaves lastGatewayError as "libmyclaw.so exited with code 1".
	 */
	private void readGatewayOutput(
		Process process) {
		try (BufferedReader reader =
			new BufferedReader(new InputStreamReader(
				process.getInputStream(),
				StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				appendGatewayLog(
					process,
					line);
			}
		} catch (Exception e) {
			appendGatewayLog(
				process,
				"Log reader stopped: "
					+ e.getMessage());
		} finally {
			try {
				// Only reached after the output stream closes, which normally happens when the
				// process exits.
				int code = process.waitFor();
				String message =
					BINARY_NAME
						+ " exited with code "
						+ code;
				// The "is current" check and the error write happen under one lock, so a start
				// that swaps in a new process cannot interleave; appendGatewayLog takes the same
				// lock again, which is allowed because Java monitors are reentrant.
				synchronized (
					processLock) {
					appendGatewayLog(
						process,
						message);
					if (code != 0
						&& process
						== gatewayProcess) {
						lastGatewayError =
							message;
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread()
					.interrupt();
				appendGatewayLog(
					process,
					"Interrupted while waiting for "
						+ BINARY_NAME
						+ " to exit");
			}
		}
	}

	/**
	 * Detaches the process and closes the phone-control server under the lock, then destroys and
	 * waits outside the lock so other callers are not blocked for the two-second wait. The server
	 * and session are cleared even when no process is running.
	 */
	private void stopGateway() {
		final Process process;
		synchronized (processLock) {
			process = gatewayProcess;
			gatewayProcess = null;
			picoChannelSession = null;
			if (phoneControlServer != null) {
				phoneControlServer.close();
				phoneControlServer = null;
			}
		}
		if (process == null) {
			return;
		}
		// Process.destroy sends a termination request; waitForExit then polls for up to two
		// seconds.
		process.destroy();
		if (waitForExit(process, 2_000L)) {
			appendLog("Stopped " + BINARY_NAME);
			return;
		}
		// The handle is put back so isProcessAlive still reports true and a later stop can try
		// again; the cleared session and server are not restored.
		synchronized (processLock) {
			gatewayProcess = process;
		}
		throw new IllegalStateException(
			"Unable to stop the previous account runtime");
	}

	/**
	 * The pid file is looked up in the account home first, then under files/quarenex. The kill goes
	 * ahead only for a positive pid that is not this app's own and whose /proc cmdline names the
	 * bundled binary (NUL separators become spaces). The port is then polled every 50 ms for up to
	 * two seconds.
	 */
	private void stopInheritedGateway()
		throws
			IOException,
			InterruptedException,
			JSONException {
		// Prefers the current account's pid file and falls back to the shared quarenex directory
		// under the runtime root.
		File session =
			new File(
			getMyClawHome(),
			".picoclaw.pid");
		if (!session.isFile()) {
			session = new File(
				new File(
					getRuntimeRoot(),
					"quarenex"),
				".picoclaw.pid");
		}
		// A missing or blank pid file yields an empty object, so pid defaults to 0 and the port is
		// reported as held by an unmanaged process.
		JSONObject metadata =
			readJsonObject(session);
		int pid =
			metadata.optInt("pid", 0);
		if (pid <= 0
			|| pid == android.os.Process.myPid()) {
			throw new IllegalStateException(
				"Gateway port is occupied by an unmanaged process.");
		}
		File cmdline =
			new File(
				"/proc/"
					+ pid
					+ "/cmdline");
		// An empty command line, for example when the pid no longer exists, never contains the
		// binary name and is refused.
		String commandLine =
			cmdline.isFile()
				? readUtf8(cmdline)
					.replace('\0', ' ')
				: "";
		if (!commandLine.contains(
			BINARY_NAME)) {
			throw new IllegalStateException(
				"Gateway port belongs to an unrecognized process.");
		}
		appendLog(
			"Replacing inherited MyClaw gateway PID "
				+ pid
				+ " with the managed fixed route");
		// Process.killProcess sends SIGKILL.
		android.os.Process.killProcess(pid);
		long deadline =
			System.currentTimeMillis()
				+ 2_000L;
		while (System.currentTimeMillis()
			< deadline
			&& canConnectToGateway()) {
			Thread.sleep(50L);
		}
		if (canConnectToGateway()) {
			throw new IllegalStateException(
				"Unable to stop the inherited MyClaw gateway.");
		}
		// The pid file is removed only if it still names the killed pid, so a file rewritten in
		// the meantime is kept.
		if (session.isFile()
			&& readJsonObject(session)
				.optInt("pid", 0) == pid
			&& !session.delete()) {
			throw new IllegalStateException(
				"Unable to remove the inherited MyClaw gateway session.");
		}
	}

	/**
	 * Polls every 50 ms until the deadline; an interrupt restores the thread's flag and returns
	 * false.
	 */
	private boolean waitForExit(
		Process process,
		long timeoutMs) {
		long deadline =
			System.currentTimeMillis()
				+ timeoutMs;
		while (System.currentTimeMillis()
			< deadline) {
			if (!isAlive(process)) {
				return true;
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				Thread.currentThread()
					.interrupt();
				return false;
			}
		}
		// One final check after the deadline, so a process that exits during the last sleep still
		// counts as stopped.
		return !isAlive(process);
	}

	/**
	 * Polls /ready about every 150 ms plus the probe time. It returns false as soon as the managed
	 * process is dead, so a crash or a missing process does not wait out the whole timeout.
	 */
	private boolean waitForGateway(
		long timeoutMs) {
		long deadline =
			System.currentTimeMillis()
				+ timeoutMs;
		while (System.currentTimeMillis()
			< deadline) {
			if (isGatewayReady()) {
				return true;
			}
			if (!isProcessAlive()) {
				return false;
			}
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				Thread.currentThread()
					.interrupt();
				return false;
			}
		}
		return isGatewayReady();
	}

	/**
	 * GET /ready with 400 ms connect and read timeouts; only HTTP 200 counts, and any exception
	 * counts as not ready.
	 */
	private boolean isGatewayReady() {
		HttpURLConnection connection =
			null;
		try {
			connection =
				(HttpURLConnection)
					new URL(
						"http",
						"127.0.0.1",
						GATEWAY_PORT,
						"/ready")
						.openConnection();
			connection
				.setRequestMethod("GET");
			connection
				.setConnectTimeout(400);
			connection
				.setReadTimeout(400);
			// Caching is disabled so each probe reaches the gateway.
			connection.setUseCaches(false);
			return connection
				.getResponseCode()
				== HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A plain TCP connect with a 250 ms timeout; true whenever anything at all is listening on the
	 * port.
	 */
	private boolean canConnectToGateway() {
		try {
			try (Socket socket = new Socket()) {
				socket.connect(
					new InetSocketAddress(
						"127.0.0.1",
						GATEWAY_PORT),
					250);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isProcessAlive() {
		synchronized (processLock) {
			return isAlive(gatewayProcess);
		}
	}

	/**
	 * Process.exitValue throws IllegalThreadStateException while the process is still running,
	 * which is used here as the liveness test.
	 */
	private static boolean isAlive(
		Process process) {
		if (process == null) {
			return false;
		}
		try {
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}

	/**
	 * Builds the status object every lifecycle call returns. running is true when the process is
	 * alive or /ready answers, and gateway_status is "running" when ready, "starting" when running
	 * but not ready, otherwise "stopped". Example: a live process whose /ready fails gives ok
	 * false, health 503 and "starting". A manifest failure is reported as runtimeManifestError
	 * instead of failing the call.
	 */
	private JSObject statusResult(
		boolean ready,
		boolean alreadyRunning) {
		boolean processRunning =
			isProcessAlive();
		boolean running =
			processRunning || ready;
		JSObject ports =
			new JSObject();
		ports.put("gateway18790", ready);
		JSObject endpoint =
			new JSObject();
		endpoint.put(
			"host", "127.0.0.1");
		endpoint.put(
			"port", GATEWAY_PORT);
		JSObject health =
			new JSObject();
		health.put(
			"status",
			ready ? 200 : 503);
		JSObject result =
			new JSObject();
		result.put("ok", ready);
		result.put(
			"name", "myclaw");
		result.put(
			"binary", BINARY_NAME);
		result.put(
			"running", running);
		result.put(
			"processRunning",
			processRunning);
		// The pid comes from the pid file and is read only while the managed process is alive;
		// read errors just leave pid out.
		if (processRunning) {
			try {
				JSONObject session =
					readJsonObject(
						new File(
							getMyClawHome(),
							".picoclaw.pid"));
				int pid =
					session.optInt("pid", 0);
				if (pid > 0) {
					result.put("pid", pid);
				}
			} catch (Exception ignored) {
			}
		}
		result.put("ready", ready);
		result.put("health", health);
		result.put("endpoint", endpoint);
		result.put(
			"generation",
			gatewayGeneration);
		// The token is exposed only while ready, alive and with a session set, checked together
		// under the lock.
		synchronized (processLock) {
			if (ready
				&& isAlive(gatewayProcess)
				&& picoChannelSession != null) {
				result.put(
					"picoToken",
					picoChannelSession.token);
			}
		}
		// Tells whether config.json already exists in the current account home.
		result.put(
			"fixedRouteConfigured",
			getConfigFile().isFile());
		// A failure to read the token is reported as not configured instead of failing the status
		// call.
		try {
			result.put(
				"accountAuthConfigured",
				!readAuthToken().isEmpty());
		} catch (Exception e) {
			result.put(
				"accountAuthConfigured",
				false);
		}
		result.put(
			"alreadyRunning",
			alreadyRunning);
		result.put(
			"gateway_status",
			ready
				? "running"
				: running
				? "starting"
				: "stopped");
		result.put("ports", ports);
		result.put(
			"home",
			getMyClawHome().getAbsolutePath());
		result.put(
			"runtimeRoot",
			getRuntimeRoot()
				.getAbsolutePath());
		result.put(
			"configPath",
			getConfigFile()
				.getAbsolutePath());
		result.put(
			"lastGatewayError",
			lastGatewayError);
		// error appears only when the gateway is not ready, even if lastGatewayError is set.
		if (!ready
			&& !lastGatewayError.isEmpty()) {
			result.put(
				"error",
				lastGatewayError);
		}
		// The last five log lines, oldest first, copied under logLock.
		JSONArray recentLogs =
			new JSArray();
		synchronized (logLock) {
			ArrayList<String> snapshot =
				new ArrayList<>(logs);
			int first =
				Math.max(
					0,
					snapshot.size() - 5);
			for (int i = first;
				i < snapshot.size();
				++i) {
				recentLogs.put(
					snapshot.get(i));
			}
		}
		result.put("logTail", recentLogs);
		// Only three manifest fields are copied into status; manifest validation errors go to
		// runtimeManifestError.
		try {
			JSONObject manifest =
				readRuntimeManifest();
			result.put(
				"picoclawCommit",
				manifest.optString(
					"picoclawCommit",
					""));
			result.put(
				"picoclawSourceHash",
				manifest.optString(
					"picoclawSourceHash",
					""));
			result.put(
				"protocolVersion",
				manifest.optInt(
					"protocolVersion",
					0));
		} catch (Exception e) {
			result.put(
				"runtimeManifestError",
				e.getMessage());
		}
		return result;
	}

	/**
	 * The app's internal files directory, shared by all accounts and used as HOME for the child.
	 */
	private File getRuntimeRoot() {
		return getContext().getFilesDir();
	}

	/**
	 * The scope is re-checked here because every per-account path is built from it. Only
	 * "signed-out" or "account-" plus 64 lowercase hex characters are accepted, so the directory
	 * is always a single child of quarenex-accounts.
	 */
	private File getMyClawHome() {
		// Reads the volatile key once so the check and the path use the same value.
		File root = getRuntimeRoot();
		String scope = runtimeAccountKey;
		if (!"signed-out".equals(scope)
			&& !scope.matches(
				"account-[0-9a-f]{64}"))
			throw new IllegalArgumentException(
				"Invalid runtime account directory");
		return new File(new File(root,
			"quarenex-accounts"), scope);
	}

	/**
	 * config.json inside the current account home.
	 */
	private File getConfigFile() {
		return new File(
			getMyClawHome(),
			"config.json");
	}

	/**
	 * Creates the runtime root, the account home, its workspace and the .security directory; mkdir
	 * throws if one cannot be created.
	 */
	private void ensureRuntimeLayout() {
		mkdir(getRuntimeRoot());
		mkdir(getMyClawHome());
		mkdir(
			new File(
				getMyClawHome(),
				"workspace"));
		mkdir(
			getCredentialKeyFile()
				.getParentFile());
	}

	/**
	 * Migrates the token from the legacy plaintext file under files/she into the secret store,
	 * creates a random key passphrase and credential key when missing or blank, and makes the
	 * account's credential key file match the stored key.
	 */
	private void ensureSecureSecrets()
		throws
			IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			KeyStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			UnrecoverableEntryException,
			CertificateException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		// Covers callers that run before load has created the store.
		if (secureSecretStore == null) {
			secureSecretStore =
				new SecureSecretStore(getContext());
		}
		File authTokenFile =
			getAuthTokenFile();
		String authToken =
			secureSecretStore.getSecret(
				"account.auth-token");
		// Parsed as (store has a non-blank token) OR (no legacy file). The else branch therefore
		// runs only when the store value is null or blank and the legacy file exists; that is the
		// migration case.
		if (authToken != null
			&& !authToken.trim().isEmpty()
			|| !authTokenFile.isFile()) {
			// With a stored value present, a leftover legacy file is deleted without being read,
			// even if it differs.
			if (authToken != null
				&& authTokenFile.exists()
				&& !authTokenFile.delete()) {
				throw new IllegalStateException(
					"Unable to remove stale legacy MyClaw auth token");
			}
		} else {
			// A legacy file holding only whitespace is deleted without storing anything.
			String legacy =
				readUtf8(authTokenFile)
					.trim();
			if (!legacy.isEmpty()) {
				secureSecretStore.putSecret(
					"account.auth-token",
					legacy);
				// The stored value is read back before the file is deleted, so the file is kept
				// when the store did not persist the token.
				if (!legacy.equals(
					secureSecretStore.getSecret(
						"account.auth-token"))) {
					throw new IllegalStateException(
						"Legacy auth token migration verification failed");
				}
			}
			if (!authTokenFile.delete()) {
				throw new IllegalStateException(
					"Unable to remove legacy MyClaw auth token");
			}
		}
		String keyPassphrase =
			secureSecretStore.getSecret(
				"picoclaw.key-passphrase");
		if (keyPassphrase == null
			|| keyPassphrase.trim().isEmpty()) {
			secureSecretStore.putSecret(
				"picoclaw.key-passphrase",
				randomBase64Url(32));
		}
		String credentialKey =
			secureSecretStore.getSecret(
				"picoclaw.credential-key");
		if (credentialKey == null
			|| credentialKey.trim().isEmpty()) {
			// Standard Base64 here, unlike the URL-safe passphrase, because it is decoded with the
			// same flags just below.
			credentialKey =
				Base64.encodeToString(
					randomBytes(32),
					Base64.NO_WRAP);
			secureSecretStore.putSecret(
				"picoclaw.credential-key",
				credentialKey);
		}
		File credentialKeyFile =
			getCredentialKeyFile();
		// Compares decoded bytes, so the key file is rewritten only when it is missing or differs
		// from the stored key.
		byte[] expected =
			Base64.decode(
				credentialKey,
				Base64.NO_WRAP);
		if (!credentialKeyFile.isFile()
			|| !Arrays.equals(
				expected,
				readBytes(
					credentialKeyFile))) {
			mkdir(credentialKeyFile
				.getParentFile());
			writeBytesAtomically(
				credentialKeyFile,
				expected);
			// Clears read access for everyone, then grants it back to the owner only; the boolean
			// results are not checked.
			credentialKeyFile.setReadable(
				false,
				false);
			credentialKeyFile.setReadable(
				true,
				true);
			credentialKeyFile.setWritable(
				true,
				true);
		}
	}

	/**
	 * Shared by all accounts: it sits under the runtime root, not the account home.
	 */
	private File getAuthTokenFile() {
		return new File(
			new File(
				getRuntimeRoot(),
				"she"),
			"quarenex-auth-token");
	}

	/**
	 * Lives in the account home, so it moves whenever runtimeAccountKey changes.
	 */
	private File getCredentialKeyFile() {
		return new File(
			new File(
				getMyClawHome(),
				".security"),
			"she-credential-key-v1");
	}

	/**
	 * Runs ensureSecureSecrets before each read, so a read can also migrate, create secrets and
	 * write the credential key file; returns the trimmed token, or "" when none is stored.
	 */
	private String readAuthToken()
		throws
			IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			KeyStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			UnrecoverableEntryException,
			CertificateException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		ensureSecureSecrets();
		String token =
			secureSecretStore.getSecret(
				"account.auth-token");
		return token == null
			? ""
			: token.trim();
	}

	/**
	 * Stores the trimmed value, where null or blank becomes "" and clears the token, after
	 * ensureSecureSecrets has run its migration.
	 */
	private void writeAuthToken(
		String token)
		throws
			IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			KeyStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			UnrecoverableEntryException,
			CertificateException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		String value =
			token == null
				? ""
				: token.trim();
		File legacy =
			getAuthTokenFile();
		ensureSecureSecrets();
		secureSecretStore.putSecret(
			"account.auth-token",
			value);
		// A non-empty value is read back to confirm the store kept it before the legacy file is
		// removed.
		if (!value.isEmpty()
			&& !value.equals(
				readAuthToken())) {
			throw new IllegalStateException(
				"Secure auth token verification failed");
		}
		// Deleted again here in case the file exists at this point.
		if (legacy.exists()
			&& !legacy.delete()) {
			throw new IllegalStateException(
				"Unable to remove legacy MyClaw auth token");
		}
	}

	/**
	 * Reads the asset runtime-manifest.json fully and accepts it only with schemaVersion 1,
	 * platform "android-arm64" and protocolVersion 1; missing keys default to 0 or "" and fail
	 * these checks.
	 */
	private JSONObject readRuntimeManifest()
		throws
			IOException,
			JSONException {
		StringBuilder text =
			new StringBuilder();
		try (BufferedReader reader =
			new BufferedReader(new InputStreamReader(
				getContext()
					.getAssets()
					.open(
						"runtime-manifest.json"),
				StandardCharsets.UTF_8))) {
			char[] buffer =
				new char[8192];
			int read;
			while ((read =
				reader.read(buffer)) >= 0) {
				text.append(
					buffer,
					0,
					read);
			}
		}
		// Text that is not a JSON object throws JSONException here.
		JSONObject manifest =
			new JSONObject(text.toString());
		if (manifest.optInt(
			"schemaVersion", 0) != 1) {
			throw new IllegalStateException(
				"Unsupported runtime manifest schema");
		}
		if (!"android-arm64".equals(
			manifest.optString(
				"platform", ""))) {
			throw new IllegalStateException(
				"Runtime manifest platform mismatch");
		}
		if (manifest.optInt(
			"protocolVersion", 0) != 1) {
			throw new IllegalStateException(
				"Runtime protocol mismatch");
		}
		return manifest;
	}

	/**
	 * A missing key throws; a key present with JSON null is copied as JSONObject.NULL.
	 */
	private void copyRuntimeField(
		JSONObject manifest,
		JSObject result,
		String name)
		throws JSONException {
		if (!manifest.has(name)) {
			throw new IllegalStateException(
				"Runtime manifest field is missing: "
					+ name);
		}
		result.put(name, manifest.get(name));
	}

	/**
	 * A default config is written only when none exists; the patch and the YAML cleanup run on
	 * every start. It needs phoneControlServer to be set, because the patch writes its port and
	 * token.
	 */
	private void ensureConfig()
		throws
			IOException,
			URISyntaxException,
			JSONException {
		File configFile =
			getConfigFile();
		// The default sets schema version 3, a workspace inside the account home restricted to
		// itself, chat session dimensions, an empty channel list and a loopback gateway on the
		// fixed port.
		if (!configFile.isFile()) {
			JSONObject config =
				new JSONObject()
					.put("version", 3)
					.put(
						"agents",
						new JSONObject().put(
							"defaults",
							new JSONObject()
								.put(
									"workspace",
									new File(
										getMyClawHome(),
										"workspace")
										.getAbsolutePath())
								.put(
									"restrict_to_workspace",
									true)))
					.put(
						"session",
						new JSONObject().put(
							"dimensions",
							new JSONArray()
								.put("chat")))
					.put(
						"channel_list",
						new JSONObject())
					.put(
						"gateway",
						new JSONObject()
							.put(
								"host",
								"127.0.0.1")
							.put(
								"port",
								GATEWAY_PORT));
			// Two-space indented JSON with a trailing newline, written through a temporary file.
			writeUtf8Atomically(
				configFile,
				config.toString(2) + "\n");
		}
		// Runs even right after the default was written, so both paths end with the same forced
		// settings.
		patchLocalConfig(configFile);
		sanitizeSecurityModelOverrides();
	}

	/**
	 * Runs on every start and overwrites the model, channel, MCP and gateway keys, so edits to
	 * them do not survive. Per-agent and subagent model overrides are removed so every agent uses
	 * the single "quarenex" entry.
	 */
	private void patchLocalConfig(
		File configFile)
		throws
			IOException,
			URISyntaxException,
			JSONException {
		// A config file that is not a JSON object throws JSONException and aborts the start.
		JSONObject config =
			new JSONObject(
				readUtf8(configFile));
		JSONObject agents =
			getOrCreateObject(
				config,
				"agents");
		JSONObject defaults =
			getOrCreateObject(
				agents,
				"defaults");
		// providers and the default model key are removed before the single model_list entry is
		// written.
		config.remove("providers");
		defaults.remove("model");
		config.put(
			"model_list",
			new JSONArray()
				.put(
					new JSONObject()
						.put(
							"model_name",
							"quarenex")
						.put(
							"provider",
							"openai")
						.put(
							"model",
							"quarenex")
						.put(
							"enabled",
							true)
						.put(
							"streaming",
							new JSONObject()
								.put(
									"enabled",
									true))));
		defaults.put(
			"model_name",
			"quarenex");
		defaults.put(
			"provider",
			"openai");
		defaults.put(
			"image_model",
			"quarenex");
		defaults.put(
			"model_fallbacks",
			new JSONArray());
		defaults.put(
			"image_model_fallbacks",
			new JSONArray());
		// Routing settings are removed along with the fallbacks, which are emptied.
		defaults.remove("routing");
		JSONArray agentList =
			agents.optJSONArray(
				"list");
		// List entries that are not JSON objects are skipped and left unchanged.
		if (agentList != null) {
			for (int i = 0;
				i < agentList.length();
				++i) {
				JSONObject entry =
					agentList.optJSONObject(i);
				if (entry != null) {
					entry.remove("model");
					JSONObject subagents =
						entry.optJSONObject(
							"subagents");
					if (subagents != null) {
						subagents.remove("model");
					}
				}
			}
		}
		// max_tokens is raised to a floor of 8192; a missing value counts as 0. Example: 4096
		// becomes 8192, 16000 stays.
		if (defaults.optInt(
			"max_tokens",
			0) < 8192) {
			defaults.put(
				"max_tokens",
				8192);
		}
		// Both channel_list and its pico entry are created when absent or not objects.
		JSONObject channel =
			getOrCreateObject(
				getOrCreateObject(
					config,
					"channel_list"),
				"pico");
		channel.put("enabled", true);
		channel.put("type", "pico");
		JSONObject settings =
			getOrCreateObject(
				channel,
				"settings");
		// Built from the Capacitor scheme and hostname that the WebView is served under.
		String origin =
			getBridge().getConfig().getAndroidScheme()
				+ "://"
				+ getBridge().getConfig().getHostname();
		URI originUrl =
			new URI(
				origin);
		if (!("https"
			.equals(originUrl.getScheme())
			|| "http"
				.equals(originUrl.getScheme()))
			|| !"localhost"
				.equals(originUrl.getHost())
			|| originUrl.getRawUserInfo()
				!= null
			|| originUrl.getRawQuery()
				!= null
			|| originUrl.getRawFragment()
				!= null
			|| originUrl.getRawPath()
					!= null
				&& !originUrl
					.getRawPath()
					.isEmpty()) {
			throw new IllegalArgumentException(
				"PICO_WEBVIEW_ORIGIN_INVALID");
		}
		// No token is kept in the file; the per-start token reaches the child through
		// PICOCLAW_CHANNELS_PICO_TOKEN set in processBuilder.
		settings.remove("token");
		settings.put(
			"allow_token_query",
			false);
		// Only the WebView origin is allowed, replacing any list that was there.
		settings.put(
			"allow_origins",
			new JSONArray()
				.put(origin));
		// Throttle 0 and minimum growth 1 make every increase in the response text eligible for
		// streaming.
		JSONObject streaming =
			getOrCreateObject(
				settings,
				"streaming");
		streaming.put("enabled", true);
		streaming.put(
			"throttle_seconds",
			0);
		streaming.put(
			"min_growth_chars",
			1);
		JSONObject gateway =
			getOrCreateObject(
				config,
				"gateway");
		JSONObject tools =
			getOrCreateObject(
				config,
				"tools");
		JSONObject mcp =
			getOrCreateObject(tools, "mcp");
		mcp.put("enabled", true);
		JSONObject servers =
			getOrCreateObject(mcp, "servers");
		// Rewritten on every start because a new phone-control server can listen on a different
		// port with a different token.
		servers.put(
			"android_phone",
			new JSONObject()
				.put("enabled", true)
				.put("deferred", false)
				.put("type", "http")
				.put(
					"url",
					"http://127.0.0.1:"
						+ phoneControlServer
							.serverSocket
							.getLocalPort()
						+ "/mcp")
				.put(
					"headers",
					new JSONObject().put(
						"Authorization",
						"Bearer "
							+ phoneControlServer
								.token)));
		// Host, port and log level are forced back even if the file held other values.
		gateway.put("host", "127.0.0.1");
		gateway.put("port", GATEWAY_PORT);
		gateway.put("log_level", "warn");
		writeUtf8Atomically(
			configFile,
			config.toString(2) + "\n");
	}

	/**
	 * The working directory is the account home, and stderr is merged into stdout so one reader
	 * drains both. picoChannelSession must already be set. HOME points at the shared runtime root,
	 * while PICOCLAW_HOME and QUARENEX_HOME point at the account.
	 */
	private ProcessBuilder processBuilder(
		File path,
		List<String> args)
		throws
			IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			KeyStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			UnrecoverableEntryException,
			CertificateException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		ArrayList<String> command =
			new ArrayList<>();
		command.add(
			path.getAbsolutePath());
		command.addAll(args);
		ProcessBuilder builder =
			new ProcessBuilder(command);
		builder.directory(getMyClawHome());
		builder.redirectErrorStream(true);
		// Starts from a copy of this app's environment and overrides the keys below.
		Map<String, String> env =
			builder.environment();
		env.put(
			"PICOCLAW_CHANNELS_PICO_TOKEN",
			picoChannelSession.token);
		// Passes the device's current time zone ID to the child.
		env.put(
			"TZ",
			TimeZone.getDefault().getID());
		File runtimeRoot =
			getRuntimeRoot();
		File accountRoot =
			getMyClawHome();
		// Makes sure the passphrase exists before it is read below.
		ensureSecureSecrets();
		env.put(
			"HOME",
			runtimeRoot.getAbsolutePath());
		env.put(
			"QUARENEX_ROOT",
			runtimeRoot.getAbsolutePath());
		env.put(
			"QUARENEX_HOME",
			accountRoot.getAbsolutePath());
		env.put(
			"PICOCLAW_HOME",
			accountRoot.getAbsolutePath());
		env.put(
			"PICOCLAW_CONFIG",
			getConfigFile()
				.getAbsolutePath());
		env.put(
			"MYCLAW_BINARY",
			path.getAbsolutePath());
		env.put(
			"PICOCLAW_BINARY",
			path.getAbsolutePath());
		env.put(
			"TMPDIR",
			getContext()
				.getCacheDir()
				.getAbsolutePath());
		// May be "" when signed out.
		env.put(
			"QUARENEX_AUTH_TOKEN",
			readAuthToken());
		// Same model defaults that patchLocalConfig writes into the config.
		env.put(
			"PICOCLAW_AGENTS_DEFAULTS_MODEL_NAME",
			"quarenex");
		env.put(
			"PICOCLAW_AGENTS_DEFAULTS_PROVIDER",
			"openai");
		env.put(
			"PICOCLAW_AGENTS_DEFAULTS_IMAGE_MODEL",
			"quarenex");
		env.put(
			"PICOCLAW_KEY_PASSPHRASE",
			secureSecretStore.getSecret(
				"picoclaw.key-passphrase"));
		// Points at the credential key file that ensureSecureSecrets keeps in sync with the store.
		env.put(
			"PICOCLAW_SSH_KEY_PATH",
			getCredentialKeyFile()
				.getAbsolutePath());
		return builder;
	}

	/**
	 * Returns the child object, or puts a new empty one; a key holding a non-object value, such as
	 * a string, is replaced by an empty object.
	 */
	private JSONObject getOrCreateObject(
		JSONObject parent,
		String name)
		throws JSONException {
		JSONObject existing =
			parent.optJSONObject(name);
		if (existing != null) {
			return existing;
		}
		JSONObject created =
			new JSONObject();
		parent.put(name, created);
		return created;
	}

	private boolean isAllowedGatewayPath(
		String path) {
		// Rejected first: anything outside /api/v1/, backslashes, "..", percent-encoded dot, slash
		// or backslash in either case, fragments and CR or LF.
		if (!path.startsWith("/api/v1/")
			|| path.contains("\\")
			|| path.contains("..")
			|| path.toLowerCase()
				.contains("%2e")
			|| path.toLowerCase()
				.contains("%2f")
			|| path.toLowerCase()
				.contains("%5c")
			|| path.contains("#")
			|| path.contains("\r")
			|| path.contains("\n")) {
			return false;
		}
		// Everything after the first '?' is treated as the query.
		int queryIndex =
			path.indexOf('?');
		String query =
			queryIndex >= 0
				? path.substring(
					queryIndex + 1)
				: "";
		String pathname =
			queryIndex >= 0
				? path.substring(
					0,
					queryIndex)
				: path;
		// A query is allowed only on exactly /api/v1/skills, and only as a single q= parameter
		// without '&'. Example: "/api/v1/skills?q=pdf" passes, "/api/v1/tools?q=x" fails.
		if (!query.isEmpty()
			&& (!pathname.equals(
				"/api/v1/skills")
				|| !query.startsWith("q=")
				|| query.indexOf('&') >= 0)) {
			return false;
		}
		// Allows the skills, tools, channels and cron collections and one item segment below each,
		// plus USER.md. Item segments cannot contain '/', so "/api/v1/cron/a/b" fails; channel
		// names must be lowercase identifiers starting with a letter.
		return pathname.equals(
				"/api/v1/skills")
			|| pathname.matches(
				"^/api/v1/skills/[A-Za-z0-9%._~-]+$")
			|| pathname.equals(
				"/api/v1/tools")
			|| pathname.matches(
				"^/api/v1/tools/[A-Za-z0-9%._~-]+$")
			|| pathname.equals(
				"/api/v1/channels")
			|| pathname.matches(
				"^/api/v1/channels/[a-z][a-z0-9_]*$")
			|| pathname.equals(
				"/api/v1/cron")
			|| pathname.matches(
				"^/api/v1/cron/[A-Za-z0-9%._~-]+$")
			|| pathname.equals(
				"/api/v1/workspace/USER.md");
	}

	/**
	 * GET with no body and a 10-second read timeout.
	 */
	private JSObject requestGatewayJson(
		String path)
		throws IOException, JSONException {
		return requestGatewayJson(
			path,
			"GET",
			null,
			10_000);
	}

	/**
	 * Reads host, port and bearer token from the account's .picoclaw.pid. Example: a 500 reply of
	 * {"message":"boom"} comes back with ok false, code PICOCLAW_UNAVAILABLE and error "boom".
	 */
	private JSObject requestGatewayJson(
		String path,
		String method,
		JSONObject body,
		int timeoutMs)
		throws IOException, JSONException {
		JSONObject session =
			readJsonObject(
				new File(
					getMyClawHome(),
					".picoclaw.pid"));
		String host =
			session.optString(
				"host",
				"").trim();
		int port =
			session.optInt(
				"port",
				0);
		String token =
			session.optString(
				"token",
				"").trim();
		if ((!"127.0.0.1".equals(host)
			&& !"::1".equals(host)
			&& !"localhost"
				.equalsIgnoreCase(host))
			|| port != GATEWAY_PORT
			|| token.isEmpty()) {
			throw new IllegalStateException(
				"PicoClaw gateway session is invalid.");
		}
		HttpURLConnection connection =
			(HttpURLConnection)
				new URL(
					"http",
					host,
					port,
					path)
					.openConnection();
		connection.setRequestMethod(
			method);
		connection.setRequestProperty(
			"Accept",
			"application/json");
		connection.setRequestProperty(
			"Authorization",
			"Bearer " + token);
		// The connect timeout is fixed at five seconds; only the read timeout follows the caller's
		// value.
		connection.setConnectTimeout(
			5_000);
		connection.setReadTimeout(
			timeoutMs);
		connection.setUseCaches(false);
		try {
			// A body is written as UTF-8 JSON text only when one was supplied.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty(
					"Content-Type",
					"application/json");
				try (BufferedWriter writer =
					new BufferedWriter(
						new OutputStreamWriter(
							connection
								.getOutputStream(),
							StandardCharsets
								.UTF_8))) {
					writer.write(
						body.toString());
				}
			}
			int status =
				connection.getResponseCode();
			// Non-2xx replies are read from the error stream, which is null when the server sent
			// no body.
			InputStream stream =
				(status >= 200 && status < 300)
					? connection
						.getInputStream()
					: connection
						.getErrorStream();
			if (stream == null) {
				throw new IllegalStateException(
					"PicoClaw Gateway API returned HTTP "
						+ status);
			}
			StringBuilder text =
				new StringBuilder();
			try (BufferedReader reader =
				new BufferedReader(
					new InputStreamReader(
						stream,
						StandardCharsets
							.UTF_8))) {
				char[] buffer =
					new char[8192];
				int read;
				while ((read =
					reader.read(buffer))
					>= 0) {
					text.append(
						buffer,
						0,
						read);
				}
			}
			// A reply that is not a JSON object, such as an array or plain text, is replaced by an
			// empty object, so the flags below still apply.
			JSONObject payload;
			try {
				payload =
					new JSONObject(
						text.toString());
			} catch (Exception e) {
				payload =
					new JSONObject();
			}
			// The gateway's own ok, code and error values win; they are added only when missing.
			if (!payload.has("ok")) {
				payload.put(
					"ok",
					status >= 200
						&& status < 300);
			}
			// Missing codes become NOT_FOUND for 404 and PICOCLAW_UNAVAILABLE for any other
			// non-2xx status; error falls back to message, then to "HTTP <status>".
			if (status < 200
				|| status >= 300) {
				if (!payload.has("code")) {
					payload.put(
						"code",
						status == 404
							? "NOT_FOUND"
							: "PICOCLAW_UNAVAILABLE");
				}
				if (!payload.has("error")) {
					payload.put(
						"error",
						payload.optString(
							"message",
							"HTTP " + status));
				}
			}
			return JSObject.fromJSONObject(payload);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The smallest failure object: ok false plus the message.
	 */
	private JSObject errorResult(
		String message) {
		JSObject result =
			new JSObject();
		result.put("ok", false);
		result.put("error", message);
		return result;
	}

	/**
	 * error and message carry the same text, which falls back to the code; only
	 * PICOCLAW_UNAVAILABLE is marked retryable.
	 */
	private JSObject gatewayError(
		String code,
		Exception error) {
		String message =
			error.getMessage() == null
				? code
				: error.getMessage();
		JSObject rejection =
			new JSObject();
		rejection.put("ok", false);
		rejection.put("code", code);
		rejection.put("error", message);
		rejection.put("message", message);
		rejection.put(
			"retryable",
			"PICOCLAW_UNAVAILABLE"
				.equals(code));
		rejection.put(
			"details",
			new JSObject());
		return rejection;
	}

	/**
	 * A missing file or blank content gives an empty object; non-empty text that is not a JSON
	 * object throws JSONException.
	 */
	private JSONObject readJsonObject(
		File path)
		throws IOException, JSONException {
		if (!path.isFile()) {
			return new JSONObject();
		}
		String text =
			readUtf8(path).trim();
		return text.isEmpty()
			? new JSONObject()
			: new JSONObject(text);
	}

	private byte[] readBytes(
		File path)
		throws IOException {
		try (FileInputStream input =
			new FileInputStream(path)) {
			// The buffer is sized from the length when the file is opened, so bytes appended later
			// are not read.
			int size =
				(int) path.length();
			byte[] buffer =
				new byte[size];
			int offset = 0;
			while (offset < size) {
				int count =
					input.read(
						buffer,
						offset,
						size - offset);
				// Stops early at end of stream, and the result is trimmed. Example: a file that
				// shrinks from 32 to 20 bytes while being read returns a 20-byte copy.
				if (count < 0) {
					break;
				}
				offset += count;
			}
			return offset == size
				? buffer
				: Arrays.copyOf(
					buffer,
					offset);
		}
	}

	/**
	 * Reads the whole file as UTF-8 in 8192-character chunks.
	 */
	private String readUtf8(File path)
		throws IOException {
		StringBuilder text =
			new StringBuilder();
		try (BufferedReader reader =
			new BufferedReader(
				new InputStreamReader(
					new FileInputStream(
						path),
					StandardCharsets.UTF_8))) {
			char[] buffer =
				new char[8192];
			int read;
			while ((read =
				reader.read(buffer)) >= 0) {
				text.append(
					buffer,
					0,
					read);
			}
		}
		return text.toString();
	}

	/**
	 * Writes to a sibling file named path + ".tmp", syncs it to storage, deletes the target and
	 * renames the temporary file into place.
	 */
	private void writeBytesAtomically(
		File path,
		byte[] value)
		throws IOException {
		mkdir(path.getParentFile());
		File temporary =
			new File(
				path.getParentFile(),
				path.getName() + ".tmp");
		try (FileOutputStream stream =
			new FileOutputStream(
				temporary)) {
			stream.write(value);
			stream.flush();
			// getFD().sync() waits until the bytes have reached the storage device before the
			// rename.
			stream.getFD().sync();
		}
		// The target is deleted first; a failed delete or rename throws IllegalStateException.
		if (path.exists()
			&& !path.delete()) {
			throw new IllegalStateException(
				"Unable to replace "
					+ path);
		}
		if (!temporary.renameTo(path)) {
			throw new IllegalStateException(
				"Unable to save "
					+ path);
		}
	}

	/**
	 * Same delete-then-rename sequence as writeBytesAtomically, encoding the text as UTF-8.
	 */
	private void writeUtf8Atomically(
		File path,
		String text)
		throws IOException {
		mkdir(path.getParentFile());
		File temporary =
			new File(
				path.getParentFile(),
				path.getName() + ".tmp");
		try (BufferedWriter writer =
			new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream(
						temporary),
					StandardCharsets.UTF_8))) {
			writer.write(text);
		}
		if (path.exists()
			&& !path.delete()) {
			throw new IllegalStateException(
				"Unable to replace "
					+ path);
		}
		if (!temporary.renameTo(path)) {
			throw new IllegalStateException(
				"Unable to save "
					+ path);
		}
		// After the rename, read and write permission is set for the owner only; the boolean
		// results are not checked.
		path.setReadable(
			true,
			true);
		path.setWritable(
			true,
			true);
	}

	/**
	 * Null is ignored, which covers a File with no parent. The second isDirectory check accepts a
	 * directory that another thread created while mkdirs was running.
	 */
	private void mkdir(File directory) {
		if (directory != null
			&& !directory.isDirectory()
			&& !directory.mkdirs()
			&& !directory.isDirectory()) {
			throw new IllegalStateException(
				"Unable to create directory: "
					+ directory);
		}
	}

	/**
	 * Located in the app's native library directory rather than in app data.
	 */
	private File getBinaryFile() {
		return new File(
			getContext()
				.getApplicationInfo()
				.nativeLibraryDir,
			BINARY_NAME);
	}

	/**
	 * Null or blank messages are dropped; the trimmed text also goes to logcat at info level.
	 */
	private void appendLog(
		String message) {
		String text =
			message == null
				? ""
				: message.trim();
		if (text.isEmpty()) {
			return;
		}
		Log.i(TAG, text);
		synchronized (logLock) {
			// Evicts the oldest lines until there is room, so the deque never holds more than
			// MAX_LOG_LINES; at 300 lines one is removed and then the new one is added.
			while (logs.size()
				>= MAX_LOG_LINES) {
				logs.removeFirst();
			}
			logs.addLast(text);
		}
	}

	/**
	 * Logs the code and message to both the in-memory log and logcat, then rejects with the
	 * message, or the code when the message is null, plus the code and the exception.
	 */
	private void reject(
		PluginCall call,
		String code,
		Exception error) {
		appendLog(
			code
				+ ": "
				+ error.getMessage());
		Log.e(TAG, code, error);
		call.reject(
			error.getMessage() == null
				? code
				: error.getMessage(),
			code,
			error);
	}

}
