/*
 * Payment menu that opens the bus or taxi payment screens, shows a "not available" toast for the
 * bike and parking-meter buttons, and displays the user's balance. It exposes the current instance
 * and the balance TextView as public static fields, which onCreate overwrites each time it runs.
 * onResume records the current screen and calls MainActivity.checkDatabaseVersion. It then either
 * starts BalanceTask with the stored person codes, the balance view and its progress bar, or shows
 * the cached AppActivity.saldoMostrado when AppActivity.saldoActualizado is set.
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
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.tasks.BackgroundTasks;
import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;

public class MenuPagar extends AppCompatActivity {
    /**
     * Points to the most recently created MenuPagar; assigned at the start of onCreate.
     */
    public static MenuPagar instance;

    private Button btnColectivo, btnTaxi, btnBici, btnParquimetro;
    /**
     * Static, so every onCreate replaces it with the newly inflated view.
     */
    public static TextView saldoTextView;
    private ProgressBar saldoProgressBar;

    /**
     * Returns true only when there is an active network that reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_pagar);

        instance = this;

        // Widgets
        btnColectivo = findViewById(R.id.btn_pagar_colectivo);
        btnTaxi = findViewById(R.id.btn_pagar_taxi);
        btnBici = findViewById(R.id.btn_pagar_bici);
        btnParquimetro = findViewById(R.id.btn_pagar_parquimetro);
        saldoTextView = findViewById(R.id.activity_cargar_transferir_tv_saldo);
        saldoProgressBar = findViewById(R.id.activity_menu_pagar_pbCargandoSaldo);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarMenuPagarActivity));
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Offline, the dialog only informs: its button has no listener, and the activity stays
        // open with the buttons still active.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MenuPagar.this);
            dialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            dialog.setMessage(getResources().getString(R.string.message_sin_conexion));
            dialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
            dialog.setCancelable(false);
            dialog.create();
            dialog.show();
        }

        btnColectivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PagarColectivo.class);
                startActivity(intent);
            }
        });

        btnTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PagarTaxi.class);
                startActivity(intent);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        btnBici.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), R.string.toast_no_disponible_por_el_momento, Toast.LENGTH_SHORT).show();
            }
        });

        btnParquimetro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), R.string.toast_no_disponible_por_el_momento, Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    protected void onResume() {
        // Records this screen as the current one before the balance is refreshed.
        AppActivity.pantallaActual = "MenuPagar";

        MainActivity.checkDatabaseVersion(getApplicationContext());

        // When saldoActualizado is set, no balance is requested and the balance view shows saldoMostrado
        // instead.
        if(!AppActivity.saldoActualizado) {
            // Offline with no updated balance, no task is started and the balance view keeps
            // whatever it already shows.
            if(isNetworkAvailable()) {
                // Saldo
                new BackgroundTasks.BalanceTask(
                        AppPreferences.getCodigoPersona(getApplicationContext()),
                        AppPreferences.getCodigoTipoPersona(getApplicationContext()),
                        MenuPagar.this,
                        saldoTextView,
                        saldoProgressBar,
                        getApplicationContext()
                ).execute();
            }
        } else {
            saldoTextView.setText(AppActivity.saldoMostrado);
        }
        // super.onResume is called after the balance logic rather than first.
        super.onResume();
    }
}
