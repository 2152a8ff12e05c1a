package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.database.PersonaDbManager;
import com.lorverio.pagobeacontaxi.database.TarifasDbManager;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import collector.CollectorService;

/** The main menu of a signed-in, approved person (Ana, 101): what it fetches and how pushes reach it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private CollectorService service;
    private Application app;
    private ActivityController<MainActivity> controller;
    private TextView saldo;

    @Before
    public void setUp() throws Exception {
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // Values MainActivity reads when it starts; they must be written before setup() builds the
        // activity below.
        AppPreferences.setEstadoRegistracion(app, 2);
        AppPreferences.setCodigoPersona(app, 101);
        AppPreferences.setCodigoTipoPersona(app, 1);
        AppPreferences.setEmailUsuario(app, "ana.garcia@example.com");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Sign-in completes asynchronously, so the next line waits for a current user before the
        // activity is built.
        auth.signInWithCredential(GoogleAuthProvider.getCredential(new GoogleSignInAccount("ana.garcia@example.com").getIdToken(), null));
        StandIns.idleUntil("the sign-in", () -> auth.getCurrentUser() != null);

        // setup() runs create, start and resume, which starts the screen's downloads and syncs;
        // tv_saldo is then kept for the balance checks.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        saldo = controller.get().findViewById(R.id.tv_saldo);
    }

    /**
     * Formats a service balance as the screen shows it: "525.00" becomes "$ 525,00".
     */
    private String shown(String amount) {
        return "$ " + amount.replace(".", ",");
    }

    @Test
    public void downloadsTheTariffDatabaseAndRefreshesTheUserData() {
        // Waits for both preference flags, so the assertions read data the downloads have already
        // written.
        StandIns.idleUntil("the downloads", () -> AppPreferences.isTarifasDbActualizada(app) && AppPreferences.isDatosUsuarioActualizados(app));

        assertNotNull(TarifasDbManager.getTiposTarjeta(app));
        assertEquals("Ana", AppPreferences.getNombreUsuario(app));
        assertEquals("García", AppPreferences.getApellidoUsuario(app));
        assertEquals(3, PersonaDbManager.getTiposTarjetaPersona(app).size());
    }

    @Test
    public void sendsTheDevicesPushTokenToTheService() {
        // The device's push token; the screen sends it to the service and stores it as idPush.
        String token = FirebaseInstanceId.getInstance().getToken();
        StandIns.idleUntil("the token at the service", () -> token.equals(AppPreferences.getIdPush(app)));

        // The service's record for person 101 holds the same token.
        assertEquals(token, service.persona(101).get("idPush"));
    }

    @Test
    public void syncsTheCatalogsIntoThePreferences() {
        // A nonzero timestamp of the last Firebase data update marks the catalog sync as finished.
        StandIns.idleUntil("the catalogs", () -> AppPreferences.getFechaHoraUltimaActualizacionDatosFirebase(app) > 0);

        // Catalogs are stored as comma-joined codes and '&'-joined descriptions that line up by
        // position, so state code 0 pairs with "Aprobado".
        assertEquals("1,2,3,4,5", AppPreferences.getCodigosConceptos(app));
        assertEquals("0,1,2", AppPreferences.getCodigosEstados(app));
        assertEquals("Aprobado&Rechazado&Pendiente", AppPreferences.getDescripcionesEstados(app));
        assertEquals("1,2,3", AppPreferences.getCodigosTipoEntidad(app));
    }

    @Test
    public void transferPushMakesTheScreenReadTheBalanceAgain() {
        // Waits for the first balance and for the token, since deliverPushes addresses the device
        // by that token.
        StandIns.idleUntil("the balance", () -> shown(service.saldo(101)).equals(saldo.getText().toString()));
        String token = FirebaseInstanceId.getInstance().getToken();
        StandIns.idleUntil("the token at the service", () -> token.equals(AppPreferences.getIdPush(app)));

        // back from another screen: one receiver for the balance push, until the screen is destroyed
        controller.pause().resume();
        Intent balancePush = new Intent("notification_saldo");
        // Exactly one receiver after pause and resume shows that resuming does not add a second
        // registration.
        assertEquals(1, shadowOf(app).getReceiversForIntent(balancePush).size());

        // Bruno (102) sends Ana 25 from his phone; the service queues push 1001 for Ana's device
        assertEquals("0", WebServiceClient.transferToVirtualCard(102, 101, "25.0", app).split("\\|")[0]);
        // deliverPushes hands the pushes queued for this token to the app and returns their count;
        // here only the transfer's push.
        assertEquals(1, StandIns.deliverPushes(service, token));

        StandIns.idleUntil("the new balance", () -> shown(service.saldo(101)).equals(saldo.getText().toString()));
        // 500.00 before plus the 25 transferred gives 525.00, shown as "$ 525,00".
        assertEquals(shown("525.00"), saldo.getText().toString());
        controller.pause().stop().destroy();
        // After destroy no receiver is left for the balance push.
        assertEquals(0, shadowOf(app).getReceiversForIntent(balancePush).size());
    }

    @Test
    public void userDataPushRefreshesTheDataOnTheNextResume() {
        StandIns.idleUntil("the user data", () -> AppPreferences.isDatosUsuarioActualizados(app));
        // Blanks the name so the final assertion can pass only if the data is fetched again.
        AppPreferences.setNombreUsuario(app, "");

        // A push with comando 2005 clears the data-updated flag rather than refreshing at once;
        // the next line waits for that.
        StandIns.deliver(Collections.singletonMap("comando", "2005"));
        StandIns.idleUntil("the push", () -> !AppPreferences.isDatosUsuarioActualizados(app));
        // The refresh runs on resume, so this pause and resume is what triggers the fetch.
        controller.pause().resume();

        StandIns.idleUntil("the refreshed data", () -> AppPreferences.isDatosUsuarioActualizados(app));
        assertEquals("Ana", AppPreferences.getNombreUsuario(app));
    }
}
