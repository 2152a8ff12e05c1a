/*
 * Fetches the person's movements from the web service in a background task and shows them in a
 * list, or shows one message when the service answers with nothing to list. The search filters
 * come as a bundle in the starting intent. When there is no bundle, the screen builds a default
 * one with the same keys, so the task always reads FECHA_DESDE, FECHA_HASTA, CONCEPTOS, ESTADOS
 * and IS_SOLO_ESTADO_VIGENTE. The change-filters button opens CambiarFiltros, and the static
 * instance lets that screen reach the list that is already open.
 */
package com.lorverio.pagobeacontaxi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.adapters.MovimientoAdapter;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.ElementoEstado;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Lists the person's movements for the filters that CambiarFiltros sends in the
 * DATOS_FILTROS_BUSQUEDA bundle. Without it, the last seven days with every synced concept and
 * state, showing only each movement's current state (CambiarFiltros' own defaults).
 */
public class UltimosMovimientos extends AppCompatActivity {

    /**
     * Static; the running instance, which CambiarFiltros finishes before starting a new one.
     */
    public static UltimosMovimientos instance = null;

    private ListView movimientosList;
    private TextView sinMovimientosText;
    /**
     * Shown only while MovimientosTask runs: it is made visible in onPreExecute and gone in
     * onPostExecute.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ultimos_movimientos);

        // Each new creation replaces the reference, so it always names the most recently created
        // list.
        instance = this;

        movimientosList = findViewById(R.id.lv_movimientos);
        sinMovimientosText = findViewById(R.id.tv_sin_movimientos);
        progressBar = findViewById(R.id.pb_cargando_movimientos);
        Button cambiarFiltrosButton = findViewById(R.id.btn_cambiar_filtros);

        // ACTION BAR.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarUltimosMovimientos));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cambiarFiltrosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(UltimosMovimientos.this, CambiarFiltros.class));
            }
        });

        Bundle filtros = getIntent().getBundleExtra("DATOS_FILTROS_BUSQUEDA");
        if (filtros == null) {
            // Dates are sent to the service as text in yyyy-MM-dd form; for example, on day 15 of
            // a month FECHA_HASTA is day 15 and FECHA_DESDE is day 8.
            SimpleDateFormat formateadorSql = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            filtros = new Bundle();
            filtros.putString("FECHA_HASTA", formateadorSql.format(cal.getTime()));
            // Calendar.add rolls over month and year borders, so on day 3 FECHA_DESDE falls in the
            // previous month.
            cal.add(Calendar.DATE, -7); // Hace una semana.
            filtros.putString("FECHA_DESDE", formateadorSql.format(cal.getTime()));
            // The codes come from preferences, so the default search covers whatever concepts and
            // states were last stored there.
            filtros.putString("CONCEPTOS", AppPreferences.getCodigosConceptos(getApplicationContext()));
            filtros.putString("ESTADOS", AppPreferences.getCodigosEstados(getApplicationContext()));
            filtros.putBoolean("IS_SOLO_ESTADO_VIGENTE", true);
        }
        // The web service call runs off the main thread, and the views are touched only in
        // onPreExecute and onPostExecute.
        new MovimientosTask(filtros).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every return to the screen, not only when it is created.
        MainActivity.checkDatabaseVersion(getApplicationContext());
    }

    private class MovimientosTask extends AsyncTask<Void, Void, List<ElementoEstado>> {

        /**
         * Fixed at construction, so a search with other filters needs a new task.
         */
        private Bundle filtros;

        private MovimientosTask(Bundle filtros) {
            this.filtros = filtros;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ElementoEstado> doInBackground(Void... params) {
            // Each filter is read by key: a missing string key gives null, and a missing
            // IS_SOLO_ESTADO_VIGENTE gives false.
            return WebServiceClient.getMovements(String.valueOf(AppPreferences.getCodigoPersona(getApplicationContext())),
                    filtros.getString("FECHA_DESDE"), filtros.getString("FECHA_HASTA"),
                    filtros.getString("CONCEPTOS"), filtros.getString("ESTADOS"),
                    filtros.getBoolean("IS_SOLO_ESTADO_VIGENTE"), getApplicationContext());
        }

        @Override
        protected void onPostExecute(List<ElementoEstado> movimientos) {
            progressBar.setVisibility(View.GONE);
            // A single row with a negative state code is the service's "nothing found" or an error.
            if (movimientos.size() == 1 && movimientos.get(0).getEstado().getCodigoEstado() < 0) {
                // The message shown is the description carried in that single row.
                sinMovimientosText.setText(movimientos.get(0).getEstado().getDescripcion());
                sinMovimientosText.setVisibility(View.VISIBLE);
            } else {
                // Reached for any other result, including an empty list, because the size test
                // comes first; the message text then stays hidden.
                movimientosList.setAdapter(new MovimientoAdapter(UltimosMovimientos.this, movimientos));
            }
        }
    }
}
