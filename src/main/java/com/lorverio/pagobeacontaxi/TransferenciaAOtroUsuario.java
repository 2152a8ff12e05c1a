/*
 * Lets the signed-in user find another person by document type and number, then send that person
 * an amount from their own balance. The search button queries the Firebase "Personas" node by a
 * combined type-and-number key and fills the name fields from the first match. Only on a match
 * does it turn the amount field and transfer button from light grey to active colours, and a 20
 * second timer abandons the query if no answer arrives. The transfer button asks for confirmation,
 * rechecks the found flag, the amount and the stored balance, then starts TransferTask against the
 * web service while a BalanceTask refreshes the shown saldo. The found person's id passes from the
 * search listener to the transfer through a one-element array, and busquedaPendiente and
 * busquedaActiva coordinate the listener with the timer.
 */
package com.lorverio.pagobeacontaxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.DecimalInputFilter;
import com.lorverio.pagobeacontaxi.clases.Persona;
import com.lorverio.pagobeacontaxi.clases.TiposDocumento;
import com.lorverio.pagobeacontaxi.database.TarifasDbManager;
import com.lorverio.pagobeacontaxi.tasks.BackgroundTasks;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every click listener and the amount filter are attached inside onCreate, and only when there is
 * a connection and the document-type list loads. In the other two branches the screen shows only a
 * dialog, and its buttons get no listeners.
 */
public class TransferenciaAOtroUsuario extends AppCompatActivity {

    private Spinner spinnerTiposDocumento;
    private Button buscarButton, transferirButton;
    private EditText etBusqueda, etImporte, etNombre, etApellido;
    private TextView tvNombre, tvApellido, tvImporte, tvSignoPesos;
    /**
     * Static, so the balance label is reachable without an instance of the activity; it is also
     * handed to each BalanceTask as the view to update.
     */
    public static TextView saldoText;
    private ProgressDialog progressDialog;
    /**
     * Person code of the signed-in user, read from preferences in onCreate and sent as the origin
     * id of every transfer.
     */
    private int codigoUsuario;
    private ProgressBar progressSaldo;
    /**
     * Set to true only by a search that returned a match, and back to false by a miss, an error or
     * a timeout; the confirm handler refuses to transfer while it is false.
     */
    private boolean personaEncontrada = false;
    /**
     * True only when onCreate found a network; onResume refreshes the balance only in that case.
     */
    private boolean conectado = false;
    private DatabaseReference databaseRef;
    private FirebaseAuth firebaseAuth;
    /**
     * The query, listener and timer of the latest search are kept in fields so the timer task can
     * detach that same listener from that same query.
     */
    private Query query;
    private ValueEventListener valueListener;
    private Timer timer;
    /**
     * Raw amount text captured when the transfer button is clicked; the confirm handler parses
     * this captured text, not what the field holds when Confirm is pressed.
     */
    String importe = "";
    /**
     * busquedaPendiente means a search is waiting for its first answer, and busquedaActiva means
     * answers may still update the screen; each new search resets both to true.
     */
    private boolean busquedaPendiente = true;
    private boolean busquedaActiva = true;





