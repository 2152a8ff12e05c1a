package com.lorverio.pagobeacontaxi;

import static com.lorverio.pagobeacontaxi.MoneyHost.ANA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.instacart.library.truetime.TrueTime;
import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.database.TarifasDbManager;
import com.lorverio.pagobeacontaxi.servicios.MldpBluetoothService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import collector.CollectorService;
import ntp.SntpResponder;

/**
 * Ana (101, balance 500.00, fare types Común, Estudiante and Viaje plus) pays the bus from the
 * payment menu, finding the validator by its QR or its beacon. The fare rules run on the time the
 * SNTP responder serves: a working day of the service's time zone (Remote Config ID_TIME_ZONE).
 */
@RunWith(RobolectricTestRunner.class)
public class PagarColectivoTest {

    private static final String QR_INTERNO_77 = "4012500030010300101";
    /**
     * Beacon addresses of the validators on Interno 77 and Interno 78.
     */
    private static final String MAC_INTERNO_77 = "D0:5F:B8:30:01:01";
    private static final String MAC_INTERNO_78 = "D0:5F:B8:30:01:02";

    private CollectorService service;
    private Application app;
    private ZoneId serviceZone;
    private LocalDate workingDay;

    @Before
    public void setUp() throws Exception {
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        MoneyHost.signedIn(app);
        // Refreshes person 101's data before any screen opens.
        UserDataRefresh.of(app, ANA);
        // Android binds the manifest's MLDP service and hands the screen its binder
        MldpBluetoothService board = Robolectric.buildService(MldpBluetoothService.class).create().get();
        // bindService on the MLDP service's component then delivers this binder, so the screen
        // gets a working board service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MldpBluetoothService.class), board.onBind(null));
        // The zone named by Remote Config's ID_TIME_ZONE; the clock and the working day are
        // computed in it.
        serviceZone = ZoneId.of(FirebaseRemoteConfig.getInstance().getString("ID_TIME_ZONE"));
        workingDay = nextWorkingDay();
        // Every test starts at noon of that day; refusesAFareTypeOutsideItsHours moves the clock
        // to 5:30.
        clockAt(workingDay, LocalTime.NOON);
    }

    @After
    public void tearDown() throws IOException {
        // the screens' balance refreshes end before the next test starts
        MoneyHost.awaitEarlierTasks();
        // An offset of 0 makes the responder serve the real time again, and TrueTime syncs again
        // so the next test does not inherit this test's clock.
        SntpResponder.setOffset(0L);
        TrueTime.build().withNtpHost("time.google.com").withConnectionTimeout(5000).initialize();
    }

    /** The SNTP responder serves that wall time of the service's zone, and the app's clock syncs with it. */
    private void clockAt(LocalDate day, LocalTime time) throws IOException {
        // The offset is the target instant minus now; for noon tomorrow at 9:00 today in that zone
        // it is 27 hours, 97200000 ms, which the responder adds to the time it serves.
        SntpResponder.setOffset(day.atTime(time).atZone(serviceZone).toInstant().toEpochMilli() - System.currentTimeMillis());
        // TrueTime syncs again so the app's clock picks up the new offset.
        TrueTime.build().withNtpHost("time.google.com").withConnectionTimeout(5000).initialize();
    }

    /** The next Monday to Friday that tarjetaDB.db does not list as a holiday. */
    private LocalDate nextWorkingDay() {
        // Holidays are looked up by dates formatted as dd/MM/yyyy.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        // Starts from tomorrow, so the chosen day is always ahead of the current time.
        LocalDate day = LocalDate.now(serviceZone).plusDays(1);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY
                || !"-1".equals(TarifasDbManager.getFeriado(app, format.format(day)).getCampoCuatro())) {
            day = day.plusDays(1);
        }
        return day;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String shown(String saldo) {
        // "480.00" becomes "$ 480,00".
        return "$ " + saldo.replace(".", ",");
    }

