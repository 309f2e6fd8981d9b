package util;

import android.util.Log;

/** Logging helpers shared by the device code. */
public final class LogHelper {
    /** Logs the prefix followed by the exception's message at error level, with the exception. */
    public static void logException(Exception e, StringBuilder prefix, String tag) {
        Log.e(tag, prefix.append(e.getMessage()).toString(), e);
    }
}
