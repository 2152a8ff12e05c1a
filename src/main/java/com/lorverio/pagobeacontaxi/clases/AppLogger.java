package com.lorverio.pagobeacontaxi.clases;

public class AppLogger {

    public static void i(String tag, String msg) {
        if(AppActivity.logHabilitado) android.util.Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if(AppActivity.logHabilitado) android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if(AppActivity.logHabilitado) android.util.Log.e(tag, msg);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if(AppActivity.logHabilitado) android.util.Log.w(tag, msg, throwable);
    }

    public static void w(String tag, String msg) {
        if(AppActivity.logHabilitado) android.util.Log.w(tag, msg);
    }

}
