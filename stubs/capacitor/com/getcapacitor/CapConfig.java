// Stand-in for Capacitor's Android library (com.getcapacitor.CapConfig), which cannot be had here.
package com.getcapacitor;

/** The bridge settings the app reads: the WebView's scheme and host, Capacitor's defaults. */
public class CapConfig {
    private final String androidScheme;
    private final String hostname;

    /**
     * Capacitor reads these from the app's config file.
     */
    public CapConfig(String androidScheme, String hostname) {
        this.androidScheme = androidScheme;
        this.hostname = hostname;
    }

    public String getAndroidScheme() {
        return androidScheme;
    }

    public String getHostname() {
        return hostname;
    }
}