    /** From the payment menu, once it shows the balance. */
    private PagarColectivo open() {
        MenuPagar menu = Robolectric.buildActivity(MenuPagar.class).setup().get();
        // Reads the expected balance from the service first, so the wait matches whatever balance
        // the test has set.
        String saldo = shown(service.saldo(ANA));
        StandIns.idleUntil("the balance", () -> saldo.equals(text(menu, R.id.activity_cargar_transferir_tv_saldo)));
        menu.findViewById(R.id.btn_pagar_colectivo).performClick();
        // Builds PagarColectivo from the intent the menu started, keeping its extras.
        return Robolectric.buildActivity(PagarColectivo.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private static void busByQr(PagarColectivo screen, String qr) {
        MoneyHost.scan(screen, R.id.activity_pagar_colectivo_btn_escanear_qr, qr);
        // The pay button becomes visible once the screen has resolved the scanned validator.
        StandIns.idleUntil("the bus", () -> screen.findViewById(R.id.activity_pagar_btn_pagar).getVisibility() == View.VISIBLE);
    }

    /** The bus whose validator's beacon is now the nearest, once the screen shows it. */
    private void nearest(PagarColectivo screen, String mac, int rssi, String bus) {
        MoneyHost.range(app, MoneyHost.beacon(mac, rssi));
        // tv_punto_de_recaudacion shows the bus of the validator the screen picked.
        StandIns.idleUntil(bus, () -> bus.equals(text(screen, R.id.activity_pagar_tv_punto_de_recaudacion)));
    }

    private static void choose(PagarColectivo screen, String fareType) {
        Spinner types = screen.findViewById(R.id.spinner_tipoboleto);
        // Selects the item whose text matches; the assertion below fails if none matched.
        for (int i = 0; i < types.getCount(); i++) {
            if (fareType.equals(types.getItemAtPosition(i).toString())) {
                types.setSelection(i);
            }
        }
        assertEquals(fareType, types.getSelectedItem().toString());
    }

    private static void pay(PagarColectivo screen, String fareType) {
        choose(screen, fareType);
        screen.findViewById(R.id.activity_pagar_btn_pagar).performClick();
    }

    /** The receipt the payment opens, once the screen has read the new balance. */
    private FacturaDigital receipt(PagarColectivo screen) {
        // The screen finishes after a successful payment; the loop skips any intents it started
        // before FacturaDigital.
        StandIns.idleUntil("the payment", screen::isFinishing);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        while (!FacturaDigital.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(screen).getNextStartedActivity();
        }
        String saldo = shown(service.saldo(ANA));
        // Waits on AppActivity's static refresh flag and shown balance until they match the
        // service's new balance, so a later screen in the test does not read an old balance.
        StandIns.idleUntil("the new balance", () -> AppActivity.saldoActualizado && saldo.equals(AppActivity.saldoMostrado));
        return Robolectric.buildActivity(FacturaDigital.class, intent).setup().get();
    }

    @Test
    public void paysTheBusByQrAndShowsTheReceipt() {
        PagarColectivo screen = open();
        busByQr(screen, QR_INTERNO_77);
        assertEquals("Validador Interno 77", text(screen, R.id.activity_pagar_tv_dispositivo));
        assertEquals("Interno 77", text(screen, R.id.activity_pagar_tv_punto_de_recaudacion));

        pay(screen, "Común");
        FacturaDigital receipt = receipt(screen);
        // The payment also finishes the payment menu, reached through its static instance.
        assertTrue(MenuPagar.instance.isFinishing());
        // 500.00 minus the Común fare of 20.00.
        assertEquals("480.00", service.saldo(ANA));
        Map<String, String> ticket = service.boletos().get(0);
        assertEquals("300101", ticket.get("codigoDispositivo"));
        assertEquals("1", ticket.get("codigoTipoTarjeta"));
        assertEquals("20.00", ticket.get("importe"));
        // The ticket's time comes from the synced clock: the working day at 12 in the service's
        // zone, checked as an ISO date-time prefix.
        assertTrue(ticket.get("fechaHoraGPS").startsWith(workingDay + "T12:"));
        Map<String, String> counters = service.tipoTarjetaPersona(ANA, 1);
        // Person 101's counters for fare type 1 now show one cancellation that day and 20.00
        // accumulated, and record company 12, flag 21 as the last trip.
        assertEquals("1", counters.get("CantidadCancelacionPorDia"));
        assertEquals("20.00", counters.get("MontoCancelacionAcumulable"));
        assertEquals("12", counters.get("CodigoEmpresaUltimoViaje"));
        assertEquals("21", counters.get("CodigoBanderaUltimoViaje"));

        assertEquals(app.getString(R.string.linea, "L501"), text(receipt, R.id.activity_factura_digital_tv_linea));
        assertEquals(app.getString(R.string.tipo_boleto, "Común"), text(receipt, R.id.activity_factura_digital_tv_tipo_boleto));
        assertEquals(app.getString(R.string.importe_total, "20,00"), text(receipt, R.id.activity_factura_digital_tv_importe));
        assertEquals(app.getString(R.string.saldo_seuo, "480,00"), text(receipt, R.id.activity_factura_digital_tv_saldo));
        // The first ticket number, padded with zeros to ten digits.
        assertEquals(app.getString(R.string.boleto, "0000000001"), text(receipt, R.id.activity_factura_digital_tv_codigousuario));
        String code = text(receipt, R.id.codigo_generado_algoritmo_ult_bol);
        // The generated code and background colour are the ones the payment stored in
        // AppPreferences.
        assertEquals(String.valueOf(AppPreferences.getUltimoBoletoCodigoGenerado(app)), code);
        int colour = Color.parseColor(AppPreferences.getUltimoBoletoColorFondo(app));
        assertEquals(colour, ((ColorDrawable) receipt.findViewById(R.id.muestra_color_ultimo_boleto).getBackground()).getColor());

        // later, from the queries menu
        UltimoBoletoDigital last = Robolectric.buildActivity(UltimoBoletoDigital.class).setup().get();
        // UltimoBoletoDigital, built without an intent, shows the same ticket from the stored
        // values.
        assertEquals(app.getString(R.string.boleto, "0000000001"), text(last, R.id.activity_factura_digital_tv_codigousuario));
        assertEquals(app.getString(R.string.importe_total, "20,00"), text(last, R.id.activity_factura_digital_tv_importe));
        assertEquals(code, text(last, R.id.codigo_generado_algoritmo_ult_bol));
        assertEquals(colour, ((ColorDrawable) last.findViewById(R.id.muestra_color_ultimo_boleto).getBackground()).getColor());
    }

    @Test
    public void secondBusWithinTheTransferWindowChargesTheDiscountedFare() {
        PagarColectivo first = open();
        busByQr(first, QR_INTERNO_77);
        pay(first, "Común");
        receipt(first);

        // on the next bus (company 12, flag 22) the phone finds its validator's beacon
        AppPreferences.setUsaBeacon(app, true);
        MoneyHost.bluetoothLe(app);
        PagarColectivo second = open();
        MoneyHost.range(app, MoneyHost.beacon(MAC_INTERNO_78, -60));
        StandIns.idleUntil("the bus", () -> second.findViewById(R.id.activity_pagar_btn_pagar).getVisibility() == View.VISIBLE);
        assertEquals("Validador Interno 78", text(second, R.id.activity_pagar_tv_dispositivo));
        pay(second, "Común");
        receipt(second);

        Map<String, String> ticket = service.boletos().get(1);
        assertEquals("300102", ticket.get("codigoDispositivo"));
        // Inside the transfer window the second trip costs 10.00 instead of 20.00 and counts one
        // transfer that day; 500.00 - 20.00 - 10.00 = 470.00.
        assertEquals("10.00", ticket.get("importe"));
        assertEquals("1", ticket.get("cantTransbordosDia"));
        assertEquals("470.00", service.saldo(ANA));
    }

    @Test
    public void theTransferFareIsTheOneOfTheBeaconBusPaid() {
        PagarColectivo first = open();
        busByQr(first, QR_INTERNO_77);
        pay(first, "Común");
        receipt(first);

        // back on Interno 77, whose beacon was read before Interno 78's came near for a while
        AppPreferences.setUsaBeacon(app, true);
        MoneyHost.bluetoothLe(app);
        PagarColectivo second = open();
        // RSSI closer to zero means nearer: -70 on 77, then -60 on 78, then -50 back on 77; each
        // call waits until the screen shows that bus.
        nearest(second, MAC_INTERNO_77, -70, "Interno 77");
        nearest(second, MAC_INTERNO_78, -60, "Interno 78");
        nearest(second, MAC_INTERNO_77, -50, "Interno 77");
        pay(second, "Común");
        receipt(second);

        Map<String, String> ticket = service.boletos().get(1);
        // The ticket goes to Interno 77's device at the full 20.00, not at the transfer fare.
        assertEquals("300101", ticket.get("codigoDispositivo"));
        assertEquals("20.00", ticket.get("importe"));
    }

    @Test
    public void switchesToTheNearerBusOnceTheFirstIsOutOfReach() {
        AppPreferences.setUsaBeacon(app, true);
        MoneyHost.bluetoothLe(app);
        PagarColectivo screen = open();
        // The second call ranges only Interno 78's beacon, at -65, weaker than 77's -50, and the
        // screen still switches to it.
        nearest(screen, MAC_INTERNO_77, -50, "Interno 77");
        // on board Interno 78, with Interno 77 gone
        nearest(screen, MAC_INTERNO_78, -65, "Interno 78");
    }

    @Test
    public void paysOnlyFromTheBalanceAskedAfterThePreviousPayment() {
        PagarColectivo first = open();
        busByQr(first, QR_INTERNO_77);
        pay(first, "Común");
        // a slow network: the balance requests that follow the payment wait behind this one
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // A task blocked on the latch holds the one-at-a-time AsyncTask queue, so the balance
        // requests queued after it wait until countDown.
        AsyncTask.execute(() -> {
            try {
                slowNetwork.await();
            } catch (InterruptedException ignored) {
            }
        });
        StandIns.idleUntil("the payment", first::isFinishing);

        // Built directly, not from the menu, while the earlier balance refresh is still blocked.
        PagarColectivo again = Robolectric.buildActivity(PagarColectivo.class).setup().get();
        busByQr(again, QR_INTERNO_77);
        pay(again, "Común");
        // The toast is read before the latch is released, so it reflects the moment when the new
        // balance was not yet known.
        String toast = ShadowToast.getTextOfLatestToast();
        slowNetwork.countDown();
        assertEquals(app.getString(R.string.error_saldo), toast);
        // Lets the released tasks end before counting tickets: only the first payment reached the
        // service.
        MoneyHost.awaitEarlierTasks();
        assertEquals(1, service.boletos().size());
    }

    @Test
    public void refusesAQrThatIsNotAValidatorCode() {
        PagarColectivo screen = open();
        MoneyHost.scan(screen, R.id.activity_pagar_colectivo_btn_escanear_qr, "https://example.org");

        assertEquals("QR no válido.", ShadowToast.getTextOfLatestToast());
        // After the refusal the scan button stays visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_pagar_colectivo_btn_escanear_qr).getVisibility());
    }

    @Test
    public void anEmptyTicketCountCountsAsOne() {
        PagarColectivo screen = open();
        ((EditText) screen.findViewById(R.id.et_cantidad_boletos)).setText("");
        screen.findViewById(R.id.btn_quitar_boleto).performClick();
        assertEquals(app.getString(R.string.toast_minimo_boletos), ShadowToast.getTextOfLatestToast());

        choose(screen, "Estudiante");
        shadowOf(Looper.getMainLooper()).idle();
        // The Estudiante total with the empty count taken as one ticket: 10.00, formatted with the
        // default locale as the screen formats it.
        assertEquals(app.getString(R.string.importe_total, String.format("%.2f", 10.0)), text(screen, R.id.tv_total_boletos));
    }

    @Test
    public void balanceShortOfTheFareSwitchesToThePlusFare() {
        // A balance of 10.00 is below the Común fare of 20.00.
        service.setSaldo(ANA, "10.00");
        PagarColectivo screen = open();
        busByQr(screen, QR_INTERNO_77);
        pay(screen, "Común");
        FacturaDigital receipt = receipt(screen);

        assertEquals("25.00", service.boletos().get(0).get("importe"));
        // The plus fare of 25.00 is charged anyway, taking the balance from 10.00 to -15.00.
        assertEquals("-15.00", service.saldo(ANA));
        assertEquals(app.getString(R.string.tipo_boleto, "VIAJE PLUS"), text(receipt, R.id.activity_factura_digital_tv_tipo_boleto));
    }

    @Test
    public void refusesAFareTypeOutsideItsHours() throws IOException {
        // 5:30 on the same working day; Estudiante is refused at that hour.
        clockAt(workingDay, LocalTime.of(5, 30));
        PagarColectivo screen = open();
        busByQr(screen, QR_INTERNO_77);
        pay(screen, "Estudiante");

        assertEquals(app.getString(R.string.tipo_tarjeta_no_valida_fecha_hora_actual), ShadowToast.getTextOfLatestToast());
        // The screen stays open and no ticket reaches the service.
        assertFalse(screen.isFinishing());
        assertTrue(service.boletos().isEmpty());
    }

    @Test
    public void refusesATripOverTheDailyUseLimit() {
        // Two Viaje plus trips go through; the third, below, is refused.
        for (int trip = 0; trip < 2; trip++) {
            PagarColectivo screen = open();
            busByQr(screen, QR_INTERNO_77);
            pay(screen, "Viaje plus");
            receipt(screen);
        }
        PagarColectivo screen = open();
        busByQr(screen, QR_INTERNO_77);
        pay(screen, "Viaje plus");

        assertEquals(app.getString(R.string.tipo_tarjeta_limite_cant_usos, "Viaje plus"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, service.boletos().size());
        // 500.00 minus two trips is 450.00, so each Viaje plus trip cost 25.00.
        assertEquals("450.00", service.saldo(ANA));
    }

    @Test
    public void bindsTheValidatorBoardServiceWhileTheScreenIsOpen() {
        ActivityController<PagarColectivo> controller = Robolectric.buildActivity(PagarColectivo.class).setup();
        ShadowApplication android = shadowOf(app);
        Intent boardData = new Intent("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED");
        Intent discovery = new Intent(BluetoothDevice.ACTION_FOUND);
        // Building the screen binds one service connection, kept so its unbinding can be matched
        // after destroy.
        assertEquals(1, android.getBoundServiceConnections().size());
        ServiceConnection board = android.getBoundServiceConnections().get(0);
        // Besides binding it, the screen also starts the MLDP service explicitly.
        assertEquals(MldpBluetoothService.class.getName(), shadowOf(controller.get()).getNextStartedService().getComponent().getClassName());
        assertTrue(android.hasReceiverForIntent(boardData));
        assertTrue(android.hasReceiverForIntent(discovery));

        controller.pause().stop().destroy();
        // Destroy unbinds that same connection and removes both receivers.
        assertEquals(Collections.singletonList(board), android.getUnboundServiceConnections());
        assertFalse(android.hasReceiverForIntent(boardData));
        assertFalse(android.hasReceiverForIntent(discovery));
    }

    @Test
    public void scansForTheValidatorBoardAndConnectsToIt() {
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // The adapter is enabled before open, so the screen starts an LE scan with one callback.
        bluetooth.setEnabled(true);
        open();
        assertEquals(1, bluetooth.getLeScanCallbacks().size());
        BluetoothAdapter.LeScanCallback scan = bluetooth.getSingleLeScanCallback();

        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("5C:F3:70:00:00:01");
        shadowOf(phone).setName("Pixel 4a");
        // A device whose name is not the board's keeps the scan running and gets no GATT
        // connection.
        scan.onLeScan(phone, -70, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton(scan), bluetooth.getLeScanCallbacks());
        assertTrue(shadowOf(phone).getBluetoothGatts().isEmpty());

        BluetoothDevice board = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1E:C0:00:00:77");
        // Given the R.string.RN03ED name that the scan looks for.
        shadowOf(board).setName(app.getString(R.string.RN03ED));
        scan.onLeScan(board, -60, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Finding the board stops the scan and opens one GATT connection to it.
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
        assertEquals(1, shadowOf(board).getBluetoothGatts().size());
    }
}
