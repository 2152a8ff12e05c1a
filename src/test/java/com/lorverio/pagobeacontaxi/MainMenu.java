/*
 * Opens MainActivity as a signed-in person and steps from it to other screens, for the tests of
 * those screens. open must run first: it writes the person's preferences, waits for the Firebase
 * sign-in, builds the activity and waits until the catalogs and the person's data have synced.
 * drawer and follow then move through the menu, and follow builds each next screen from the intent
 * the previous one started.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The main menu of a signed-in, approved person, as the screens' tests reach their screens from it. */
final class MainMenu {

    private MainMenu() {
    }

    /** Opens MainActivity for the person and waits until it has synced the catalogs and the person's data. */
    static MainActivity open(int codigoPersona, String email) {
        // Same preferences and sign-in as MainActivityTest's setup, with the person code and email
        // as parameters.
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setEstadoRegistracion(app, 2);
        AppPreferences.setCodigoPersona(app, codigoPersona);
        AppPreferences.setCodigoTipoPersona(app, 1);
        AppPreferences.setEmailUsuario(app, email);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithCredential(GoogleAuthProvider.getCredential(new GoogleSignInAccount(email).getIdToken(), null));
        StandIns.idleUntil("the sign-in", () -> auth.getCurrentUser() != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for both the catalog timestamp and the person-data flag, so the screens opened
        // next find the catalogs and data already in place.
        StandIns.idleUntil("the catalogs and the person's data", () -> AppPreferences.getFechaHoraUltimaActualizacionDatosFirebase(app) > 0
                && AppPreferences.isDatosUsuarioActualizados(app));
        return main;
    }

    /** Picks an item of the main menu's drawer. */
    static void drawer(MainActivity main, int itemId) {
        android.support.design.widget.NavigationView navigation = main.findViewById(R.id.navigation_view);
        // performIdentifierAction runs the drawer's item handler; idling the main looper then runs
        // whatever that handler posted.
        navigation.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the given one started last, created and resumed as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off the shadow's list of started activities, so
        // the same intent is not returned again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the source screen's name when its click started nothing.
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps its extras, and setup() takes the new screen
        // through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
