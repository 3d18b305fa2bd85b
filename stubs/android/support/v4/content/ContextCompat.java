/*
 * Stand-in for the Android support library's ContextCompat (not served by Maven Central in the
 * version this app needs): only startForegroundService, handed to the framework's Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    /**
     * Needs API 26; ContextCompat falls back to startService below it.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
