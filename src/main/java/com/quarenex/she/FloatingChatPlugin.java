/*
 * Bridges the web UI and the accessibility service's floating chat window. update and sendResult
 * read their arguments on the calling thread, then post to the main looper, where they reach the
 * window through window() and resolve the call. send goes the other way, as a send event to the
 * web listeners. Resume and pause track whether the app itself is in front: while it is, the
 * window is detached and marked paused, and when it leaves, the window may attach again.
 */
package com.quarenex.she;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import chat.ChatHost;

/** Publishes the web UI's conversation to the floating chat window and carries its sends back. */
@CapacitorPlugin(name = "FloatingChat")
public class FloatingChatPlugin extends Plugin implements ChatHost {
    /**
     * Set in load. handleOnDestroy clears it only while it still points at this instance, so an
     * older instance's destroy never clears a newer one.
     */
    static volatile FloatingChatPlugin current;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** True while the app's own screen is in front, which pauses the window. */
    private boolean inFront;

    @Override
    public void load() {
        current = this;
    }

    @PluginMethod
    public void update(PluginCall call) {
        // A missing visible flag counts as false; the same pattern guards delivered and uncertain
        // below.
        boolean visible = Boolean.TRUE.equals(call.getBoolean("visible", Boolean.FALSE));
        String sessionKey = call.getString("sessionKey", "").trim();
        JSObject state = call.getObject("state", new JSObject());
        // The window is touched only on the main thread, and the call is resolved there too, so
        // connected tells whether a service was connected when the update ran.
        main.post(() -> {
            FloatingChatWindow window = window();
            if (window != null) {
                window.shouldShow = visible;
                window.sessionKey = sessionKey;
                window.state = state;
                window.updateBadge();
                // The panel is re-rendered only while expanded; the badge and the attachment are
                // updated in either state.
                if (window.expanded) {
                    window.renderPanel();
                }
                window.updateAttachment();
            }
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("connected", window != null);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void sendResult(PluginCall call) {
        String sendId = call.getString("sendId", "");
        boolean delivered = Boolean.TRUE.equals(call.getBoolean("delivered", Boolean.FALSE));
        boolean uncertain = Boolean.TRUE.equals(call.getBoolean("uncertain", Boolean.FALSE));
        String error = call.getString("error", "");
        main.post(() -> {
            FloatingChatWindow window = window();
            if (window != null) {
                window.onSendResult(sendId, delivered, uncertain, error);
            }
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        });
    }

    @Override
    public void send(String sendId, String text) {
        JSObject event = new JSObject();
        event.put("sendId", sendId);
        event.put("text", text);
        // Delivered to the web UI's send listeners; sendResult is where the outcome for that
        // sendId reaches the window.
        notifyListeners("send", event);
    }

    @Override
    public void handleOnResume() {
        inFront = true;
        FloatingChatWindow window = window();
        if (window != null) {
            window.detachView();
        }
    }

    @Override
    public void handleOnPause() {
        inFront = false;
        FloatingChatWindow window = window();
        if (window != null) {
            window.updateAttachment();
        }
    }

    @Override
    public void handleOnDestroy() {
        if (current == this) {
            current = null;
        }
    }

    /** The connected service's window, made anew when it was built for another host. */
    private FloatingChatWindow window() {
        // Null while no accessibility service is connected. Both plugin methods still resolve
        // then, without touching a window.
        PhoneControlService service = PhoneControlService.connected;
        if (service == null) {
            return null;
        }
        FloatingChatWindow window = service.floatingWindow;
        // A window whose host is another instance is detached and replaced, so its sends reach
        // this plugin's listeners.
        if (window == null || window.host != this) {
            if (window != null) {
                window.detachView();
            }
            window = new FloatingChatWindow(service, this);
            service.floatingWindow = window;
        }
        // Copied on every lookup so the window always sees whether the app is in front.
        window.paused = inFront;
        return window;
    }
}
