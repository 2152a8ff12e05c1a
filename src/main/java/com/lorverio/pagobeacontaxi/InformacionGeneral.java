/*
 * Shows the app's installed version name, read from the package manager, and a fixed description
 * string, under a toolbar whose back icon acts like the Back key. Each time the screen resumes it
 * calls MainActivity.checkDatabaseVersion with the application context.
 */
package com.lorverio.pagobeacontaxi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class InformacionGeneral extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_informacion_general);

		TextView version = findViewById(R.id.tv_version);
		TextView descripcion = findViewById(R.id.tv_descripcion);
		Toolbar toolbar = findViewById(R.id.toolbar);


		PackageManager manager = getApplicationContext().getPackageManager();
		PackageInfo info = null;
		toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
		// The toolbar must be installed as the action bar first, because getSupportActionBar() on
		// the next lines returns the bar set here.
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.toolbarInformacionDispositivoActivity));
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		try {
			// Flags 0 asks only for the basic package record, which already carries versionName.
			info = manager.getPackageInfo(
					getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText(info.versionName);


		descripcion.setText(getResources().getString(R.string.descripcion_app));

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delegating to onBackPressed makes the toolbar arrow behave exactly like the
				// system Back key.
				onBackPressed();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.checkDatabaseVersion(InformacionGeneral.this.getApplicationContext());
	}
}
