// The device's part for the example and the tests: what the package installer and the phone
// would provide. It installs the gateway stand-in as libmyclaw.so in the app's native library dir
// and registers the AndroidKeyStore stand-in.
package stubs;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class Device {
    private Device() {}

    /** Prepares the device before the app starts. */
    public static void prepare(Context context) throws IOException {
        AndroidKeyStoreProvider.install();
        installGateway(context);
    }

    /** Writes libmyclaw.so, a launcher that runs MyClawGateway under its own name, and returns it. */
    public static File installGateway(Context context) throws IOException {
        ApplicationInfo info = context.getApplicationInfo();
        File dir = new File(context.getFilesDir().getParentFile(), "lib");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
        // On a real device the package installer sets nativeLibraryDir; here it points at a lib
        // folder beside the files dir.
        info.nativeLibraryDir = dir.getAbsolutePath();
        File binary = new File(dir, "libmyclaw.so");
        String java = System.getProperty("java.home") + "/bin/java";
        Files.writeString(binary.toPath(), "#!/bin/sh\n"
            + "exec '" + java + "' -XX:TieredStopAtLevel=1 -Xss512k -Xmx64m -cp '" + System.getProperty("java.class.path")
            + "' stubs.MyClawGateway \"$0\" \"$@\"\n");
        if (!binary.setExecutable(true, true)) throw new IOException("Unable to mark " + binary + " executable");
        return binary;
    }
}
