/*
 * Lets the user move money from their own balance onto a physical card, identified by a 17-digit
 * number that is typed in or scanned as a barcode. The search button checks the number's check
 * digit and then queries Firebase Realtime Database for the card holder. A 20-second timer
 * abandons that lookup, and NameWaitTask waits up to 15 seconds for the holder name to appear. The
 * transfer button checks the amount against the stored balance, then TransferTask calls the web
 * service and turns its numeric result code into a dialog, while a BalanceTask refreshes the
 * balance view. The static flag AppActivity.saldoActualizado decides whether onResume fetches a
 * fresh balance or shows the stored text.
 */
package com.lorverio.pagobeacontaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.DecimalInputFilter;
import com.lorverio.pagobeacontaxi.clases.Persona;
import com.lorverio.pagobeacontaxi.tasks.BackgroundTasks.BalanceTask;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Timer;
import java.util.TimerTask;

public class TransferenciaATarjetaActivity extends AppCompatActivity {
    private EditText cardInput, amountInput;
    private Button transferButton, searchButton, scanButton;
    private Context context;
    private TextView holderNameText;
    /**
     * Static, so it holds the view of the most recently created instance of this screen. Each
     * onCreate reassigns it, and the BalanceTask calls receive it as an argument.
     */
    public static TextView balanceView;
    private ProgressBar balanceProgressBar;
    private DatabaseReference databaseRef;
    private Query personQuery;
    private ValueEventListener valueListener;
    /**
     * True while a holder lookup has no answer yet. The database listener clears it on data or on
     * error, and the timer thread reads it to decide whether the lookup has timed out.
     */
    private boolean awaitingResponse = true;
    /**
     * Cleared by the timer when it gives up, so an answer that reaches the listener after the
     * timeout is ignored and opens no second dialog.
     */
    private boolean listenerActive = true;
    private Timer timeoutTimer;
    private FirebaseAuth auth;
    /**
     * Receives the person code from the last successful holder lookup; the database listener
     * writes element 0.
     */
    private final int[] personCode = new int[1];
    /**
     * Shared between the search flow, the timer and NameWaitTask; each search replaces it, and
     * whichever of those finishes dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Written on the worker thread in TransferTask.doInBackground and read in onPostExecute on the
     * UI thread; the code there expects it to begin with an integer result code followed by "|".
     */
    String transferResult = "";
    private BarcodeDetector barcodeDetector;

