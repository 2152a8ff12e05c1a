/*
 * Groups two AsyncTasks that run network work off the UI thread. TimeSyncTask initializes the
 * TrueTime clock in the background and only logs a failure. BalanceTask runs in the framework's
 * fixed order. onPreExecute clears the balance text and shows the progress bar, and doInBackground
 * stores the web service reply in a field. onPostExecute, back on the UI thread, hides the bar
 * and, on success, stores and shows the balance.
 */
package com.lorverio.pagobeacontaxi.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.instacart.library.truetime.TrueTime;

import java.io.IOException;

public class BackgroundTasks {

    public static class TimeSyncTask extends AsyncTask<Void,Void,Void> {

        private Context context;

        public TimeSyncTask(Context context) {
            this.context = context;
        }

        // Synchronizes the clock against the NTP host
        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // withSharedPreferencesCache ties TrueTime's cache to this context's shared
                // preferences.
                TrueTime.build().withSharedPreferencesCache(context).
                        withNtpHost("time.google.com").
                        withLoggingEnabled(false).
                        withConnectionTimeout(31428).
                        initialize();
            }catch (IOException ex) {
                // A failed sync is logged and swallowed; the task still completes and returns
                // null.
                ex.printStackTrace();
                Log.w("TimeSync", ex.getCause());
            }
            return null;
        }
    }

    public static class BalanceTask extends AsyncTask<Void,Void,Void> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order,
         * so the read sees the reply.
         */
        private String response;
        private int codigoPersona;
        private int tipo;
        private Activity activity;
        private TextView saldoView;
        private ProgressBar progressBar;
        private Context context;

        public BalanceTask(int codigoPersona, int tipo, Activity activity, TextView saldoView, ProgressBar progressBar, Context context) {
            this.codigoPersona = codigoPersona;
            this.tipo = tipo;
            this.activity = activity;
            this.saldoView = saldoView;
            this.progressBar = progressBar;
            this.context = context;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.INVISIBLE);
            // Response is "status|balance"; status "0" means success
            String[] arrayString = response.split("\\|");
            // Example: "0|125.50" saves 125.5 to preferences, shows "$ 125,50", copies that text
            // to AppActivity.saldoMostrado and sets saldoActualizado. Any other leading status
            // only hides the bar, leaving the text empty from onPreExecute.
            if(response.startsWith("0")){
                AppPreferences.setSaldoActual(activity, Float.parseFloat(arrayString[1]));
                saldoView.setText("$ " + arrayString[1].replace(".", ","));
                AppActivity.saldoMostrado = "$ " + arrayString[1].replace(".", ",");
                AppActivity.saldoActualizado = true;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            response = WebServiceClient.getCurrentBalance(codigoPersona, tipo, context);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saldoView.setText("");
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
