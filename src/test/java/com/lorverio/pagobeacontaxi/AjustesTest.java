/*
 * Robolectric tests that reach Ajustes through the main menu's drawer and check what its two
 * controls change elsewhere. Toggling the beacon checkbox makes a newly built PagarTaxi range the
 * catch-all region through scheduled jobs, and a CargaVirtualActivity then adds a second ranging
 * notifier. The accessibility row leads into MainActivityAccesibilidad, whose items open Perfil
 * and Configuracion. setUp starts StandIns, opens MainActivity for person 101 and follows the
 * drawer into Ajustes.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Ajustes, opened from the main menu's drawer: the beacon mode and the way into the accessibility mode. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    private Application app;
    private MainActivity main;
    private Ajustes ajustes;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        main = MainMenu.open(101, "ana.garcia@example.com");
        MainMenu.drawer(main, R.id.menu_lateral_ajustes);
        ajustes = MainMenu.follow(main, Ajustes.class);
    }

    @Test
    public void beaconModeMakesThePaymentScreensRangeBeacons() throws Exception {
        // Declares Bluetooth LE on the shadowed package manager before any screen starts, so every
        // screen sees a device that has it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // the library keeps one BeaconManager per process; a new process starts without it
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstanceForApplication build a fresh
        // manager, so regions and notifiers left by an earlier test do not skew these counts.
        instance.set(null, null);
        // The assertions compare against a region with this unique id and no identifiers.
        Region everywhere = new Region("myRangingUniqueId", null, null, null);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);

        // With the preference still off, the payment screen must leave the manager without that
        // region and schedule no jobs.
        Robolectric.buildActivity(PagarTaxi.class).setup();
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        assertFalse(beacons.getRangedRegions().contains(everywhere));
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // The click fires the listener Ajustes attached, which writes the preference at once.
        ajustes.findViewById(R.id.cb_usa_beacon).performClick();
        assertTrue(AppPreferences.isUsaBeacon(app));

        // with beacon mode on (Android 8+: the library ranges through scheduled scan jobs)
        Robolectric.buildActivity(PagarTaxi.class).setup();
        assertTrue(beacons.getRangedRegions().contains(everywhere));
        // Exactly one notifier after the first beacon-mode payment screen, because the screen
        // built before the toggle added none.
        assertEquals(1, beacons.getRangingNotifiers().size());
        assertFalse(jobs.getAllPendingJobs().isEmpty());

        // CargaVirtualActivity is built only after the tariff database is marked updated; its
        // extra notifier shows that both screens share the one manager.
        StandIns.idleUntil("the tariff database", () -> AppPreferences.isTarifasDbActualizada(app));
        Robolectric.buildActivity(CargaVirtualActivity.class).setup();
        assertEquals(2, beacons.getRangingNotifiers().size());
    }

    @Test
    public void accessibilityMenuReachesPerfilAndBack() {
        ajustes.findViewById(R.id.tablerowModoAccesible).performClick();
        MainActivityAccesibilidad accesible = MainMenu.follow(ajustes, MainActivityAccesibilidad.class);
        // Choosing Perfil finishes the accessibility screen while Ajustes stays open, so the
        // second pass starts from Ajustes again.
        accesible.findViewById(R.id.tablerowPerfilAjustes).performClick();
        Perfil perfil = MainMenu.follow(accesible, Perfil.class);
        assertTrue(accesible.isFinishing());
        EditText nombre = perfil.findViewById(R.id.et_nombre);
        // Perfil fills its name field asynchronously, so the test idles until the expected name
        // appears.
        StandIns.idleUntil("the person's data", () -> "Ana".equals(nombre.getText().toString()));

        ajustes.findViewById(R.id.tablerowModoAccesible).performClick();
        accesible = MainMenu.follow(ajustes, MainActivityAccesibilidad.class);
        accesible.findViewById(R.id.tablerowconfiguracionAjustes).performClick();
        Configuracion configuracion = MainMenu.follow(accesible, Configuracion.class);
        configuracion.findViewById(R.id.tablerowSalirModo).performClick();
        // Only the target class of the started intent is checked, not that MainActivity was built.
        assertEquals(MainActivity.class.getName(), shadowOf(configuracion).getNextStartedActivity().getComponent().getClassName());
    }
}
