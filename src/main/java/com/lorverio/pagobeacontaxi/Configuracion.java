/*
 * Settings screen with a row that opens MainActivity and a back action that always leads to
 * MainActivityAccesibilidad. The toolbar arrow calls onBackPressed, so both back paths behave the
 * same, and each resume runs MainActivity's database version check.
 */
package com.lorverio.pagobeacontaxi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TableRow;

public class Configuracion extends AppCompatActivity {

    TableRow salirModoRow;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, MainActivityAccesibilidad.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion);

        salirModoRow = this.findViewById(R.id.tablerowSalirModo);

        // ACTION BAR.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarConfiguracionActivity));
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Opens MainActivity without finishing this screen, so it stays on the back stack.
        salirModoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Configuracion.this, MainActivity.class);
                startActivity(intent);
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
        super.onResume();
        // Runs MainActivity's database version check each time the screen returns to the
        // foreground.
        MainActivity.checkDatabaseVersion(getApplicationContext());
    }
}
