/*
 * Tests the screen that sends money from person 101's account to another person's. setUp signs in,
 * stores 101's data as the main screen's refresh would, opens the transfer menu, waits for its
 * balance and builds the screen from the intent the menu started. search types a document number
 * and presses search. transfer waits for the found name, types the amount and confirms the dialog.
 * The tests then check balances, transactions and pushes on the service side.
 */
package com.lorverio.pagobeacontaxi;

import static com.lorverio.pagobeacontaxi.MoneyHost.ANA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import collector.CollectorService;

/** Ana (101, DNI 30111222, balance 500.00) sends money to Bruno (102, DNI 28999888, balance 150.00). */
@RunWith(RobolectricTestRunner.class)
public class TransferenciaAOtroUsuarioTest {

    /**
     * The person code of the receiver in the service's starting data.
     */
    private static final int BRUNO = 102;

    private CollectorService service;
    private Application app;
    private TransferenciaAOtroUsuario screen;

    @Before
    public void setUp() throws Exception {
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // Gives the screen the signed-in person's stored data, including the document number that
        // the search for 30111222 matches in refusesATransferToOneself.
        MoneyHost.signedIn(app);
        UserDataRefresh.of(app, ANA);
        // from the transfer menu, once it shows the balance
        MenuTransferir menu = Robolectric.buildActivity(MenuTransferir.class).setup().get();
        TextView saldo = menu.findViewById(R.id.activity_cargar_transferir_tv_saldo);
        // Waiting for the balance means the menu's own fetch has finished before its button is
        // pressed.
        StandIns.idleUntil("the balance", () -> "$ 500,00".equals(saldo.getText().toString()));
        menu.findViewById(R.id.btn_transferencia_a_otra_movi_virtual).performClick();
        // getNextStartedActivity consumes the intent the button recorded, so the screen gets the
        // extras the menu put in it.
        screen = Robolectric.buildActivity(TransferenciaAOtroUsuario.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void search(String dni) {
        // The spinner must still show its default DNI entry, since search only types digits.
        assertEquals("DNI", ((Spinner) screen.findViewById(R.id.activity_transferencias_spinner_tipos_documento)).getSelectedItem().toString());
        ((EditText) screen.findViewById(R.id.et_busqueda)).setText(dni);
        screen.findViewById(R.id.activity_transferencias_a_otro_usuario_buscar).performClick();
    }

    /** Types the amount, taps transfer and confirms. */
    private void transfer(String amount) {
        // The search answer arrives from a background thread, so the amount is typed only once the
        // name is filled in.
        StandIns.idleUntil("the person", () -> "Bruno".equals(text(R.id.activity_transferencias_a_otro_usuario_nombre)));
        ((EditText) screen.findViewById(R.id.et_importe)).setText(amount);
        screen.findViewById(R.id.btn_cargar_transferir).performClick();
        // The transfer button opens a confirmation dialog; only its positive button starts the
        // transfer.
        tap(DialogInterface.BUTTON_POSITIVE);
    }

    /** A tap on a button of the dialog on screen. */
    private static void tap(int button) {
        // Idling after the click runs the work the handler posted, such as the next dialog or a
        // finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // the screen's balance refresh ends before the next test starts
        MoneyHost.awaitEarlierTasks();
    }

    @Test
    public void findsThePersonByDocumentAndTransfers() {
        search("28999888");
        transfer("100");
        assertEquals("Díaz", text(R.id.activity_transferencias_a_otro_usuario_apellido));

        String done = app.getString(R.string.dialogo_tittle_transferencia_exitosa);
        StandIns.idleUntil("the transfer", () -> done.equals(MoneyHost.dialogTitle()));
        // 500.00 - 100 = 400.00 for the sender and 150.00 + 100 = 250.00 for the receiver.
        assertEquals("400.00", service.saldo(ANA));
        assertEquals("250.00", service.saldo(BRUNO));
        // The receiver's push token is the idPush value of its person record; the first queued
        // message must carry command 1001.
        Map<String, String> push = service.takePushes(service.persona(BRUNO).get("idPush")).get(0);
        assertEquals("1001", push.get("comando"));

        // Closing the success dialog finishes both this screen and the menu that opened it.
        tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertTrue(MenuTransferir.instance.isFinishing());
    }

    @Test
    public void refusesATransferToOneself() {
        search("30111222");

        // Searching one's own document shows the toast and leaves the person fields empty.
        assertEquals(app.getString(R.string.toast_transferencias_a_ti_mismo), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.activity_transferencias_a_otro_usuario_nombre));
    }

    @Test
    public void refusesAnAmountAboveTheBalance() {
        search("28999888");
        // 500.01 exceeds the 500.00 balance by one cent, so the screen refuses before anything
        // reaches the service: the balance is unchanged and no transaction is recorded.
        transfer("500.01");

        assertEquals(app.getString(R.string.dialogo_tittle_saldo_insuficiente), MoneyHost.dialogTitle());
        assertEquals("500.00", service.saldo(ANA));
        assertEquals(Collections.emptyList(), service.transacciones());
    }
}
