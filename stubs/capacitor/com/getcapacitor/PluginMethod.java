// Stand-in for Capacitor's Android library (com.getcapacitor.PluginMethod), which cannot be had here.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plugin method that the web UI may call through the bridge. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}
