/*
 * Shows the transfer menu: two buttons open the screens for transferring to another user or to a
 * card, and the toolbar back arrow returns to the previous screen. On creation it warns once if
 * there is no network; on each resume it records the current screen name and checks the database
 * version through MainActivity. The balance is fetched by a BalanceTask only while the shared
 * AppActivity.saldoActualizado flag is false and a connection exists; otherwise the cached
 * AppActivity.saldoMostrado text is shown.
 */
package com.lorverio.pagobeacontaxi;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.tasks.BackgroundTasks.BalanceTask;

public class MenuTransferir extends AppCompatActivity {

    public static MenuTransferir instance = null;
    /**
     * Static so code outside the activity can reach the balance view; reassigned on each onCreate.
     */
    public static TextView saldoView;
    private ProgressBar progressBar;

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * yields false.
     */
    private boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_transferir);

        instance = this;

        Button btnTransferirAOtroUsuario = findViewById(R.id.btn_transferencia_a_otra_movi_virtual);
        Button btnTransferirATarjeta = findViewById(R.id.btn_transferir_a_otra_movi_tsc);

        progressBar = findViewById(R.id.activity_cargar_transferir_pbCargandoSaldo);
        saldoView = findViewById(R.id.activity_cargar_transferir_tv_saldo);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarCargarTransferirActivity));
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // No hay conexión a internet
        if (!hasNetworkConnection()) {

            // The button has no listener, so pressing it only dismisses the dialog, and
            // setCancelable(false) stops back or outside touches from closing it; the screen stays
            // usable offline.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setTitle(getResources().getString(R.string.dialogo_tittle_atencion))
                    .setMessage(getResources().getString(R.string.message_sin_conexion))
                    .setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar),null)
                    .setCancelable(false)
                    .create();

            alertDialogBuilder.show();
        }

        btnTransferirAOtroUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentTransferenciaOtros = new Intent(getApplicationContext(),TransferenciaAOtroUsuario.class);
                startActivity(intentTransferenciaOtros);
            }
        });

        btnTransferirATarjeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentCargarTarjeta = new Intent(getApplicationContext(),TransferenciaATarjetaActivity.class);
                startActivity(intentCargarTarjeta);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {

        // Records this screen as the current one in shared AppActivity state.
        AppActivity.pantallaActual = "MenuTransferir";

        MainActivity.checkDatabaseVersion(this.getApplicationContext());

        // Example: on first entry the flag is false; if online, a BalanceTask starts and the flag
        // is set, so returning from a transfer screen shows saldoMostrado instead of fetching
        // again. Offline, nothing is shown and the flag stays false, so the next resume retries.
        if (!AppActivity.saldoActualizado) {

            if(hasNetworkConnection()) {
                // Sincronizamos el saldo
                new BalanceTask(
                        AppPreferences.getCodigoPersona(this.getApplicationContext()),
                        AppPreferences.getCodigoTipoPersona(this.getApplicationContext()),
                        MenuTransferir.this,
                        MenuTransferir.this.saldoView,
                        MenuTransferir.this.progressBar,
                        this.getApplicationContext()).execute();

                // Set as soon as the task is launched, not when it finishes, so a quick second
                // resume does not start another request.
                AppActivity.saldoActualizado = true;
            }

        } else {
            // Texto completo con el saldo
            MenuTransferir.this.saldoView.setText(AppActivity.saldoMostrado);
        }

        super.onResume();
    }


}
