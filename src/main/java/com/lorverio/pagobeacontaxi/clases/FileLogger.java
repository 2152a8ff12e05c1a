/*
 * Appends timestamped lines to a log file on external storage and echoes each one to logcat. info
 * hands each message to a new AsyncTask and logs to logcat at once, so the file line is written
 * later on a background thread. Each task reopens the file in append mode, writes one line and
 * closes it. Failures go to logcat under tag "Log" and are otherwise dropped.
 */
package com.lorverio.pagobeacontaxi.clases;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    /**
     * Computed once at class load from the external storage root; directorioApp shares the same
     * prefix without the LOG folder.
     */
    static String directorioLog = Environment.getExternalStorageDirectory().getPath() + File.separator + "MoviVirtual" + File.separator + "LOG" + File.separator;
    static String directorioApp = Environment.getExternalStorageDirectory().getPath() + File.separator + "MoviVirtual" + File.separator;

    /**
     * Creates the log directory as a side effect. The returned name starts with a slash, so
     * joining it to directorioLog gives a doubled separator, which File collapses.
     */
    public static String getNombreArchivoLog() {
        crearDirectorioLog();
        return "/LOG_LORVERIO.txt";
    }

    private static void crearDirectorioLog() {
        File dir = new File(directorioLog);
        // mkdir creates only the last level; doInBackground calls mkdirs first, so the parents
        // exist on that path.
        dir.mkdir();
    }

    /**
     * A new formatter is built per call, so concurrent tasks never share one SimpleDateFormat; it
     * uses the default locale and time zone.
     */
    public static String getDate(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return formatter.format(date);
    }

    public static void info(String tag, String msg) {
        WriteLogTask task = new WriteLogTask(tag,msg);
        task.execute();
        Log.i(tag, msg);
    }

    private static class WriteLogTask extends AsyncTask<Void, Void, Void> {
        private String tag;
        private String msg;

        public WriteLogTask(String tag, String msg) {
            this.tag = tag;
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File dir = new File(directorioLog);
            dir.mkdirs();

            File file = new File(directorioLog + getNombreArchivoLog());
            String message = "TareaLogInfo-Exception";

            try {
                FileWriter filewriter = new FileWriter(file, true);
                BufferedWriter out = new BufferedWriter(filewriter, 8192);
                out.write(getDate() + " " + tag + ": " + msg + "\n");
                out.flush();
                out.close();

                return null;
            } catch (FileNotFoundException ex) {
                message = "TareaLogInfo-FileNotFoundException";
            } catch (IOException ex) {
                message = "TareaLogInfo-IOException";
            } catch ( Exception ex ) {
            }

            android.util.Log.e("Log", message);
            return null;
        }
    }

}
