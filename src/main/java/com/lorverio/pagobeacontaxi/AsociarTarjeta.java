/*
 * Links a physical card number to the signed-in person: the number is typed or scanned, checked
 * locally with a check digit, and sent to the web service in a background task. `onCreate` loads
 * the previously associated number into `savedCardNumber` and pre-fills the field, and the accept
 * button later compares against it so the same number is not sent twice. The accept handler shows
 * `progressDialog` before starting `AssociateCardTask`, and the task's `onPostExecute` dismisses
 * it. Only a status of 0 from the server stores the number in preferences and closes the screen;
 * other known statuses show an explanatory dialog.
 */
package com.lorverio.pagobeacontaxi;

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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Screen for entering, scanning and associating a card number; the scan result comes back through
 * `onActivityResult` into the same text field the accept button reads.
 */
public class AsociarTarjeta extends AppCompatActivity {
    private EditText cardNumberField;
    private Button acceptButton;
    /**
     * Created by the accept handler just before the association task starts and dismissed by that
     * task's `onPostExecute`, so the two must stay paired.
     */
    private ProgressDialog progressDialog;
    private BarcodeDetector barcodeDetector;
    /**
     * Number already associated, read from preferences in `onCreate`; an identical entry shows the
     * already-associated dialog instead of calling the server.
     */
    private String savedCardNumber = "";

    /**
     * Application context captured in `onCreate`, used to read the stored card number.
     */
    private Context context;

    /**
     * Bitwise XOR of two strings of '0'/'1' characters. Only the first string's length is walked,
     * so the second must be at least as long. For example, "0011" and "0101" give "0110".
     */
    private String xorBitStrings(String firstBitString, String secondBitString) {
        StringBuilder resultBuilder = new StringBuilder();
        for (int index = 0; index < firstBitString.length(); index++) {
            boolean firstBit = isBitOne(firstBitString.charAt(index));
            boolean secondBit = isBitOne(secondBitString.charAt(index));
            resultBuilder.append(toBitChar(firstBit ^ secondBit));
        }
        return resultBuilder.toString();
    }

    /**
     * Any character other than '1' counts as a zero bit.
     */
    private boolean isBitOne(char bitCharacter) {
        return bitCharacter == '1';
    }

