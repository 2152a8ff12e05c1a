package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import collector.CollectorService;

/** The launcher: Google sign-in, then the screen the stored registration state leads to. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * The shared collector service, reset for each test; the tests read expected balances from it.
     */
    private CollectorService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity and answers the Google account picker with the email. */
    private SignInActivity signIn(String email) throws Exception {
        // The intent is limited to this app's package, so only its own launcher can match; get(0)
        // throws IndexOutOfBoundsException if none does.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The picker is not started during setup itself, so the looper is idled until the activity
        // has asked for a result.
        StandIns.idleUntil("the account picker", () -> shadow.peekNextStartedActivityForResult() != null);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // Drops starts recorded so far, so nextScreen sees only the screen chosen after the
        // account result.
        shadowOf(app).clearNextStartedActivities();
        // receiveResult matches the picker intent to its request code, so the activity gets the
        // picked account as if the user chose it.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        return (SignInActivity) activity;
    }

    private Intent nextScreen() {
        // peek leaves the intent queued and get consumes it, so a second call waits for a newer
        // start.
        StandIns.idleUntil("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void approvedPersonLandsOnMainWithTheServicesBalance() throws Exception {
        AppPreferences.setEstadoRegistracion(app, 2);
        AppPreferences.setCodigoPersona(app, 101);
        AppPreferences.setCodigoTipoPersona(app, 1);
        AppPreferences.setEmailUsuario(app, "ana.garcia@example.com");

        signIn("ana.garcia@example.com");
        Intent next = nextScreen();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView saldo = main.findViewById(R.id.tv_saldo);
        // The service gives amounts with a dot and the screen shows them with a comma after "$ ",
        // e.g. "500.00" becomes "$ 500,00".
        String expected = "$ " + service.saldo(101).replace(".", ",");
        StandIns.idleUntil("the balance", () -> expected.equals(saldo.getText().toString()));
    }

    @Test
    public void accountWithoutRegistrationLandsOnRegistration() throws Exception {
        // Nothing is stored in AppPreferences here, so the launcher works from the app's defaults
        // and goes to Registracion1.
        signIn("nuevo.usuario@example.com");

        assertEquals(Registracion1.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void accountOtherThanTheStoredOneShowsTheMismatch() throws Exception {
        AppPreferences.setEstadoRegistracion(app, 2);
        AppPreferences.setEmailUsuario(app, "bruno.diaz@example.com");

        SignInActivity activity = signIn("ana.garcia@example.com");
        StandIns.idleUntil("the mismatch dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // The stored email comes first, then " != ", then the picked one.
        assertEquals("bruno.diaz@example.com != ana.garcia@example.com", message.getText().toString());
        // No screen was started while the dialog is up, and the launcher stays open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
