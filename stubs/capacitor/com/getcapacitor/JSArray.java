// Stand-in for Capacitor's Android library (com.getcapacitor.JSArray), which cannot be had here.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
    public JSArray() {
        super();
    }
}
