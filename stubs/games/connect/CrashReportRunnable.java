// Stand-in for the Play Games services SDK: its debug log.
package games.connect;

import android.util.Log;

public final class CrashReportRunnable {
    private CrashReportRunnable() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
