/*
 * Shows the last digital ticket. onCreate finds the views and sets up the toolbar. fillTicket then
 * copies the stored ticket fields from AppPreferences into labelled text views, and calculateCode
 * derives a check number. That number comes from the stored driver, vehicle and service codes plus
 * the day of year of the static PagarColectivo.paymentDate, divided by the weekday value
 * AppActivity.obtenerDiaSemana returns for that same date. showColorCode turns the number's last
 * digit into one of ten background and text colour pairs, paints them on screen and writes the
 * colours and number back to AppPreferences.
 */
package com.lorverio.pagobeacontaxi;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class FacturaDigital extends AppCompatActivity {
    /**
     * Ticket labels filled from preferences; tvCodigoGenerado ends up holding either the derived
     * number or an error message.
     */
    private TextView tvLinea,tvCoche,tvChofer,tvBandera,tvServicio,tvFechaHora, tvTipoBoleto, tvOrigenDestino, tvImporte, tvCantidadBoletos, tvSaldo, tvTarjeta, tvCodigoUsuario,tvCodigoGenerado;
    /**
     * Strip whose background shows the colour picked from the code's last digit.
     */
    private LinearLayout colorBar;

    /**
     * All views must be found before fillTicket and calculateCode run, since both write straight
     * into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_boleto_digital);

        //Instancia de las vistas
        tvLinea = findViewById(R.id.activity_factura_digital_tv_linea);
        tvCoche = findViewById(R.id.activity_factura_digital_tv_coche);
        tvChofer = findViewById(R.id.activity_factura_digital_tv_chofer);
        tvBandera = findViewById(R.id.activity_factura_digital_tv_bandera);
        tvServicio = findViewById(R.id.activity_factura_digital_tv_servicio);
        tvFechaHora = findViewById(R.id.activity_factura_digital_tv_fechahora);
        tvTipoBoleto = findViewById(R.id.activity_factura_digital_tv_tipo_boleto);
        tvOrigenDestino = findViewById(R.id.activity_factura_digital_tv_origendestino);
        tvImporte = findViewById(R.id.activity_factura_digital_tv_importe);
        tvCantidadBoletos = findViewById(R.id.activity_factura_digital_tv_cantidad_boletos);
        tvSaldo = findViewById(R.id.activity_factura_digital_tv_saldo);
        tvTarjeta = findViewById(R.id.activity_factura_digital_tv_tarjeta);
        tvCodigoUsuario = findViewById(R.id.activity_factura_digital_tv_codigousuario);
        colorBar = findViewById(R.id.muestra_color_ultimo_boleto);
        tvCodigoGenerado = findViewById(R.id.codigo_generado_algoritmo_ult_bol);

        //Redefino la toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Back arrow icon; the click listener below makes it act like the system Back button.
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.toooblarUltimoBoletoDigital));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Rellena los campos del ticket digital
        fillTicket();

        //calcula y muestra el codigo de color
        calculateCode();
    }

    /**
     * Runs the shared database version check on every return to this screen, not only on first
     * creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.checkDatabaseVersion(this.getApplicationContext());
    }

    /**
     * Reads every ticket field as a string from AppPreferences and places it in a resource
     * template; only the amount and the balance are reformatted first.
     */
    private void fillTicket() {
        String linea,coche,chofer,bandera,servicio,fecha_hora,tipo_boleto,origen_destino,importe,cantidad,saldoseuo,tarjeta,codusuario;
        //Las siguientes variables se obtienen de Preferencias
        linea = AppPreferences.getLineaBoleto(getApplicationContext());
        coche = AppPreferences.getCocheBoleto(getApplicationContext());
        chofer = AppPreferences.getChoferBoleto(getApplicationContext());
        bandera = AppPreferences.getBanderaBoleto(getApplicationContext());
        servicio = AppPreferences.getServicioBoleto(getApplicationContext());
        fecha_hora = AppPreferences.getFechahoraBoleto(getApplicationContext());
        tipo_boleto = AppPreferences.getTipoBoleto(getApplicationContext());
        origen_destino = AppPreferences.getOrigendestinoBoleto(getApplicationContext());
        importe = AppPreferences.getImporteBoleto(getApplicationContext());
        cantidad = AppPreferences.getCantidadBoleto(getApplicationContext());
        saldoseuo = AppPreferences.getSaldoseuoBoleto(getApplicationContext());
        tarjeta = AppPreferences.getTarjetaBoleto(getApplicationContext());
        codusuario = AppPreferences.getNumeroBoleto(getApplicationContext());

        //formato de importe total
        DecimalFormat format = new DecimalFormat("#0.00");
        importe = format.format(Double.parseDouble(importe)).replace(".",",");

        tvLinea.setText(getResources().getString(R.string.linea, linea));
        tvCoche.setText(getResources().getString(R.string.coche, coche));
        tvChofer.setText(getResources().getString(R.string.chofer, chofer));
        tvBandera.setText(getResources().getString(R.string.bandera, bandera));
        tvServicio.setText(getResources().getString(R.string.servicio, servicio));
        tvFechaHora.setText(getResources().getString(R.string.fecha_hora, fecha_hora));
        tvTipoBoleto.setText(getResources().getString(R.string.tipo_boleto, tipo_boleto));
        // Origin and destination are shown as stored, without a string template.
        tvOrigenDestino.setText(origen_destino);
        tvImporte.setText(getResources().getString(R.string.importe_total, importe));
        tvCantidadBoletos.setText(getResources().getString(R.string.cantidad_boletos, cantidad));
        // The balance keeps its stored precision; only dots are swapped for commas, so "3.5" shows
        // as "3,5".
        tvSaldo.setText(getResources().getString(R.string.saldo_seuo, saldoseuo.replace(".",",")));
        tvTarjeta.setText(getResources().getString(R.string.tarjeta, tarjeta));
        tvCodigoUsuario.setText(getResources().getString(R.string.boleto, codusuario));
    }

    /**
     * Adds the three stored codes and the day of year, then divides by the weekday value. For
     * example, a sum of 2100 with a weekday value of 3 gives 700.
     */
    private void calculateCode() {
        //Obtenemos los datos para obtener un codigo
        double result = (AppPreferences.getCodigoChofer(this.getApplicationContext())
                + AppPreferences.getCodigoVehiculo(this.getApplicationContext())
                + AppPreferences.getCodigoServicioGenerado(this.getApplicationContext())
                + getDayOfYear(PagarColectivo.paymentDate)) / AppActivity.obtenerDiaSemana(PagarColectivo.paymentDate);
        // Ends as 0 only when the digit-trimming branch yields "0000", which is treated as a
        // failed code below.
        int codigo_generado = 0;

        // Small results are mirrored as 2000 minus their integer part: 700 becomes 700 + 300 * 2 =
        // 1300, so this branch always gives a number above 1000.
        if(result < 1000) {
            codigo_generado = (int) result;
            codigo_generado = (codigo_generado + (1000 - codigo_generado) * 2);
        } else {
            // Values of 1000 and up keep their integer part; four-digit ones are used unchanged.
            codigo_generado = (int) result;
            String auxiliar = Integer.toString(codigo_generado);
            // Longer numbers keep their second to fifth digits: 123456 gives "2345", and 10000
            // gives "0000", which parses to 0.
            if(auxiliar.length() > 4){
                auxiliar = String.valueOf(codigo_generado);
                auxiliar = auxiliar.substring(1, 5);
                codigo_generado = Integer.parseInt(auxiliar);
            }
        }

        // Zero never reaches showColorCode; the label shows the error string instead, and no
        // colours or code are saved.
        if(codigo_generado != 0) {
            // Receives the mirrored or trimmed value, not the raw quotient.
            showColorCode(codigo_generado);
        }else {
            tvCodigoGenerado.setText(R.string.error_cod_generado);
        }
    }

    /**
     * Returns the calendar day of year (1 for the first of January) in the default time zone. If
     * setTime or get throws, for instance on a null date, the trace is printed and 0 is returned,
     * which lowers the sum in calculateCode instead of aborting it.
     */
    private static int getDayOfYear(Date dateForThisDay){
        int dayOfYear = 0;
        try{
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateForThisDay);
            dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Logs the computed day at info level on every call.
        Log.i("EMA",String.valueOf(dayOfYear));
        return dayOfYear;
    }

    /**
     * The last digit picks the colour pair. Every case paints the bar, shows the number and saves
     * the background colour, text colour and number to preferences, so the stored values match
     * what is on screen. With 1300 the remainder is 0, giving a blue bar with white text.
     */
    private void showColorCode(int codigo_generado){
        //el ultimo digito define el color
        switch (codigo_generado%10){
            // Each hex string goes both to parseColor for display and to preferences as text, so
            // any stored colour must stay in a form Color.parseColor accepts.
            case 0:
                //Azul
                colorBar.setBackgroundColor(Color.parseColor("#0000FF"));
                tvCodigoGenerado.setText(String.valueOf(codigo_generado));
                tvCodigoGenerado.setTextColor(Color.parseColor("#FFFFFF"));
                AppPreferences.setUltimoBoletoColorFondo(getApplicationContext(),"#0000FF");
                AppPreferences.setUltimoBoletoColorTexto(getApplicationContext(),"#FFFFFF");
                AppPreferences.setUltimoBoletoCodigoGenerado(getApplicationContext(),codigo_generado);
                break;
            case 1:
                //Rojo
                colorBar.setBackgroundColor(Color.parseColor("#FF0000"));
                tvCodigoGenerado.setText(String.valueOf(codigo_generado));
                tvCodigoGenerado.setTextColor(Color.parseColor("#747474"));
                AppPreferences.setUltimoBoletoColorFondo(getApplicationContext(),"#FF0000");
                AppPreferences.setUltimoBoletoColorTexto(getApplicationContext(),"#747474");
                AppPreferences.setUltimoBoletoCodigoGenerado(getApplicationContext(),codigo_generado);
                break;
            case 2:
                //Verde
                colorBar.setBackgroundColor(Color.parseColor("#ff00ff00"));
                tvCodigoGenerado.setText(String.valueOf(codigo_generado));
                tvCodigoGenerado.setTextColor(Color.parseColor("#747474"));
                AppPreferences.setUltimoBoletoColorFondo(getApplicationContext(),"#ff00ff00");
                AppPreferences.setUltimoBoletoColorTexto(getApplicationContext(),"#747474");
                AppPreferences.setUltimoBoletoCodigoGenerado(getApplicationContext(),codigo_generado);
                break;
            case 3:
                //Marron
                colorBar.setBackgroundColor(Color.parseColor("#804000"));
                tvCodigoGenerado.setText(String.valueOf(codigo_generado));
                tvCodigoGenerado.setTextColor(Color.parseColor("#FFFFFF"));
                AppPreferences.setUltimoBoletoColorFondo(getApplicationContext(),"#804000");
                AppPreferences.setUltimoBoletoColorTexto(getApplicationContext(),"#FFFFFF");
                AppPreferences.setUltimoBoletoCodigoGenerado(getApplicationContext(),codigo_generado);
                break;
            case 4:
                //Negro
                colorBar.setBackgroundColor(Color.parseColor("#000000"));
                tvCodigoGenerado.setText(String.valueOf(codigo_generado));
                tvCodigoGenerado.setTextColor(Color.parseColor("#FFFFFF"));
                AppPreferences.setUltimoBoletoColorFondo(getApplicationContext(),"#000000");
                AppPreferences.setUltimoBoletoColorTexto(getApplicationContext(),"#FFFFFF");
                AppPreferences.setUltimoBoletoCodigoGenerado(getApplicationContext(),codigo_generado);
                break;
            case 5:
                //Celeste
                colorBar.setBackgroundColor(Color.parseColor("#B2FFFF"));
                tvCodigoGenerado.setText(String.valueOf(codigo_generado));
                tvCodigoGenerado.setTextColor(Color.parseColor("#747474"));
                AppPreferences.setUltimoBoletoColorFondo(getApplicationContext(),"#B2FFFF");
                AppPreferences.setUltimoBoletoColorTexto(getApplicationContext(),"#747474");
                AppPreferences.setUltimoBoletoCodigoGenerado(getApplicationContext(),codigo_generado);
                break;
            case 6:
                //Blanco
                colorBar.setBackgroundColor(Color.parseColor("#FFFFFF"));
                tvCodigoGenerado.setText(String.valueOf(codigo_generado));
                tvCodigoGenerado.setTextColor(Color.parseColor("#000000"));
                AppPreferences.setUltimoBoletoColorFondo(getApplicationContext(),"#FFFFFF");
                AppPreferences.setUltimoBoletoColorTexto(getApplicationContext(),"#000000");
                AppPreferences.setUltimoBoletoCodigoGenerado(getApplicationContext(),codigo_generado);
                break;
            case 7:
                //Amarillo
                colorBar.setBackgroundColor(Color.parseColor("#BF930D"));
                tvCodigoGenerado.setText(String.valueOf(codigo_generado));
                tvCodigoGenerado.setTextColor(Color.parseColor("#747474"));
                AppPreferences.setUltimoBoletoColorFondo(getApplicationContext(),"#BF930D");
                AppPreferences.setUltimoBoletoColorTexto(getApplicationContext(),"#747474");
                AppPreferences.setUltimoBoletoCodigoGenerado(getApplicationContext(),codigo_generado);
                break;
            case 8:
                //Plateado
                colorBar.setBackgroundColor(Color.parseColor("#747474"));
                tvCodigoGenerado.setText(String.valueOf(codigo_generado));
                tvCodigoGenerado.setTextColor(Color.parseColor("#0000FF"));
                AppPreferences.setUltimoBoletoColorFondo(getApplicationContext(),"#747474");
                AppPreferences.setUltimoBoletoColorTexto(getApplicationContext(),"#0000FF");
                AppPreferences.setUltimoBoletoCodigoGenerado(getApplicationContext(),codigo_generado);
                break;
            case 9:
                //Lila
                colorBar.setBackgroundColor(Color.parseColor("#C8A2C8"));
                tvCodigoGenerado.setText(String.valueOf(codigo_generado));
                tvCodigoGenerado.setTextColor(Color.parseColor("#000000"));
                AppPreferences.setUltimoBoletoColorFondo(getApplicationContext(),"#C8A2C8");
                AppPreferences.setUltimoBoletoColorTexto(getApplicationContext(),"#000000");
                AppPreferences.setUltimoBoletoCodigoGenerado(getApplicationContext(),codigo_generado);
                break;
        }
    }
}
