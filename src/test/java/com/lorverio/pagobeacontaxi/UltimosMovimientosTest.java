/*
 * Tests the movement list reached through Consultas and its filter screen CambiarFiltros for
 * person 101. The first test creates two movements through WebServiceClient, checks that both are
 * listed, then narrows them by concept and by date range. The second checks CambiarFiltros' two
 * refusals: a range over thirty days and a start after the end. Each search in CambiarFiltros
 * finishes the open list and starts a new UltimosMovimientos, so the list is re-read from the
 * screen CambiarFiltros started. Dates are picked through the real date picker, relative to the
 * device's current day.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.ElementoEstado;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Consultas -> UltimosMovimientos -> CambiarFiltros for Ana (101), whose movements the service keeps. */
@RunWith(RobolectricTestRunner.class)
public class UltimosMovimientosTest {

    private Application app;
    /**
     * The Consultas screen opened in setUp; each test opens the movement list from it.
     */
    private Consultas consultas;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // The main screen for person 101; its consultas row leads to Consultas.
        MainActivity main = MainMenu.open(101, "ana.garcia@example.com");
        main.findViewById(R.id.tablerowconsulta).performClick();
        consultas = MainMenu.follow(main, Consultas.class);
    }

    private UltimosMovimientos openMovements() {
        consultas.findViewById(R.id.tablerowult_movimientos).performClick();
        return MainMenu.follow(consultas, UltimosMovimientos.class);
    }

    private static List<ElementoEstado> shown(UltimosMovimientos screen) {
        ListView list = screen.findViewById(R.id.lv_movimientos);
        // The adapter is set only once the service's answer arrives, so null means the list is
        // still loading.
        StandIns.idleUntil("the movements", () -> list.getAdapter() != null);
        List<ElementoEstado> rows = new ArrayList<>();
        // Rows are copied in the order the list shows them.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((ElementoEstado) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /** Picks a date in one of CambiarFiltros' date fields through its date picker. */
    private static void pick(CambiarFiltros filtros, int field, Calendar day) {
        filtros.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at zero, and DatePickerDialog takes them the same way, so the
        // value passes unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button fires the date-set listener, which fills the field, and idling runs
        // anything it posted.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar daysAgo(int days) {
        // Relative to the device clock, so every range counts back from the day the test's
        // movements are made.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        return day;
    }

    @Test
    public void listsTheMovementsOfTheChosenRangeAndConcepts() {
        // Ana sends Bruno 25 (concept 2, Transferencia) and loads 10 on an unowned card (concept 5)
        assertEquals("0", WebServiceClient.transferToVirtualCard(101, 102, "25.0", app).split("\\|")[0]);
        assertEquals("0", WebServiceClient.loadPhysicalCard(101, "60610001876543218", "10.0", app).split("\\|")[0]);

        UltimosMovimientos movimientos = openMovements();
        List<ElementoEstado> rows = shown(movimientos);
        // The card load, made second, is listed first; the transfer's entity is the receiver's
        // full name.
        assertEquals(2, rows.size());
        assertEquals("-10.00", rows.get(0).getImporte()); // newest first
        assertEquals("Bruno Díaz", rows.get(1).getIdEntidad());

        movimientos.findViewById(R.id.btn_cambiar_filtros).performClick();
        CambiarFiltros filtros = MainMenu.follow(movimientos, CambiarFiltros.class);
        pick(filtros, R.id.et_fecha_desde, daysAgo(20));
        ListView conceptos = filtros.findViewById(R.id.lv_conceptos);
        ListAdapter adapter = conceptos.getAdapter();
        // Row 1 is the Transferencia concept; its row is built straight from the adapter, without
        // the list laying it out.
        adapter.getView(1, null, conceptos).findViewById(R.id.adapter_customRow_checkbox).performClick(); // untick Transferencia
        filtros.findViewById(R.id.btn_buscar).performClick();

        // Searching finishes the old list and starts a new UltimosMovimientos from CambiarFiltros.
        assertTrue(movimientos.isFinishing());
        List<ElementoEstado> filtered = shown(MainMenu.follow(filtros, UltimosMovimientos.class));
        assertEquals(1, filtered.size());
        // Only the card load remains, and its entity is the card number.
        assertEquals("60610001876543218", filtered.get(0).getIdEntidad());

        // a range that ends before today's movements finds none
        movimientos = UltimosMovimientos.instance;
        movimientos.findViewById(R.id.btn_cambiar_filtros).performClick();
        filtros = MainMenu.follow(movimientos, CambiarFiltros.class);
        pick(filtros, R.id.et_fecha_desde, daysAgo(10));
        // From 10 to 1 days ago spans 9 days, within the limit, but ends before today, so both
        // movements fall outside it.
        pick(filtros, R.id.et_fecha_hasta, daysAgo(1));
        filtros.findViewById(R.id.btn_buscar).performClick();
        TextView none = MainMenu.follow(filtros, UltimosMovimientos.class).findViewById(R.id.tv_sin_movimientos);
        StandIns.idleUntil("the empty answer", () -> none.getText().length() > 0);
        // An empty answer fills this text instead of the list.
        assertEquals("Sin movimientos", none.getText().toString());
    }

    @Test
    public void cambiarFiltrosRefusesARangeOverThirtyDaysOrReversed() {
        UltimosMovimientos movimientos = openMovements();
        movimientos.findViewById(R.id.btn_cambiar_filtros).performClick();
        CambiarFiltros filtros = MainMenu.follow(movimientos, CambiarFiltros.class);

        // 31 days back, with the end date as the screen filled it, is over the limit.
        pick(filtros, R.id.et_fecha_desde, daysAgo(31));
        filtros.findViewById(R.id.btn_buscar).performClick();
        assertEquals(app.getString(R.string.message_maxima_cantidad_de_dias_superada), refusal());

        pick(filtros, R.id.et_fecha_desde, daysAgo(2));
        // A start 2 days ago and an end 3 days ago make the start later than the end.
        pick(filtros, R.id.et_fecha_hasta, daysAgo(3));
        filtros.findViewById(R.id.btn_buscar).performClick();
        assertEquals(app.getString(R.string.message_fecha_inicial_mayor_fecha_final), refusal());

        // Neither refusal started an activity or finished the list.
        assertNull(shadowOf(filtros).getNextStartedActivity());
        assertFalse(movimientos.isFinishing());
    }

    private static String refusal() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the OK button closes the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }
}
