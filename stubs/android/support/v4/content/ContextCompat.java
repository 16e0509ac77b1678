/*
 * Stand-in for the support library's ContextCompat, which no registry serves: the one member the
 * app calls, handed on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        // Below API 26 the support library calls startService instead; this stub never does.
        context.startForegroundService(intent);
    }
}
