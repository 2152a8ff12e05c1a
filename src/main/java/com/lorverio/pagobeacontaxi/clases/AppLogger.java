/*
 * Wrappers over android.util.Log that drop every message while AppActivity.logHabilitado is false,
 * reading the flag on each call.
 */
package com.lorverio.pagobeacontaxi.clases;

public class AppLogger {

    public static void info(String tag, String msg) {
        if(AppActivity.logHabilitado) android.util.Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if(AppActivity.logHabilitado) android.util.Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        if(AppActivity.logHabilitado) android.util.Log.e(tag, msg);
    }

    /**
     * Passes the throwable on so that Log appends its stack trace.
     */
    public static void warning(String tag, String msg, Throwable throwable) {
        if(AppActivity.logHabilitado) android.util.Log.w(tag, msg, throwable);
    }

    public static void warning(String tag, String msg) {
        if(AppActivity.logHabilitado) android.util.Log.w(tag, msg);
    }

}
