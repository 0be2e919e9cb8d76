/*
 * Runnable that passes a stored Capacitor PluginCall to one of the plugin's static handlers: 0
 * runs logout, and any other value runs get-status.
 */
package com.quarenex.she;

public final class PluginCallRunnable implements Runnable {
  public final int action;
  public final com.getcapacitor.PluginCall call;
  public final EpicStorePlugin plugin;

  public PluginCallRunnable(EpicStorePlugin plugin, com.getcapacitor.PluginCall call, int action) {
    this.action = action;
    this.plugin = plugin;
    this.call = call;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0:
        EpicStorePlugin.runLogout(plugin, call);
        break;
      default:
        EpicStorePlugin.runGetStatus(plugin, call);
        break;
    }
  }
}
