/*
 * Shows a settings screen whose checkbox mirrors the stored beacon preference and writes every
 * toggle straight back to AppPreferences, where other screens read it the next time they start. A
 * table row opens MainActivityAccesibilidad, and the toolbar's back arrow acts like the system
 * back key.
 */
package com.lorverio.pagobeacontaxi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableRow;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;

/**
 * Settings opened from the drawer: the beacon mode that the payment and top-up screens read,
 * and the way into the accessibility mode.
 */
public class Ajustes extends AppCompatActivity {

    CheckBox usaBeaconCheck;
    TableRow modoAccesibleRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes);

        usaBeaconCheck = findViewById(R.id.cb_usa_beacon);
        modoAccesibleRow = findViewById(R.id.tablerowModoAccesible);

        // ACTION BAR.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarAjustes));

        // The box is set from the stored value before the listener is attached, so loading the
        // screen does not write the preference back.
        usaBeaconCheck.setChecked(AppPreferences.isUsaBeacon(getApplicationContext()));
        usaBeaconCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Saved on every change with no confirm step, so leaving the screen by any route
                // keeps the last state.
                AppPreferences.setUsaBeacon(getApplicationContext(), isChecked);
            }
        });

        modoAccesibleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ajustes is not finished here, so coming back from the accessibility mode returns
                // to this screen.
                startActivity(new Intent(Ajustes.this, MainActivityAccesibilidad.class));
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
