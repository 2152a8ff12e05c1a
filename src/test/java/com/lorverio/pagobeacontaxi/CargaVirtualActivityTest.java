/*
 * Robolectric tests for CargaVirtualActivity, the balance top-up screen, with person 101 signed in
 * and a balance of 500.00. The device to charge is picked either by scanning a QR code or, with
 * beacon mode on and Bluetooth LE reported, from the strongest ranged beacon. The test then picks
 * a preset amount and checks the pending transaction on the service. The top-up is settled either
 * by the push that follows the service's approval or, when no push arrives, through the
 * state-query button that appears after a wait. tearDown ends the screen's lifecycle after each
 * test.
 */
package com.lorverio.pagobeacontaxi;

import static com.lorverio.pagobeacontaxi.MoneyHost.ANA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.Spinner;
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

/** Ana (101, balance 500.00) tops up her balance at Kiosco Centro's Caja 1 (device 100101). */
@RunWith(RobolectricTestRunner.class)
public class CargaVirtualActivityTest {

    /**
     * The QR content for the first box, which scan hands back as the scanner result.
     */
    private static final String QR_CAJA_1 = "4012500010010100101";

    private CollectorService service;
    private Application app;
    private ActivityController<CargaVirtualActivity> controller;
    private CargaVirtualActivity screen;

    @Before
    public void setUp() throws Exception {
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        MoneyHost.signedIn(app);
    }

    @After
    public void tearDown() {
        // Guard for a test that fails before open has built the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(CargaVirtualActivity.class).setup();
        screen = controller.get();
        // The balance is fetched in the background, and waiting for its formatted text means later
        // assertions see a loaded screen. Amounts show on screen with a comma, as "$ 500,00", but
        // travel to the service with a dot, as "500.00".
        StandIns.idleUntil("the balance", () -> "$ 500,00".equals(text(R.id.activity_carga_virtual_tv_saldo)));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Matches the entry text "$ " plus the amount, for example "$ 100"; an amount not in the
     * spinner leaves the selection unchanged and does not fail the test.
     */
    private void choosePreset(String amount) {
        Spinner presets = screen.findViewById(R.id.activity_carga_virtual_spinner);
        for (int i = 0; i < presets.getCount(); i++) {
            if (("$ " + amount).equals(presets.getItemAtPosition(i).toString())) {
                presets.setSelection(i);
            }
        }
    }

    @Test
    public void topUpByQrIsSettledByTheEntitysPush() {
        open();
        MoneyHost.scan(screen, R.id.activity_carga_virtual_btn_escanear_qr, QR_CAJA_1);
        // The load button appears only after the device for the QR has been looked up.
        StandIns.idleUntil("the device", () -> view(R.id.activity_carga_virtual_btn_cargar).getVisibility() == View.VISIBLE);
        assertEquals("Kiosco Centro", text(R.id.activity_carga_virtual_tv_punto_de_recaudacion));
        assertEquals("Caja 1", text(R.id.activity_carga_virtual_tv_dispositivo));

        choosePreset("100");
        view(R.id.activity_carga_virtual_btn_cargar).performClick();
        // For preset 100 the pending amount is "100.00", and the balance stays at 500.00 until the
        // entity settles.
        Map<String, String> pending = MoneyHost.pending(service);
        assertEquals("1", pending.get("concepto"));
        assertEquals("100101", pending.get("codigoDispositivo"));
        assertEquals("100.00", pending.get("importe"));
        assertEquals("500.00", service.saldo(ANA));

        // the entity approves; its push reaches the phone within the screen's 20 s wait
        assertNull(service.resolverTransaccion(Integer.parseInt(pending.get("codigoTransaccion")), true));
        // deliverPushes reports one push sent to the person's push id, which the screen must
        // receive while it is still waiting.
        assertEquals(1, StandIns.deliverPushes(service, service.persona(ANA).get("idPush")));
        String approved = app.getString(R.string.dialogo_tittle_carga_aprobada);
        StandIns.idleUntil("the approval", () -> approved.equals(MoneyHost.dialogTitle()));
        // 500.00 plus 100.00.
        assertEquals("600.00", service.saldo(ANA));

        // Lets queued background work finish before checking that the state button never appeared,
        // since the push settled the top-up.
        MoneyHost.awaitEarlierTasks();
        assertEquals(View.GONE, view(R.id.activity_carga_virtual_btn_consultar_estado).getVisibility());
    }

    @Test
    public void topUpAtTheNearestBeaconIsSettledByAskingTheService() {
        AppPreferences.setUsaBeacon(app, true);
        MoneyHost.bluetoothLe(app);
        open();
        // The beacon at -65 is stronger than the one at -85, so it decides the device shown.
        MoneyHost.range(app, MoneyHost.beacon("D0:5F:B8:10:01:01", -65), MoneyHost.beacon("D0:5F:B8:20:01:01", -85));
        StandIns.idleUntil("the device", () -> view(R.id.activity_carga_virtual_btn_cargar).getVisibility() == View.VISIBLE);
        assertEquals("Caja 1", text(R.id.activity_carga_virtual_tv_dispositivo));

        choosePreset("200");
        view(R.id.activity_carga_virtual_btn_cargar).performClick();
        Map<String, String> pending = MoneyHost.pending(service);
        assertEquals("100101", pending.get("codigoDispositivo"));
        // no push arrives: after 20 s the screen offers to ask for the state
        StandIns.idleUntil("the state button", 40000L,
                () -> view(R.id.activity_carga_virtual_btn_consultar_estado).getVisibility() == View.VISIBLE);

        // The service settles first, so the state query that follows finds the top-up approved.
        service.resolverTransaccion(Integer.parseInt(pending.get("codigoTransaccion")), true);
        view(R.id.activity_carga_virtual_btn_consultar_estado).performClick();
        // 500.00 plus the preset 200.00 gives "$ 700,00".
        StandIns.idleUntil("the new balance", () -> "$ 700,00".equals(text(R.id.activity_carga_virtual_tv_saldo)));
        assertEquals(app.getString(R.string.dialogo_tittle_carga_aprobada), MoneyHost.dialogTitle());
        assertEquals("700.00", service.saldo(ANA));
    }

    @Test
    public void switchesToTheNearerBoxOnceTheFirstIsFarther() {
        AppPreferences.setUsaBeacon(app, true);
        MoneyHost.bluetoothLe(app);
        open();
        // At -50 the first box is the only beacon heard.
        MoneyHost.range(app, MoneyHost.beacon("D0:5F:B8:10:01:01", -50));
        StandIns.idleUntil("Caja 1", () -> "Caja 1".equals(text(R.id.activity_carga_virtual_tv_dispositivo)));
        // at Caja 2 now, with Caja 1 still heard, more faintly
        MoneyHost.range(app, MoneyHost.beacon("D0:5F:B8:10:01:01", -75), MoneyHost.beacon("D0:5F:B8:10:01:02", -65));
        // -65 beats -75, so the screen must move to the second box even though it had already
        // settled on the first.
        StandIns.idleUntil("Caja 2", () -> "Caja 2".equals(text(R.id.activity_carga_virtual_tv_dispositivo)));
    }

    @Test
    public void refusesTheQrOfAnotherCollector() {
        open();
        MoneyHost.scan(screen, R.id.activity_carga_virtual_btn_escanear_qr, "4012600010010100101");

        // The refusal shows only a toast: the scan button stays available and no transaction
        // reaches the service.
        assertEquals("Ente recaudador no válido", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.activity_carga_virtual_btn_escanear_qr).getVisibility());
        assertTrue(service.transacciones().isEmpty());
    }
}
