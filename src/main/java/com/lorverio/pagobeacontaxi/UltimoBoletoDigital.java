/*
 * Shows the last digital ticket stored in AppPreferences, or, when no ticket has been saved, a
 * dialog whose button closes the screen. All values are read once in onCreate and written into the
 * layout's text views. Amounts are shown with a comma decimal separator, and the colour bar and
 * generated code are styled from stored colour strings. Each resume re-runs
 * MainActivity.checkDatabaseVersion.
 */
package com.lorverio.pagobeacontaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import java.text.DecimalFormat;

public class UltimoBoletoDigital extends AppCompatActivity {
    private TextView lineaText;
    private TextView cocheText;
    private TextView choferText;
    private TextView banderaText;
    private TextView servicioText;
    private TextView fechaHoraText;
    private TextView tipoBoletoText;
    private TextView origenDestinoText;
    private TextView importeText;
    private TextView cantidadBoletosText;
    private TextView saldoText;
    private TextView tarjetaText;
    private TextView codigoUsuarioText;
    private LinearLayout colorBarLayout;
    private TextView codigoAlgoritmoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boleto_digital);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // ponemos un titulo personalizado
        getSupportActionBar().setTitle(getResources().getString(R.string.toooblarUltimoBoletoDigital));

        // The toolbar back arrow behaves like the system Back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // An empty stored MAC is treated as having no ticket. In that case only the dialog is
        // shown and none of the views below are bound.
        String macBoleto = AppPreferences.getMacBoleto(getApplication().getApplicationContext());
        if (macBoleto.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.dialogo_tittle_no_posee_boletos));
            builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.create();
            builder.show();
        } else {

            // Views are looked up only in this branch, so the fields stay null when no ticket
            // exists.
            lineaText = findViewById(R.id.activity_factura_digital_tv_linea);
            cocheText = findViewById(R.id.activity_factura_digital_tv_coche);
            choferText = findViewById(R.id.activity_factura_digital_tv_chofer);
            banderaText = findViewById(R.id.activity_factura_digital_tv_bandera);
            servicioText = findViewById(R.id.activity_factura_digital_tv_servicio);
            fechaHoraText = findViewById(R.id.activity_factura_digital_tv_fechahora);
            tipoBoletoText = findViewById(R.id.activity_factura_digital_tv_tipo_boleto);
            origenDestinoText = findViewById(R.id.activity_factura_digital_tv_origendestino);
            importeText = findViewById(R.id.activity_factura_digital_tv_importe);
            cantidadBoletosText = findViewById(R.id.activity_factura_digital_tv_cantidad_boletos);
            saldoText = findViewById(R.id.activity_factura_digital_tv_saldo);
            tarjetaText = findViewById(R.id.activity_factura_digital_tv_tarjeta);
            codigoUsuarioText = findViewById(R.id.activity_factura_digital_tv_codigousuario);
            colorBarLayout = findViewById(R.id.muestra_color_ultimo_boleto);
            codigoAlgoritmoText = findViewById(R.id.codigo_generado_algoritmo_ult_bol);

            String linea = AppPreferences.getLineaBoleto(getApplicationContext());
            String coche = AppPreferences.getCocheBoleto(getApplicationContext());
            String chofer = AppPreferences.getChoferBoleto(getApplicationContext());
            String bandera = AppPreferences.getBanderaBoleto(getApplicationContext());
            String servicio = AppPreferences.getServicioBoleto(getApplicationContext());
            String fechaHora = AppPreferences.getFechahoraBoleto(getApplicationContext());
            String tipoBoleto = AppPreferences.getTipoBoleto(getApplicationContext());
            String origenDestino = AppPreferences.getOrigendestinoBoleto(getApplicationContext());
            String importe = AppPreferences.getImporteBoleto(getApplicationContext());

            ////////////////////Calcular importe////////////////////////////
            DecimalFormat formatoImporte = new DecimalFormat("#0.00");
            // The stored amount is parsed as a double and formatted with two decimals, so "150.5"
            // becomes 150.50 and then 150,50. A non-numeric stored amount makes parseDouble throw
            // NumberFormatException.
            String importeDecimal = formatoImporte.format(Double.parseDouble(importe));
            // DecimalFormat follows the default locale, so its separator may already be a comma;
            // the replace handles the case where it is a dot.
            importeDecimal = importeDecimal.replace(".", ",");
            //////////////////////Fin calculo importe///////////////////////////////////
            String cantidadBoletos = AppPreferences.getCantidadBoleto(getApplicationContext());
            String saldoseuo = AppPreferences.getSaldoseuoBoleto(getApplicationContext());
            String tarjeta = AppPreferences.getTarjetaBoleto(getApplicationContext());
            String numeroBoleto = AppPreferences.getNumeroBoleto(getApplicationContext());

            lineaText.setText(getResources().getString(R.string.linea, linea));
            cocheText.setText(getResources().getString(R.string.coche, coche));
            choferText.setText(getResources().getString(R.string.chofer, chofer));
            banderaText.setText(getResources().getString(R.string.bandera, bandera));
            servicioText.setText(getResources().getString(R.string.servicio, servicio));
            fechaHoraText.setText(getResources().getString(R.string.fecha_hora, fechaHora));
            tipoBoletoText.setText(getResources().getString(R.string.tipo_boleto, tipoBoleto));
            // Origin and destination are shown as stored, without a format string.
            origenDestinoText.setText(origenDestino);
            importeText.setText(getResources().getString(R.string.importe_total, importeDecimal));
            cantidadBoletosText.setText(getResources().getString(R.string.cantidad_boletos, cantidadBoletos));
            // The balance is not reformatted; only its dots become commas, so 20.5 shows as 20,5.
            saldoText.setText(getResources().getString(R.string.saldo_seuo, saldoseuo.replace(".", ",")));
            tarjetaText.setText(getResources().getString(R.string.tarjeta, tarjeta));
            codigoUsuarioText.setText(getResources().getString(R.string.boleto, numeroBoleto));

            // Stored colours must be strings that Color.parseColor accepts, such as #RRGGBB; any
            // other value throws IllegalArgumentException.
            colorBarLayout.setBackgroundColor(Color.parseColor(AppPreferences.getUltimoBoletoColorFondo(getApplicationContext())));
            // The generated code is shown as its plain string form, and its text colour is the
            // second stored colour.
            codigoAlgoritmoText.setText(String.valueOf(AppPreferences.getUltimoBoletoCodigoGenerado(getApplicationContext())));
            codigoAlgoritmoText.setTextColor(Color.parseColor(AppPreferences.getUltimoBoletoColorTexto(getApplicationContext())));
        }
    }

    @Override
    protected void onResume() {
        // The database version check runs on every resume here, whereas SignInActivity runs it
        // only in onCreate.
        super.onResume();

        ////////////////////////////////////////////VerificarBase///////////////////////
        MainActivity.checkDatabaseVersion(getApplicationContext());
        ////////////////////////////////////////////////////////////////////////////////
    }
}
