/*
 * Two helpers for the shield screen: one keeps its recents thumbnail from being captured, and the
 * other reads a stream up to a fixed cap.
 */
package adblock;

import app.evvatro.vpn.ShieldActivity;

import java.io.IOException;
import java.io.InputStream;

public abstract class ShieldUtil {
    public static void disableRecentsScreenshot(final ShieldActivity activity) {
        activity.setRecentsScreenshotEnabled(false);
    }

    public static byte[] readAll(final InputStream ins) throws IOException {
        // Reads at most 8 MiB plus one byte.
        return ins.readNBytes(8 * 1024 * 1024 + 1);
    }
}
