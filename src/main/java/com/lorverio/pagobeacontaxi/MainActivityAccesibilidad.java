/*
 * Presents a menu of four table rows behind a toolbar. The profile and configuration rows open
 * Perfil or Configuracion and then finish this screen, the exit row calls finishAffinity, and the
 * toolbar's back icon acts like the Back key. The row views are looked up in onCreate before any
 * listener is attached to them. Each resume calls MainActivity.checkDatabaseVersion with the
 * application context.
 */
package com.lorverio.pagobeacontaxi;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TableRow;

public class MainActivityAccesibilidad extends AppCompatActivity{


	/**
	 * Package-private row views, assigned in onCreate and used only to attach click listeners.
	 */
	TableRow searchBeaconRow;
	TableRow profileRow;
	TableRow settingsRow;
	TableRow exitRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_accesibilidad);
		searchBeaconRow = findViewById(R.id.tablerowBuscarbeacon);
		profileRow = findViewById(R.id.tablerowPerfilAjustes);
		settingsRow = findViewById(R.id.tablerowconfiguracionAjustes);
		exitRow = findViewById(R.id.tablerowSalirAjustes);


		Toolbar accesibilidadToolbar = findViewById(R.id.toolbar);
		accesibilidadToolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
		// Must precede getSupportActionBar(), which returns the bar installed here.
		setSupportActionBar(accesibilidadToolbar);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		searchBeaconRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		profileRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent perfilIntent = new Intent(MainActivityAccesibilidad.this, Perfil.class);
				startActivity(perfilIntent);
				// Finishing after starting the new screen removes this menu from the back stack,
				// so Back from Perfil does not return here; the configuration row does the same.
				MainActivityAccesibilidad.this.finish();

			}
		});
		settingsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent configuracionIntent = new Intent(MainActivityAccesibilidad.this, Configuracion.class);
				startActivity(configuracionIntent);
				MainActivityAccesibilidad.this.finish();
			}
		});
		exitRow.setOnClickListener(new View.OnClickListener() {
			// finishAffinity exists from API 16, and this annotation tells lint the call is meant
			// for that level.
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onClick(View view) {
				// Finishes this activity and every activity below it in the task with the same
				// affinity, closing the app's screens at once.
				finishAffinity();
			}
		});

		accesibilidadToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.checkDatabaseVersion(MainActivityAccesibilidad.this.getApplicationContext());
	}
}
