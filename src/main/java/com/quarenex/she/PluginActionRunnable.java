/*
 * Runnable that passes a stored action code to one of the plugin's static handlers: 0 is timeout,
 * 1 is pause, 2 is destroy, and any other value is resume.
 */
package com.quarenex.she;

public final class PluginActionRunnable implements Runnable {
  public final int action;
  public final EpicStorePlugin plugin;

  public PluginActionRunnable(EpicStorePlugin plugin, int action) {
    this.action = action; this.plugin = plugin;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0: EpicStorePlugin.invokeTimeout(plugin); break;
      case 1: EpicStorePlugin.runPause(plugin); break;
      case 2: EpicStorePlugin.runDestroy(plugin); break;
      default: EpicStorePlugin.runResume(plugin); break;
    }
  }
}
