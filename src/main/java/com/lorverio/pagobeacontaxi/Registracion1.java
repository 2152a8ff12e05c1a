/*
 * First registration step: gathers identity and contact data and stores it through AppPreferences
 * before opening Registracion2. Identity data comes either from a document QR code read with the
 * ZXing scanner or from manual entry after ticking the no-QR box. On creation a blocking progress
 * dialog appears while two background tasks poll every 100 ms, for up to 200 passes. One waits
 * until the Firebase user's email is readable and the other until every document type under
 * virtualcard/TiposDocumento has arrived. The tasks share the authDone, tiposDone and errorShown
 * flags, so whichever finishes second closes the dialog and only the first timeout shows an error
 * that ends the activity.
 */
package com.lorverio.pagobeacontaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.clases.TiposDocumento;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * Form state lives in fields shared by the Firebase callbacks, the two wait tasks and the click
 * listeners, all of which are wired up in onCreate.
 */
public class Registracion1 extends AppCompatActivity {

    /* VARIABLES */

    /*
    Calendario para la etiqueta de fecha con formato dd/mm/aaaa
     */
    final Calendar calendar = Calendar.getInstance();

    /**
     * Set to the activity in onCreate and not cleared in this class, so it refers to the most
     * recently created instance.
     */
    public static Registracion1 instance;

    /**
     * Root reference; onCreate and onDestroy both build the virtualcard/TiposDocumento query from
     * it, so it must be set before childListener is attached.
     */
    private DatabaseReference databaseReference;
    private BarcodeDetector barcodeDetector;
    /**
     * Document types in the order the child listener delivers them, sorted by Abreviatura; every
     * spinner adapter in this class is built over this same list, so spinner positions index into
     * it.
     */
    private ArrayList< TiposDocumento > tiposDocumento;
    /**
     * Kept so onDestroy can detach exactly this listener from the same query.
     */
    private ChildEventListener childListener;
    /**
     * Indeterminate, non-cancellable dialog opened in onCreate; cancelled by whichever wait task
     * succeeds second, or by the first one that times out.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned on the auth task's background thread and reset to null there whenever the current
     * user's email cannot be read, which keeps that loop polling.
     */
    private FirebaseAuth firebaseAuth;

    /**
     * Birth date as yyyy-MM-dd followed by the formato_hora_datetime string, stored as the value
     * to send. It is written only by the date picker path and by a successful scan, and is null if
     * neither has run.
     */
    private String fechaNacimientoIso;

    /**
     * Handshake between the wait tasks, touched only in their onPostExecute on the main thread.
     * The first task to succeed sets its own flag, and the second sees that flag and closes the
     * progress dialog. errorShown lets only one timeout dialog appear.
     */
    private boolean authDone = false, tiposDone = false, errorShown = false;
    /**
     * True while the no-QR box is checked; decides whether the sex code is replaced by 0 on
     * continue, and is passed to Registracion2.
     */
    private boolean extranjero = false;

    /**
     * expectedTipos starts at -1 so TiposWaitTask cannot match loadedTipos, which starts at 0,
     * before the child count arrives. An empty node yields 0 and 0, which counts as loaded.
     */
    private int expectedTipos = -1, loadedTipos = 0;

    private EditText nroDocField, nombreField, apellidoField, fecNacField, emailField, codAreaField, telefonoField, direccionField;
    private Spinner spinnerTipoDoc;

    private TextView tipoDocLabel, nroDocLabel, fecNacLabel, nombreLabel, apellidoLabel, tiposDocumentoLabel,
            emailLabel, codAreaLabel, telefonoLabel, direccionLabel;

    private CheckBox sinQrCheckBox;

    private ImageButton scanButton;

    private Button continuarButton;


    /* METODOS */

