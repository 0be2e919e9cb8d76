package com.quarenex.she;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ReceiverHelper;

/**
 * The accessibility service through which the local agent sees and operates the phone, and which
 * carries the floating chat window over other apps.
 */
public class PhoneControlService extends AccessibilityService {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** How long the floating window stays hidden after a phone tool has acted. */
    static final long TOOL_COOLDOWN_MS = 1_500L;
    static volatile PhoneControlService connected;
    FloatingChatWindow floatingWindow;
    private ConfigChangeReceiver configReceiver;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        connected = this;
        floatingWindow = new FloatingChatWindow(this, FloatingChatPlugin.current);
        configReceiver = new ConfigChangeReceiver(this);
        ReceiverHelper.registerReceiver(this, configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override
    public void onInterrupt() {}

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void disconnect() {
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
            configReceiver = null;
        }
        if (floatingWindow != null) {
            floatingWindow.detachView();
            floatingWindow = null;
        }
        if (connected == this) {
            connected = null;
        }
    }

    /** Whether the service is connected and, when it is, the package and size of the active screen. */
    public static JSONObject status(Context context) throws JSONException {
        PhoneControlService service = connected;
        JSONObject result = new JSONObject().put("ok", true).put("connected", service != null);
        if (service == null) {
            return result;
        }
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        return result
            .put("package", root == null || root.getPackageName() == null ? "" : root.getPackageName().toString())
            .put("width", metrics.widthPixels)
            .put("height", metrics.heightPixels);
    }

    /**
     * Runs a phone tool on the main thread. The floating window steps aside while the tool acts and
     * for a short cooldown after it.
     */
    public static JSONObject callTool(Context context, String name, JSONObject arguments) throws Exception {
        PhoneControlService service = connected;
        if (service == null) {
            throw new PhoneControlException("PHONE_CONTROL_NOT_CONNECTED: enable the Quarenex accessibility service first");
        }
        FloatingChatWindow window = service.floatingWindow;
        if (window != null) {
            window.pendingCount++;
            window.updateAttachment();
        }
        try {
            return service.runTool(name, arguments);
        } finally {
            if (window != null) {
                window.pendingCount--;
                window.cooldownUntil = SystemClock.uptimeMillis() + TOOL_COOLDOWN_MS;
                mainHandler.removeCallbacks(window.refreshTask);
                mainHandler.postDelayed(window.refreshTask, TOOL_COOLDOWN_MS);
            }
        }
    }

    private JSONObject runTool(String name, JSONObject arguments) throws Exception {
        switch (name) {
            case "phone_read_screen": {
                JSONArray nodes = new JSONArray();
                List<AccessibilityNodeInfo> found = screenNodes();
                for (int index = 0; index < found.size(); index++) {
                    nodes.put(describe(index, found.get(index)));
                }
                return status(this).put("nodes", nodes);
            }
            case "phone_click": {
                AccessibilityNodeInfo node = nodeAt(arguments.optInt("index", -1));
                perform(node.performAction(AccessibilityNodeInfo.ACTION_CLICK), "click");
                return new JSONObject().put("ok", true).put("clicked", arguments.optInt("index"));
            }
            case "phone_set_text": {
                AccessibilityNodeInfo node = nodeAt(arguments.optInt("index", -1));
                if (!node.isEditable()) {
                    throw new PhoneControlException("PHONE_NODE_NOT_EDITABLE: node " + arguments.optInt("index") + " does not take text");
                }
                Bundle text = new Bundle();
                text.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, arguments.optString("text", ""));
                perform(node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, text), "set text");
                return new JSONObject().put("ok", true).put("index", arguments.optInt("index"));
            }
            case "phone_global_action": {
                String action = arguments.optString("action", "");
                int code;
                switch (action) {
                    case "back": code = GLOBAL_ACTION_BACK; break;
                    case "home": code = GLOBAL_ACTION_HOME; break;
                    case "recents": code = GLOBAL_ACTION_RECENTS; break;
                    case "notifications": code = GLOBAL_ACTION_NOTIFICATIONS; break;
                    default: throw new PhoneControlException("PHONE_ACTION_UNKNOWN: " + action);
                }
                perform(performGlobalAction(code), action);
                return new JSONObject().put("ok", true).put("action", action);
            }
            default:
                throw new PhoneControlException("PHONE_TOOL_UNKNOWN: " + name);
        }
    }

    private static void perform(boolean done, String action) throws PhoneControlException {
        if (!done) {
            throw new PhoneControlException("PHONE_ACTION_REFUSED: the screen refused " + action);
        }
    }

    private AccessibilityNodeInfo nodeAt(int index) throws PhoneControlException {
        List<AccessibilityNodeInfo> nodes = screenNodes();
        if (index < 0 || index >= nodes.size()) {
            throw new PhoneControlException("PHONE_NODE_NOT_FOUND: no node at index " + index + " (" + nodes.size() + " on screen); read the screen again");
        }
        return nodes.get(index);
    }

    /** The active window's nodes that show something or take input, in depth-first order. */
    private List<AccessibilityNodeInfo> screenNodes() {
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        collect(getRootInActiveWindow(), nodes);
        return nodes;
    }

    private static void collect(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> nodes) {
        if (node == null) {
            return;
        }
        if (!text(node.getText()).isEmpty() || !text(node.getContentDescription()).isEmpty()
            || node.isClickable() || node.isEditable()) {
            nodes.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), nodes);
        }
    }

    private static JSONObject describe(int index, AccessibilityNodeInfo node) throws JSONException {
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        return new JSONObject()
            .put("index", index)
            .put("text", text(node.getText()))
            .put("description", text(node.getContentDescription()))
            .put("class", text(node.getClassName()))
            .put("bounds", new JSONArray().put(bounds.left).put(bounds.top).put(bounds.right).put(bounds.bottom))
            .put("clickable", node.isClickable())
            .put("editable", node.isEditable());
    }

    private static String text(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    /** The tools that the android_phone MCP server lists, with their input schemas. */
    public static JSONArray toolDefinitions() throws JSONException {
        JSONObject index = new JSONObject().put("type", "integer").put("description", "Node index from phone_read_screen");
        return new JSONArray()
            .put(tool("phone_status", "Whether phone control is connected, and the active app and screen size", new JSONObject(), new JSONArray()))
            .put(tool("phone_read_screen", "The active window's nodes with index, text, description, class, bounds, clickable and editable", new JSONObject(), new JSONArray()))
            .put(tool("phone_click", "Clicks the node at an index", new JSONObject().put("index", index), new JSONArray().put("index")))
            .put(tool("phone_set_text", "Puts text into the editable node at an index",
                new JSONObject().put("index", index).put("text", new JSONObject().put("type", "string")),
                new JSONArray().put("index").put("text")))
            .put(tool("phone_global_action", "Performs back, home, recents or notifications",
                new JSONObject().put("action", new JSONObject().put("type", "string")
                    .put("enum", new JSONArray().put("back").put("home").put("recents").put("notifications"))),
                new JSONArray().put("action")));
    }

    private static JSONObject tool(String name, String description, JSONObject properties, JSONArray required) throws JSONException {
        return new JSONObject()
            .put("name", name)
            .put("description", description)
            .put("inputSchema", new JSONObject().put("type", "object").put("properties", properties).put("required", required));
    }
}
