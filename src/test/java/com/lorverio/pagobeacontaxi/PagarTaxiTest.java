/*
 * Robolectric tests of the PagarTaxi payment screen, run against the CollectorService that
 * StandIns.start() brings up. Each test signs in through MoneyHost, opens the screen and waits for
 * the balance. It then picks a device, either by a scanned QR or by a ranged beacon, types an
 * amount and clicks pay. The checks read the pending transaction from the service, resolve it
 * there, and follow how the outcome reaches the screen: by the entity's push, or by the state
 * button when no push arrives. The fields are set again for each test, and tearDown closes
 * whatever activity open() built.
 */
package com.lorverio.pagobeacontaxi;

import static com.lorverio.pagobeacontaxi.MoneyHost.ANA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import collector.CollectorService;

/** Ana (101, balance 500.00) pays Taxi 123 at its meter (device 200101). */
@RunWith(RobolectricTestRunner.class)
public class PagarTaxiTest {

    /**
     * QR text of the meter that taxiByQr scans; the first test asserts that it yields device code
     * 200101 in the pending transaction.
     */
    private static final String QR_TAXIMETRO = "4012500020010200101";

    private CollectorService service;
    private Application app;
    /**
     * Stays null until open() runs, so tearDown only drives down an activity that was actually
     * built.
     */
    private ActivityController<PagarTaxi> controller;
    private PagarTaxi screen;

