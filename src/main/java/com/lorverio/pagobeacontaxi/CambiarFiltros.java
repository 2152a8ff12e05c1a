/*
 * Lets the user pick a date range, concepts and states, then opens UltimosMovimientos with those
 * choices as search filters. onCreate fills both lists from comma- and ampersand-separated strings
 * read through AppPreferences and presets the range to the last seven days. It also wires date
 * pickers whose listeners keep each Calendar, its dd/MM/yyyy text field and its yyyy-MM-dd string
 * in step. The search button rechecks connectivity, joins the adapters' codes and validates the
 * range read from the text fields. It then either shows one warning dialog or packs the ISO dates,
 * code lists and history flag into a Bundle and replaces the running UltimosMovimientos.
 */
package com.lorverio.pagobeacontaxi;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.lorverio.pagobeacontaxi.adapters.ConceptoAdapter;
import com.lorverio.pagobeacontaxi.adapters.EstadoAdapter;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.Concepto;
import com.lorverio.pagobeacontaxi.clases.Estado;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CambiarFiltros extends AppCompatActivity {

    private EditText fechaDesdeEdit, fechaHastaEdit;
    /**
     * The pickers open on these Calendars and their listeners replace only year, month and day.
     * fechaDesdeCalendar is moved to a week ago in onCreate, while fechaHastaCalendar keeps the
     * instant the activity was created.
     */
    private final Calendar fechaDesdeCalendar = Calendar.getInstance();
    private final Calendar fechaHastaCalendar = Calendar.getInstance();
    /**
     * yyyy-MM-dd forms of the two dates, which are what the Bundle sends. They must change
     * whenever the matching EditText text changes, because validation reads the text but the
     * search sends these strings.
     */
    private String fechaDesdeIso, fechaHastaIso;
    private Button buscarButton;
    private CheckBox historialCheckBox;

    /**
     * Lists backing the two ListViews, filled once in onCreate. The adapters are kept in fields so
     * the search click can read codes back from them.
     */
    private ArrayList<Concepto> conceptos = new ArrayList<Concepto>();
    private ArrayList<Estado> estados = new ArrayList<Estado>();
    private ConceptoAdapter conceptosAdapter = null;
    private EstadoAdapter estadosAdapter = null;

    /**
     * True only when an active network exists and reports connected; having no active network
     * counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_filtros);

        fechaDesdeEdit = this.findViewById(R.id.et_fecha_desde);
        fechaHastaEdit = this.findViewById(R.id.et_fecha_hasta);
        buscarButton = this.findViewById(R.id.btn_buscar);
        historialCheckBox = this.findViewById(R.id.cb_mostrar_historial_estados);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans_500.otf");
        historialCheckBox.setTypeface(font);

        // Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true); // Flecha ('atras') personalizada en el toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarCambiarFiltrosActivity));
        // The back arrow acts like the system back key, so this screen simply closes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Being offline at start only shows a warning; the screen is still built, and the search
        // button checks again.
        if (!isNetworkConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            builder.setMessage(getResources().getString(R.string.message_sin_conexion));
            builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }

        // One format is for display and the other for the query. For example, if today is the
        // 15th, the fields show the 8th and the 15th, and the ISO strings carry the same two days.
        DateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat formateadorSql = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        Date fechaActual = new Date();
        String fechaActualText = formateador.format(fechaActual); // Fecha en formato de texto.
        fechaHastaIso = formateadorSql.format(fechaActual); // Fecha en formato de ISO.
        // cal subtracts seven days from now. fechaDesdeCalendar adopts that instant so its picker
        // opens on it, while fechaHastaCalendar already holds now.
        cal.add(Calendar.DATE, -7); // Hace una semana.
        Date fechaHaceUnaSemana = cal.getTime();
        fechaDesdeCalendar.setTime(fechaHaceUnaSemana);
        String fechaHaceUnaSemanaText = formateador.format(fechaHaceUnaSemana); // Fecha en formato de texto.
        fechaDesdeIso = formateadorSql.format(fechaHaceUnaSemana); // Fecha en formato de ISO.

        fechaDesdeEdit.setText(fechaHaceUnaSemanaText);
        fechaHastaEdit.setText(fechaActualText);

        // Obtener datos filtros.
        String codigosConceptos = AppPreferences.getCodigosConceptos(getApplicationContext());
        String descripcionesConceptos = AppPreferences.getDescripcionesConceptos(getApplicationContext());
        String codigosEstados = AppPreferences.getCodigosEstados(getApplicationContext());
        String descripcionesEstados = AppPreferences.getDescripcionesEstados(getApplicationContext());
        // Codes are split on commas and descriptions on ampersands, and the two are paired by
        // index: entry i of each array forms one item. Each description list therefore needs at
        // least as many entries as its codes, and every code must parse as an int.
        String[] codigosConceptosArray = codigosConceptos.split(",");
        String[] descripcionesConceptosArray = descripcionesConceptos.split("&");
        String[] codigosEstadosArray = codigosEstados.split(",");
        String[] descripcionesEstadosArray = descripcionesEstados.split("&");

        // Carga inicial de todos los conceptos en el ListView.
        for (int i = 0; i < codigosConceptosArray.length; i++) {
            Concepto objConcepto = new Concepto(Integer.parseInt(codigosConceptosArray[i]), descripcionesConceptosArray[i]);
            conceptos.add(objConcepto);
        }

        // The search later reads the codes back through getConceptos on this adapter, not from the
        // conceptos list directly.
        conceptosAdapter = new ConceptoAdapter(CambiarFiltros.this, conceptos);
        ListView lv_conceptos = this.findViewById(R.id.lv_conceptos);
        lv_conceptos.setAdapter(conceptosAdapter);

        // Carga inicial de todos los estados en el ListView.
        for (int i = 0; i < codigosEstadosArray.length; i++) {
            Estado objEstado = new Estado(Integer.parseInt(codigosEstadosArray[i]), descripcionesEstadosArray[i]);
            estados.add(objEstado);
        }

        estadosAdapter = new EstadoAdapter(CambiarFiltros.this, estados);
        ListView lv_estados = this.findViewById(R.id.lv_estados);
        lv_estados.setAdapter(estadosAdapter);

        // Seleccionar rango de fechas.
        final DatePickerDialog.OnDateSetListener fechaDesdeListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                fechaDesdeCalendar.set(Calendar.YEAR, year);
                fechaDesdeCalendar.set(Calendar.MONTH, monthOfYear);
                fechaDesdeCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                fechaDesdeEdit.setText(sdf.format(fechaDesdeCalendar.getTime()));
                SimpleDateFormat sdfSQL = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                fechaDesdeIso = sdfSQL.format(fechaDesdeCalendar.getTime());
            }
        };

        final DatePickerDialog.OnDateSetListener fechaHastaListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                fechaHastaCalendar.set(Calendar.YEAR, year);
                fechaHastaCalendar.set(Calendar.MONTH, monthOfYear);
                fechaHastaCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                fechaHastaEdit.setText(sdf.format(fechaHastaCalendar.getTime()));
                SimpleDateFormat sdfSQL = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                fechaHastaIso = sdfSQL.format(fechaHastaCalendar.getTime());
            }
        };

        // Seleccionar fecha desde.
        fechaDesdeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the Calendar's current date, so reopening it shows the last
                // choice.
                new DatePickerDialog(CambiarFiltros.this, fechaDesdeListener, fechaDesdeCalendar
                        .get(Calendar.YEAR), fechaDesdeCalendar.get(Calendar.MONTH),
                        fechaDesdeCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Seleccionar fecha hasta.
        fechaHastaEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(CambiarFiltros.this, fechaHastaListener, fechaHastaCalendar
                        .get(Calendar.YEAR), fechaHastaCalendar.get(Calendar.MONTH),
                        fechaHastaCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Buscar.
        buscarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null unless a validation branch builds a warning; the success branch
                // returns before the show call.
                AlertDialog.Builder miDialogo = null; // Dialogo para mostrar avisos.

                // Connectivity is rechecked on every search because it may have changed since
                // onCreate.
                if (!isNetworkConnected()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CambiarFiltros.this);
                    builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                    builder.setMessage(getResources().getString(R.string.message_sin_conexion));
                    builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    builder.setCancelable(false);
                    builder.create();
                    builder.show();
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    String codigosConceptos = "";
                    String codigosEstados = "";

                    // Joins each code that getConceptos returns with commas, so 3, 7 and 12 become
                    // "3,7,12". If none are returned the string stays empty, which the first check
                    // below catches.
                    for (Concepto objConcepto : conceptosAdapter.getConceptos()) {
                        if (codigosConceptos.equals(""))
                            codigosConceptos = String.valueOf(objConcepto.getCodigoConcepto());
                        else
                            codigosConceptos = codigosConceptos + "," + String.valueOf(objConcepto.getCodigoConcepto());
                    }

                    // Builds the state codes the same way as the concept codes; an empty result
                    // triggers the second check.
                    for (Estado objEstado : estadosAdapter.getEstados()) {
                        if (codigosEstados.equals(""))
                            codigosEstados = String.valueOf(objEstado.getCodigoEstado());
                        else
                            codigosEstados = codigosEstados + "," + String.valueOf(objEstado.getCodigoEstado());
                    }

                    try {
                        // Parses the displayed text rather than the Calendars. That text always
                        // comes from the same dd/MM/yyyy format, and the parsed dates fall at
                        // midnight.
                        Date currentDate = Calendar.getInstance().getTime();
                        Date fechaDesde = sdf.parse(fechaDesdeEdit.getText().toString());
                        Date fechaHasta = sdf.parse(fechaHastaEdit.getText().toString());

                        // The checks run in order, and only the first one that fails builds a
                        // dialog.
                        if (codigosConceptos.equals("")) {
                            miDialogo = new AlertDialog.Builder(CambiarFiltros.this);
                            miDialogo.setTitle(R.string.dialogo_tittle_atencion);
                            miDialogo.setMessage(getResources().getString(R.string.message_debe_seleccionar_concepto));
                            miDialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            miDialogo.setCancelable(false); // No permitir que se cancele el diálogo con el botón 'atrás' del teléfono.
                            miDialogo.create();
                        } else if (codigosEstados.equals("")) {
                            miDialogo = new AlertDialog.Builder(CambiarFiltros.this);
                            miDialogo.setTitle(R.string.dialogo_tittle_atencion);
                            miDialogo.setMessage(getResources().getString(R.string.message_debe_seleccionar_estado));
                            miDialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            miDialogo.setCancelable(false); // No permitir que se cancele el diálogo con el botón 'atrás' del teléfono.
                            miDialogo.create();
                        } else if (fechaHasta.after(currentDate)) {
                            miDialogo = new AlertDialog.Builder(CambiarFiltros.this);
                            miDialogo.setTitle(R.string.dialogo_tittle_atencion);
                            miDialogo.setMessage(getResources().getString(R.string.message_fecha_final_mayor_hoy));
                            miDialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            miDialogo.setCancelable(false); // No permitir que se cancele el diálogo con el botón 'atrás' del teléfono.
                            miDialogo.create();
                        } else if (fechaDesde.after(fechaHasta)) {
                            miDialogo = new AlertDialog.Builder(CambiarFiltros.this);
                            miDialogo.setTitle(R.string.dialogo_tittle_atencion);
                            miDialogo.setMessage(getResources().getString(R.string.message_fecha_inicial_mayor_fecha_final));
                            miDialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            miDialogo.setCancelable(false); // No permitir que se cancele el diálogo con el botón 'atrás' del teléfono.
                            miDialogo.create();
                        } else if ((fechaHasta.getTime() - fechaDesde.getTime()) > Long.parseLong("2592000000")) { // 30 días.
                            miDialogo = new AlertDialog.Builder(CambiarFiltros.this);
                            miDialogo.setTitle(R.string.dialogo_tittle_atencion);
                            miDialogo.setMessage(getResources().getString(R.string.message_maxima_cantidad_de_dias_superada));
                            miDialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            miDialogo.setCancelable(false); // No permitir que se cancele el diálogo con el botón 'atrás' del teléfono.
                            miDialogo.create();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), UltimosMovimientos.class);

                            // The Bundle carries the ISO strings, not the displayed text, together
                            // with the two comma-separated code lists.
                            Bundle filtros = new Bundle();
                            filtros.putString("FECHA_DESDE", fechaDesdeIso);
                            filtros.putString("FECHA_HASTA", fechaHastaIso);
                            filtros.putString("CONCEPTOS", codigosConceptos);
                            filtros.putString("ESTADOS", codigosEstados);
                            // True when the history box is unchecked, false when it is checked.
                            filtros.putBoolean("IS_SOLO_ESTADO_VIGENTE", (!historialCheckBox.isChecked() ? true : false));
                            intent.putExtra("DATOS_FILTROS_BUSQUEDA", filtros);

                            // Se cierra la instancia anterior de UltimosMovimientos y se vuelve a crear.
                            UltimosMovimientos.instance.finish();

                            // finish removes this screen, so pressing back on the new results list
                            // does not return here.
                            startActivity(intent);
                            finish();
                            return;
                        }

                        // Reached only after a validation branch, so miDialogo is non-null here.
                        miDialogo.show();
                    } catch (ParseException e) {
                        // On a parse failure the stack trace is printed, and neither a dialog nor
                        // navigation follows.
                        e.printStackTrace();
                    }
                }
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
