/*
 * Passes each tag and message unchanged to Log.i, Log.d or Log.e, so the three methods differ only
 * in log level.
 */
package libs.android.unitybluemididriver.Libs.global;

import android.util.Log;

/**
 * Writes the plugin's log lines to android.util.Log.
 */
public class DebugLog {

    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
