/*
 * Tests the screen that loads a physical card from person 101's balance. setUp signs in, opens the
 * transfer menu, waits for its balance and builds the screen from the intent the menu started. The
 * scan tests press the scan button, close its instruction dialog and answer the zxing scanner
 * through receiveResult. After a search finds the holder, typing an amount and pressing the button
 * loads the card, and the card's and the sender's balances are read back from the service.
 */
package com.lorverio.pagobeacontaxi;

import static com.lorverio.pagobeacontaxi.MoneyHost.ANA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import collector.CollectorService;

/** Ana (101, balance 500.00) loads Bruno's physical card 60610001999900077 (balance 0.00) from her balance. */
@RunWith(RobolectricTestRunner.class)
public class TransferenciaATarjetaActivityTest {

    private CollectorService service;
    private Application app;
    private TransferenciaATarjetaActivity screen;

    @Before
    public void setUp() throws Exception {
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        MoneyHost.signedIn(app);
        // from the transfer menu, once it shows the balance
        MenuTransferir menu = Robolectric.buildActivity(MenuTransferir.class).setup().get();
        TextView saldo = menu.findViewById(R.id.activity_cargar_transferir_tv_saldo);
        StandIns.idleUntil("the balance", () -> "$ 500,00".equals(saldo.getText().toString()));
        menu.findViewById(R.id.btn_transferir_a_otra_movi_tsc).performClick();
        screen = Robolectric.buildActivity(TransferenciaATarjetaActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        // the screen's balance refresh ends before the next test starts
        MoneyHost.awaitEarlierTasks();
    }

    private static void tapOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsAScannedCardFoundWithItsHolder() {
        // the scan button asks to hold the card to the camera, then zxing reads its 18-digit
        // barcode: the card number and one more digit, which the screen drops
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.activty_transferencias_a_tarjeta_btnEscanearTsc).performClick();
        // The scanner starts only after the instruction dialog is closed.
        tapOk();
        ShadowActivity.IntentForResult scanner = shadowOf(screen).getNextStartedActivityForResult();
        // The zxing integrator's request code is the one the screen's result handling answers to.
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        // A second read finds nothing, so exactly one scanner was started.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // The scanned text has 18 characters and the field keeps the first 17.
        shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "606100019999000770"));
        assertEquals("60610001999900077", text(R.id.et_busqueda));

        screen.findViewById(R.id.activity_transferencias_buscar).performClick();
        // The holder appears once the search answer arrives from a background thread, as given
        // name, space, surname.
        StandIns.idleUntil("the holder", () -> "Bruno Díaz".equals(text(R.id.tv_apellido_nombre)));
        ((EditText) screen.findViewById(R.id.et_importe)).setText("50");
        // Unlike the transfer to another person, no confirmation is tapped here before waiting for
        // the result.
        screen.findViewById(R.id.btn_cargar_transferir).performClick();

        String done = app.getString(R.string.dialogo_tittle_transferencia_exitosa);
        StandIns.idleUntil("the load", () -> done.equals(MoneyHost.dialogTitle()));
        // The card goes from 0.00 to 50.00 and the sender from 500.00 to 450.00.
        assertEquals("50.00", service.tarjetaFisica("60610001999900077").get("saldo"));
        assertEquals("450.00", service.saldo(ANA));
        tapOk();
        assertTrue(screen.isFinishing());
        assertTrue(MenuTransferir.instance.isFinishing());
    }

    @Test
    public void refusesAScannedNumberWithALetter() {
        screen.findViewById(R.id.activty_transferencias_a_tarjeta_btnEscanearTsc).performClick();
        tapOk();
        ShadowActivity.IntentForResult scanner = shadowOf(screen).getNextStartedActivityForResult();
        // The letter makes the scanned number invalid, so the search shows the invalid-number
        // dialog at once, with no wait on the service.
        shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "606100019999A00770"));
        screen.findViewById(R.id.activity_transferencias_buscar).performClick();

        assertEquals(app.getString(R.string.dialogo_tittle_numero_tarjeta_invalido), MoneyHost.dialogTitle());
    }
}
