/*
 * Robolectric test that starts the collector service, sets the device's person code to 102, runs
 * MyFirebaseInstanceIdService through one start command, and expects the current instance-id token
 * both in AppPreferences and as that person's idPush at the service.
 */
package com.lorverio.pagobeacontaxi.servicios;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorverio.pagobeacontaxi.StandIns;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import collector.CollectorService;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIdServiceTest {

    @Test
    public void refreshedTokenIsStoredAtTheServiceAndOnTheDevice() throws Exception {
        CollectorService service = StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setCodigoPersona(app, 102);

        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().startCommand(0, 1);

        String token = FirebaseInstanceId.getInstance().getToken();
        // The preference is checked through StandIns.idleUntil rather than read at once, so
        // storing the token need not finish inside startCommand.
        StandIns.idleUntil("the stored token", () -> token.equals(AppPreferences.getIdPush(app)));
        assertEquals(token, service.persona(102).get("idPush"));
    }
}
