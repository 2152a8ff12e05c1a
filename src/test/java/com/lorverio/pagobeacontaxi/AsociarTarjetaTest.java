/*
 * Robolectric tests for AsociarTarjeta with person 101 signed in and the user data refreshed, so
 * the card field opens prefilled with the card the service holds. A valid new number is recorded
 * on the service and in preferences, and the screen then closes with a toast. A number that fails
 * the check digit, or a scanned number containing a letter, brings up the invalid-number dialog
 * and changes nothing.
 */
package com.lorverio.pagobeacontaxi;

import static com.lorverio.pagobeacontaxi.MoneyHost.ANA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import collector.CollectorService;

/** Ana (101, card 60610001123456788) associates another physical card to her account. */
@RunWith(RobolectricTestRunner.class)
public class AsociarTarjetaTest {

    private CollectorService service;
    private Application app;
    private AsociarTarjeta screen;

    @Before
    public void setUp() throws Exception {
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        MoneyHost.signedIn(app);
        // Runs before the screen is built, because associate expects the field to show the stored
        // card already.
        UserDataRefresh.of(app, ANA);
        screen = Robolectric.buildActivity(AsociarTarjeta.class).setup().get();
    }

    private void associate(String card) {
        EditText number = screen.findViewById(R.id.et_tarjeta);
        // Guards every test: the prefill must be in place before the number is replaced.
        assertEquals("60610001123456788", number.getText().toString());
        number.setText(card);
        screen.findViewById(R.id.btn_aceptar).performClick();
    }

    @Test
    public void associatesAnUnownedCard() {
        associate("60610001876543218");

        // The association answers in the background, so the test idles until the screen finishes
        // instead of asserting at once.
        StandIns.idleUntil("the association", screen::isFinishing);
        assertEquals(app.getString(R.string.toast_tarjeta_asociada_exitosamente), ShadowToast.getTextOfLatestToast());
        assertEquals("60610001876543218", AppPreferences.getTarjetaAsociada(app));
        assertEquals("101", service.tarjetaFisica("60610001876543218").get("codigoPersona"));
    }

    @Test
    public void refusesANumberWithAWrongCheckDigit() {
        // Same digits as the current card except the last, which breaks the check digit.
        associate("60610001123456780");

        assertEquals(app.getString(R.string.dialogo_tittle_numero_tarjeta_invalido), MoneyHost.dialogTitle());
        assertFalse(screen.isFinishing());
        // The service still holds the old card, so the refused number never reached it.
        assertEquals("60610001123456788", service.persona(ANA).get("tarjeta"));
    }

    @Test
    public void refusesAScannedNumberWithALetter() {
        // Tapping scan first shows a dialog; accepting it and idling the looper launches the
        // scanner for a result.
        screen.findViewById(R.id.activty_asociar_tarjeta_btn_escanear_movi).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scanner = shadowOf(screen).getNextStartedActivityForResult();
        // Only one activity was started for a result, so a second scanner launch would fail here.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Returns the scanner result as if a code holding a letter had been read.
        shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "606100011234A67880"));
        screen.findViewById(R.id.btn_aceptar).performClick();

        assertEquals(app.getString(R.string.dialogo_tittle_numero_tarjeta_invalido), MoneyHost.dialogTitle());
    }
}