    @Before
    public void setUp() throws Exception {
        // The service is started before the sign-in and the screen, because open() waits for a
        // balance that only the service can report.
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // The person is signed in before any test calls open(), so the screen loads the balance of
        // ANA.
        MoneyHost.signedIn(app);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Ends the lifecycle through destroy, so the screen's work does not carry over into
            // the next test.
            controller.pause().stop().destroy();
        }
    }

    private void open() {
        // setup() drives the activity through create, start and resume before get() hands it out.
        controller = Robolectric.buildActivity(PagarTaxi.class).setup();
        screen = controller.get();
        // Every later step assumes the balance has loaded. The screen shows it with a decimal
        // comma, "$ 500,00", while the service reports "500.00".
        StandIns.idleUntil("the balance", () -> "$ 500,00".equals(text(R.id.activity_pagar_taxi_tv_saldo)));
    }

    private String text(int id) {
        // A ClassCastException here means the id does not name a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private void taxiByQr() {
        MoneyHost.scan(screen, R.id.activity_pagar_taxi_btn_escanear_qr, QR_TAXIMETRO);
        // The pay button only turns visible once the scanned code has been resolved to a taxi, so
        // the test waits on that instead of sleeping.
        StandIns.idleUntil("the taxi", () -> view(R.id.activity_pagar_taxi_btn_pagar).getVisibility() == View.VISIBLE);
    }

    private void pay(String amount) {
        ((EditText) screen.findViewById(R.id.et_importe)).setText(amount);
        // The amount goes in as raw text, and all parsing and validation happen in the screen when
        // pay is clicked.
        view(R.id.activity_pagar_taxi_btn_pagar).performClick();
    }

    @Test
    public void paymentByQrIsSettledByTheEntitysPush() {
        open();
        taxiByQr();
        assertEquals("Taxi 123", text(R.id.activity_pagar_taxi_tv_punto_de_recaudacion));
        assertEquals("Taxímetro 123", text(R.id.activity_pagar_taxi_tv_dispositivo));

        pay("120.50");
        Map<String, String> pending = MoneyHost.pending(service);
        assertEquals("4", pending.get("concepto"));
        assertEquals("200101", pending.get("codigoDispositivo"));
        assertEquals("120.50", pending.get("importe"));

        // A null return from resolverTransaccion is treated as success. Approving the transaction
        // leaves the screen unchanged until the push arrives.
        assertNull(service.resolverTransaccion(Integer.parseInt(pending.get("codigoTransaccion")), true));
        // Exactly one push is expected, addressed to the push id the service keeps for ANA.
        assertEquals(1, StandIns.deliverPushes(service, service.persona(ANA).get("idPush")));
        String approved = app.getString(R.string.dialogo_tittle_pago_aprobado);
        StandIns.idleUntil("the approval", () -> approved.equals(MoneyHost.dialogTitle()));
        // 500.00 − 120.50 = 379.50, so the approved payment has been debited once.
        assertEquals("379.50", service.saldo(ANA));

        // Lets the screen's earlier background work finish, so the state button cannot still turn
        // visible after the check below.
        MoneyHost.awaitEarlierTasks();
        assertEquals(View.GONE, view(R.id.activity_pagar_taxi_btn_consultar_estado).getVisibility());
    }

    @Test
    public void paymentAtTheNearestBeaconRejectedIsSeenByAskingTheService() {
        // Beacon mode and Bluetooth LE are set up before open(), so the screen starts with them in
        // place.
        AppPreferences.setUsaBeacon(app, true);
        MoneyHost.bluetoothLe(app);
        open();
        // One beacon reported at −60 dBm; the test expects this to resolve to the taxi's meter.
        MoneyHost.range(app, MoneyHost.beacon("D0:5F:B8:20:01:01", -60));
        StandIns.idleUntil("the taxi", () -> view(R.id.activity_pagar_taxi_btn_pagar).getVisibility() == View.VISIBLE);
        assertEquals("Taxímetro 123", text(R.id.activity_pagar_taxi_tv_dispositivo));

        pay("50");
        Map<String, String> pending = MoneyHost.pending(service);
        assertEquals("200101", pending.get("codigoDispositivo"));
        // No push is delivered in this test, so after the pay click the state button is the only
        // way to learn the outcome. The wait gets a 40000 ms limit.
        StandIns.idleUntil("the state button", 40000L,
                () -> view(R.id.activity_pagar_taxi_btn_consultar_estado).getVisibility() == View.VISIBLE);

        // false rejects the transaction; no push is sent, so the screen only learns of it through
        // the click that follows.
        service.resolverTransaccion(Integer.parseInt(pending.get("codigoTransaccion")), false);
        view(R.id.activity_pagar_taxi_btn_consultar_estado).performClick();
        String rejected = app.getString(R.string.dialogo_tittle_pago_rechazado);
        StandIns.idleUntil("the answer", () -> rejected.equals(MoneyHost.dialogTitle()));
        // A rejected payment leaves the balance untouched at 500.00.
        assertEquals("500.00", service.saldo(ANA));
        // The service records the rejected transaction with estado "1".
        assertEquals("1", service.transacciones().get(0).get("estado"));
    }

    @Test
    public void switchesToTheTaxiOnceAnEarlierBeaconIsOutOfReach() {
        AppPreferences.setUsaBeacon(app, true);
        MoneyHost.bluetoothLe(app);
        open();
        // Kiosco Centro's Caja 1 was near on the way to the taxi
        MoneyHost.range(app, MoneyHost.beacon("D0:5F:B8:10:01:01", -50));
        StandIns.idleUntil("Caja 1", () -> "Caja 1".equals(text(R.id.activity_pagar_taxi_tv_dispositivo)));
        // The taxi's signal (−65) is weaker than Caja 1's was (−50). The test still expects the
        // switch, because the earlier beacon counts as out of reach.
        MoneyHost.range(app, MoneyHost.beacon("D0:5F:B8:20:01:01", -65));
        StandIns.idleUntil("the taxi", () -> "Taxímetro 123".equals(text(R.id.activity_pagar_taxi_tv_dispositivo)));
    }

    @Test
    public void refusesAQrThatIsNotAMeterCode() {
        open();
        // A URL is not a meter code, so it is refused before any lookup.
        MoneyHost.scan(screen, R.id.activity_pagar_taxi_btn_escanear_qr, "https://example.org");

        assertEquals("QR no válido.", ShadowToast.getTextOfLatestToast());
        // The scan button stays visible, so the person can scan again.
        assertEquals(View.VISIBLE, view(R.id.activity_pagar_taxi_btn_escanear_qr).getVisibility());
    }

    @Test
    public void refusesAZeroAmount() {
        open();
        taxiByQr();
        // "0" passes the field as text but is refused as an amount.
        pay("0");

        assertEquals(app.getString(R.string.message_ingresar_importe_mayor_a_cero), ShadowToast.getTextOfLatestToast());
        // A refused amount creates no transaction in the service.
        assertTrue(service.transacciones().isEmpty());
    }

    @Test
    public void refusesAnAmountAboveTheBalance() {
        open();
        taxiByQr();
        // 500.01 is one cent above the 500.00 balance.
        pay("500.01");

        assertEquals(app.getString(R.string.dialogo_tittle_saldo_insuficiente), MoneyHost.dialogTitle());
        // The pay button stays enabled, so the person can correct the amount and try again.
        assertTrue(view(R.id.activity_pagar_taxi_btn_pagar).isEnabled());
        assertTrue(service.transacciones().isEmpty());
    }

    @Test
    public void refusesTheQrOfAnotherCollector() {
        open();
        // Differs from QR_TAXIMETRO in a single digit and is refused as belonging to another
        // collector.
        MoneyHost.scan(screen, R.id.activity_pagar_taxi_btn_escanear_qr, "4012600020010200101");

        assertEquals("Ente recaudador no válido", ShadowToast.getTextOfLatestToast());
        // The pay button stays hidden, since no taxi was accepted.
        assertEquals(View.GONE, view(R.id.activity_pagar_taxi_btn_pagar).getVisibility());
    }
}