    private void refreshFechaNacimiento() {
        // The same calendar date is written twice: dd/MM/yyyy for display and yyyy-MM-dd plus a
        // resource suffix for sending. For example, 5 March 1990 shows as 05/03/1990 and is stored
        // as 1990-03-05 followed by formato_hora_datetime.
        SimpleDateFormat viewDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        fecNacField.setText(viewDate.format(calendar.getTime()));
        SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        fechaNacimientoIso = isoDate.format(calendar.getTime()) + getString(R.string.formato_hora_datetime);
    }

    // muestra el dialog de inicio al escaneo de QR del documento
    public void showScanDialog() {
        // Non-cancellable prompt whose only button starts the scan, so the camera opens only after
        // the user confirms. Reached from the scan button when camera permission is held, and from
        // the permission result for request code 1.
        AlertDialog.Builder scanDialog = new AlertDialog.Builder(this);

        //Configuración del Dialogo
        scanDialog.setMessage(getResources().getString(R.string.message_escanee_qr_documento));
        scanDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The integrator launches CaptureActivityPortrait for a result that comes back
                // through onActivityResult. Of the two orientation-lock calls, the later false is
                // the value in effect when initiateScan runs.
                IntentIntegrator integrator = new IntentIntegrator(Registracion1.this);
                integrator.setPrompt(getResources().getString(R.string.prompt_escanear_dni));
                integrator.setCameraId(0);
                integrator.setOrientationLocked(true);
                integrator.setBeepEnabled(true);
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        });
        scanDialog.setCancelable(false);
        scanDialog.create();
        scanDialog.show();
    }

    /**
     * parseActivityResult gives null for requests that are not the scanner's, and those go to the
     * superclass. A cancelled scan returns a result with null contents and leaves the form
     * untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                // The payload is split on '@', and two field layouts are accepted, told apart by
                // where the single letter M or F sits.
                String[] cadena = result.getContents().split("@");

                String apellidos = "", numeroDoc = "", fechaNacimiento = "", nombres = "", genero = "";
                // el primer formato usa hasta el campo 6
                if (cadena.length < 7 || (!cadena[3].equals("M") && !cadena[3].equals("F"))) {
                    // Reached when the first layout fails, because there are fewer than 7 parts or
                    // part 3 is not M/F. The second layout needs at least 9 parts with M or F at
                    // index 8, and short-circuit evaluation stops index 8 being read on shorter
                    // arrays. Anything else shows the invalid-document toast and returns with the
                    // form unchanged.
                    if (cadena.length < 9 || (!cadena[8].equals("M") && !cadena[8].equals("F"))) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_documento_no_valido), Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Second layout: document number at index 1, surnames at 4, names at 5,
                        // birth date at 7 and sex at 8.
                        apellidos = cadena[4];
                        nombres = cadena[5];
                        genero = cadena[8];
                        numeroDoc = cadena[1];
                        fechaNacimiento = cadena[7];
                    }
                } else {
                    // First layout: splitting x@SURNAME@NAME@M@123@y@01/02/2000 gives 7 parts with
                    // part 3 equal to M. Surnames, names, sex, number and date are therefore taken
                    // from indexes 1, 2, 3, 4 and 6.
                    apellidos = cadena[1];
                    nombres = cadena[2];
                    genero = cadena[3];
                    numeroDoc = cadena[4];
                    fechaNacimiento = cadena[6];
                }

                // Trimmed so the M/F comparison and the date split below see no surrounding
                // spaces.
                nombres = nombres.trim();
                apellidos = apellidos.trim();
                genero = genero.trim();
                numeroDoc = numeroDoc.trim();
                fechaNacimiento = fechaNacimiento.trim();

                apellidoField.setText(apellidos);
                nombreField.setText(nombres);

                // M maps to sex code 1 and F to 2, written straight to preferences; the continue
                // button may still change the stored code later.
                if (genero.equals("M")) {
                    AppPreferences.setCodSexoUsuario(getApplicationContext(), 1);
                } else if (genero.equals("F")) {
                    AppPreferences.setCodSexoUsuario(getApplicationContext(), 2);
                }

                // Rebuilds the spinner over the full type list so the selection set below refers
                // to a position in that list.
                ArrayAdapter< TiposDocumento > adapter = new ArrayAdapter< TiposDocumento >(this, R.layout.spinner_tipos_documento_disabled, tiposDocumento);
                adapter.setDropDownViewResource(R.layout.spinner_tipos_documento_disabled);
                spinnerTipoDoc.setAdapter(adapter);

                int selected = -1;

                // Linear search for the type whose code is 1, whose position becomes the
                // selection. If no such type has loaded, selected stays -1 and the spinner keeps
                // the new adapter's default position.
                Iterator< TiposDocumento > iterator = tiposDocumento.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    TiposDocumento next = iterator.next();
                    if (next.getCodigoTipoDocumento() == 1) {
                        selected = index;
                        break;
                    }

                    index++;
                }

                if (selected != -1) {
                    spinnerTipoDoc.setSelection(selected);
                }

                nroDocField.setText(numeroDoc);
                fecNacField.setText(fechaNacimiento);

                // The scanned date is read as day/month/year and its parts are reordered into the
                // same form refreshFechaNacimiento produces. For example, 01/02/2000 becomes
                // 2000-02-01 plus the formato_hora_datetime suffix, while the display field keeps
                // the scanned text.
                String[] partesFecha = fechaNacimiento.split("/");

                fechaNacimientoIso = partesFecha[2] + "-" + partesFecha[1] + "-" + partesFecha[0] + getString(R.string.formato_hora_datetime);

                // After a scan the identity fields and the no-QR box are locked and greyed, so
                // manual entry cannot be switched on afterwards in this activity instance.
                apellidoField.setEnabled(false);
                nombreField.setEnabled(false);
                spinnerTipoDoc.setEnabled(false);
                nroDocField.setEnabled(false);
                fecNacField.setEnabled(false);

                sinQrCheckBox.setChecked(false);
                sinQrCheckBox.setEnabled(false);

                apellidoLabel.setTextColor(getResources().getColor(R.color.grisClaro));
                nombreLabel.setTextColor(getResources().getColor(R.color.grisClaro));
                tipoDocLabel.setTextColor(getResources().getColor(R.color.grisClaro));
                nroDocLabel.setTextColor(getResources().getColor(R.color.grisClaro));
                fecNacLabel.setTextColor(getResources().getColor(R.color.grisClaro));
                nombreField.setTextColor(getResources().getColor(R.color.grisClaro));
                apellidoField.setTextColor(getResources().getColor(R.color.grisClaro));
                nroDocField.setTextColor(getResources().getColor(R.color.grisClaro));
                fecNacField.setTextColor(getResources().getColor(R.color.grisClaro));

                // The adapter is swapped again with the same disabled layout; the position is read
                // first and restored after, so the chosen type survives the swap.
                int spinnerTipoDocBefore = spinnerTipoDoc.getSelectedItemPosition();
                adapter = new ArrayAdapter<>(this, R.layout.spinner_tipos_documento_disabled, tiposDocumento);
                adapter.setDropDownViewResource(R.layout.spinner_tipos_documento_disabled);
                spinnerTipoDoc.setAdapter(adapter);
                spinnerTipoDoc.setSelection(spinnerTipoDocBefore);

                sinQrCheckBox.setTextColor(getResources().getColor(R.color.grisClaro));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Both wait tasks start before the Firebase listeners are attached. They only poll counters
     * and auth state, and their window of 200 passes of 100 ms, about 20 seconds, counts from
     * here.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registracion1);

        instance = this;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setBackgroundDrawableResource(R.drawable.fondo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarPaso1De2));

        // Stays up until both wait tasks report success or one of them times out; it cannot be
        // dismissed by the user.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.progress_cargando), true);
        progressDialog.setCancelable(false);

        new AuthWaitTask().execute();
        new TiposWaitTask().execute();

        tipoDocLabel = findViewById(R.id.tv_tipo_doc);
        spinnerTipoDoc = findViewById(R.id.sp_tipo_doc);
        nroDocLabel = findViewById(R.id.tv_nro_doc);
        nroDocField = findViewById(R.id.et_nro_doc);
        nombreLabel = findViewById(R.id.tv_nombre);
        nombreField = findViewById(R.id.et_nombre);
        apellidoLabel = findViewById(R.id.tv_apellido);
        apellidoField = findViewById(R.id.et_apellido);
        fecNacLabel = findViewById(R.id.tv_fec_nac);
        fecNacField = findViewById(R.id.et_fec_nac);
        emailLabel = findViewById(R.id.tv_email);
        emailField = findViewById(R.id.et_email);
        codAreaLabel = findViewById(R.id.tv_cod_area);
        codAreaField = findViewById(R.id.et_cod_area);
        telefonoLabel = findViewById(R.id.tv_nro_telefono);
        telefonoField = findViewById(R.id.et_nro_telefono);
        direccionLabel = findViewById(R.id.tv_direccion);
        direccionField = findViewById(R.id.et_direccion);

        scanButton = findViewById(R.id.imgbtn_scan_dni);

        sinQrCheckBox = findViewById(R.id.checkBoxSinQR);

        continuarButton = findViewById(R.id.btn_continuar);

        tiposDocumentoLabel = findViewById(R.id.tiposDocumento);

        nombreField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        apellidoField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        direccionField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        Typeface tf_500 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans_500.otf");
        sinQrCheckBox.setTypeface(tf_500);
        continuarButton.setTypeface(tf_500);

        // Identity fields start disabled; only a scan fills them, and only the no-QR box makes
        // them editable.
        apellidoField.setEnabled(false);
        nombreField.setEnabled(false);
        spinnerTipoDoc.setEnabled(false);
        nroDocField.setEnabled(false);
        fecNacField.setEnabled(false);

        // If any of camera, external-storage write or phone-state permission is missing, a welcome
        // dialog asks for all three together under request code 14, answered in
        // onRequestPermissionsResult.
        int permisoCamara = ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA );
        int permisoStorage = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        int permisoReadState = ContextCompat.checkSelfPermission( this, Manifest.permission.READ_PHONE_STATE );
        if ( permisoCamara != PackageManager.PERMISSION_GRANTED
                || permisoStorage != PackageManager.PERMISSION_GRANTED
                || permisoReadState != PackageManager.PERMISSION_GRANTED ) {

            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(R.string.dialogo_bienvenido);
            ad.setMessage(getResources().getString(R.string.solicitud_permisos));
            ad.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(Registracion1.this, new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE}, 14 );
                }
            });
            ad.setCancelable(false);
            ad.create();
            ad.show();
        }

        // The list must exist before either Firebase listener is attached, because the child
        // callbacks append to it and rebuild the spinner from it.
        tiposDocumento = new ArrayList<>();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // One-shot read that only counts the children, giving TiposWaitTask its target. If the
        // read is cancelled, expectedTipos stays -1 and that task eventually times out.
        databaseReference.child("virtualcard").child("TiposDocumento")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        expectedTipos = (int) dataSnapshot.getChildrenCount();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        // Each existing child arrives through onChildAdded in Abreviatura order, so tiposDocumento
        // ends up sorted that way. Each child's key must parse as an integer, since it becomes the
        // type's code.
        childListener = databaseReference.child("virtualcard").child("TiposDocumento")
                .orderByChild("Abreviatura").addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        TiposDocumento tipoDocumento = dataSnapshot.getValue(TiposDocumento.class);
                        tipoDocumento.setCodigoTipoDocumento(Integer.parseInt(dataSnapshot.getKey()));
                        tiposDocumento.add(tipoDocumento);

                        // The adapter is rebuilt after every addition so the spinner always shows
                        // the whole list. loadedTipos is incremented last, once the item is
                        // already in the list the wait task depends on.
                        ArrayAdapter<TiposDocumento> adapter = new ArrayAdapter< TiposDocumento >(Registracion1.this, R.layout.spinner_tipos_documento_disabled, tiposDocumento);
                        adapter.setDropDownViewResource(R.layout.spinner_tipos_documento_disabled);
                        spinnerTipoDoc.setAdapter(adapter);

                        loadedTipos++;
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        spinnerTipoDoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        barcodeDetector =
                new BarcodeDetector.Builder(getApplicationContext())
                        .setBarcodeFormats(Barcode.ALL_FORMATS)
                        .build();

        // With camera permission the scan dialog opens at once. Otherwise only the camera is
        // requested, under request code 1, and a grant there opens the dialog.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manejo de permisos de la Camara cuando va a utilizar el escaneo
                if (ContextCompat.checkSelfPermission(Registracion1.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    showScanDialog();
                } else {
                    ActivityCompat.requestPermissions(Registracion1.this, new String[]{Manifest.permission.CAMERA}, 1);
                }
            }
        });

        // Toggles manual entry. Checked enables the identity fields with dark text and the enabled
        // spinner layout; unchecked returns to disabled fields, light text and the disabled
        // layout. In both cases the spinner position is read before the adapter swap and restored
        // after it.
        sinQrCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayAdapter<TiposDocumento> adapter;
                int spinnerTipoDocBefore;
                // Defaults to the disabled layout; only the checked branch replaces it, and the
                // same value is used for both the item and dropdown layouts below.
                int res = R.layout.spinner_tipos_documento_disabled;
                if (sinQrCheckBox.isChecked()) {
                    extranjero = true;

                    apellidoField.setEnabled(true);
                    nombreField.setEnabled(true);
                    spinnerTipoDoc.setEnabled(true);
                    nroDocField.setEnabled(true);
                    fecNacField.setEnabled(true);

                    apellidoLabel.setTextColor(getResources().getColor(R.color.grisOscuro));
                    nombreLabel.setTextColor(getResources().getColor(R.color.grisOscuro));
                    tipoDocLabel.setTextColor(getResources().getColor(R.color.grisOscuro));
                    nroDocLabel.setTextColor(getResources().getColor(R.color.grisOscuro));
                    fecNacLabel.setTextColor(getResources().getColor(R.color.grisOscuro));
                    nombreField.setTextColor(getResources().getColor(R.color.grisOscuro));
                    apellidoField.setTextColor(getResources().getColor(R.color.grisOscuro));
                    nroDocField.setTextColor(getResources().getColor(R.color.grisOscuro));
                    fecNacField.setTextColor(getResources().getColor(R.color.grisOscuro));

                    spinnerTipoDocBefore = spinnerTipoDoc.getSelectedItemPosition();
                    res = R.layout.spinner_tipos_documento_enabled;
                    adapter = new ArrayAdapter<>(Registracion1.this, res, tiposDocumento);

                } else {
                    extranjero = false;

                    apellidoField.setEnabled(false);
                    nombreField.setEnabled(false);
                    spinnerTipoDoc.setEnabled(false);
                    nroDocField.setEnabled(false);
                    fecNacField.setEnabled(false);

                    apellidoLabel.setTextColor(getResources().getColor(R.color.grisClaro));
                    nombreLabel.setTextColor(getResources().getColor(R.color.grisClaro));
                    tipoDocLabel.setTextColor(getResources().getColor(R.color.grisClaro));
                    nroDocLabel.setTextColor(getResources().getColor(R.color.grisClaro));
                    fecNacLabel.setTextColor(getResources().getColor(R.color.grisClaro));
                    nombreField.setTextColor(getResources().getColor(R.color.grisClaro));
                    apellidoField.setTextColor(getResources().getColor(R.color.grisClaro));
                    nroDocField.setTextColor(getResources().getColor(R.color.grisClaro));
                    fecNacField.setTextColor(getResources().getColor(R.color.grisClaro));

                    spinnerTipoDocBefore = spinnerTipoDoc.getSelectedItemPosition();
                    adapter = new ArrayAdapter<>(Registracion1.this, res, tiposDocumento);
                }

                adapter.setDropDownViewResource(res);
                spinnerTipoDoc.setAdapter(adapter);
                spinnerTipoDoc.setSelection(spinnerTipoDocBefore);
            }
        });

        // Every text field except email must be non-empty, otherwise a toast asks the user to
        // complete them. No format is checked, so any non-empty text is stored as typed.
        continuarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Se comprueba si se han escrito todos los datos requeridos
                if (!nroDocField.getText().toString().equals("")
                        && !nombreField.getText().toString().equals("")
                        && !apellidoField.getText().toString().equals("")
                        && !fecNacField.getText().toString().equals("")
                        && !codAreaField.getText().toString().equals("")
                        && !telefonoField.getText().toString().equals("")
                        && !direccionField.getText().toString().equals("")) {
                    // Obtencion del ID del Tipo de Documento seleccionado
                    TiposDocumento dato = (TiposDocumento) spinnerTipoDoc.getSelectedItem();
                    // The selected spinner item supplies both the type code and its abbreviation,
                    // so a type must be selected, which requires the type list to have loaded.
                    AppPreferences.setCodTipoDocumentoUsuario(getApplicationContext(), dato.getCodigoTipoDocumento());
                    AppPreferences.setDescTipoDocumentoUsuario(getApplicationContext(), String.valueOf(dato.getAbreviatura()));

                    // Se almacenan datos obtenidos en la pantalla
                    AppPreferences.setNroDocumentoUsuario(getApplicationContext(), nroDocField.getText().toString());
                    AppPreferences.setNombreUsuario(getApplicationContext(), nombreField.getText().toString());
                    AppPreferences.setApellidoUsuario(getApplicationContext(), apellidoField.getText().toString());
                    AppPreferences.setFechaNacimientoUsuario(getApplicationContext(), fecNacField.getText().toString());
                    // Display date and send date are stored separately; the send date is whatever
                    // the date picker or the last scan wrote, not a parse of the text field.
                    AppPreferences.setFechaNacimientoUsuarioParaEnvio(getApplicationContext(), fechaNacimientoIso);
                    AppPreferences.setCodAreaUsuario(getApplicationContext(), codAreaField.getText().toString());
                    AppPreferences.setNroTelefonoUsuario(getApplicationContext(), telefonoField.getText().toString());
                    AppPreferences.setDireccionUsuario(getApplicationContext(), direccionField.getText().toString());

                    // Verificacion si el usuario es extranjero o no
                    if (extranjero) {
                        // Manual entry passes 0 to saveCodSexoUsuario. Then, if getCodSexoUsuario
                        // returns -1, code 1 is set, so any other stored code, such as 1 or 2 from
                        // a scan, is left as it is.
                        AppPreferences.saveCodSexoUsuario(getApplicationContext(), 0);
                    }

                    if (AppPreferences.getCodSexoUsuario(getApplicationContext()) == -1) {
                        AppPreferences.setCodSexoUsuario(getApplicationContext(), 1);
                    }

                    // Se inicia la siguiente pantalla de registro
                    Intent registracion2 = new Intent(Registracion1.this, Registracion2.class);
                    // The foreign-entry flag goes under DATOS_BANDERA inside a bundle that is
                    // itself stored as the extra DATOS_EXTRANJERO, so reading it takes both keys.
                    Bundle datos = new Bundle();
                    datos.putBoolean("DATOS_BANDERA", extranjero);
                    registracion2.putExtra("DATOS_EXTRANJERO", datos);
                    startActivity(registracion2);
                } else {
                    Toast.makeText(Registracion1.this, getResources().getString(R.string.toast_completar_campos), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Copies the chosen year, month and day into the shared calendar, with the month 0-based
        // as both DatePicker and Calendar use it, then rewrites both date strings through
        // refreshFechaNacimiento.
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                refreshFechaNacimiento();
            }

        };

        fecNacField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the shared calendar's date, which is the current date until
                // one has been chosen.
                new DatePickerDialog(Registracion1.this, date, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the child listener from a query built with the same path and ordering it was
        // added with; otherwise callbacks could keep arriving and rebuilding the spinner after the
        // activity is destroyed.
        if (childListener != null)
            databaseReference.child("virtualcard").child("TiposDocumento")
                .orderByChild("Abreviatura").removeEventListener(childListener);

        super.onDestroy();
    }

    // Mensajes para la solicitud de los permisos generales para el uso de todos los servicios
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 comes from the scan button and opens the scan dialog once the camera is granted.
        // Code 14 comes from the startup dialog, and a denial shows a toast while the activity
        // carries on.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showScanDialog();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.toast_permiso_camara), Toast.LENGTH_SHORT).show();
                }
                break;
            case 14:
                if (grantResults.length == 0
                        || grantResults[0] == PackageManager.PERMISSION_DENIED
                        || grantResults[1] == PackageManager.PERMISSION_DENIED
                        || grantResults[2] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(this, getResources().getString(R.string.toast_se_requieren_permisos), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Polls on a background thread every 100 ms until the current Firebase user's email can be
     * read. Any exception, such as no signed-in user, counts as a failed pass, and after 200
     * passes, about 20 seconds, the task gives up and flags a timeout.
     */
    private class AuthWaitTask extends AsyncTask< Void, Void, Void > {
        String userEmail;
        boolean authTimedOut = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int cnt = 0;
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                firebaseAuth = FirebaseAuth.getInstance();

                // firebaseAuth is nulled on failure because the loop condition tests it; if it
                // stayed set, the loop would end after the first pass even without an email.
                if (firebaseAuth != null) {
                    try {
                        userEmail = firebaseAuth.getCurrentUser().getEmail();
                    } catch (Exception e) {
                        e.printStackTrace();
                        firebaseAuth = null;
                    }
                }

                cnt++;

                if (cnt >= 200) {
                    authTimedOut = true;
                    break;
                }
            } while (firebaseAuth == null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On timeout, unless the other task already showed an error, the progress dialog is
            // closed and a non-cancellable error appears whose button finishes the activity. On
            // success the email fills its field, and the dialog is closed if the types are already
            // done; otherwise authDone is recorded for TiposWaitTask.
            if (authTimedOut) {
                if (!errorShown) {
                    errorShown = true;
                    progressDialog.cancel();
                    AlertDialog.Builder ad = new AlertDialog.Builder(Registracion1.this);
                    ad.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    ad.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                    ad.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    ad.create();
                    ad.setCancelable(false);
                    ad.show();
                }
            } else {
                emailField.setText(userEmail);
                if (tiposDone) {
                    progressDialog.cancel();
                } else {
                    authDone = true;
                }
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Waits up to 200 passes of 100 ms for loadedTipos to equal expectedTipos. timedOut starts
     * true and only a match clears it, so running out of passes reports a timeout.
     */
    private class TiposWaitTask extends AsyncTask< Void, Void, Void > {
        private boolean timedOut = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < 200; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (loadedTipos == expectedTipos) {
                    timedOut = false;
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Mirrors AuthWaitTask's result handling with the roles swapped: on success it closes
            // the dialog if auth is already done, otherwise it sets tiposDone. errorShown keeps a
            // second timeout from stacking another error dialog.
            if (timedOut) {
                if (!errorShown) {
                    errorShown = true;
                    progressDialog.cancel();
                    AlertDialog.Builder ad = new AlertDialog.Builder(Registracion1.this);
                    ad.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    ad.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                    ad.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    ad.setCancelable(false);
                    ad.create();
                    ad.show();
                }
            } else {
                if (authDone) {
                    progressDialog.cancel();
                } else {
                    tiposDone = true;
                }
            }
            super.onPostExecute(aVoid);
        }
    }
}
