/*
 * Robolectric tests for InformacionDispositivo with a signed-in person and Bluetooth LE reported.
 * Ranged beacons are fed in, and the screen must look up the strongest one and fill its device,
 * behavior, entity, entity type and owner fields. An unknown beacon instead brings a dialog naming
 * its address and leaves the fields empty. tearDown ends the activity's lifecycle after each test.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ana asks what the nearest device is. */
@RunWith(RobolectricTestRunner.class)
public class InformacionDispositivoTest {

    private Application app;
    private ActivityController<InformacionDispositivo> controller;
    private InformacionDispositivo screen;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        MoneyHost.signedIn(app);
        MoneyHost.bluetoothLe(app);
        controller = Robolectric.buildActivity(InformacionDispositivo.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheNearestDevice() {
        // The second beacon, at -70, is stronger than the first at -75, so the fields must
        // describe it.
        MoneyHost.range(app, MoneyHost.beacon("D0:5F:B8:10:01:01", -75), MoneyHost.beacon("D0:5F:B8:20:01:01", -70));
        // The lookup answers asynchronously, so the test waits for the device field to fill.
        StandIns.idleUntil("the device", () -> !text(R.id.activity_informacion_dispositivo_tvIdentificadorDispositivo).isEmpty());

        assertEquals("Taxímetro 123", text(R.id.activity_informacion_dispositivo_tvIdentificadorDispositivo));
        assertEquals("Cobro", text(R.id.activity_informacion_dispositivo_tvComportamiento));
        assertEquals("Taxi 123", text(R.id.activity_informacion_dispositivo_tvIdentificadorEntidad));
        assertEquals("Taxi", text(R.id.activity_informacion_dispositivo_tvTipoEntidad));
        assertEquals("Luis Fernández", text(R.id.activity_informacion_dispositivo_tvPropietario));
    }

    @Test
    public void saysWhenTheBeaconIsNotADevice() {
        // An address the service does not know as a device.
        MoneyHost.range(app, MoneyHost.beacon("AA:BB:CC:00:11:22", -60));
        String title = app.getString(R.string.dialogo_tittle_dispositivo_inexistente);
        StandIns.idleUntil("the answer", () -> title.equals(MoneyHost.dialogTitle()));

        // The message is the resource with the beacon's address filled in.
        assertEquals(app.getString(R.string.message_el_dispositivo_no_pertenecce_a_movi_virtual, "AA:BB:CC:00:11:22"),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The device field stays empty, so no half-filled result is shown.
        assertEquals("", text(R.id.activity_informacion_dispositivo_tvIdentificadorDispositivo));
    }
}
