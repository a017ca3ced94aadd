// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the SDK's log switch, kept and
// logged.
package com.zendesk.logger;

import android.util.Log;

public class Logger {
    private static boolean sLoggable;

    private Logger() {
    }

    public static void setLoggable(boolean loggable) {
        sLoggable = loggable;
        Log.i("ZendeskStandIn", "SDK logging " + (loggable ? "on" : "off"));
    }
}