    private boolean isNetworkAvailable () {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Si hay red y esta conectada la variable sera diferente de null
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Asks the user to confirm, then launches the ZXing scanner with the portrait capture
     * activity. The result arrives later in `onActivityResult`, not as a return value here.
     */
    private void showScanDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.message_escanear_tarjeta));
        builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentIntegrator integrator = new IntentIntegrator(AsociarTarjeta.this);
                integrator.setPrompt(getResources().getString(R.string.prompt_escanear_movi));
                integrator.setCameraId(0);
                integrator.setOrientationLocked(true);
                integrator.setBeepEnabled(true);
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                // This later call overrides the `setOrientationLocked(true)` above, so the
                // integrator ends up with orientation unlocked.
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Inverse of `isBitOne`: true becomes '1' and false becomes '0', which keeps `xorBitStrings`
     * output in the same text form as its input.
     */
    private char toBitChar(boolean bitValue) {
        return bitValue ? '1' : '0';
    }


    /**
     * `parseActivityResult` returns null for results that are not from the ZXing scanner, and
     * those are handed to the superclass. A scanner result with null contents, as when the scan is
     * cancelled, leaves the field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //retrieve scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            //we have a result
            String scanContent = scanningResult.getContents();

            if (scanningResult.getContents() != null) {
                // The scanned text loses its final character before it is placed in the field, so
                // a scanned code carries one character more than the number that is validated and
                // sent.
                scanContent = scanContent.substring(0, scanContent.length() - 1);
                this.cardNumberField.setText(scanContent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asociar_tarjeta);

        this.cardNumberField = findViewById(R.id.et_tarjeta);
        this.acceptButton = findViewById(R.id.btn_aceptar);
        Button scanButton = findViewById(R.id.activty_asociar_tarjeta_btn_escanear_movi);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarAsociarTarjetaActivity));
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Stored for later use inside the click listeners, where `this` is the listener rather
        // than the activity.
        this.context = getApplicationContext();

        // The offline warning is only informational; the screen stays usable, and the accept
        // button checks connectivity again before any request.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            builder.setMessage(getResources().getString(R.string.message_sin_conexion));
            builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        this.barcodeDetector =
                new BarcodeDetector.Builder(getApplicationContext())
                        .setBarcodeFormats(Barcode.ALL_FORMATS)
                        .build();

        // Pre-fills the field when a card is already associated, so reopening the screen shows the
        // current number.
        this.savedCardNumber = AppPreferences.getTarjetaAsociada(this.context);

        if(!this.savedCardNumber.equals("")) {
            this.cardNumberField.setText(this.savedCardNumber);
        }

        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field only shows a toast; none of the dialogs below are built.
                if (cardNumberField.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_ingrese_tarjeta),
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    AlertDialog.Builder dialogBuilder;
                    // Exactly one of three dialogs is prepared here: offline, same number as the
                    // one already associated, or failed check digit. The valid new-number path
                    // returns early, so the shared `show` at the end never runs for it.
                    if (!isNetworkAvailable()) {
                        dialogBuilder = new AlertDialog.Builder(AsociarTarjeta.this);
                        dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                        dialogBuilder.setMessage(getResources().getString(R.string.message_sin_conexion));
                        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                    } else if (isValidCardNumber(cardNumberField.getText().toString())) {
                        // Comparing with `savedCardNumber` avoids a server round trip when the
                        // user resubmits the number already on record.
                        if (!cardNumberField.getText().toString().equals(savedCardNumber)) {
                            // A non-cancelable progress dialog keeps the user from pressing accept
                            // again while the request is in flight.
                            progressDialog = ProgressDialog.show(AsociarTarjeta.this, "", getResources().getString(R.string.progress_cargando), true);
                            progressDialog.setCancelable(false);
                            int personCode = AppPreferences.getCodigoPersona(getApplicationContext());
                            String cardNumber = cardNumberField.getText().toString();
                            // The person code and card number are captured now, so later edits to
                            // the field do not change what is sent.
                            new AsociarTarjeta.AssociateCardTask(personCode, cardNumber).execute();
                            return;
                        } else {
                            dialogBuilder = new AlertDialog.Builder(AsociarTarjeta.this);
                            dialogBuilder.setMessage(getResources().getString(R.string.message_tarjeta_ya_asociada));
                            dialogBuilder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }
                    } else {
                        dialogBuilder = new AlertDialog.Builder(AsociarTarjeta.this);
                        dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_numero_tarjeta_invalido));
                        dialogBuilder.setMessage(getResources().getString(R.string.message_verifique_e_intente));
                        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                    // `dialogBuilder` is assigned in each of the three branches that reach this
                    // line.
                    dialogBuilder.setCancelable(false);
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScanDialog();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsociarTarjeta.this.onBackPressed();
            }
        });
    }

    /**
     * Runs on every resume, including returning from the scanner, so the database version check
     * repeats each time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.checkDatabaseVersion(getApplicationContext());
    }

    // The last digit must match the last decimal digit of the XOR of the 8 digits before it
    public boolean isValidCardNumber(String creditCardNumber) {
        String cardCode = null;
        char cardDigit = '0';
        // Any length other than 17 is rejected. Characters 8 to 15 form the eight-digit code and
        // character 16 is the check digit; the first eight characters are never read by this
        // check.
        if(creditCardNumber.length() == 17) {
            cardCode = creditCardNumber.substring(creditCardNumber.length() - 9, creditCardNumber.length() - 1);
            cardDigit = creditCardNumber.charAt(creditCardNumber.length() - 1);
            // A non-digit among the eight makes the number invalid.
            if (!cardCode.matches("\\d+")) {
                return false;
            }
            // Each digit is turned into a binary string, and that string is read back as a decimal
            // integer so that %04d pads it to four bits. For example, 3 becomes "11", then 11,
            // then "0011".
            String digitBits1 = String.format("%04d", Integer.parseInt(Integer.toString(Integer.parseInt(String.valueOf(cardCode.charAt(cardCode.length()-1)))
                    ,2)));
            String digitBits2 = String.format("%04d", Integer.parseInt(Integer.toString(Integer.parseInt(String.valueOf(cardCode.charAt(cardCode.length()-2)))
                    ,2)));
            // The XOR starts from the code's last two digits, and the loop adds the remaining six
            // from right to left.
            String xorBits = xorBitStrings(digitBits1, digitBits2);
            // Index runs from 6 down to 1 and reads `charAt(index-1)`, covering positions 5
            // through 0, so all eight digits take part exactly once.
            for (int index = cardCode.length()-2; index > 0; index--) {
                String digitBits = String.format("%04d", Integer.parseInt(Integer.toString(Integer.parseInt(String.valueOf(cardCode.charAt(index-1)))
                        ,2)));
                xorBits = xorBitStrings(xorBits, digitBits);
            }
            // The four-bit result lies between 0 and 15. For the code "12345678" the XOR of all
            // eight digits is 8, so the check digit must be '8'.
            int checkNibble = Integer.parseInt(xorBits, 2);
            // Only the last decimal digit is compared, so a XOR of 12 needs a check digit of '2'
            // and a XOR of 3 needs '3'.
            char checkNibbleChar = String.valueOf(checkNibble).charAt(String.valueOf(checkNibble).length() - 1);
            return (cardDigit == checkNibbleChar);
        }
        return false;
    }

    /**
     * Sends the association request off the UI thread. `doInBackground` stores the raw reply and
     * `onPostExecute` interprets it on the UI thread.
     */
    private class AssociateCardTask extends AsyncTask<Void, Void, Void> {

        /**
         * Raw reply text whose first '|'-separated field is an integer status code.
         */
        private String responseBody;

        private int codigoPersona;
        private String cardNumber;

        public AssociateCardTask(int codigoPersona, String cardNumber) {
            this.codigoPersona = codigoPersona;
            this.cardNumber = cardNumber;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Only the status code before the first '|' is used; any further fields are ignored.
            String[] responseStatus = responseBody.split("\\|");
            String statusCodeString = responseStatus[0];

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AsociarTarjeta.this);
            dialogBuilder.setCancelable(false);
            // The progress dialog is dismissed before the switch, so it is closed on every
            // outcome, including the early returns.
            progressDialog.dismiss();

            // Status 0 is success and 1 means the card is already linked to this account. The
            // negative codes handled below each map to a failure or error message.
            switch(Integer.parseInt(statusCodeString)) {
                case 0:
                    // Only success persists the number, so `savedCardNumber` reflects the new card
                    // the next time this screen opens.
                    AppPreferences.setTarjetaAsociada(AsociarTarjeta.this.getApplicationContext(), this.cardNumber);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_tarjeta_asociada_exitosamente), Toast.LENGTH_LONG).show();
                    AsociarTarjeta.this.finish();
                    return;
                case 1:
                    dialogBuilder.setMessage(getResources().getString(R.string.message_tarjeta_ya_asociada_a_la_cuenta));
                    break;

                case -1:
                    dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_asociacion_fallida));
                    dialogBuilder.setMessage(getResources().getString(R.string.message_tarjeta_de_otra_persona));
                    break;
                case -6:
                    dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_asociacion_fallida));
                    dialogBuilder.setMessage(getResources().getString(R.string.message_tarjeta_inactiva));
                    break;
                case -7:
                    dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_asociacion_fallida));
                    dialogBuilder.setMessage(getResources().getString(R.string.message_numero_tarjeta_incorrecto));
                    break;
                case -10:
                    dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_asociacion_fallida));
                    dialogBuilder.setMessage(getResources().getString(R.string.message_numero_tarjet_inexistente));
                    break;
                case -11:
                    dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    dialogBuilder.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                    break;
                case -8:
                    dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    dialogBuilder.setMessage(getResources().getString(R.string.message_error_8));
                    break;
                case -9:
                    dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    dialogBuilder.setMessage(getResources().getString(R.string.message_error_9));
                    break;
                // An unrecognised status returns without a dialog, so the progress dialog closes
                // and the screen stays open with no message.
                default:
                    return;
            }
            dialogBuilder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            return;
        }

        /**
         * Runs on a worker thread and only stores the service reply; all UI work waits for
         * `onPostExecute`.
         */
        @Override
        protected Void doInBackground(Void... params) {
            this.responseBody = WebServiceClient.associatePhysicalCard(this.codigoPersona, this.cardNumber, AsociarTarjeta.this.getApplicationContext());
            return null;
        }
    }

}