    /**
     * On API 21 exactly, with an AppCompatButton, the tint goes through the support background
     * tint; every other case uses ViewCompat. Used to switch the transfer button between light
     * grey (inactive look) and the accent colour.
     */
    @SuppressLint("RestrictedApi")
    public static void setButtonTint(Button button, ColorStateList tint) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && button instanceof AppCompatButton) {
            ((AppCompatButton) button).setSupportBackgroundTintList(tint);
        } else {
            ViewCompat.setBackgroundTintList(button, tint);
        }
    }

    /**
     * Reports a usable network only when there is an active network and it says it is connected;
     * no active network gives null and therefore false.
     */
    private boolean hayConexion(){
        ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = conn.getActiveNetworkInfo();
        if (red != null && red.isConnected()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Hides the soft keyboard using the window token of whichever view has focus in the given
     * activity.
     */
    public static void ocultarTeclado(Activity activity){
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View is made so getWindowToken has an object to be called on
        // instead of a null reference.
        if (view==null){
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, or they would return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transferencias_a_otro_usuario);
        getWindow().setBackgroundDrawableResource(R.drawable.fondo);
        // Keeps the keyboard closed when the screen opens, even if a text field would take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        saldoText = findViewById(R.id.activity_transferencias_saldo);
        tvNombre = findViewById(R.id.tv_nombre);
        tvApellido = findViewById(R.id.tv_apellido);
        tvImporte = findViewById(R.id.tv_importe);
        tvSignoPesos = findViewById(R.id.tv_signoPesos);
        etNombre = findViewById(R.id.activity_transferencias_a_otro_usuario_nombre);
        etApellido = findViewById(R.id.activity_transferencias_a_otro_usuario_apellido);
        etBusqueda = findViewById(R.id.et_busqueda);
        etImporte = findViewById(R.id.et_importe);
        transferirButton = findViewById(R.id.btn_cargar_transferir);
        buscarButton = findViewById(R.id.activity_transferencias_a_otro_usuario_buscar);
        spinnerTiposDocumento = findViewById(R.id.activity_transferencias_spinner_tipos_documento);
        progressSaldo = findViewById(R.id.activity_transferencias_a_otro_usuario_pbCargandoSaldo);

        // Start state matches "no person found": labels and the transfer button use light grey
        // until a search succeeds.
        tvNombre.setTextColor(getResources().getColor(R.color.grisClaro));
        tvApellido.setTextColor(getResources().getColor(R.color.grisClaro));
        tvImporte.setTextColor(getResources().getColor(R.color.grisClaro));
        tvSignoPesos.setTextColor(getResources().getColor(R.color.grisClaro));
        setButtonTint(transferirButton, ColorStateList.valueOf(getResources().getColor(R.color.grisClaro)));


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);


        setSupportActionBar(toolbar);


        // getSupportActionBar is non-null here only because setSupportActionBar was called just
        // above.
        getSupportActionBar().setTitle(getResources().getString(R.string.toobarTransferenciaAOtroUsuario));

        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);


        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar arrow behaves exactly like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Without a connection the only way out is the Accept button, which closes the screen,
        // because the dialog cannot be cancelled.
        if (!hayConexion()){
            AlertDialog.Builder dialogo = new AlertDialog.Builder(TransferenciaAOtroUsuario.this);
            dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            dialogo.setMessage(getResources().getString(R.string.message_sin_conexion));
            dialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialogo.setCancelable(false);
            dialogo.create();
            dialogo.show();
        }else{
            // Recorded so onResume knows a balance refresh is possible.
            conectado = true;
            List<TiposDocumento> lista = TarifasDbManager.getTiposDocumento(getApplicationContext());
            // A null list means the local document-type table is not usable; the else branch at
            // the end of this method handles that case.
            if (lista!=null){

                firebaseAuth = FirebaseAuth.getInstance();
                // One-element array so the anonymous search listener can store the found person's
                // code and the transfer listener can read it later; a plain local would have to be
                // effectively final.
                final int idPersona[] = new int[1];
                codigoUsuario = AppPreferences.getCodigoPersona(getApplicationContext());
                databaseRef = FirebaseDatabase.getInstance().getReference();


                // The same layout is used for the closed spinner and for its drop-down rows.
                ArrayAdapter<TiposDocumento> adapter = new ArrayAdapter<>(this,R.layout.spinner_tipos_documento_enabled,lista);
                adapter.setDropDownViewResource(R.layout.spinner_tipos_documento_enabled);
                spinnerTiposDocumento.setAdapter(adapter);
                spinnerTiposDocumento.setEnabled(true);

                buscarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden first, so every message shown below is visible.
                        ocultarTeclado(TransferenciaAOtroUsuario.this);
                        if (hayConexion()){
                            // An empty document number stops here with a toast; no query is made.
                            if (etBusqueda.getText().toString().equals("")){
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.toast_ingresar_documento),Toast.LENGTH_LONG).show();
                            }else{
                                // Entering the user's own document number is rejected with a toast
                                // whatever document type is selected.
                                if(etBusqueda.getText().toString().equals(AppPreferences.getNroDocumentoUsuario(getApplicationContext()))){
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_transferencias_a_ti_mismo), Toast.LENGTH_LONG).show();
                                }else{
                                    int codigoTipoDocumento = ((TiposDocumento) spinnerTiposDocumento.getSelectedItem()).getCodigoTipoDocumento();
                                    String nroDocumento = etBusqueda.getText().toString();
                                    int codigoUsuarioTipoDocumento = AppPreferences.getCodTipoDocumentoUsuario(getApplicationContext());
                                    String nroDocumentoUsuario = AppPreferences.getNroDocumentoUsuario(getApplicationContext());

                                    if (codigoTipoDocumento==codigoUsuarioTipoDocumento && nroDocumento.equals(nroDocumentoUsuario)){
                                        AlertDialog.Builder dialogo = new AlertDialog.Builder(TransferenciaAOtroUsuario.this);
                                        dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_documento_invalido));
                                        dialogo.setMessage(getResources().getString(R.string.message_ingresar_doc_distinto_al_propio));
                                        dialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                                        dialogo.setCancelable(false);
                                        dialogo.create();
                                        dialogo.show();
                                    }else{
                                        // Indeterminate and not cancelable, so only the listener
                                        // or the timer task dismisses it.
                                        progressDialog = ProgressDialog.show(TransferenciaAOtroUsuario.this, getResources().getString(R.string.dialogo_tittle_aguarde), getResources().getString(R.string.progress_buscando_persona),true,false);
                                        // Name fields are cleared before the query, so stale data
                                        // from a previous search is not shown while waiting.
                                        etNombre.setText("");
                                        etApellido.setText("");
                                        // Both flags must be reset before the listener and timer
                                        // are created, since either may read them as soon as it
                                        // runs.
                                        busquedaPendiente = true;
                                        busquedaActiva = true;

                                        // The key is the type code followed directly by the
                                        // number, e.g. type 1 and number "30111222" give
                                        // "130111222", which must equal a person's
                                        // tipoYNumeroDocumento value.
                                        String parametroConsulta = String.valueOf(codigoTipoDocumento) + nroDocumento;
                                        query = databaseRef.child("virtualcard").child("Personas").orderByChild("tipoYNumeroDocumento").equalTo(parametroConsulta);
                                        // The listener acts only while busquedaActiva is true, so
                                        // an answer that arrives after the timer gave up changes
                                        // nothing.
                                        valueListener = new ValueEventListener() {
                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                if(busquedaActiva) {
                                                    // Clearing busquedaPendiente tells the timer task
                                                    // that an answer arrived and no timeout dialog is
                                                    // needed.
                                                    busquedaPendiente = false;
                                                    etApellido.setText("");
                                                    etNombre.setText("");
                                                    // A failed query leaves the screen in its inactive
                                                    // state: found flag false, amount field disabled and
                                                    // grey, button grey.
                                                    personaEncontrada = false;
                                                    tvNombre.setTextColor(getResources().getColor(R.color.grisClaro));
                                                    tvApellido.setTextColor(getResources().getColor(R.color.grisClaro));
                                                    tvImporte.setTextColor(getResources().getColor(R.color.grisClaro));
                                                    tvSignoPesos.setTextColor(getResources().getColor(R.color.grisClaro));
                                                    etImporte.setEnabled(false);
                                                    etImporte.setTextColor(getResources().getColor(R.color.grisClaro));
                                                    setButtonTint(transferirButton, ColorStateList.valueOf(getResources().getColor(R.color.grisClaro)));
                                                    progressDialog.dismiss();
                                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_error_consulta), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if(busquedaActiva) {
                                                    busquedaPendiente = false;
                                                    Persona persona;

                                                    // exists() is false when no child has a matching
                                                    // key, which leads to the invalid-document dialog.
                                                    if (dataSnapshot.exists()) {
                                                        // Only the first matching child is used; if several
                                                        // people shared a key, the rest would be ignored.
                                                        DataSnapshot dataSnapshot1 = dataSnapshot.getChildren().iterator().next();
                                                        persona = dataSnapshot1.getValue(Persona.class);
                                                        // This code is what TransferTask later sends as the
                                                        // destination id.
                                                        idPersona[0] = persona.getCodigoPersona();
                                                        // The apellido field is filled from getTextoUno and
                                                        // the nombre field from getNombre.
                                                        etApellido.setText(persona.getTextoUno());
                                                        etNombre.setText(persona.getNombre());
                                                        personaEncontrada = true;
                                                        tvNombre.setTextColor(getResources().getColor(R.color.grisOscuro));
                                                        tvApellido.setTextColor(getResources().getColor(R.color.grisOscuro));
                                                        tvImporte.setTextColor(getResources().getColor(R.color.grisOscuro));
                                                        tvSignoPesos.setTextColor(getResources().getColor(R.color.grisOscuro));
                                                        // Enabling the amount field and giving the button
                                                        // the accent colour is what signals that a transfer
                                                        // may now be attempted.
                                                        etImporte.setEnabled(true);
                                                        etImporte.setTextColor(getResources().getColor(R.color.grisOscuro));
                                                        setButtonTint(transferirButton, ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                                                    } else {
                                                        // No match: the dialog is shown and the fields are
                                                        // reset to the inactive state, the same as after an
                                                        // error.
                                                        AlertDialog.Builder dialogo = new AlertDialog.Builder(TransferenciaAOtroUsuario.this);
                                                        dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_documento_invalido));
                                                        dialogo.setMessage(getResources().getString(R.string.message_verifique_e_intente));
                                                        dialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                                                        dialogo.setCancelable(false);
                                                        dialogo.create();
                                                        dialogo.show();

                                                        etApellido.setText("");
                                                        etNombre.setText("");
                                                        personaEncontrada = false;
                                                        tvNombre.setTextColor(getResources().getColor(R.color.grisClaro));
                                                        tvApellido.setTextColor(getResources().getColor(R.color.grisClaro));
                                                        tvImporte.setTextColor(getResources().getColor(R.color.grisClaro));
                                                        tvSignoPesos.setTextColor(getResources().getColor(R.color.grisClaro));
                                                        etImporte.setEnabled(false);
                                                        etImporte.setTextColor(getResources().getColor(R.color.grisClaro));
                                                        setButtonTint(transferirButton, ColorStateList.valueOf(getResources().getColor(R.color.grisClaro)));
                                                    }
                                                    // Runs for both match and no-match, after the screen
                                                    // has been updated.
                                                    progressDialog.dismiss();
                                                }
                                            }
                                        };
                                        // A single-value listener fires once and then detaches
                                        // itself; removeEventListener is still needed by the timer
                                        // for a query that has not answered.
                                        query.addListenerForSingleValueEvent(valueListener);
                                        // Si la consulta no responde a tiempo, se descarta y se informa el error
                                        timer = new Timer();
                                        TimerTask timerTask = new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Cancelling the timer from inside its only task
                                                // ends its background thread once this run finishes.
                                                timer.cancel();
                                                // If the listener already ran, busquedaPendiente is
                                                // false and the timeout does nothing.
                                                if(busquedaPendiente) {
                                                    // Clearing busquedaActiva before detaching means
                                                    // that even an answer already in flight is ignored
                                                    // by the listener.
                                                    busquedaActiva = false;
                                                    query.removeEventListener(valueListener);
                                                    // TimerTask runs on the timer's own thread, so
                                                    // dialogs and view changes must be posted to the UI
                                                    // thread.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AlertDialog.Builder dialogo = new AlertDialog.Builder(TransferenciaAOtroUsuario.this);
                                                            dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                                            dialogo.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                                            dialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                                                            dialogo.setCancelable(false);
                                                            dialogo.create();
                                                            dialogo.show();
                                                            etApellido.setText("");
                                                            etNombre.setText("");
                                                            personaEncontrada = false;
                                                            tvNombre.setTextColor(getResources().getColor(R.color.grisClaro));
                                                            tvApellido.setTextColor(getResources().getColor(R.color.grisClaro));
                                                            tvImporte.setTextColor(getResources().getColor(R.color.grisClaro));
                                                            tvSignoPesos.setTextColor(getResources().getColor(R.color.grisClaro));
                                                            etImporte.setEnabled(false);
                                                            etImporte.setTextColor(getResources().getColor(R.color.grisClaro));
                                                            setButtonTint(transferirButton, ColorStateList.valueOf(getResources().getColor(R.color.grisClaro)));
                                                            // Dismisses the search progress dialog that would
                                                            // otherwise stay up, since it cannot be cancelled by
                                                            // the user.
                                                            progressDialog.dismiss();
                                                        }
                                                    });
                                                }
                                            }
                                        };
                                        // 20000 ms, so a search with no answer within 20 seconds
                                        // is treated as a connection problem.
                                        timer.schedule(timerTask, 20000);
                                    }
                                }
                            }
                        }else{
                            // Unlike the check in onCreate, losing the connection here does not
                            // close the screen; Accept only sets AppActivity.indicadorAdicional to
                            // false.
                            AlertDialog.Builder dialogo = new AlertDialog.Builder(TransferenciaAOtroUsuario.this);
                            dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                            dialogo.setMessage(getResources().getString(R.string.message_sin_conexion));
                            dialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppActivity.indicadorAdicional = false;
                                }
                            });
                            dialogo.setCancelable(false);
                            dialogo.create();
                            dialogo.show();
                        }
                    }
                });
                transferirButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored in the field because the confirm handler runs later and reads it
                        // from there.
                        importe = etImporte.getText().toString();
                        String nroDocumentoABuscar = etBusqueda.getText().toString();
                        final String nombre = etNombre.getText().toString();
                        final String apellido = etApellido.getText().toString();
                        // These checks only look at the text fields; whether a person was actually
                        // found is checked after confirmation.
                        if (nroDocumentoABuscar.equals("")){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_ingresar_documento), Toast.LENGTH_LONG).show();
                        }else{
                            if (importe.equals("")){
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_ingresar_importe), Toast.LENGTH_LONG).show();
                            }else{
                                AlertDialog.Builder dialogo = new AlertDialog.Builder(TransferenciaAOtroUsuario.this);
                                dialogo.setTitle("Confirmar");
                                // The question is built from the raw field text, e.g. amount
                                // "12.50", nombre "Ana" and apellido "Paz" give "¿Desea transferir
                                // $12.50 a Ana Paz?".
                                dialogo.setMessage("¿Desea transferir $" + importe + " a " + nombre + " " + apellido + "?");
                                dialogo.setCancelable(false);
                                dialogo.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Guards against a document typed but never searched, or a
                                        // search that failed, before any amount is parsed.
                                        if (personaEncontrada){
                                            // A lone "." would make Float.parseFloat throw, so it
                                            // is rejected with the same toast as an empty field.
                                            if (etImporte.getText().toString().equals("") || etImporte.getText().toString().equals(".")){
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_ingresar_importe), Toast.LENGTH_LONG).show();
                                            }else{
                                                // Qualified with the activity because the local
                                                // float named importe shadows the String field of
                                                // the same name.
                                                float importe = Float.parseFloat(TransferenciaAOtroUsuario.this.importe);
                                                // The balance compared here is the one stored in
                                                // preferences, not the text shown in saldoText.
                                                float saldo = AppPreferences.getSaldoActual(getApplicationContext());
                                                // Zero and negative amounts are rejected locally
                                                // before any network call.
                                                if (importe<=0){
                                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_ingresar_importe_mayor_a_cero), Toast.LENGTH_LONG).show();
                                                }else{
                                                    // An amount equal to the balance is allowed: with
                                                    // saldo 100, an amount of 100 proceeds and 100.01
                                                    // shows the insufficient-balance dialog.
                                                    if (!(importe<=saldo)){
                                                        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(TransferenciaAOtroUsuario.this);
                                                        dialogo1.setTitle(getResources().getString(R.string.dialogo_tittle_saldo_insuficiente));
                                                        dialogo1.setMessage(getResources().getString(R.string.message_no_dispone_saldo_para_transferencia));
                                                        dialogo1.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar),null);
                                                        dialogo1.setCancelable(false);
                                                        dialogo1.create();
                                                        dialogo1.show();
                                                    }else{
                                                        // The parsed float is turned back into text, so
                                                        // "12.50" is sent as "12.5"; the destination is the
                                                        // id stored by the last successful search.
                                                        TransferTask transferTask = new TransferTask(codigoUsuario, idPersona[0], String.valueOf(importe));
                                                        transferTask.execute();
                                                        // Setting saldoActualizado to false here and running a
                                                        // balance refresh keeps the shown saldo in step
                                                        // after the transfer. The refresh runs in parallel
                                                        // with the transfer task, not after it.
                                                        AppActivity.saldoActualizado = false;
                                                        BackgroundTasks.BalanceTask balanceTask = new BackgroundTasks.BalanceTask(AppPreferences.getCodigoPersona(getApplicationContext()), AppPreferences.getCodigoTipoPersona(getApplicationContext()), TransferenciaAOtroUsuario.this, saldoText, progressSaldo, getApplicationContext());
                                                        balanceTask.execute();
                                                    }
                                                }
                                            }
                                        }else{
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_buscar_personas), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                // Cancel only closes the dialog; nothing is reset, so the user can
                                // edit the amount and try again.
                                dialogo.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                dialogo.show();
                            }
                        }

                    }
                });
                // Applied to the amount field only in the branch where the listeners are set up,
                // using DecimalInputFilter with arguments 6 and 2.
                etImporte.setFilters(new InputFilter[]{new DecimalInputFilter(6, 2)});
            }else{
                // Marks the local tariff data as out of date before sending the user back to
                // MainActivity.
                AppPreferences.setTarifasDbActualizada(getApplicationContext(), false);
                AlertDialog.Builder dialogo = new AlertDialog.Builder(TransferenciaAOtroUsuario.this);
                dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                dialogo.setMessage(getResources().getString(R.string.message_actualizar_datos));
                dialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this screen and the rest of
                        // the back stack, so MainActivity starts as the only activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                });
                dialogo.setCancelable(false);
                dialogo.create();
                dialogo.show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate as well, so the first showing of the screen can also trigger a
        // balance refresh.
        super.onResume();
        // AppActivity.pantallaActual is set to this activity's name on every resume.
        AppActivity.pantallaActual = "TransferenciaAOtroUsuario";
        // Called on every resume, including when returning from another screen.
        MainActivity.checkDatabaseVersion(getApplicationContext());
        // The balance is refreshed only when saldoActualizado is false and onCreate found a connection.
        // saldoActualizado is then set to true so later resumes skip the refresh until something clears it
        // again.
        if(!AppActivity.saldoActualizado){
            if (conectado) {
                BackgroundTasks.BalanceTask balanceTask = new BackgroundTasks.BalanceTask(AppPreferences.getCodigoPersona(getApplicationContext()),AppPreferences.getCodigoTipoPersona(getApplicationContext()),this,saldoText,progressSaldo,getApplicationContext());
                balanceTask.execute();
                // The flag is set right after the task starts, without waiting for it to finish.
                AppActivity.saldoActualizado = true;
            }
        }else{
            // When no refresh is due, saldoText shows AppActivity.saldoMostrado instead.
            saldoText.setText(AppActivity.saldoMostrado);
        }
    }

    /**
     * Runs one transfer: a non-cancelable progress dialog before, the web service call on a
     * background thread, and a result dialog after; one instance is created for each confirmed
     * transfer.
     */
    private class TransferTask extends AsyncTask<Void, Void, Void> {

        private int idOrigen;
        private int idDestino;
        private String monto;
        /**
         * codigoRespuesta and exitoso are written in doInBackground and read in onPostExecute,
         * which AsyncTask runs after the background work has finished.
         */
        private String codigoRespuesta;
        private boolean exitoso;
        /**
         * Separate from the activity's search progress dialog, which has the same name.
         */
        private ProgressDialog progressDialog;


        public TransferTask(int idOrigen, int idDestino, String monto) {
            this.idOrigen = idOrigen;
            this.idDestino = idDestino;
            this.monto = monto;
        }

        /**
         * Runs on the UI thread after doInBackground; it first removes the progress dialog, then
         * builds one dialog for success or failure.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.cancel();
            transferirButton.setEnabled(true);
            AlertDialog.Builder dialogo;
            if (exitoso) {
                dialogo = new AlertDialog.Builder(TransferenciaAOtroUsuario.this);
                dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_transferencia_exitosa));
                dialogo.setMessage(getResources().getString(R.string.message_transferenica_exitosa));
                dialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On success, Accept closes MenuTransferir through its static instance and
                        // then this screen, returning past both.
                        MenuTransferir.instance.finish();
                        finish();
                    }
                });
                dialogo.setCancelable(false);
            } else {
                dialogo = new AlertDialog.Builder(TransferenciaAOtroUsuario.this);
                dialogo.setCancelable(false);
                // The code is the text before the first "|" in the server reply, parsed as an int;
                // each listed negative value picks its own title and message, e.g. "-3" gives the
                // insufficient-balance dialog.
                switch (Integer.parseInt(codigoRespuesta)) {
                    case -1:
                        dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        dialogo.setMessage(getResources().getString(R.string.message_error_1));
                        break;
                    case -2:
                        dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        dialogo.setMessage(getResources().getString(R.string.message_error_2));
                        break;
                    case -3:
                        dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_saldo_insuficiente));
                        dialogo.setMessage(getResources().getString(R.string.message_no_dispone_saldo_para_transferencia));
                        break;
                    case -4:
                        dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                        dialogo.setMessage(getResources().getString(R.string.message_ingresar_importe_mayor_a_cero));
                        break;
                    case -5:
                        dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_usuario_inactivo));
                        dialogo.setMessage(getResources().getString(R.string.message_para_mas_inf));
                        break;
                    case -8:
                        dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        dialogo.setMessage(getResources().getString(R.string.message_error_8));
                        break;
                    case -9:
                        dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        dialogo.setMessage(getResources().getString(R.string.message_error_9));
                        break;
                    case -10:
                        dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        dialogo.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                        break;
                }
                // For every failure the Accept button has no listener, so it only closes the
                // dialog and the user stays on this screen.
                dialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
            }
            dialogo.create();
            dialogo.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts, with an empty title, indeterminate and not
            // cancelable.
            progressDialog = ProgressDialog.show(TransferenciaAOtroUsuario.this, "", getResources().getString(R.string.progress_cargando),true, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String[] resultados;
            // The blocking web service call happens here, off the UI thread, with origin,
            // destination and amount text.
            String resultadoString = WebServiceClient.transferToVirtualCard(idOrigen, idDestino, monto, getApplicationContext());
            // split takes a regular expression, so the pipe is escaped; a reply such as "0|ok"
            // gives resultados[0] equal to "0".
            resultados = resultadoString.split("\\|");
            codigoRespuesta = resultados[0];
            // Only a response code of exactly "0" counts as success; any other text falls to the
            // error switch.
            exitoso = codigoRespuesta.equals(String.valueOf(0));
            return null;
        }
    }
}
