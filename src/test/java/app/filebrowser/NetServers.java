/*
 * Loads, once, the environment file written by the test-server script into env, and gives tests
 * waitFor, which pumps the looper. The static block throws when the file cannot be read, so the
 * class fails to load and any test that calls waitFor needs the servers started. Each line has the
 * form KEY=VALUE, with double quotes removed. NETSRV_JCIFS_LOOPBACK holds space-separated
 * -Dname=value options, which are copied into system properties.
 */
package app.filebrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The local test servers started by .ci/netservers.sh: reads the env file it writes
 * ($NETSRV_DIR/env, default /tmp/netsrv/env) and applies its jcifs options unless set already.
 */
final class NetServers {
    static final Properties env = new Properties();

    static {
        String dir = System.getenv("NETSRV_DIR");
        File f = new File(dir != null ? dir : "/tmp/netsrv", "env");
        try {
            for (String line : Files.readAllLines(f.toPath())) {
                int eq = line.indexOf('=');
                // eq > 0 skips lines that have no '=' or that start with one. For example, A="x y"
                // is stored as A = x y.
                if (eq > 0) env.setProperty(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
            }
        } catch (Exception e) {
            throw new IllegalStateException("test servers not started (.ci/netservers.sh start): " + f, e);
        }
        for (String opt : env.getProperty("NETSRV_JCIFS_LOOPBACK", "").split(" ")) {
            if (!opt.startsWith("-D")) continue;
            String[] kv = opt.substring(2).split("=", 2);
            // A property already set, for example on the command line, takes precedence over the
            // file.
            if (System.getProperty(kv[0]) == null) System.setProperty(kv[0], kv[1]);
        }
    }

    static String get(String key) {
        return env.getProperty(key);
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 30 seconds. Each round runs everything queued on the main looper, then
        // sleeps 20 ms so background threads can make progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds runs whatever was posted while the condition was
        // being checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NetServers() {}
}
