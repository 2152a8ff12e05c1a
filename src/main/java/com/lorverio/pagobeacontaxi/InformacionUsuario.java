/*
 * Displays the user's stored profile (name, document, contact data, linked card and an interbank
 * code), all read from AppPreferences through the application context. The layout starts invisible
 * and becomes visible only when AppPreferences reports the user data as updated. Otherwise a
 * non-cancelable dialog appears whose accept button closes the screen, so the fields are never
 * seen in that case. On every resume MainActivity.checkDatabaseVersion runs with the application
 * context.
 */
package com.lorverio.pagobeacontaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;

public class InformacionUsuario extends AppCompatActivity {

	private TextView nameText;
	private TextView documentText;
	private TextView addressText;
	private TextView emailText;
	private TextView phoneText;
	private TextView cardText;
	private TextView birthdateText;
	private TextView interbankText;
	/**
	 * Root container for all the profile fields, toggled as a whole instead of field by field.
	 */
	private LinearLayout mainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_informacion_usuario);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
		// getSupportActionBar() returns the bar only after this call, so the title and home
		// settings below depend on this order.
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.toolbarInformacionUsuario));
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		nameText = findViewById(R.id.tv_nombre_y_apellido);
		documentText = findViewById(R.id.tv_tipo_y_nro_documento);
		addressText = findViewById(R.id.tv_direccion);
		emailText = findViewById(R.id.tv_mail);
		phoneText = findViewById(R.id.tv_numero_telefono);
		cardText = findViewById(R.id.tv_tarjeta);
		birthdateText = findViewById(R.id.tv_fecha_cumpleaños);
		interbankText = findViewById(R.id.tv_red_interbancaria);
		mainLayout = findViewById(R.id.linearlayoutactivity);
		// Hidden first so nothing shows unless the data check below passes; only the updated
		// branch makes it visible again.
		mainLayout.setVisibility(View.INVISIBLE);


		if(AppPreferences.isDatosUsuarioActualizados(InformacionUsuario.this.getApplicationContext())){ //Si tengo actualizados los datos del usuario, entonces accedo
			mainLayout.setVisibility(View.VISIBLE);
			String apellido = AppPreferences.getApellidoUsuario(InformacionUsuario.this.getApplicationContext());
			String nombre = AppPreferences.getNombreUsuario(InformacionUsuario.this.getApplicationContext());
			// The apellidoynombre format receives the surname first and the first name second, so
			// the argument order here decides how the name reads.
			nameText.setText(getResources().getString(R.string.apellidoynombre, apellido, nombre));
			String tipoDocumento = AppPreferences.getDescTipoDocumentoUsuario(InformacionUsuario.this.getApplicationContext());
			String nroDocumento = AppPreferences.getNroDocumentoUsuario(InformacionUsuario.this.getApplicationContext());
			documentText.setText(getResources().getString(R.string.tipoynumerodocumento, tipoDocumento, nroDocumento));
			emailText.setText(AppPreferences.getEmailUsuario(InformacionUsuario.this.getApplicationContext()));
			birthdateText.setText(AppPreferences.getFechaNacimientoUsuario(InformacionUsuario.this.getApplicationContext()));
			addressText.setText(AppPreferences.getDireccionUsuario(InformacionUsuario.this.getApplicationContext()));
			phoneText.setText(AppPreferences.getNroTelefonoUsuario(InformacionUsuario.this.getApplicationContext()));
			String nroTarjeta = AppPreferences.getTarjetaAsociada(InformacionUsuario.this.getApplicationContext());
			// A stored value of "" means no card is linked (MainActivity stores "" for the
			// service's "0"), so placeholder text is shown instead of the number.
			if(!nroTarjeta.equals("")){
				cardText.setText(nroTarjeta);
			}else{
				cardText.setText(getResources().getString(R.string.sin_tarjeta_asociada));
			}
			// The collector code is parsed as an integer and zero-padded to four digits, and the
			// person code to twelve. For example, collector "7" and person 42 give "0007" and
			// "000000000042".
			String codigoCobrador = String.format("%04d", (Integer.parseInt(WebServiceClient.getCollectorCode())));
			String codigoPersona = String.format("%012d", AppPreferences.getCodigoPersona(this));
			// A leading "1" is prefixed, so the example above shows "10007000000000042", 17
			// characters in all when each code fits its width.
			interbankText.setText("1"+codigoCobrador+codigoPersona);

		}else {

			AlertDialog.Builder builder = new AlertDialog.Builder(InformacionUsuario.this);
			builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
			builder.setMessage(getResources().getString(R.string.message_actualizar_datos));
			builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							InformacionUsuario.this.finish();
						}

					});

			// Not cancelable, so Back or an outside tap cannot dismiss it; accepting is the only
			// way out, and that finishes the activity.
			builder.setCancelable(false);
			builder.create();
			builder.show();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.checkDatabaseVersion(InformacionUsuario.this.getApplicationContext());
	}
}
