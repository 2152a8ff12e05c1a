/*
 * Robolectric tests of a new person's registration over two screens, run against the
 * CollectorService from StandIns. setUp fakes the phone (device id, Android id, shared storage,
 * granted permissions), registers the app's FileProvider and signs in with Google. The helpers
 * chain together: openStep1 waits for loading, scan answers the scanner's activity-for-result,
 * typeContactAndContinue fills the remaining fields, and openStep2 builds Registracion2 from the
 * intent that step 1 started. openCamera and takePhoto act as the camera app by writing a JPEG to
 * the output Uri. The checks read what the service stored for the person and which photo files it
 * holds.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.zxing.client.android.Intents;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import collector.CollectorService;

/** A new person's registration: identity data (Registracion1), three photos and the request (Registracion2). */
@RunWith(RobolectricTestRunner.class)
public class RegistracionTest {

    /**
     * The signed-in Google account's address; step 1 is expected to fill the email field with it,
     * and the service to store it.
     */
    private static final String EMAIL = "nuevo.usuario@example.com";
    /** The PDF417 text of an identity document (first layout: procedure@surnames@names@sex@number@copy@birth date@issue date). */
    private static final String DOCUMENTO_NUEVO = "00512345678@LOPEZ@MARTIN@M@40111333@A@15/03/1995@20/06/2015";
    /** Ana's document (101, already registered with ana.garcia@example.com). */
    private static final String DOCUMENTO_DE_ANA = "00498765432@GARCIA@ANA@F@30111222@A@10/05/1985@02/03/2014";

    /** The phone's shared storage; one folder for the JVM, as the FileProvider keeps the roots it found. */
    private static Path sdcard;

