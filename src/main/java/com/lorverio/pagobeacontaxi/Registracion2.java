/*
 * Collects three camera photos (profile, document front and document back) for the second
 * registration step, uploads each one over FTP and then sends the registration to the web service.
 * Each image button checks the camera and storage permissions and requests any that are missing;
 * onRequestPermissionsResult maps the request code back to the matching prompt dialog, and that
 * dialog starts the camera with a file name built from androidId and timestamp. onActivityResult
 * records the photo path both in a field and in AppPreferences. The register button checks that
 * all three files exist, checks the network and the phone-state permission, reads the IMEI and
 * starts FileUploadTask, which uploads the photos, calls registerUser and navigates according to
 * the pipe-separated reply. Photo files are deleted on a fresh start, when the activity finishes
 * and after a successful registration; after a failed attempt they are renamed with timestamp + 1.
 */
package com.lorverio.pagobeacontaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.StorageUtils;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class Registracion2 extends AppCompatActivity {

    /**
     * The buttons double as status indicators: onActivityResult sets the check icon after a
     * capture, and the register click puts the camera icon back on any button whose file has
     * disappeared.
     */
    private ImageButton imgbtnFotoPerfil, imgbtnDocumentoFrente, imgbtnDocumentoDorso;
    /**
     * Hidden until FileUploadTask fails an upload or the server returns a negative case code; it
     * then shows the matching error text.
     */
    private TextView tvMensajeError;

    /**
     * Read from the DATOS_EXTRANJERO bundle in onCreate; in doInBackground it decides which of the
     * two AppPreferences sex codes goes to registerUser.
     */
    private Boolean EXTRANJERO = false;

    /**
     * Absolute paths of the captured photos, and the empty string means no photo for that slot.
     * They are mirrored in AppPreferences so they survive recreation, and they are compared with
     * equals(""), so they must be non-null by the time the register click or onDestroy reads them.
     */
    private String  rutaFotoPerfil, rutaFotoDocumentoDorso,rutaFotoDocumentoFrente;
    /**
     * Bare file names relative to the external storage root, built as androidId + timestamp +
     * suffix. For example, androidId "abc" and timestamp 1000 give "abc1000perfil.jpg",
     * "abc1000docFrente.jpg" and "abc1000docDorso.jpg".
     */
    private String nombreFotoPerfil, nombreFotoDocumentoFrente, nombreFotoDocumentoDorso;
    private String androidId;
    /**
     * Part of every photo name, so it is saved in onSaveInstanceState. Without that, a recreated
     * activity would compute names that differ from the files the camera already wrote.
     */
    private long timestamp ;

    private Uri uriCamara;

    /**
     * Assigned only in the register click. FileUploadTask reads them on its background thread for
     * the upload and again in onPostExecute to delete or rename them.
     */
    private File archivoFotoPerfil, archivoFotoDocumentoFrente, archivoFotoDocumentoDorso;

    /**
     * Set just before FileUploadTask starts, from either the register click or request code 10.
     * doInBackground turns it into a long.
     */
    private String IMEI;


    /**
     * File upload.
     * @param localUri the local uri
     * @param ftpServer the ftp server
     * @param ftpUsuario the ftp usuario
     * @param ftpPass the ftp pass
     * @param _ftpPort the ftp port
     */
    public static boolean uploadFile(File localUri, String ftpServer, String _ftpPort, String ftpUsuario , String ftpPass  ){
        // Starts as null so that the finally block skips logout when no client was created.
        FTPClient ftp = null;
        // Stays false unless storeFile reports success. Any exception on the way, such as a
        // connect or login failure or a missing local file, leaves it false.
        boolean resultado = false;
        try {

            ftp = new FTPClient();
            // The port arrives as a string. A non-numeric value throws NumberFormatException,
            // which the catch below turns into a false result.
            ftp.connect(ftpServer, Integer.parseInt(_ftpPort));

            // The boolean that login returns is not checked. A rejected login only shows up later,
            // when storeFile returns false or throws.
            ftp.login(ftpUsuario, ftpPass);
            // In passive mode the client opens the data connection to the server.
            ftp.enterLocalPassiveMode();
            // Binary mode sends the JPEG bytes unchanged; ASCII mode could alter line-ending
            // bytes.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // The remote path is "/" + collector code + "/" + local name, e.g.
            // "/C1/abc1000perfil.jpg". doInBackground sends the same collectorCode/name form
            // without the leading slash as the ruta_* values, so the two formats must change
            // together.
            String nuevoNombreArchivo = "/"+WebServiceClient.getCollectorCode()+"/"+localUri.getName();
            // try-with-resources closes the local stream even when storeFile throws.
            try (InputStream inputStream = new FileInputStream(localUri)) {
                resultado = ftp.storeFile(nuevoNombreArchivo, inputStream);
            }

        } catch (Exception e) {
            // The exception is only printed. The caller learns of the failure solely through the
            // false return.
            e.printStackTrace();

        }finally {
            // Logout and disconnect run only on a client that is still connected.
            try {
                if(ftp != null){
                    if (ftp.isConnected()) {
                        ftp.logout();
                        ftp.disconnect();
                    }}
            } catch (IOException e) {
                e.printStackTrace();
                // This return is inside finally, so an IOException while closing makes the method
                // return false even if storeFile had already succeeded.
                return false;
            }
        }
        return resultado ;
    }

    /**
     * Returns true only when an active network exists and reports connected. onCreate uses it for
     * a warning only, while the register click uses it to block the upload.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * directorio is a bare file name that is placed under the external storage root. tipoFoto is
     * the request code (11 profile, 12 front, 13 back) that onActivityResult switches on.
     */
    public void launchCamera(String directorio, int tipoFoto){

        Intent camara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // onActivityResult rebuilds this same path as a string from the stored name, so both
        // places must keep using the external storage root plus the name.
        File archivo = new File(Environment.getExternalStorageDirectory(), directorio);

        // Below API 23 a plain file Uri is passed. From M onward a FileProvider content Uri is
        // used, whose authority is the package name plus the R.string.provider suffix and must
        // match the provider declared for the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            uriCamara = Uri.fromFile(archivo);
        }else{uriCamara = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + getString(R.string.provider), archivo);
        }

        // The camera app writes the full image to this Uri. That is why onActivityResult reads the
        // result from the known path and ignores the returned Intent.
        camara.putExtra(MediaStore.EXTRA_OUTPUT, uriCamara);

        startActivityForResult(camara,tipoFoto);
    }

    /**
     * The dialog cannot be cancelled, so the only way out is the accept button, which opens the
     * camera with request code 11 for the profile photo.
     */
    public void showProfilePhotoDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.message_proceder_tomese_foto_camara_frente));
        builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchCamera(nombreFotoPerfil,11);
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Same pattern as the profile dialog, for the document front, with request code 12.
     */
    public void showFrontDocDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.message_foto_frente_doc));
        builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchCamera(nombreFotoDocumentoFrente, 12);
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Same pattern again, for the document back, with request code 13.
     */
    public void showBackDocDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.message_foto_dorso_doc));
        builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchCamera(nombreFotoDocumentoDorso,13);
            }
        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a confirmed capture updates state. Request codes 11, 12 and 13 match the three
        // launchCamera calls.
        if(resultCode == RESULT_OK){
            String message;
            switch(requestCode){
                case 11: //Foto Cara
                    // Builds the same external-storage-root plus name path that launchCamera gave
                    // the camera, then persists it so a recreated activity can find the photo.
                    rutaFotoPerfil = Environment.getExternalStorageDirectory().toString()+ File.separator +nombreFotoPerfil;
                    AppPreferences.setRutaFotoPerfil(getApplicationContext(), rutaFotoPerfil);
                    imgbtnFotoPerfil.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                    // The path and the check icon are already recorded before this test.
                    // hasEnoughSpace only decides which toast text is shown.
                    if(!StorageUtils.hasEnoughSpace(rutaFotoPerfil)){
                        message = getResources().getString(R.string.toast_espacio_insuficiente);
                    }else{
                        message = getResources().getString(R.string.toast_captura_exitosa);
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    break;
                case 12:  //Documento frente
                    rutaFotoDocumentoFrente = Environment.getExternalStorageDirectory().toString()+ File.separator +nombreFotoDocumentoFrente;
                    AppPreferences.setRutaFotoDocumentoFrente(getApplicationContext(), rutaFotoDocumentoFrente);
                    imgbtnDocumentoFrente.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                    if(!StorageUtils.hasEnoughSpace(rutaFotoDocumentoFrente)){
                        message = getResources().getString(R.string.toast_espacio_insuficiente);
                    }else{
                        message = getResources().getString(R.string.toast_captura_exitosa);
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    break;
                case 13:  //documento dorso
                    rutaFotoDocumentoDorso = Environment.getExternalStorageDirectory().toString()+ File.separator +nombreFotoDocumentoDorso;
                    AppPreferences.setRutaFotoDocumentoDorso(getApplicationContext(), rutaFotoDocumentoDorso);
                    imgbtnDocumentoDorso.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                    if(!StorageUtils.hasEnoughSpace(rutaFotoDocumentoDorso)){
                        message = getResources().getString(R.string.toast_espacio_insuficiente);
                    }else{
                        message = getResources().getString(R.string.toast_captura_exitosa);
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    break;
            }
        }else{
            // Cancelled or failed captures go to super and leave the field and the preference as
            // they were, so an earlier photo for the same slot is kept.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registracion2);

        imgbtnDocumentoFrente = findViewById(R.id.imgbtn_documento_frente);
        imgbtnDocumentoDorso = findViewById(R.id.imgbtn_documento_dorso);

        imgbtnFotoPerfil = findViewById(R.id.imgbtn_foto_perfil);
        tvMensajeError = findViewById(R.id.tv_msje_error);
        Button btnRegistrarUsuario = findViewById(R.id.btn_registrar_usuario);
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans_500.otf");
        btnRegistrarUsuario.setTypeface(type);

        //override del toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // above.
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //quedar en el layout principal con back press
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarPaso2De2));
        // The arrow goes through onBackPressed, so going back finishes the activity and
        // onDestroy's isFinishing cleanup deletes any photos already taken.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     onBackPressed();
                                                 }
                                             });


        // This is only a warning and the screen still loads. The register click checks again and
        // refuses to upload while offline.
        if(!isNetworkAvailable()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            builder.setMessage(getResources().getString(R.string.message_sin_conexion));
            builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }

        // The launching activity must put a bundle under "DATOS_EXTRANJERO" holding a boolean
        // "DATOS_BANDERA"; otherwise these calls dereference null.
        Bundle todosLosDatos = getIntent().getExtras();
        Bundle datosExtranjero = todosLosDatos.getBundle("DATOS_EXTRANJERO");

        EXTRANJERO = datosExtranjero.getBoolean("DATOS_BANDERA");

        // On a fresh start (savedInstanceState is null) any photo path left over from an earlier
        // run is deleted from disk and cleared in the preference, so each registration begins with
        // no photos. On recreation the stored path is kept, so a photo taken before a rotation
        // survives.
        rutaFotoPerfil = AppPreferences.getRutaFotoPerfil(getApplicationContext());
        if(savedInstanceState == null && !rutaFotoPerfil.equals("")){
            File file = new File(rutaFotoPerfil);
            if(file.exists()) file.delete();
            rutaFotoPerfil = "";
            AppPreferences.setRutaFotoPerfil(getApplicationContext(), rutaFotoPerfil);}

        // Same fresh-start cleanup as the profile photo, for the document front.
        rutaFotoDocumentoFrente = AppPreferences.getRutaFotoDocumentoFrente(getApplicationContext());
        if(savedInstanceState == null && !rutaFotoDocumentoFrente.equals("")){
            File file = new File(rutaFotoDocumentoFrente);
            if(file.exists()) file.delete();
            rutaFotoDocumentoFrente = "";
            AppPreferences.setRutaFotoDocumentoFrente(getApplicationContext(), rutaFotoDocumentoFrente);}

        // Same fresh-start cleanup for the document back.
        rutaFotoDocumentoDorso = AppPreferences.getRutaFotoDocumentoDorso(getApplicationContext());
        if(savedInstanceState == null && !rutaFotoDocumentoDorso.equals("")){
            File file = new File(rutaFotoDocumentoDorso);
            if(file.exists()) file.delete();
            rutaFotoDocumentoDorso = "";
            AppPreferences.setRutaFotoDocumentoDorso(getApplicationContext(), rutaFotoDocumentoDorso);}


        // para evitar sobreescribir
        androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); //inicializando el androitd id
        // A fresh start takes the current milliseconds so that names differ between attempts. A
        // recreation restores the saved value so the names still match files the camera may have
        // written.
        timestamp = savedInstanceState == null ? System.currentTimeMillis() : savedInstanceState.getLong("timestamp");
        // These names are later reused as FTP file names and in the ruta_* values sent to
        // registerUser.
        nombreFotoPerfil= androidId + timestamp +"perfil.jpg";
        nombreFotoDocumentoFrente= androidId + timestamp +"docFrente.jpg";
        nombreFotoDocumentoDorso=androidId + timestamp +"docDorso.jpg";

        // Photo prompts open only when both camera and storage permissions are held. Otherwise
        // request code 1 asks for the camera only, 2 for storage only and 3 for both, and
        // onRequestPermissionsResult resumes from that code.
        imgbtnFotoPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int permissionCheckCamara = ContextCompat.checkSelfPermission(Registracion2.this,
                        Manifest.permission.CAMERA);
                int permissionCheckRWAlmacenaje = ContextCompat.checkSelfPermission(Registracion2.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // checkSelfPermission results are read fresh on every tap, so a permission revoked
                // in settings is asked for again.
                if(permissionCheckCamara == PackageManager.PERMISSION_GRANTED && permissionCheckRWAlmacenaje == PackageManager.PERMISSION_GRANTED){
                    //el usuario puede acceder a los permisos
                    showProfilePhotoDialog();
                }else if(permissionCheckRWAlmacenaje == PackageManager.PERMISSION_GRANTED){
                    //el usuario acepto escribir en el almacenamiento externo
                    // request camara permission

                    ActivityCompat.requestPermissions(Registracion2.this,
                            new String[]{Manifest.permission.CAMERA},
                            1);
                }else if(permissionCheckCamara == PackageManager.PERMISSION_GRANTED){
                    //el usuario acepto usar la camara
                    // request escribir en almacenamiento externo
                    ActivityCompat.requestPermissions(Registracion2.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);
                }else{
                    //el usuario no acepto ninguno de los dos
                    //solicitar ambos permisos
                    ActivityCompat.requestPermissions(Registracion2.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            3);
                }
            }
        });

        // Same permission flow for the document front, using request codes 4, 5 and 6.
        imgbtnDocumentoFrente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int permissionCheckCamara = ContextCompat.checkSelfPermission(Registracion2.this,
                        Manifest.permission.CAMERA);
                int permissionCheckRWAlmacenaje = ContextCompat.checkSelfPermission(Registracion2.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Both permissions held: the front-document prompt opens directly.
                if(permissionCheckCamara == PackageManager.PERMISSION_GRANTED && permissionCheckRWAlmacenaje == PackageManager.PERMISSION_GRANTED){
                    //el usuario puede acceder a los permisos
                    showFrontDocDialog();
                }else if(permissionCheckRWAlmacenaje == PackageManager.PERMISSION_GRANTED){
                    //el usuario acepto escribir en el almacenamiento externo
                    // request camara permission
                    ActivityCompat.requestPermissions(Registracion2.this,
                            new String[]{Manifest.permission.CAMERA},
                            4);
                }else if(permissionCheckCamara == PackageManager.PERMISSION_GRANTED){
                    //el usuario acepto usar la camara
                    // request escribir en almacenamiento externo
                    ActivityCompat.requestPermissions(Registracion2.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            5);
                }else{
                    //el usuario no acepto ninguno de los dos
                    //solicitar ambos permisos
                    ActivityCompat.requestPermissions(Registracion2.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            6);
                }
            }
        });

        // Same permission flow for the document back, using request codes 7, 8 and 9.
        imgbtnDocumentoDorso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int permissionCheckCamara = ContextCompat.checkSelfPermission(Registracion2.this,
                        Manifest.permission.CAMERA);
                int permissionCheckRWAlmacenaje = ContextCompat.checkSelfPermission(Registracion2.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Both permissions held: the back-document prompt opens directly.
                if(permissionCheckCamara == PackageManager.PERMISSION_GRANTED && permissionCheckRWAlmacenaje == PackageManager.PERMISSION_GRANTED){
                    //el usuario puede acceder a los permisos
                    showBackDocDialog();
                }else if(permissionCheckRWAlmacenaje == PackageManager.PERMISSION_GRANTED){
                    //el usuario acepto escribir en el almacenamiento externo
                    // request camara permission
                    ActivityCompat.requestPermissions(Registracion2.this,
                            new String[]{Manifest.permission.CAMERA},
                            7);
                }else if(permissionCheckCamara == PackageManager.PERMISSION_GRANTED){
                    //el usuario acepto usar la camara
                    // request escribir en almacenamiento externo
                    ActivityCompat.requestPermissions(Registracion2.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            8);
                }else{
                    //el usuario no acepto ninguno de los dos
                    //solicitar ambos permisos
                    ActivityCompat.requestPermissions(Registracion2.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            9);
                }
            }
        });

        // The register flow checks, in order, that all three paths are set, that the files exist,
        // the network, and the phone-state permission. Only then does it read the IMEI and start
        // the upload.
        btnRegistrarUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty path means that slot was never captured or was cleared by cleanup.
                if (rutaFotoPerfil.equals("") || rutaFotoDocumentoFrente.equals("") || rutaFotoDocumentoDorso.equals("")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_tomar_3_fotos), Toast.LENGTH_SHORT).show();
                } else {
                    // The File fields are refreshed from the current paths on every tap, which
                    // matters after a failed attempt has renamed the files.
                    archivoFotoPerfil = new File(rutaFotoPerfil);
                    archivoFotoDocumentoFrente = new File(rutaFotoDocumentoFrente);
                    archivoFotoDocumentoDorso = new File(rutaFotoDocumentoDorso);
                    // All three existence checks run without stopping early, so every missing
                    // photo gets its camera icon back in one pass.
                    boolean filesExist = true;
                    if (!archivoFotoPerfil.exists()) {
                        imgbtnFotoPerfil.setImageDrawable(getResources().getDrawable(R.drawable.ic_camara));
                        filesExist = false;
                    }
                    if (!archivoFotoDocumentoFrente.exists()) {
                        imgbtnDocumentoFrente.setImageDrawable(getResources().getDrawable(R.drawable.ic_camara));
                        filesExist = false;
                    }
                    if (!archivoFotoDocumentoDorso.exists()) {
                        imgbtnDocumentoDorso.setImageDrawable(getResources().getDrawable(R.drawable.ic_camara));
                        filesExist = false;
                    }

                    // A file can vanish after capture, for example if external storage was
                    // cleared; such a slot must be retaken before uploading.
                    if (filesExist) {
                        if (!isNetworkAvailable()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Registracion2.this);
                            builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                            builder.setMessage(getResources().getString(R.string.message_sin_conexion));
                            builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            builder.setCancelable(false);
                            builder.create();
                            builder.show();
                        } else {
                            //--------------------------------------IMEI----------------------------------------
                            // Comprobar si tiene permiso de Telefono, si no lo tiene solicitarlo.
                            int android_id_Permission = ContextCompat.checkSelfPermission(Registracion2.this, Manifest.permission.READ_PHONE_STATE);

                            // Without the permission, the flow stops here. Request code 10 in
                            // onRequestPermissionsResult repeats the IMEI steps below, so the two
                            // copies must be kept in step.
                            if (android_id_Permission != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(Registracion2.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
                                return;
                            }

                            //Obtenemos el IMEI.
                            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                            // A null device id sends the user to the not-suitable dialog instead
                            // of uploading.
                            IMEI = telephonyManager.getDeviceId();
                            if(IMEI != null){
                                // *************************************************************************
                                // ********* Método para enviar datos en background ************************
                                // *************************************************************************
                                new FileUploadTask().execute();
                            }else{
                                // Accepting this dialog calls finish on Registracion1.instance and
                                // on this activity. It cannot be cancelled, so accepting is the
                                // only way out.
                                AlertDialog.Builder builderIMEI = new AlertDialog.Builder(Registracion2.this);
                                builderIMEI.setTitle(getResources().getString(R.string.dialogo_tittle_dispositivo_no_apto));
                                builderIMEI.setMessage(getResources().getString(R.string.message_app_para_internet_movil));
                                builderIMEI.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Registracion1.instance.finish();
                                        finish();
                                    }
                                });
                                builderIMEI.setCancelable(false);
                                builderIMEI.create();
                                builderIMEI.show();
                            }
                            //---------------------------FIN--------IMEI----------------------------------------
                        }
                    } else {
                        // Some files were missing; the camera icons set above show which ones to
                        // retake.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_archivos_faltantes), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Only the timestamp is saved here, because the photo paths are recovered from AppPreferences
     * in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("timestamp", timestamp);
    }

    @Override
    public void onDestroy() {
        // isFinishing is false during a configuration change, so photos survive a rotation and are
        // deleted only when the activity really ends. After a successful registration the paths
        // are already empty, so nothing is deleted twice.
        if(isFinishing() && !rutaFotoPerfil.equals("")){
            File file = new File(rutaFotoPerfil);
            if(file.exists()) file.delete();
            rutaFotoPerfil = "";
            AppPreferences.setRutaFotoPerfil(getApplicationContext(), rutaFotoPerfil);
        }
        // Same finishing-only cleanup for the document front.
        if(isFinishing() && !rutaFotoDocumentoFrente.equals("")){
            File file = new File(rutaFotoDocumentoFrente);
            if(file.exists()) file.delete();
            rutaFotoDocumentoFrente = "";
            AppPreferences.setRutaFotoDocumentoFrente(getApplicationContext(), rutaFotoDocumentoFrente);
        }
        // Same finishing-only cleanup for the document back.
        if(isFinishing() && !rutaFotoDocumentoDorso.equals("")){
            File file = new File(rutaFotoDocumentoDorso);
            if(file.exists()) file.delete();
            rutaFotoDocumentoDorso = "";
            AppPreferences.setRutaFotoDocumentoDorso(getApplicationContext(), rutaFotoDocumentoDorso);
        }

        super.onDestroy();


    }

    /**
     * Each request code returns to the prompt that asked for it: 1 to 3 profile, 4 to 6 front, 7
     * to 9 back, and 10 the IMEI step. The single-permission codes (1, 4, 7 for the camera and 2,
     * 5, 8 for storage) open the dialog on a grant and otherwise show that permission's denial
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String message;

        switch (requestCode){
            case 1:
                // Code 1 asked for the camera only, so index 0 is the camera result.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    showProfilePhotoDialog();
                }else{
                    message = getResources().getString(R.string.toast_permiso_camara);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                // Code 2 asked for storage only, so a denial shows the storage toast.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    showProfilePhotoDialog();
                }else{
                    message = getResources().getString(R.string.toast_permiso_almacenamiento);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                // Codes 3, 6 and 9 request CAMERA then WRITE_EXTERNAL_STORAGE, so index 0 is the
                // camera and index 1 is storage. For example, camera granted and storage denied
                // fails the first test and matches the next one, which shows the storage toast
                // because storage is what is still missing.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    showProfilePhotoDialog();
                }else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    message = getResources().getString(R.string.toast_permiso_almacenamiento);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }else if(grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    message = getResources().getString(R.string.toast_permiso_camara);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }else{
                    message = getResources().getString(R.string.toast_permiso_camara_y_almacenamiento);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                // Camera-only request for the front document.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    showFrontDocDialog();
                }else{
                    message = getResources().getString(R.string.toast_permiso_camara);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case 5:
                // Storage-only request for the front document.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    showFrontDocDialog();
                }else{
                    message = getResources().getString(R.string.toast_permiso_almacenamiento);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case 6:
                // Both permissions for the front document, same index order as code 3.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    showFrontDocDialog();
                }else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    message = getResources().getString(R.string.toast_permiso_almacenamiento);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }else if(grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    message = getResources().getString(R.string.toast_permiso_camara);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }else{
                    message = getResources().getString(R.string.toast_permiso_camara_y_almacenamiento);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case 7:
                // Camera-only request for the back document.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    showBackDocDialog();
                }else{
                    message = getResources().getString(R.string.toast_permiso_camara);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case 8:
                // Storage-only request for the back document.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    showBackDocDialog();
                }else{
                    message = getResources().getString(R.string.toast_permiso_almacenamiento);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case 9:
                // Both permissions for the back document, same index order as code 3.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    showBackDocDialog();
                }else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    message = getResources().getString(R.string.toast_permiso_almacenamiento);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }else if(grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    message = getResources().getString(R.string.toast_permiso_camara);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }else{
                    message = getResources().getString(R.string.toast_permiso_camara_y_almacenamiento);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case 10:
                // This repeats the tail of the register click. It does not recheck the files or
                // the network, because that click already did so just before asking for the
                // permission.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                    IMEI = telephonyManager.getDeviceId();
                    if(IMEI != null){
                        // *************************************************************************
                        // ********* Método para enviar datos en background ************************
                        // *************************************************************************
                        new FileUploadTask().execute();
                    }else{
                        AlertDialog.Builder builderIMEI = new AlertDialog.Builder(this);
                        builderIMEI.setTitle(getResources().getString(R.string.dialogo_tittle_dispositivo_no_apto));
                        builderIMEI.setMessage(getResources().getString(R.string.message_app_para_internet_movil));
                        builderIMEI.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Registracion1.instance.finish();
                                finish();
                            }
                        });
                        // setCancelable still applies after create, because show builds the dialog
                        // from the builder's current settings.
                        builderIMEI.create();
                        builderIMEI.setCancelable(false);
                        builderIMEI.show();
                    }
                }else{
                    // A denial leaves the photos in place, so tapping register again asks once
                    // more.
                    message = getResources().getString(R.string.toast_permiso_para_IMEI);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * The three uploads and the registration call run off the UI thread. onPreExecute and
     * onPostExecute run on the UI thread, and the results pass through uploadOk and
     * serverResponse.
     */
    private class FileUploadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute and cancelled in onPostExecute on both the success and retry
         * paths.
         */
        ProgressDialog progressDialog;

        /**
         * Ends true only when all three uploads succeeded, because each later upload overwrites it
         * only after the previous one succeeded.
         */
        boolean uploadOk = false;
        /**
         * Pipe-separated reply from registerUser, whose first field is the case code. It is only
         * assigned once all three uploads succeed.
         */
        String serverResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The indeterminate, non-cancellable dialog blocks the screen, so register cannot be
            // tapped again during the upload.
            progressDialog = ProgressDialog.show(Registracion2.this, "", getResources().getString(R.string.progress_enviando_solicitud), true);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... voids){
            // The uploads run in the order profile, front, back, and the first failure skips the
            // rest and the registration call.
            uploadOk = uploadFile(archivoFotoPerfil, "files.example", "21" , "FTP_USER" , "FTP_PASSWORD");
            if(uploadOk) {
                uploadOk = uploadFile(archivoFotoDocumentoFrente, "files.example", "21", "FTP_USER","FTP_PASSWORD");
                if(uploadOk){
                    uploadOk = uploadFile(archivoFotoDocumentoDorso, "files.example", "21", "FTP_USER","FTP_PASSWORD");
                    if(uploadOk){
                        // The user's personal data comes from AppPreferences, presumably stored by
                        // the earlier registration step. The Firebase calls below need a signed-in
                        // user.
                        String apellido = AppPreferences.getApellidoUsuario(getApplicationContext());
                        String nombre = AppPreferences.getNombreUsuario(getApplicationContext());
                        int codSexo = AppPreferences.getCodSexoUsuario(getApplicationContext());
                        String numDocumento = AppPreferences.getNroDocumentoUsuario(getApplicationContext());
                        int tipoDocumento = AppPreferences.getCodTipoDocumentoUsuario(getApplicationContext());
                        String fechaNacimiento = AppPreferences.getFechaNacimientoUsuarioParaEnvio(getApplicationContext());
                        String mail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
                        String codArea = AppPreferences.getCodAreaUsuario(getApplicationContext());
                        String telefono = AppPreferences.getNroTelefonoUsuario(getApplicationContext());
                        String direccion = AppPreferences.getDireccionUsuario(getApplicationContext());
                        // An all-digit IMEI is parsed as decimal and anything else as hexadecimal;
                        // for example "12345" becomes 12345 and "A1" becomes 161.
                        long IMEIlong = IMEI.matches("\\d+") ? Long.valueOf(IMEI) : Long.parseLong(IMEI, 16);
                        String UID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        String tokenFCM = FirebaseInstanceId.getInstance().getToken();
                        String collectorCode = WebServiceClient.getCollectorCode();
                        // These values match the FTP remote path without its leading slash, e.g.
                        // "C1/abc1000docFrente.jpg", so the server can locate the uploaded files.
                        String ruta_fif = collectorCode+"/"+ nombreFotoDocumentoFrente;
                        String ruta_fdf = collectorCode+"/"+nombreFotoDocumentoDorso;
                        String ruta_fp = collectorCode+"/"+nombreFotoPerfil;

                        // The path arguments go in the order front, back, profile. The sex code
                        // comes from getCodSexoUsuarioValue when EXTRANJERO is set and from
                        // getCodSexoUsuario otherwise.
                        serverResponse = WebServiceClient.registerUser(
                                apellido,
                                nombre,
                                EXTRANJERO ? AppPreferences.getCodSexoUsuarioValue(getApplicationContext()) : codSexo,
                                1,
                                numDocumento,
                                tipoDocumento,
                                fechaNacimiento,
                                mail,
                                codArea,
                                telefono,
                                ruta_fif,
                                ruta_fdf,
                                ruta_fp,
                                direccion,
                                IMEIlong,
                                UID,
                                tokenFCM,
                                getApplicationContext()
                        );
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // estadoRegistracion stays -1 for case 0, which the navigation below treats as a new
            // request.
            boolean finalizar = false;
            int estadoRegistracion = -1;

            if(uploadOk) {
                // The pipe is escaped because split takes a regex. For example, "0|123" gives case
                // 0 with persona 123, and "1|2|123" gives case 1 with state 2 and persona 123.
                String[] respuesta = serverResponse.split("\\|");
                int codCaso = Integer.parseInt(respuesta[0]);

                // Codes 0 and 1 finish the registration. The listed negative codes only show their
                // message, and any code leaves finalizar false and falls through to the rename
                // branch for a retry.
                switch (codCaso) {
                    case 0:
                        finalizar = true;
                        // In case 0 the second field is the persona code.
                        int codPersona = Integer.parseInt(respuesta[1]);
                        AppPreferences.setCodigoPersona(getApplicationContext(), codPersona);
                        AppPreferences.setCodigoTipoPersona(getApplicationContext(), 1);
                        break;

                    case 1:
                        finalizar = true;
                        //estado de la solicitud
                        estadoRegistracion = Integer.parseInt(respuesta[1]);
                        // In case 1 the second field is the registration state and the third is
                        // the persona code.
                        AppPreferences.setCodigoPersona(getApplicationContext(), Integer.parseInt(respuesta[2]));
                        AppPreferences.setCodigoTipoPersona(getApplicationContext(), 1);
                        break;
                    case -10:
                        tvMensajeError.setText(getResources().getString(R.string.message_error_10));
                        tvMensajeError.setVisibility(View.VISIBLE);
                        break;
                    case -9:
                        tvMensajeError.setText(getResources().getString(R.string.tv_error_9));
                        tvMensajeError.setVisibility(View.VISIBLE);
                        break;
                    case -8:
                        tvMensajeError.setText(getResources().getString(R.string.tv_error_8));
                        tvMensajeError.setVisibility(View.VISIBLE);
                        break;
                    case -5:
                        tvMensajeError.setText(getResources().getString(R.string.tv_imei_existente));
                        tvMensajeError.setVisibility(View.VISIBLE);
                        break;
                    case -4:
                        tvMensajeError.setText(getResources().getString(R.string.tv_numero_telefono_en_uso));
                        tvMensajeError.setVisibility(View.VISIBLE);
                        break;

                    case -3:
                        tvMensajeError.setText(getResources().getString(R.string.tv_ya_existe_persona_con_mail));
                        tvMensajeError.setVisibility(View.VISIBLE);
                        break;
                    case -2:
                        tvMensajeError.setText(getResources().getString(R.string.tv_email_no_corresponde_con_doc));
                        tvMensajeError.setVisibility(View.VISIBLE);
                        break;
                    case -1:
                        tvMensajeError.setText(getResources().getString(R.string.tv_doc_no_corresponde_con_email));
                        tvMensajeError.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                //falló la subida de las fotos
                tvMensajeError.setText(getResources().getString(R.string.message_error_subir_fotos));
                // An upload failure also reaches the rename branch below, so the next attempt uses
                // fresh names.
                tvMensajeError.setVisibility(View.VISIBLE);
            }

            if(finalizar){
                // Deleting the files and clearing the paths before finish means onDestroy finds
                // empty paths and has nothing left to delete.
                archivoFotoPerfil.delete();
                archivoFotoDocumentoFrente.delete();
                archivoFotoDocumentoDorso.delete();

                rutaFotoPerfil="";
                rutaFotoDocumentoFrente="";
                rutaFotoDocumentoDorso="";

                AppPreferences.setRutaFotoPerfil(getApplicationContext(), rutaFotoPerfil);
                AppPreferences.setRutaFotoDocumentoFrente(getApplicationContext(), rutaFotoDocumentoFrente);
                AppPreferences.setRutaFotoDocumentoDorso(getApplicationContext(), rutaFotoDocumentoDorso);

                // The progress dialog is closed before Registracion1.instance and this activity
                // are finished.
                progressDialog.cancel();
                Registracion1.instance.finish();
                Intent intent;
                // A new request (-1) and state 1 both store state 1 and open Perfil with different
                // toasts. State 2 opens MainActivity, and states 3 and 4 open Perfil after storing
                // their state.
                if(estadoRegistracion == -1){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_solicitud_enviada_exito), Toast.LENGTH_SHORT).show();

                    AppPreferences.setEstadoRegistracion(getApplicationContext(), 1);
                    intent = new Intent(Registracion2.this, Perfil.class);
                    startActivity(intent);
                    finish();
                }else{
                    switch (estadoRegistracion){
                        case 1:
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_solicitud_reenviada), Toast.LENGTH_SHORT).show();
                            AppPreferences.setEstadoRegistracion(getApplicationContext(), 1);
                            intent = new Intent(Registracion2.this, Perfil.class);
                            startActivity(intent);
                            finish();
                            break;
                        case 2:
                            AppPreferences.setEstadoRegistracion(getApplicationContext(), 2);
                            intent = new Intent(Registracion2.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        case 3:
                            AppPreferences.setEstadoRegistracion(getApplicationContext(), 3);
                            intent = new Intent(Registracion2.this, Perfil.class);
                            startActivity(intent);
                            finish();
                            break;
                        case 4:
                            AppPreferences.setEstadoRegistracion(getApplicationContext(), 4);
                            intent = new Intent(Registracion2.this, Perfil.class);
                            startActivity(intent);
                            finish();
                            break;
                    }
                }
            }else{
                //renombrar las fotos con nombres nuevos para el próximo intento
                timestamp = timestamp+1;
                // Moving the timestamp on by one gives new names, e.g. 1000 becomes 1001 and
                // "abc1001perfil.jpg". The files are renamed on disk and the preferences updated,
                // so the next tap uploads under different remote names, and the register click
                // rebuilds the File fields from these new paths.
                nombreFotoPerfil= androidId + timestamp +"perfil.jpg";
                nombreFotoDocumentoFrente= androidId + timestamp +"docFrente.jpg";
                nombreFotoDocumentoDorso=androidId + timestamp +"docDorso.jpg";

                rutaFotoPerfil = Environment.getExternalStorageDirectory().toString()+ File.separator +nombreFotoPerfil;
                rutaFotoDocumentoFrente = Environment.getExternalStorageDirectory().toString()+ File.separator +nombreFotoDocumentoFrente;
                rutaFotoDocumentoDorso = Environment.getExternalStorageDirectory().toString()+ File.separator +nombreFotoDocumentoDorso;

                // renameTo keeps the captured photos, so the user can retry without taking the
                // pictures again.
                archivoFotoPerfil.renameTo(new File(rutaFotoPerfil));
                archivoFotoDocumentoFrente.renameTo(new File(rutaFotoDocumentoFrente));
                archivoFotoDocumentoDorso.renameTo(new File(rutaFotoDocumentoDorso));

                AppPreferences.setRutaFotoPerfil(getApplicationContext(), rutaFotoPerfil);
                AppPreferences.setRutaFotoDocumentoFrente(getApplicationContext(), rutaFotoDocumentoFrente);
                AppPreferences.setRutaFotoDocumentoDorso(getApplicationContext(), rutaFotoDocumentoDorso);

                // On this path the activity stays open with the error text visible for another
                // attempt.
                progressDialog.cancel();
            }

            // super is called after all handling; it adds nothing to this flow.
            super.onPostExecute(result);
        }
    }

}
