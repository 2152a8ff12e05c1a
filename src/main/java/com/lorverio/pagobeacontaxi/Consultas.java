/*
 * Query menu whose two rows open UltimosMovimientos and UltimoBoletoDigital. Neither launch
 * finishes this menu, so back from either screen returns here. The toolbar arrow behaves like the
 * back key, and each resume runs MainActivity's database version check.
 */
package com.lorverio.pagobeacontaxi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

public class Consultas extends AppCompatActivity {

    /**
     * findViewById's result is cast to Button, so these two layout ids must refer to Button views.
     */
    private Button ultimosMovimientosButton, ultimosBoletosButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultas);

        ultimosMovimientosButton = this.findViewById(R.id.tablerowult_movimientos);
        ultimosBoletosButton = this.findViewById(R.id.tablerowultimos_boletos);

        // ACTION BAR.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true); // Flecha ('atras') personalizada en el toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarConsultarMenuActivity));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        /* Cuando se hace click sobre 'Últimos movimientos' se abre la pantalla de últimos movimientos. */
        ultimosMovimientosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started with no extras, unlike the launch from CambiarFiltros, which adds
                // DATOS_FILTROS_BUSQUEDA.
                Intent intent = new Intent(getApplicationContext(), UltimosMovimientos.class);
                Consultas.this.startActivity(intent);
            }
        });

        /* Cuando se hace click sobre 'Últimos boletos' se abre la pantalla del último boleto digital. */
        ultimosBoletosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Consultas.this, UltimoBoletoDigital.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same database version check as the other screens, repeated on every resume.
        MainActivity.checkDatabaseVersion(getApplicationContext());
    }
}
