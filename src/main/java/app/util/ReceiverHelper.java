/*
 * Static helpers that set a Configuration's color mode in place and register a
 * configuration-change receiver on the service.
 */
package app.util;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.quarenex.she.ConfigChangeReceiver;
import com.quarenex.she.PhoneControlService;

public abstract class ReceiverHelper {
    public static void setColorMode(Configuration config, int colorMode) {
        config.colorMode = colorMode;
    }

    public static void registerReceiver(PhoneControlService service, ConfigChangeReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