    /**
     * XORs two strings of '0' and '1' characters position by position. The result has the length
     * of binary1, so binary2 must be at least that long or charAt throws. For example, "0101" and
     * "1001" give "1100".
     */
    private String xorStrings(String binary1, String binary2) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < binary1.length(); index++) {
            char bit1 = binary1.charAt(index);
            char bit2 = binary2.charAt(index);
            result.append(bitChar(bitValue(bit1) ^ bitValue(bit2)));
        }
        return result.toString();
    }

    /**
     * Any character other than '1' counts as a zero bit.
     */
    private boolean bitValue(char bit) {
        return bit == '1';
    }

    private char bitChar(boolean bit) {
        return bit ? '1' : '0';
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null
     * NetworkInfo means no active network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Shows a non-cancelable prompt; only its accept button starts the ZXing scan, whose result
     * comes back through onActivityResult.
     */
    private void startCardScan() {
        AlertDialog.Builder scanPrompt = new AlertDialog.Builder(this);
        scanPrompt.setMessage(getResources().getString(R.string.message_escanear_tarjeta));
        scanPrompt.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentIntegrator scanner = new IntentIntegrator(TransferenciaATarjetaActivity.this);
                scanner.setPrompt(getResources().getString(R.string.prompt_escanear_movi));
                // Camera id 0 is the first camera the device lists.
                scanner.setCameraId(0);
                scanner.setOrientationLocked(true);
                scanner.setBeepEnabled(true);
                // The scan screen is this app's CaptureActivityPortrait rather than the library's
                // default capture screen.
                scanner.setCaptureActivity(CaptureActivityPortrait.class);
                // The later call wins, so the scanner ends up with orientation unlocked even
                // though it was set locked two lines above.
                scanner.setOrientationLocked(false);
                scanner.initiateScan();
            }
        });
        scanPrompt.setCancelable(false);
        scanPrompt.create();
        scanPrompt.show();
    }

    /**
     * parseActivityResult returns null for results that do not belong to the scanner; in that case
     * this method does nothing. A cancelled scan has null contents and is passed on to super.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String scannedValue = "";
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                scannedValue = scanResult.getContents();
                // The last character of the scanned text is dropped before it goes into the card
                // field; an 18-character scan becomes a 17-character card number.
                cardInput.setText(scannedValue.substring(0, scannedValue.length() - 1));
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the focused view. When nothing has focus,
     * a new View is created so the call still has a view to read a token from.
     */
    public static void hideKeyboard(Activity currentActivity) {
        InputMethodManager keyboardManager = (InputMethodManager) currentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View activeView = currentActivity.getCurrentFocus();
        if (activeView == null)
            activeView = new View(currentActivity);
        keyboardManager.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transferencia_atarjeta);
        getWindow().setBackgroundDrawableResource(R.drawable.fondo);
        // The keyboard starts hidden so it does not cover the form when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        balanceView = findViewById(R.id.activity_transferencias_saldo);
        holderNameText = findViewById(R.id.tv_apellido_nombre);
        cardInput = findViewById(R.id.et_busqueda);
        amountInput = findViewById(R.id.et_importe);
        transferButton = findViewById(R.id.btn_cargar_transferir);
        searchButton = findViewById(R.id.activity_transferencias_buscar);
        scanButton = findViewById(R.id.activty_transferencias_a_tarjeta_btnEscanearTsc);
        Toolbar mainToolbar = findViewById(R.id.toolbar);
        mainToolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        exceptionText = findViewById(R.id.tv_excepcion);
        balanceProgressBar = findViewById(R.id.activity_transferencias_a_tarjeta_pbCargandoSaldo);
        setSupportActionBar(mainToolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarTransferenciaATarjetaActivity));
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Keeps the application context rather than the activity.
        context = getApplicationContext();
        mainToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        // Without a network, a non-cancelable alert closes the screen on accept. None of the
        // button listeners below are attached in that case, so the buttons do nothing.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder connectionAlert = new AlertDialog.Builder(this);
            connectionAlert.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            connectionAlert.setMessage(getResources().getString(R.string.message_sin_conexion));
            connectionAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            connectionAlert.setCancelable(false);
            connectionAlert.create();
            connectionAlert.show();
        } else {
            auth = FirebaseAuth.getInstance();
            barcodeDetector = new BarcodeDetector.Builder(getApplicationContext())
                    .setBarcodeFormats(Barcode.ALL_FORMATS).build();
            databaseRef = FirebaseDatabase.getInstance().getReference();
            // Creating the dialog here gives progressDialog a non-null value even before any
            // search, which the transfer button's no-network branch relies on when it calls
            // cancel.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.progress_aguarde));
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.dismiss();
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startCardScan();
                }
            });
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Clear the holder name once the card number is edited again
                    cardInput.addTextChangedListener(new TextWatcher() {
                        // Set while the body runs, so a text change caused inside the body returns
                        // early instead of running it again.
                        boolean actionFlag = false;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (actionFlag)
                                return;
                            actionFlag = true;
                            holderNameText.setText("");
                            // The watcher removes itself after its first run, so it clears the
                            // name only once per search. Each search click adds a new watcher.
                            cardInput.removeTextChangedListener(this);
                            actionFlag = false;
                        }
                    });
                    hideKeyboard(TransferenciaATarjetaActivity.this);
                    progressDialog = new ProgressDialog(TransferenciaATarjetaActivity.this);
                    progressDialog.setMessage(getResources().getString(R.string.progress_aguarde));
                    progressDialog.show();
                    progressDialog.setCancelable(false);
                    // An empty card number stops here: the dialog just shown is cancelled and a
                    // toast asks for the number.
                    if (cardInput.getText().toString().equals("")) {
                        progressDialog.cancel();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_ingresar_nro_tarjeta), Toast.LENGTH_LONG).show();
                    } else {
                        // The network check comes before validation, so an offline user sees the
                        // connection alert even for a malformed number.
                        if (!isNetworkAvailable()) {
                            progressDialog.cancel();
                            AlertDialog.Builder connectionAlert = new AlertDialog.Builder(TransferenciaATarjetaActivity.this);
                            connectionAlert.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                            connectionAlert.setMessage(getResources().getString(R.string.message_sin_conexion));
                            connectionAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            connectionAlert.setCancelable(false);
                            connectionAlert.create();
                            connectionAlert.show();
                        } else  if (validateCardNumber(cardInput.getText().toString())) {
                            // Both flags are reset so a timeout from an earlier search cannot
                            // silence this one.
                            awaitingResponse = true;
                            listenerActive = true;
                            // Orders the Personas children by the nested path
                            // TarjetasFisica/<number>/numeroExternoTarjeta and keeps those equal
                            // to the number. For a number X, this matches persons whose
                            // TarjetasFisica map has an entry X holding numeroExternoTarjeta X.
                            personQuery = databaseRef.child("virtualcard").child("Personas").orderByChild("TarjetasFisica/" + cardInput.getText().toString() + "/numeroExternoTarjeta").equalTo(cardInput.getText().toString());
                            valueListener = new ValueEventListener() {
                                @Override public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Skips everything if the timer has already given up on this
                                    // lookup.
                                    if (listenerActive) {
                                        awaitingResponse = false;
                                        if (dataSnapshot.exists()) {
                                            // Only the first matching child is read; if several
                                            // persons match, the others are ignored.
                                            Persona persona = dataSnapshot.getChildren().iterator().next().getValue(Persona.class);
                                            personCode[0] = persona.getCodigoPersona();
                                            holderNameText.setText(persona.getNombre() + " " + persona.getTextoUno());
                                            // NameWaitTask starts after the name has been set, so
                                            // it normally finds a non-empty name on its first
                                            // check.
                                            new NameWaitTask().execute();
                                        } else {
                                            // The card is not in the database. Accept keeps the
                                            // number so the user can still transfer to it, while
                                            // cancel clears the number, which also triggers the
                                            // watcher added above.
                                            AlertDialog.Builder noCardAlert = new AlertDialog.Builder(TransferenciaATarjetaActivity.this);
                                            noCardAlert.setTitle(getResources().getString(R.string.dialogo_tittle_tarjeta_sin_registrar_en_db));
                                            noCardAlert.setMessage(getResources().getString(R.string.message_continuar_transaccion));
                                            noCardAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    holderNameText.setText("");
                                                }
                                            });
                                            noCardAlert.setNegativeButton(getResources().getString(R.string.dialogo_btn_cancelar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    cardInput.setText("");
                                                }
                                            });
                                            noCardAlert.setCancelable(false);
                                            noCardAlert.create();
                                            noCardAlert.show();
                                        }
                                        // Dismissed in both branches, so the spinner closes
                                        // whether or not a holder was found.
                                        progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // A database error also counts as an answer, so the timer will
                                    // not show its own alert afterwards.
                                    if (listenerActive) {
                                        awaitingResponse = false;
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_error_consulta), Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    }
                                }
                            };
                            // A single-value listener fires at most once, either with the current
                            // data or with an error.
                            personQuery.addListenerForSingleValueEvent(valueListener);
                            // Give up on the lookup if no answer arrives within 20 seconds
                            timeoutTimer = new Timer();
                            TimerTask timeoutTask = new TimerTask() {
                                @Override public void run() {
                                    // The timer cancels itself on its one run so its background
                                    // thread ends.
                                    timeoutTimer.cancel();
                                    // Only reached when neither onDataChange nor onCancelled has
                                    // cleared the flag within the delay.
                                    if (awaitingResponse) {
                                        listenerActive = false;
                                        // Detaches the listener so the database stops delivering
                                        // this query to it.
                                        personQuery.removeEventListener(valueListener);
                                        // The timer runs on its own thread, so dialogs and the
                                        // progress dialog are handled on the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override public void run() {
                                                AlertDialog.Builder timeoutAlert = new AlertDialog.Builder(TransferenciaATarjetaActivity.this);
                                                timeoutAlert.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                                timeoutAlert.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                                timeoutAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                                                timeoutAlert.setCancelable(false);
                                                timeoutAlert.create();
                                                timeoutAlert.show();
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            };
                            // 20000 ms is the 20-second limit for the lookup.
                            timeoutTimer.schedule(timeoutTask, 20000);
                        } else {
                            // Failed check digit or wrong length: the dialog is cancelled and an
                            // invalid-number alert is shown, without querying the database.
                            progressDialog.cancel();
                            AlertDialog.Builder noCardAlert = new AlertDialog.Builder(TransferenciaATarjetaActivity.this);
                            noCardAlert.setTitle(getResources().getString(R.string.dialogo_tittle_numero_tarjeta_invalido));
                            noCardAlert.setMessage(getResources().getString(R.string.message_verifique_e_intente));
                            noCardAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            noCardAlert.setCancelable(false);
                            noCardAlert.create();
                            noCardAlert.show();
                        }
                    }
                }
            });
            // Checks run in this order: empty card field, empty amount, network, card number
            // validity, amount above zero, and amount not above the stored balance. Only when all
            // of them pass does the transfer start.
            transferButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    hideKeyboard(TransferenciaATarjetaActivity.this);
                    if (cardInput.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_ingresar_nro_tarjeta), Toast.LENGTH_LONG).show();
                    } else if (!amountInput.getText().toString().equals("") && !amountInput.getText().toString().equals(".")) {
                        if (!isNetworkAvailable()) {
                            // Uses the dialog created in onCreate or by the last search;
                            // cancelling a dialog that is not showing has no visible effect.
                            progressDialog.cancel();
                            AlertDialog.Builder connectionAlert = new AlertDialog.Builder(TransferenciaATarjetaActivity.this);
                            connectionAlert.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                            connectionAlert.setMessage(getResources().getString(R.string.message_sin_conexion));
                            connectionAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            connectionAlert.setCancelable(false);
                            connectionAlert.create();
                            connectionAlert.show();
                        } else if (validateCardNumber(cardInput.getText().toString())) {
                            float transferAmount = Float.parseFloat(amountInput.getText().toString());
                            // The balance comes from stored preferences, not from the server; the
                            // server reports its own insufficient-balance result as code -3.
                            float availableBalance = AppPreferences.getSaldoActual(getApplicationContext());
                            // For example, an amount of "0" or "0.00" parses to 0 and is rejected
                            // here.
                            if (transferAmount <= 0) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_ingresar_importe_mayor_a_cero), Toast.LENGTH_LONG).show();
                            } else if (transferAmount > availableBalance) {
                                AlertDialog.Builder balanceAlert = new AlertDialog.Builder(TransferenciaATarjetaActivity.this);
                                balanceAlert.setTitle(getResources().getString(R.string.dialogo_tittle_saldo_insuficiente));
                                balanceAlert.setMessage(getResources().getString(R.string.message_no_dispone_saldo_para_transferencia));
                                balanceAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                                balanceAlert.setCancelable(false);
                                balanceAlert.create();
                                balanceAlert.show();
                            } else {
                                // The button stays disabled until TransferTask.onPostExecute
                                // re-enables it, which prevents a second submission while one is
                                // running.
                                transferButton.setEnabled(false);
                                // The amount is sent as String.valueOf of the parsed float, so
                                // "10" is sent as "10.0" and "12.5" as "12.5".
                                new TransferTask(AppPreferences.getCodigoPersona(getApplicationContext()), cardInput.getText().toString(), String.valueOf(transferAmount)).execute();
                                // Clearing saldoActualizado makes the next onResume fetch the balance again
                                // instead of showing the stored text.
                                AppActivity.saldoActualizado = false;
                                // Started together with the transfer. Under AsyncTask's default
                                // serial executor, its background work starts only after the
                                // transfer's doInBackground has returned.
                                new BalanceTask(AppPreferences.getCodigoPersona(getApplicationContext()), AppPreferences.getCodigoTipoPersona(getApplicationContext()), TransferenciaATarjetaActivity.this, balanceView, balanceProgressBar, getApplicationContext()).execute();
                            }
                        } else {
                            AlertDialog.Builder noCardAlert = new AlertDialog.Builder(TransferenciaATarjetaActivity.this);
                            noCardAlert.setTitle(getResources().getString(R.string.dialogo_tittle_numero_tarjeta_invalido));
                            noCardAlert.setMessage(getResources().getString(R.string.message_verifique_e_intente));
                            noCardAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            noCardAlert.setCancelable(false);
                            noCardAlert.create();
                            noCardAlert.show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_ingresar_importe), Toast.LENGTH_LONG).show();
                    }
                }
            });
            amountInput.setFilters(new InputFilter[]{new DecimalInputFilter(6, 2)});
        }
    }

    /**
     * Sends the transfer to the web service off the UI thread and reports the outcome in a dialog
     * chosen by the result code.
     */
    public class TransferTask extends AsyncTask<Void, Void, Void> {
        private int codigoPersona;
        private String cardNumber;
        private String amount;
        private ProgressDialog transferDialog;

        public TransferTask(int codigoPersona, String cardNumber, String amount) {
            this.codigoPersona = codigoPersona;
            this.cardNumber = cardNumber;
            this.amount = amount;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate, non-cancelable progress dialog is shown for as long as the web
            // service call runs.
            transferDialog = ProgressDialog.show(TransferenciaATarjetaActivity.this, "", getResources().getString(R.string.progress_realizando_transferencia), true);
            transferDialog.setCancelable(false);
        }

        @Override protected Void doInBackground(Void... voids) {
            // Runs on the worker thread; the result is stored in the activity field for
            // onPostExecute to read.
            transferResult = WebServiceClient.loadPhysicalCard(codigoPersona, cardNumber, amount, getApplicationContext());
            return null;
        }

        @Override protected void onPostExecute(Void aVoid) {
            // The response starts with a result code followed by "|"
            int transferCode = Integer.parseInt(transferResult.split("\\|")[0]);
            transferDialog.cancel();
            // Re-enabled before the dialog appears, whatever the result code.
            transferButton.setEnabled(true);
            AlertDialog.Builder resultAlert = new AlertDialog.Builder(TransferenciaATarjetaActivity.this);
            resultAlert.setCancelable(false);
            // Negative codes show error dialogs and 0 means success. A code with no case of its
            // own, such as -2, falls to default.
            switch (transferCode) {
                case -1:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    resultAlert.setMessage(getResources().getString(R.string.message_error_1));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    resultAlert.setCancelable(false);
                    break;
                case -3:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_saldo_insuficiente));
                    resultAlert.setMessage(getResources().getString(R.string.message_no_dispone_saldo_para_transferencia));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    break;
                case -4:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                    resultAlert.setMessage(getResources().getString(R.string.message_ingresar_importe_mayor_a_cero));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    break;
                case -5:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_usuario_inactivo));
                    resultAlert.setMessage(getResources().getString(R.string.message_para_mas_inf));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    break;
                case -6:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                    resultAlert.setMessage(getResources().getString(R.string.message_tarjeta_inactiva));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    break;
                case -7:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                    resultAlert.setMessage(getResources().getString(R.string.message_numero_tarjeta_incorrecto));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    break;
                case -8:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    resultAlert.setMessage(getResources().getString(R.string.message_error_8));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    break;
                case -9:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    resultAlert.setMessage(getResources().getString(R.string.message_error_9));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    break;
                case -10:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                    resultAlert.setMessage(getResources().getString(R.string.message_tarjeta_inexistente));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    break;
                case -11:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                    resultAlert.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    break;
                case 0:
                    resultAlert.setTitle(getResources().getString(R.string.dialogo_tittle_transferencia_exitosa));
                    resultAlert.setMessage(getResources().getString(R.string.message_transferenica_exitosa));
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On success, accept closes both the MenuTransferir screen and this
                            // one, returning the user past the menu.
                            MenuTransferir.instance.finish();
                            finish();
                        }
                    });
                    break;
                default:
                    // The default case gets only an accept button, with no title or message.
                    resultAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    break;
            }
            resultAlert.create();
            resultAlert.show();
        }
    }

    // Waits up to 15 seconds for the holder name to appear
    private class NameWaitTask extends AsyncTask<Void, Void, Void> {
        /**
         * Copy of the holder name text, refreshed from the UI thread while the loop waits.
         */
        String nameText;
        /**
         * Starts false and is set true only when a non-empty name has been seen.
         */
        boolean nameLoaded = false;

        @Override protected void onPreExecute() {
            super.onPreExecute();
            nameText = holderNameText.getText().toString();
        }

        @Override protected Void doInBackground(Void... voids) {
            // 150 checks at 100 ms apart give the 15-second limit.
            for (int index = 0; index < 150; index++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The view is read on the UI thread. The worker compares whatever value is stored
                // in nameText at the time, so an update posted here may only be seen on a later
                // pass.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        nameText = holderNameText.getText().toString();
                    }
                });
                if (!nameText.equals("")) {
                    // nameLoaded turns true when a name has appeared, so the alert in
                    // onPostExecute shows only when the name stayed empty for the whole wait.
                    nameLoaded = true;
                    break;
                }
            }
            return null;
        }

        @Override protected void onPostExecute(Void aVoid) {
            // Dismisses the search progress dialog whether or not the name arrived.
            progressDialog.dismiss();
            // If the name stayed empty for the whole wait, a non-cancelable alert closes the
            // screen when accepted.
            if (!nameLoaded) {
                AlertDialog.Builder loadAlert = new AlertDialog.Builder(TransferenciaATarjetaActivity.this);
                loadAlert.setTitle(getResources().getString(R.string.dialogo_tittle_ErrorRecuperardatos));
                loadAlert.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                loadAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                loadAlert.setCancelable(false);
                loadAlert.create();
                loadAlert.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Set in onCreate to the exception text view of the layout.
     */
    TextView exceptionText;

    @Override protected void onResume() {
        // Records this screen's name in the shared static AppActivity.pantallaActual.
        AppActivity.pantallaActual = "TransferenciaATarjetaActivity";
        MainActivity.checkDatabaseVersion(getApplicationContext());
        // false means the balance must be fetched. saldoActualizado is set true only once a request has
        // started, so a resume without network tries again next time.
        if (AppActivity.saldoActualizado == false) {
            if(isNetworkAvailable()){
                new BalanceTask(AppPreferences.getCodigoPersona(getApplicationContext()), AppPreferences.getCodigoTipoPersona(getApplicationContext()), this, balanceView, balanceProgressBar, getApplicationContext()).execute();
                AppActivity.saldoActualizado = true;
            }
        } else {
            // When saldoActualizado is true, the balance view shows AppActivity.saldoMostrado instead of
            // a fresh balance.
            balanceView.setText(AppActivity.saldoMostrado);
        }
        // Called after the balance logic, at the end of onResume.
        super.onResume();
    }

    // A card number has 17 digits; the last one must match the last decimal digit
    // of the XOR of the 4-bit binary forms of the eight digits before it
    public boolean validateCardNumber(String cardNumber) {
        // Anything other than exactly 17 characters is rejected before any parsing.
        if (cardNumber.length() != 17) return false;
        // For a 17-character number this is substring(8, 16), the eight characters before the
        // check digit. The first eight characters are never examined.
        String cardCode = cardNumber.substring(cardNumber.length() - 9, cardNumber.length() - 1);
        // The check digit is the character at index 16.
        char cardDigit = cardNumber.charAt(cardNumber.length() - 1);
        // A non-digit among the eight makes the number invalid.
        if (!cardCode.matches("\\d+")) return false;
        // Each digit becomes a 4-bit string. Integer.toString(n, 2) gives its binary digits,
        // parsing those back as a decimal number lets %04d left-pad them. For digit 5 this is
        // "101", read as 101 and printed "0101"; for 9 it is "1001".
        String xorBits = String.format("%04d", Integer.parseInt(Integer.toString(Integer.parseInt(String.valueOf(cardCode.charAt(cardCode.length() - 1))), 2)));
        // Starts the XOR with the last two of the eight digits.
        String digitBits = String.format("%04d", Integer.parseInt(Integer.toString(Integer.parseInt(String.valueOf(cardCode.charAt(cardCode.length() - 2))), 2)));
        xorBits = xorStrings(xorBits, digitBits);
        // The index runs from 6 down to 1 and reads charAt(index - 1), that is positions 5 down to
        // 0, so together with the two digits above, all eight are XORed exactly once.
        for (int index = cardCode.length() - 2; index > 0; index--) {
            digitBits = String.format("%04d", Integer.parseInt(Integer.toString(Integer.parseInt(String.valueOf(cardCode.charAt(index - 1))), 2)));
            xorBits = xorStrings(xorBits, digitBits);
        }
        // Four-bit XOR results range from 0 to 15, and are read back as a decimal number. For
        // example, with the eight digits "00000059", 9 XOR 5 is "1001" XOR "0101" = "1100", and
        // the six zeros leave it unchanged, giving 12.
        digitBits = String.valueOf(Integer.parseInt(xorBits, 2));
        // Only the last decimal digit of the result is compared. In the example above, 12 gives
        // '2', so a number ending in "000000592" passes whatever its first eight characters are.
        if (cardDigit == digitBits.charAt(digitBits.length() - 1)) return true;
        return false;
    }
}
