/*
 * Robolectric tests that open MainActivity for person 101 and drive its drawer items and the
 * Consultas menu. Share sends a chooser wrapping a plain send of the store link, and the update
 * item fetches the data and balance again. The about screen shows the version and description, and
 * the last-ticket query shows a dialog and closes when the person has no tickets.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import collector.CollectorService;

/** The main menu's drawer items and the Consultas menu, for Ana (101). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private CollectorService service;
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        main = MainMenu.open(101, "ana.garcia@example.com");
    }

    @Test
    public void shareOffersTheStoreLinkThroughAChooser() {
        MainMenu.drawer(main, R.id.menu_lateral_compartir);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in the chooser's EXTRA_INTENT, so both layers are checked.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.url_movi), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void updateFetchesTheDataAndBalanceAgain() {
        TextView saldo = main.findViewById(R.id.tv_saldo);
        // Waits for the first balance load, so the later change can only come from a new fetch.
        StandIns.idleUntil("the balance", () -> saldo.getText().toString().equals("$ 500,00"));
        // Clearing the stored name and changing the service balance give the update item two
        // things it must restore; 321.50 on the service shows as "$ 321,50".
        AppPreferences.setNombreUsuario(app, "");
        service.setSaldo(101, "321.50");

        MainMenu.drawer(main, R.id.menu_lateral_actualizar_datos);

        StandIns.idleUntil("the new balance", () -> saldo.getText().toString().equals("$ 321,50"));
        StandIns.idleUntil("the data", () -> "Ana".equals(AppPreferences.getNombreUsuario(app)));
    }

    @Test
    public void aboutShowsTheVersionAndDescription() {
        MainMenu.drawer(main, R.id.menu_lateral_acerca_de);
        InformacionGeneral about = MainMenu.follow(main, InformacionGeneral.class);

        // Compared as a literal, so changing the version shown breaks this test.
        assertEquals("1.12", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(app.getString(R.string.descripcion_app), ((TextView) about.findViewById(R.id.tv_descripcion)).getText().toString());
    }

    @Test
    public void consultasLeadsToTheLastTicketOrSaysThereIsNone() {
        main.findViewById(R.id.tablerowconsulta).performClick();
        Consultas consultas = MainMenu.follow(main, Consultas.class);
        consultas.findViewById(R.id.tablerowultimos_boletos).performClick();
        UltimoBoletoDigital boleto = MainMenu.follow(consultas, UltimoBoletoDigital.class);

        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        // The string is compared with the dialog's message.
        assertEquals(app.getString(R.string.dialogo_tittle_no_posee_boletos), shadowOf(none).getMessage().toString());
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's handler run and finish the ticket screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(boleto.isFinishing());
    }
}
