/*
 * Robolectric tests of how Perfil handles a person's registration state. setUp seeds the
 * preferences with a pending request (state 1), signs in to FirebaseAuth and opens Perfil.
 * Approval then reaches the screen either as a push from the service or through the state button.
 * Either way the screen stores state 2 and moves to MainActivity. For a person who is already
 * approved, the test checks that data read from the service replaces what the preferences held.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import collector.CollectorService;

/** A registered person waiting for approval (Carla, 103, pending) on Perfil. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

    private CollectorService service;
    private Application app;
    private Perfil perfil;

    @Before
    public void setUp() throws Exception {
        // The service has to be up before Perfil opens, since the screen talks to it from its
        // first lifecycle steps.
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // what Registracion2 leaves after the request was sent
        AppPreferences.setEstadoRegistracion(app, 1);
        AppPreferences.setCodigoPersona(app, 103);
        AppPreferences.setCodigoTipoPersona(app, 1);
        AppPreferences.setNombreUsuario(app, "CARLA");
        AppPreferences.setApellidoUsuario(app, "PEREZ");
        AppPreferences.setDireccionUsuario(app, "SAN MARTIN 50");
        // Signs in with a Google credential built from a test account, and waits until
        // FirebaseAuth reports a current user before Perfil is created.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithCredential(GoogleAuthProvider.getCredential(new GoogleSignInAccount("carla.perez@example.com").getIdToken(), null));
        StandIns.idleUntil("the sign-in", () -> auth.getCurrentUser() != null);

        // Perfil is only built after the preferences and the sign-in are in place, so it starts
        // out in the pending state.
        perfil = Robolectric.buildActivity(Perfil.class).setup().get();
    }

    private Intent nextScreen() {
        // Peeks first, so the wait does not consume the intent; the get below then takes it off
        // the queue.
        StandIns.idleUntil("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void operatorsApprovalPushTakesThePersonToMain() {
        // Approves person 103 in the service; a null return is taken as success.
        assertNull(service.cambiarEstadoRegistracion(103, 2));

        // Exactly one push goes to that person's push id, and it alone has to carry the screen
        // forward.
        assertEquals(1, StandIns.deliverPushes(service, service.persona(103).get("idPush")));

        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        // Perfil closes itself once it has started MainActivity.
        StandIns.idleUntil("Perfil to close", perfil::isFinishing);
        // The approval is also kept locally as registration state 2.
        assertEquals(2, AppPreferences.getEstadoRegistracion(app));
    }

    @Test
    public void statusButtonReadsTheStateFromTheService() {
        // First click while the request is still pending in the service.
        perfil.findViewById(R.id.btn_consultar_estado).performClick();
        String pendiente = app.getString(R.string.toast_solicitud_pendiente);
        StandIns.idleUntil("the pending answer", () -> pendiente.equals(ShadowToast.getTextOfLatestToast()));
        // While the request is pending, the click only shows a toast and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Approved directly in the service, with no push, so only the second click can find out.
        assertNull(service.cambiarEstadoRegistracion(103, 2));
        perfil.findViewById(R.id.btn_consultar_estado).performClick();

        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        // Unlike the push path, the button path is already finishing by the time MainActivity has
        // been started, so no wait is needed.
        assertTrue(perfil.isFinishing());
        assertEquals(2, AppPreferences.getEstadoRegistracion(app));
    }

    @Test
    public void approvedPersonsProfileShowsAndKeepsTheSurnameFromTheService() {
        // A new Perfil opened with state 2 runs the approved path and loads the person's data from
        // the service.
        AppPreferences.setEstadoRegistracion(app, 2);
        Perfil approved = Robolectric.buildActivity(Perfil.class).setup().get();
        EditText apellido = approved.findViewById(R.id.et_apellido);
        // The surname comes back as "Pérez" and replaces the "PEREZ" seeded in setUp, both on
        // screen and in the preferences.
        StandIns.idleUntil("the person's data", () -> "Pérez".equals(apellido.getText().toString()));
        assertEquals("Pérez", AppPreferences.getApellidoUsuario(app));
    }
}