    /**
     * Set again in every setUp, and read by the checks after the screens have talked to it.
     */
    private CollectorService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before any screen, since Registracion1 loads the account and document types as
        // soon as it opens.
        service = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // the phone: its IMEI, Android id and shared storage, and the permissions the person grants when asked
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643833");
        // The Android id goes into the secure settings through the app's content resolver, where
        // the screens can read it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Created only on the first setUp and reused afterwards; the current test's storage root
        // is then pointed at it.
        if (sdcard == null) sdcard = Files.createTempDirectory("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        // Granted up front, so permission requests succeed as if the person had accepted them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // the camera app writes through the app's FileProvider
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider(app.getPackageName() + ".provider", PackageManager.GET_META_DATA));
        // signed in with Google as SignInActivity leaves it before it opens Registracion1
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Waits until FirebaseAuth has a current user, because step 1 fills the email field from
        // the account.
        auth.signInWithCredential(GoogleAuthProvider.getCredential(new GoogleSignInAccount(EMAIL).getIdToken(), null));
        StandIns.idleUntil("the sign-in", () -> auth.getCurrentUser() != null);
    }

    /** Opens Registracion1 and waits until the account and the document types are loaded. */
    private Registracion1 openStep1() {
        Registracion1 activity = Robolectric.buildActivity(Registracion1.class).setup().get();
        // Captured right after setup, while the loading dialog is still the latest one; it hides
        // once the account and document types have arrived.
        Dialog loading = ShadowDialog.getLatestDialog();
        StandIns.idleUntil("the account and document types", () -> !loading.isShowing());
        return activity;
    }

    private static void accept() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper, so the work that the click posts has run before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scan button, the dialog, and zxing's answer with the document's text. */
    private void scan(Registracion1 activity, String documento) {
        activity.findViewById(R.id.imgbtn_scan_dni).performClick();
        accept();
        ShadowActivity shadow = shadowOf(activity);
        // The scanner is started for a result, which is recorded on the activity's shadow.
        Intent scanner = shadow.getNextStartedActivityForResult().intent;
        // One click must start exactly one scanner.
        assertNull("a second scanner", shadow.getNextStartedActivityForResult());
        // Clears the application-level list of started activities, so later getNextStartedActivity
        // calls only see the screen that Continuar opens.
        shadowOf(app).clearNextStartedActivities();
        // Answers as the zxing scanner would: the Scan action, with the document text in the
        // RESULT extra.
        shadow.receiveResult(scanner, Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, documento));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The fields the person types after the scan, and Continuar. */
    private static void typeContactAndContinue(Registracion1 activity) {
        type(activity, R.id.et_cod_area, "351");
        type(activity, R.id.et_nro_telefono, "4445566");
        type(activity, R.id.et_direccion, "BELGRANO 742");
        activity.findViewById(R.id.btn_continuar).performClick();
    }

    /** Registracion1 through Continuar; returns the started Registracion2. */
    private ActivityController<Registracion2> openStep2(String documento) {
        Registracion1 step1 = openStep1();
        scan(step1, documento);
        typeContactAndContinue(step1);
        // Builds Registracion2 from the exact intent that Registracion1 started, so the extras
        // from step 1 reach step 2.
        return Robolectric.buildActivity(Registracion2.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** One photo: the button, the dialog, and the camera app writing a JPEG to the output the intent names. */
    private void takePhoto(Registracion2 activity, int button) throws Exception {
        // The result carries no data, because the photo has already been written to the Uri named
        // in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(openCamera(activity, button), Activity.RESULT_OK, null);
    }

    /** The button, the dialog, and the camera app writing a JPEG; returns the camera's intent, not yet answered. */
    private Intent openCamera(Registracion2 activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        accept();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cleared for the same reason as in scan: the next started activity must be the one that
        // follows registration.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output Uri comes from the screen's FileProvider, registered in setUp, and the
        // content resolver opens it for writing.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64×48 grey bitmap, compressed to JPEG at quality 80, stands for what the camera app
        // writes.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            assertTrue(photo.compress(Bitmap.CompressFormat.JPEG, 80, out));
        }
        // Returned without an answer, so a caller can recreate the activity before delivering the
        // result.
        return camera;
    }

    private Registracion2 photosAndRegister(String documento) throws Exception {
        Registracion2 step2 = openStep2(documento).get();
        takePhoto(step2, R.id.imgbtn_foto_perfil);
        takePhoto(step2, R.id.imgbtn_documento_frente);
        takePhoto(step2, R.id.imgbtn_documento_dorso);
        // Registrar is clicked only after all three photos, so the upload has a file for each one.
        step2.findViewById(R.id.btn_registrar_usuario).performClick();
        return step2;
    }

    @Test
    public void scannedDocumentFillsAndLocksTheFieldsAndContinuarOpensStep2() {
        Registracion1 activity = openStep1();
        // "my document has no QR" ticked and unticked again: the person is not a foreigner after all
        activity.findViewById(R.id.checkBoxSinQR).performClick();
        activity.findViewById(R.id.checkBoxSinQR).performClick();
        scan(activity, DOCUMENTO_NUEVO);

        EditText nroDoc = activity.findViewById(R.id.et_nro_doc);
        assertEquals("40111333", nroDoc.getText().toString());
        // Fields filled from the scan are locked against editing, and so is the "no QR" box.
        assertFalse(nroDoc.isEnabled());
        assertEquals("LOPEZ", ((EditText) activity.findViewById(R.id.et_apellido)).getText().toString());
        assertFalse(activity.findViewById(R.id.et_nombre).isEnabled());
        assertFalse(activity.findViewById(R.id.checkBoxSinQR).isEnabled());
        // Filled from the signed-in account, not from the document.
        assertEquals(EMAIL, ((EditText) activity.findViewById(R.id.et_email)).getText().toString());

        typeContactAndContinue(activity);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Registracion2.class.getName(), next.getComponent().getClassName());
        // The default is true, so the check fails unless step 1 put DATOS_BANDERA as false into
        // the DATOS_EXTRANJERO bundle.
        assertFalse(next.getBundleExtra("DATOS_EXTRANJERO").getBoolean("DATOS_BANDERA", true));
        assertEquals("MARTIN", AppPreferences.getNombreUsuario(app));
        assertEquals(1, AppPreferences.getCodTipoDocumentoUsuario(app));
        // The birth date "15/03/1995" from the document is stored for sending as
        // "1995-03-15T00:00:00".
        assertEquals("1995-03-15T00:00:00", AppPreferences.getFechaNacimientoUsuarioParaEnvio(app));
        // The document's sex "M" is stored as code 1.
        assertEquals(1, AppPreferences.getCodSexoUsuario(app));
        assertEquals("BELGRANO 742", AppPreferences.getDireccionUsuario(app));
    }

    @Test
    public void emptyFieldIsRefusedWithItsToast() {
        Registracion1 activity = openStep1();
        // The address is left empty on purpose: a scan plus phone fields alone are not enough to
        // continue.
        scan(activity, DOCUMENTO_NUEVO);
        type(activity, R.id.et_cod_area, "351");
        type(activity, R.id.et_nro_telefono, "4445566");

        activity.findViewById(R.id.btn_continuar).performClick();

        assertEquals(app.getString(R.string.toast_completar_campos), ShadowToast.getTextOfLatestToast());
        // With a field empty, Continuar only shows the toast and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void threePhotosAndRegistrarUploadThePhotosAndRegisterThePerson() throws Exception {
        photosAndRegister(DOCUMENTO_NUEVO);
        // Waits for the next screen, since registration finishes asynchronously after the
        // Registrar click.
        StandIns.idleUntil("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(Perfil.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After the request the state is 1 both locally and in the service, which is what Perfil
        // then expects.
        assertEquals(1, AppPreferences.getEstadoRegistracion(app));
        Map<String, String> persona = service.persona(AppPreferences.getCodigoPersona(app));
        assertEquals("1", persona.get("estado"));
        assertEquals("40111333", persona.get("numeroDocumento"));
        assertEquals(EMAIL, persona.get("email"));
        // The device id set in setUp is sent as the person's imei.
        assertEquals("356938035643833", persona.get("imei"));
        // the three photos it names are the three files on the FTP server, in the collector's folder
        String[] fotos = persona.get("fotos").split(",");
        // Sorted first, because the equality check needs the same order as the list that
        // service.ftpFiles() returns.
        Arrays.sort(fotos);
        assertEquals(Arrays.asList(fotos), service.ftpFiles());
        // The uploaded names are prefixed with the "40125/" folder.
        assertTrue(fotos[0].startsWith("40125/"));
    }

    @Test
    public void screenRecreatedWhileTheCameraIsOpenKeepsThePhotosAndAHexDeviceIdRegisters() throws Exception {
        // a CDMA phone: its device id is a hexadecimal MEID
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("A1000012345678");
        ActivityController<Registracion2> step2 = openStep2(DOCUMENTO_NUEVO);
        takePhoto(step2.get(), R.id.imgbtn_foto_perfil);
        takePhoto(step2.get(), R.id.imgbtn_documento_frente);
        // The third photo's camera is opened, but it is answered only after the recreate.
        Intent camera = openCamera(step2.get(), R.id.imgbtn_documento_dorso);
        step2.recreate();
        // The result goes to the recreated instance, which must still hold the first two photos
        // for Registrar to upload all three.
        shadowOf(step2.get()).receiveResult(camera, Activity.RESULT_OK, null);
        step2.get().findViewById(R.id.btn_registrar_usuario).performClick();
        StandIns.idleUntil("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);

        Map<String, String> persona = service.persona(AppPreferences.getCodigoPersona(app));
        // The hexadecimal device id is expected to reach the service as its decimal value, which
        // is what String.valueOf(0xA1000012345678L) prints.
        assertEquals(String.valueOf(0xA1000012345678L), persona.get("imei"));
        String[] fotos = persona.get("fotos").split(",");
        Arrays.sort(fotos);
        assertEquals(Arrays.asList(fotos), service.ftpFiles());
    }

    @Test
    public void documentAlreadyRegisteredIsRefusedInTheErrorLine() throws Exception {
        // This document is already registered under another email, so the request is refused.
        Registracion2 step2 = photosAndRegister(DOCUMENTO_DE_ANA);
        TextView error = step2.findViewById(R.id.tv_msje_error);
        // The refusal is shown in the error line on step 2, not as a toast.
        StandIns.idleUntil("the refusal", () -> error.getVisibility() == View.VISIBLE);

        assertEquals(app.getString(R.string.tv_doc_no_corresponde_con_email), error.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The service still holds three persons after the refusal, and no screen was started.
        assertEquals(3, service.personas().size());
    }
}
