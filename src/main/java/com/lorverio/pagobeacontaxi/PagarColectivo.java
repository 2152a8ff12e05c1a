/*
 * Charges a bus fare to the user's card. A payment device is chosen in one of two ways: by ranging
 * beacons and keeping the strongest, or by reading a 19-digit QR code. Its state string is read
 * from Firebase Realtime Database and parsed into currentDevice and into the knownDevices entry
 * for that MAC. The pay button checks the fare type against local tariff tables, server time and
 * the last recorded trip, then startPayment hands the charge to PayTask, whose success stores
 * receipt fields and opens FacturaDigital. BalanceTask refreshes the balance, and a payment needs
 * AppActivity.saldoActualizado to be true. A bound MldpBluetoothService scans for a board,
 * connects to it and collects its replies.
 */
package com.lorverio.pagobeacontaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppLogger;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.CuatroCampos;
import com.lorverio.pagobeacontaxi.clases.CuatroEnteros;
import com.lorverio.pagobeacontaxi.clases.DeviceSession;
import com.lorverio.pagobeacontaxi.clases.EstadoActual;
import com.lorverio.pagobeacontaxi.clases.EstadoRegistro;
import com.lorverio.pagobeacontaxi.clases.Opcion;
import com.lorverio.pagobeacontaxi.clases.PersonaDatos;
import com.lorverio.pagobeacontaxi.clases.RegistroCampos;
import com.lorverio.pagobeacontaxi.clases.TresTextos;
import com.lorverio.pagobeacontaxi.database.PersonaDbManager;
import com.lorverio.pagobeacontaxi.database.TarifasDbManager;
import com.lorverio.pagobeacontaxi.servicios.MldpBluetoothService;
import com.lorverio.pagobeacontaxi.tasks.BackgroundTasks.TimeSyncTask;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.instacart.library.truetime.TrueTime;
import com.skyfishjy.library.RippleBackground;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * BeaconConsumer lets BeaconManager.bind(this) in onCreate call back onBeaconServiceConnect, where
 * ranging starts. The static fields below outlive a single instance of the screen, so onCreate
 * resets them each time it opens.
 */
public class PagarColectivo extends AppCompatActivity implements BeaconConsumer {

    private EditText ticketCountInput;
    private TextView deviceIdText;
    private TextView vehicleText;
    private TextView macText;
    private ImageButton payButton;
    private ImageButton blockedPayButton;
    private ImageButton addTicketButton;
    private ImageButton removeTicketButton;
    private Spinner ticketTypeSpinner;
    private TextView totalText;
    /**
     * Static so BalanceTask can write it as PagarColectivo.balanceText. It is assigned in onCreate
     * and shows the same text that AppActivity.saldoMostrado keeps.
     */
    public static TextView balanceText;
    private Button scanQrButton;
    private TextView orText;
    /**
     * Created in onCreate. PayTask replaces it with a shown dialog while a charge runs, and
     * startPayment closes it when the device state is missing.
     */
    private ProgressDialog progressDialog;
    private ProgressBar balanceProgress;
    /**
     * Shown during the QR Firebase read and closed in each branch of that read's callback.
     */
    private ProgressDialog loadingDialog;
    private RippleBackground searchRipple;
    private TextView approachText;
    /**
     * False while payment targets the beacon selection. Once a QR read succeeds it stays true for
     * the rest of this screen. From then on the ranging callback leaves the layout alone, and
     * startPayment and the pay button use currentDevice.
     */
    private boolean qrScanned = false;
    /**
     * Device code from QR digits 12 to 18, the same number used as the Firebase key for the QR
     * read.
     */
    private long qrCode;

    private DatabaseReference databaseRef;
    private FirebaseAuth auth;

    private static FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * Starts with the stored person code and registro 1 from onCreate. Its nombre is overwritten
     * with the selected beacon MAC or the QR device code, and its monto with the selected fare's
     * base charge.
     */
    private static PersonaDatos cardSession;
    /**
     * restored, cardLoaded and pollCount are reset in onCreate each time the screen opens.
     */
    private static boolean restored;
    private static boolean cardLoaded;
    private static int pollCount;
    /**
     * Signal strength of the selected beacon in the latest ranging pass. The baseline -90 is set
     * in onCreate and at the start of each pass, so any candidate above -80 can replace a selected
     * beacon that has stopped appearing.
     */
    private static double selectedRssi = -90.0;
    /**
     * MAC of the selected beacon, empty until the first selection. It is the key for knownDevices
     * lookups and for the Firebase read path, and it is passed to PayTask.
     */
    private static String selectedMac;
    /**
     * Concatenation of every board data payload received. Unlike responseText, it is not cut at
     * any marker.
     */
    private static String responseBuffer;
    /**
     * Server time of the last pay tap. PayTask formats it as the receipt date, so it is set before
     * startPayment runs.
     */
    public static Date paymentDate;

    private BeaconManager beaconManager;
    /**
     * The person's ticket type records from PersonaDbManager, assigned by loadTicketTypes.
     * findTicketType reads the last trip data from here.
     */
    private List<RegistroCampos> cardTypes;
    /**
     * Balance from the last successful BalanceTask answer.
     */
    private double balance;

    private MldpBluetoothService bluetoothService;
    private BluetoothAdapter bluetoothAdapter;
    private long lastScanTime;
    /**
     * Holds the state parsed by the most recent parseDeviceState call, whichever beacon or QR read
     * produced it.
     */
    EstadoRegistro currentDevice = new EstadoRegistro("", null);
    private boolean scanEnabled;
    private String[] fareModes = {"Normal"};
    private int selectedIndex;
    private int attempts;
    /**
     * One entry per beacon MAC selected during this screen, found by getEtiqueta equal to the MAC.
     * The Firebase read for that MAC sets the entry's state.
     */
    private ArrayList<EstadoRegistro> knownDevices;
    private ArrayList<DeviceSession> scannedDevices;
    /**
     * Board link state, set by the constructor, serviceConnection and bleReceiver.
     */
    private ConnectionState connectionState;
    /**
     * Time in milliseconds of the last beacon switch.
     */
    private long lastSelectionTime;
    private boolean networkAvailable;
    /**
     * Board address. Each scan result overwrites it, and the connect call uses the address of the
     * first result whose name matches.
     */
    private String deviceAddress = "00:00:00:00:00:01";
    /**
     * Becomes true at the first matching scan result, so at most one connect is issued while this
     * screen lives.
     */
    private boolean deviceFound = false;
    private int commandCounter = 0;
    private String bleHistory = "";
    /**
     * Board replies not yet consumed. The data handler cuts it after the first confirmation marker
     * it finds.
     */
    private String responseText = "";

    // Registra en el log los dispositivos Bluetooth encontrados y el estado de la busqueda
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        // Only logs discovery results and the start and end of discovery. It changes no field.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices with no name, or with names of four characters or fewer, are not logged.
                if (device.getName() != null && device.getName().length() > 4) {
                    AppLogger.info(getString(R.string.log_tag_pagar_activity), device.getName() + " " + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                AppLogger.info(getString(R.string.log_tag_pagar_activity), getString(R.string.log_msg_busqueda_finalizada));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                AppLogger.info(getString(R.string.log_tag_pagar_activity), getString(R.string.log_msg_busqueda_iniciada));
            }
        }
    };

    /**
     * Bound in onCreate with BIND_AUTO_CREATE and unbound in onDestroy. When the service connects
     * with Bluetooth on, a board scan starts at once. With Bluetooth off, the state is only marked
     * ENABLING and no scan is started here.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((MldpBluetoothService.LocalBinder) service).getService();
            if (bluetoothService.isBluetoothEnabled()) {
                // deviceAddress is replaced by selectedMac only when it differs from the
                // R.string.mac_00 value.
                if (!deviceAddress.equals(getString(R.string.mac_00))) {
                    deviceAddress = selectedMac;
                }
                bluetoothService.startScan();
                connectionState = ConnectionState.SCANNING;
            } else {
                connectionState = ConnectionState.ENABLING;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    // Procesa los eventos del servicio MLDP y acumula las respuestas de la placa
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each board broadcast that bleFilter admits. Scan results can
        // trigger a connect, link events update connectionState, and data events append to
        // responseText and responseBuffer.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.microchip.mldpterminal3.ACTION_BLE_SCAN_RESULT".equals(action)) {
                // The address is taken from every scan result, matching or not, before the name
                // test below.
                deviceAddress = intent.getStringExtra("BLE_SERVICE_DEVICE_ADDRESS");
                String deviceName = intent.getStringExtra("BLE_SERVICE_DEVICE_NAME");
                // Only the first device whose name matches R.string.RN03ED stops the scan.
                // deviceFound keeps later results from calling stopScan again.
                if (deviceName != null && deviceName.length() > 4
                        && deviceName.equals(getString(R.string.RN03ED))
                        && !deviceFound) {
                    deviceFound = true;
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_encontramos_RN03ED));
                    bluetoothService.stopScan();
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_ScanStop));
                    bluetoothService.connect(deviceAddress);
                }
            }
            // Same name match for a classic discovery result, where the address comes from the
            // BluetoothDevice extra instead of a string extra.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getName() != null && device.getName().length() > 4
                        && device.getName().equals(getString(R.string.RN03ED))
                        && !deviceFound) {
                    deviceFound = true;
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_encontramos_RN03ED));
                    deviceAddress = device.getAddress();
                    bluetoothService.stopScan();
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_ScanStop));
                    bluetoothService.connect(deviceAddress);
                }
            }
            // A connect broadcast moves the state to CONNECTING and appends the R.string.connected
            // text to the pending reply text.
            if ("com.microchip.mldpterminal3.ACTION_BLE_CONNECTED".equals(action)) {
                AppLogger.debug(getString(R.string.log_tag_pagar_activity), getString(R.string.log_msg_Received_intent_ACTION_BLE_CONNECTED));
                responseText = responseText + getString(R.string.connected);
                bleHistory = bleHistory + responseText;
                bleHistory = bleHistory + responseText;
                connectionState = ConnectionState.CONNECTING;
            } else if ("com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED".equals(action)) {
                // A disconnect sets DISCONNECTED and appends R.string.disconnected. The
                // board-not-initialised action below sets the same state without appending text.
                AppLogger.debug(getString(R.string.log_tag_pagar_activity), getString(R.string.log_msg_Received_intent_ACTION_BLE_DISCONNECTED));
                connectionState = ConnectionState.DISCONNECTED;
                responseText = responseText + getString(R.string.disconnected);
                bleHistory = bleHistory + responseText;
            } else if ("placa_no_esta_inicializada".equals(action)) {
                AppLogger.debug(getString(R.string.log_tag_pagar_activity), getString(R.string.log_msg_Received_intent_ACTION_BLE_DISCONNECTED));
                connectionState = ConnectionState.DISCONNECTED;
            } else if ("error_envio_comando".equals(action)) {
                // A failed command send is only logged, and the link state does not change.
                AppLogger.error(getString(R.string.log_tag_pagar_activity), getString(R.string.log_msg_PlacaLed_Error_envio_comandos));
            } else if ("com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT".equals(action)) {
                // The enable-Bluetooth request sets CONNECTED and appends R.string.enable_bt to
                // the pending reply text.
                AppLogger.debug(getString(R.string.log_tag_pagar_activity), getString(R.string.log_msg_Received_intent_ACTION_BLE_REQ_ENABLE_BT));
                connectionState = ConnectionState.CONNECTED;
                responseText = responseText + getString(R.string.enable_bt);
                bleHistory = bleHistory + responseText;
            } else if ("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED".equals(action)) {
                AppLogger.debug(getString(R.string.log_tag_pagar_activity), getString(R.string.log_msg_Received_intent_ACTION_BLE_DATA_RECEIVED));
                // The board payload arrives under the RESPUESTA_PLACA_BT extra and is appended
                // before any cut, so a marker split across two broadcasts can still be found.
                String received = intent.getStringExtra("RESPUESTA_PLACA_BT");
                responseText = responseText + received;
                bleHistory = bleHistory + responseText;
                // Descarto lo recibido hasta la marca de confirmacion
                int ackIndex = responseText.indexOf("ACK_");
                // Markers are tried in order: ACK_, then @<0#, then A<K_}, and only the first one
                // found is used. For ACK_, six characters from its start are dropped, but only
                // once at least six are present. With responseText equal to ACK_01DATA, the index
                // is 0, the length 10 and the result DATA. A lone ACK_0 is kept until more data
                // arrives.
                if (ackIndex > -1) {
                    if (responseText.length() - ackIndex > 5) {
                        responseText = responseText.substring(ackIndex + 6);
                    }
                } else {
                    // The @<0# marker is dropped together with everything before it, cutting four
                    // characters past its start.
                    int startIndex = responseText.indexOf("@<0#");
                    if (startIndex > -1) {
                        responseText = responseText.substring(startIndex + 4);
                    } else {
                        // The A<K_} marker is dropped the same way, cutting five characters past
                        // its start.
                        int altAckIndex = responseText.indexOf("A<K_}");
                        if (altAckIndex > -1) {
                            responseText = responseText.substring(altAckIndex + 5);
                        }
                    }
                }
                // responseBuffer starts null, so the first payload is stored as it is instead of
                // being appended to the text null.
                responseBuffer = responseBuffer != null ? responseBuffer + received : received;
                AppLogger.error(getString(R.string.log_tag_pagar_activity), responseBuffer + " ");
            }
        }
    };

    /**
     * Sets starting values before onCreate runs. getDefaultAdapter returns null on a device with
     * no Bluetooth adapter.
     */
    public PagarColectivo() {

        this.scanEnabled = false;
        this.selectedIndex = -1;
        this.attempts = 0;
        this.scannedDevices = null;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        this.connectionState = ConnectionState.STARTING;
        this.lastSelectionTime = 0L;
        this.lastScanTime = 0L;

    }

    /**
     * Starts a payment transaction using the device of the current selection and the given fare values.
     *
     * @param balance        the current card balance
     * @param maxCharge      the maximum charge of the ticket type
     * @param fareAmount     the computed fare amount
     * @param ticketCount    the number of uses of the ticket type
     * @param dateTime       the formatted date and time string for the payment
     * @param baseAmount     the base ticket amount before discounts
     * @param discountPct    the applied transfer discount percentage
     * @param fareTypeCode   the ticket type code selected
     * @param transferUses   the number of transfers used on the date
     */
    private void startPayment(double balance, double maxCharge, double fareAmount, int ticketCount, String dateTime, double baseAmount, double discountPct, String fareTypeCode, int transferUses) {
        // The person code comes from AppPreferences, while the device codes come from the state
        // chosen below.
        int personCode = AppPreferences.getCodigoPersona(this.getApplicationContext());
        RegistroCampos selectedFareCard = new RegistroCampos();

        // DecimalFormat follows the default locale, so the formatted balance and fare can carry a
        // comma decimal. The fare is converted to a dot below, and PayTask converts the balance
        // before parsing it.
        DecimalFormat fmt = new DecimalFormat("#0.00");
        double originalAmount = baseAmount;
        // baseAmount is the fare before discount and discountPct the transfer percentage. With
        // baseAmount 10, discountPct 50 and balance 20, netAmount is 5 and the projected balance
        // is 15, formatted as 15.00 or 15,00 depending on locale.
        double netAmount = baseAmount - (baseAmount * discountPct / 100.0);
        // From here on, baseAmount holds the projected balance after the charge, not the base
        // fare.
        baseAmount = balance - netAmount;
        if (discountPct == 0.0) {
            netAmount = originalAmount;
        }
        String balanceAfterStr = fmt.format(baseAmount);

        // deviceKnown records whether a device was found. The state itself is checked again below,
        // before anything is sent.
        EstadoActual deviceState = null;
        boolean deviceKnown = false;

        // A beacon selection looks up the device state by selectedMac in knownDevices. A QR
        // selection uses currentDevice directly. A MAC with no entry leaves deviceState null and
        // ends in the error toast below.
        if (!this.qrScanned) {
            // knownDevice returns the first entry labelled with the selected MAC.
            EstadoRegistro entry = knownDevice(selectedMac);
            if (entry != null) {
                deviceState = entry.getEstadoActual();
                deviceKnown = true;
            }
        } else {
            deviceState = this.currentDevice.getEstadoActual();
            deviceKnown = true;
        }

        // The driver, vehicle and service codes of the chosen device are saved in AppPreferences
        // before the charge is sent.
        if (deviceKnown) {
            AppPreferences.setCodigoChofer(this.getApplicationContext(), deviceState.getCodigoChofer());
            AppPreferences.setCodigoVehiculo(this.getApplicationContext(), deviceState.getCodigoVehiculo());
            AppPreferences.setCodigoServicioGenerado(this.getApplicationContext(), deviceState.getCodigoServicioGenerado());
        }
        // The record carries the fare code, use count, charged amount with a dot decimal, company
        // code, flag code, date and time, and transfers used that day. The pay handler reads these
        // same fields back through findTicketType as the last trip, and PayTask saves the record
        // with PersonaDbManager.updateTipoTarjetaPersona after a successful charge.
        if (deviceState != null) {
            selectedFareCard.setCampoUno(fareTypeCode);
            selectedFareCard.setCampoDos(String.valueOf(ticketCount));
            selectedFareCard.setCampoCinco(String.valueOf(deviceState.getCodigoBandera()));
            selectedFareCard.setCampoCuatro(String.valueOf(deviceState.getCodigoEmpresa()));
            selectedFareCard.setCampoSeis(dateTime);
            selectedFareCard.setCampoTres(fmt.format(fareAmount).replace(",", "."));
            selectedFareCard.setCampoOcho(String.valueOf(transferUses));
            // netAmount goes to PayTask as the charged amount, and balanceAfterStr as the new
            // balance shown on the receipt.
            PayTask payTask = new PayTask(personCode, deviceState.getCodigoDispositivo(), Integer.parseInt(fareTypeCode), netAmount, balanceAfterStr, deviceState, selectedMac, selectedFareCard);
            payTask.execute();
        } else {
            // Without a device state, no charge is sent: any progress dialog is closed and the
            // user is asked to try again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_error_intente_nuevamente), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Finds a ticket type from the current card's ticket types list and returns it as a RegistroCampos.
     *
     * @param ticketTypeCode the ticket type code to search for
     * @return the matching RegistroCampos, or an empty RegistroCampos if not found
     */
    private RegistroCampos findTicketType(int ticketTypeCode) {
        // A code with no matching record returns a fresh RegistroCampos with none of the fields
        // below set.
        RegistroCampos result = new RegistroCampos();
        for (int i = 0; i < this.cardTypes.size(); i++) {
            // Each campoUno is parsed as an int, so a non-numeric code throws
            // NumberFormatException. The first matching record wins.
            if (Integer.parseInt(this.cardTypes.get(i).getCampoUno()) == ticketTypeCode) {
                result.setCampoUno(String.valueOf(ticketTypeCode));
                result.setCampoTres(this.cardTypes.get(i).getCampoTres());
                result.setCampoSeis(this.cardTypes.get(i).getCampoSeis());
                result.setCampoCuatro(this.cardTypes.get(i).getCampoCuatro());
                result.setCampoCinco(this.cardTypes.get(i).getCampoCinco());
                result.setCampoDos(this.cardTypes.get(i).getCampoDos());
                result.setCampoSiete(this.cardTypes.get(i).getCampoSiete());
                result.setCampoOcho(this.cardTypes.get(i).getCampoOcho());
                break;
            }
        }
        return result;
    }

    /**
     * Checks whether the device currently has an active network connection.
     *
     * @return true if connected to a network, false otherwise
     */
    private boolean isOnline() {
        // getActiveNetworkInfo returns null when there is no default network, which counts here as
        // offline.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Loads available ticket types from the local database and populates the ticket type spinner.
     * Requires both tariff and user data to be present.
     */
    private void loadTicketTypes() {
        // Both lists come from local databases. Null from either means the data is missing, which
        // is handled apart from an empty list.
        List<Opcion> allTicketTypes = TarifasDbManager.getTiposTarjeta(this.getApplicationContext());
        List<RegistroCampos> cardTicketTypes = PersonaDbManager.getTiposTarjetaPersona(this.getApplicationContext());
        List<Opcion> filteredTicketTypes = new ArrayList<>();

        // A missing list clears its own updated flag in AppPreferences. The non-cancelable dialog
        // then sends the user to MainActivity in a new, cleared task.
        if (allTicketTypes == null || cardTicketTypes == null) {
            if (allTicketTypes == null) {
                AppPreferences.setTarifasDbActualizada(this.getApplicationContext(), false);
            }
            if (cardTicketTypes == null) {
                AppPreferences.setDatosUsuarioActualizados(this.getApplicationContext(), false);
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            dialogBuilder.setMessage(getResources().getString(R.string.message_actualizar_datos));
            dialogBuilder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                }
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.create();
            dialogBuilder.show();
            return;
        }

        // An existing but empty list means the person has no ticket types, so the dialog only
        // closes this screen.
        if (cardTicketTypes.size() == 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            dialogBuilder.setMessage(getResources().getString(R.string.no_existe_tipo_tarjeta));
            dialogBuilder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialogBuilder.setCancelable(false);
            dialogBuilder.create();
            dialogBuilder.show();
            return;
        }

        // Keeps each tariff type whose code equals the campoUno of some person record, in tariff
        // order. The break adds it only once even when several records match. For example, tariff
        // codes 1, 2, 3 and person codes 3, 1 give spinner entries 1 and 3.
        for (int i = 0; i < allTicketTypes.size(); i++) {
            for (int j = 0; j < cardTicketTypes.size(); j++) {
                if (allTicketTypes.get(i).getCodigoRegistro() == Integer.parseInt(cardTicketTypes.get(j).getCampoUno())) {
                    filteredTicketTypes.add(allTicketTypes.get(i));
                    break;
                }
            }
        }
        // cardTypes is replaced only when both lists exist and the person has at least one type.
        this.cardTypes = cardTicketTypes;

        ArrayAdapter<Opcion> adapter = new ArrayAdapter<Opcion>(this, R.layout.spinner_tipos_documento_enabled, filteredTicketTypes);
        adapter.setDropDownViewResource(R.layout.spinner_tipos_documento_enabled);
        this.ticketTypeSpinner.setAdapter(adapter);
    }

    /** The first knownDevices entry for the beacon MAC, or null when it has none. */
    private EstadoRegistro knownDevice(String mac) {
        // Linear search by label. knownDevices is created in onCreate after the offline check.
        for (EstadoRegistro entry : this.knownDevices) {
            if (entry.getEtiqueta().equals(mac)) {
                return entry;
            }
        }
        return null;
    }

    /** The ticket count typed in, where an empty field counts as 1. */
    private int enteredTicketCount() {
        String count = ticketCountInput.getText().toString();
        // An empty field counts as 1. Any other text must be an integer, or Integer.parseInt
        // throws NumberFormatException.
        return count.equals("") ? 1 : Integer.parseInt(count);
    }

    /**
     * Parses the raw device state string received from the server into an EstadoActual object
     * and stores it in the current device.
     *
     * @param deviceStateRaw the pipe-delimited state string from the server
     */
    private void parseDeviceState(String deviceStateRaw) {
        // Expects at least 22 pipe-separated fields. String.split drops trailing empty fields, so
        // a state with fewer fields, or with an empty last field, throws
        // ArrayIndexOutOfBoundsException. A non-numeric value in an integer field throws
        // NumberFormatException.
        String[] parts = deviceStateRaw.split("\\|");
        EstadoActual deviceState = new EstadoActual();
        // Fields 0 to 10 are integer codes, 11 to 18 are text, 19 and 20 are the coordinates, and
        // 21 is the codigoBandera integer that startPayment and the transfer lookup use.
        deviceState.setCodigoDispositivo(Integer.parseInt(parts[0]));
        deviceState.setCodigoEntidad(Integer.parseInt(parts[1]));
        deviceState.setCodigoEmpresa(Integer.parseInt(parts[2]));
        deviceState.setCodigoChofer(Integer.parseInt(parts[3]));
        deviceState.setCodigoVehiculo(Integer.parseInt(parts[4]));
        deviceState.setCodigoEquipo(Integer.parseInt(parts[5]));
        deviceState.setCodigoLineaGenerada(Integer.parseInt(parts[6]));
        deviceState.setCodigoHorarioGenerado(Integer.parseInt(parts[7]));
        deviceState.setCodigoServicioGenerado(Integer.parseInt(parts[8]));
        deviceState.setCodigoBanderaGenerada(Integer.parseInt(parts[9]));
        deviceState.setCodigoMediaVueltaGeneradaTeorica(Integer.parseInt(parts[10]));
        deviceState.setAbreviaturaBandera(parts[11]);
        deviceState.setAbreviaturaLinea(parts[12]);
        deviceState.setAbreviaturaServicio(parts[13]);
        deviceState.setIdentificadorChofer(parts[14]);
        deviceState.setIdentificadorVehiculo(parts[15]);
        deviceState.setIdentificadorDispositivo(parts[16]);
        deviceState.setFechaHoraGPS(parts[17]);
        deviceState.setFechaHoraUTC(parts[18]);
        // Coordinates may use a comma decimal, which Double.parseDouble rejects, so commas become
        // dots first.
        deviceState.setLatitud(Double.parseDouble(parts[19].replaceAll(",", ".")));
        deviceState.setLongitud(Double.parseDouble(parts[20].replaceAll(",", ".")));
        deviceState.setCodigoBandera(Integer.parseInt(parts[21]));
        if (!deviceState.equals("")) {
            this.currentDevice.setEstadoActual(deviceState);
        }
    }

    /**
     * Launches the QR scanner using the Zxing barcode integration library.
     */
    public void startQrScan() {
        // The scan result comes back through onActivityResult, where
        // IntentIntegrator.parseActivityResult extracts it.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(getResources().getString(R.string.prompt_escanear_qr_colectivo));
        integrator.setCameraId(0);
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        // CaptureActivityPortrait is used as the scanning screen.
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Called by BeaconManager once the bind in onCreate connects. It installs the range notifier
     * that picks the payment beacon, starts ranging for every beacon, and adds a monitor notifier
     * that only logs. The ranging callback touches views only through runOnUiThread, while the
     * Firebase callback inside it runs on the main thread and updates views directly.
     */
    @Override
    public void onBeaconServiceConnect() {
        this.beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                // firstDevice means no beacon has passed the -80 filter yet in this pass. bestMac
                // stays empty if none does, and then nothing below changes.
                boolean firstDevice = true;
                String bestMac = "";
                double bestDistance = 0.0;
                double strongestRssi = 0.0;
                // The selected beacon's stored signal is its reading in this pass, or -90 as in
                // onCreate when the pass misses it, so an old strong reading never blocks a switch.
                selectedRssi = -90.0;
                for (Beacon nextBeacon : collection) {
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_mac_dddd) + nextBeacon.getBluetoothAddress()
                            + getString(R.string.log_msg_distancia_dddd) + nextBeacon.getDistance() + " RSSI: " + nextBeacon.getRssi());
                    double distance = nextBeacon.getDistance();
                    float beaconRSSI = nextBeacon.getRssi();
                    if (nextBeacon.getBluetoothAddress().equals(selectedMac)) {
                        selectedRssi = beaconRSSI;
                    }
                    // Only readings above -80 are candidates. The strongest wins, and on a tie the
                    // earlier one is kept. With readings -85, -75 and -70, the -85 beacon is
                    // skipped, -75 becomes the first candidate and -70 replaces it.
                    if (beaconRSSI > -80.0F) {
                        if (firstDevice) {
                            firstDevice = false;
                            bestMac = nextBeacon.getBluetoothAddress();
                            strongestRssi = nextBeacon.getRssi();
                            bestDistance = distance;
                        } else if (beaconRSSI > strongestRssi) {
                            bestMac = nextBeacon.getBluetoothAddress();
                            strongestRssi = nextBeacon.getRssi();
                            bestDistance = distance;
                        }
                    }
                }
                AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_me_quedo_con_mac) + getString(R.string.log_msg_distancia) + bestDistance + getString(R.string.log_msg_rssi) + strongestRssi);
                // A different beacon replaces the selected one only when its RSSI beats the stored
                // selectedRssi, the selected beacon's reading in this pass. For example, with the
                // selected beacon now at -70, a new one at -65 takes over, and one that has
                // stopped appearing leaves -90 to beat.
                if (!bestMac.equals("") && !selectedMac.equals(bestMac) && selectedRssi < strongestRssi) {
                    // The switch stores the new MAC and signal, labels cardSession with the MAC
                    // and records the time. It then updates the screen from any state already
                    // known for that MAC.
                    selectedMac = bestMac;
                    selectedRssi = strongestRssi;
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_mac) + bestMac + getString(R.string.log_msg_distancia) + bestDistance + getString(R.string.log_msg_rssi) + strongestRssi);
                    cardSession.setNombre(bestMac);
                    lastSelectionTime = System.currentTimeMillis();
                    boolean updateExisting = false;
                    // A known MAC with state shows its device and vehicle at once. A known MAC
                    // without state clears the texts, restarts the ripple and hides the pay
                    // button. In QR mode the loop only marks the MAC as known.
                    for (EstadoRegistro entry : knownDevices) {
                        if (entry.getEtiqueta().equals(bestMac)) {
                            updateExisting = true;
                            if (!qrScanned) {
                                if (entry.getEstadoActual() != null) {
                                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_update) + entry.getEtiqueta());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            searchRipple.stopRippleAnimation();
                                            payButton.setVisibility(View.VISIBLE);
                                            blockedPayButton.setVisibility(View.GONE);
                                            // The texts are selected two seconds after being
                                            // filled, the same delay used in the Firebase and QR
                                            // paths.
                                            deviceIdText.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    deviceIdText.setSelected(true);
                                                }
                                            }, 2000);
                                            vehicleText.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    vehicleText.setSelected(true);
                                                }
                                            }, 2000);
                                            macText.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    macText.setSelected(true);
                                                }
                                            }, 2000);
                                            macText.setText(selectedMac);
                                            deviceIdText.setText(entry.getEstadoActual().getIdentificadorDispositivo());
                                            vehicleText.setText(entry.getEstadoActual().getIdentificadorVehiculo());
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            vehicleText.setText("");
                                            deviceIdText.setText("");
                                            macText.setText("");
                                            vehicleText.setSelected(false);
                                            deviceIdText.setSelected(false);
                                            macText.setSelected(false);
                                            searchRipple.startRippleAnimation();
                                            payButton.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                            break;
                        }
                    }
                    // A MAC seen for the first time gets its own entry, and the pay button stays
                    // hidden until the Firebase read below sets that entry's state. In QR mode no
                    // entry is added.
                    if (!updateExisting && !qrScanned) {
                        knownDevices.add(new EstadoRegistro(selectedMac));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vehicleText.setText("");
                                deviceIdText.setText("");
                                macText.setText("");
                                vehicleText.setSelected(false);
                                deviceIdText.setSelected(false);
                                macText.setSelected(false);
                                searchRipple.startRippleAnimation();
                                payButton.setVisibility(View.GONE);
                            }
                        });
                    }
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_lanzo_listener_mac) + selectedMac + getString(R.string.log_msg_distancia) + bestDistance + getString(R.string.log_msg_rssi) + strongestRssi);
                    // One single read per selection change, keyed by MAC. parseDeviceState
                    // overwrites currentDevice with whatever MAC answers. A cancelled read leaves
                    // the entry without state, and the pay button stays hidden until another
                    // selection triggers a new read.
                    databaseRef.child("virtualcard").child("EstadosActualesNuevoEsquema").child(selectedMac).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A missing snapshot changes nothing, so the pay button stays hidden
                            // for that MAC.
                            if (dataSnapshot.exists()) {
                                String mac = dataSnapshot.getKey();
                                String estado = dataSnapshot.getValue(String.class);
                                parseDeviceState(estado);
                                // Each entry labelled with the answering MAC gets the parsed
                                // state, which startPayment and the pay button later look up by
                                // MAC.
                                for (EstadoRegistro device : knownDevices) {
                                    if (device.getEtiqueta().equals(mac)) {
                                        device.setEstadoActual(currentDevice.getEstadoActual());
                                        AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_update_estado) + mac);
                                    }
                                }
                                // The layout is filled only when the answer is still for the
                                // current selection. A late answer for a beacon already replaced
                                // only updates its entry.
                                if (selectedMac.equals(mac) && !qrScanned) {
                                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_update_campo_layout) + mac);
                                    searchRipple.stopRippleAnimation();
                                    approachText.setVisibility(View.GONE);
                                    payButton.setVisibility(View.VISIBLE);
                                    blockedPayButton.setVisibility(View.GONE);
                                    deviceIdText.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            deviceIdText.setSelected(true);
                                        }
                                    }, 2000);
                                    vehicleText.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            vehicleText.setSelected(true);
                                        }
                                    }, 2000);
                                    macText.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            macText.setSelected(true);
                                        }
                                    }, 2000);
                                    macText.setText(selectedMac);
                                    deviceIdText.setText(currentDevice.getEstadoActual().getIdentificadorDispositivo());
                                    vehicleText.setText(currentDevice.getEstadoActual().getIdentificadorVehiculo());
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Returning skips the signal refresh below, since selectedRssi was just set to
                    // the new beacon's reading.
                    return;
                }
                // When the selected beacon is still the strongest candidate, its stored signal
                // becomes that reading.
                if (!bestMac.equals("") && selectedMac.equals(bestMac)) {
                    selectedRssi = strongestRssi;
                }
            }
        });

        try {
            // A Region with all identifiers null matches every beacon the registered parsers
            // recognise.
            this.beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            AppLogger.error(getString(R.string.log_tag_excepcion), e.toString());
        }
        // This notifier only logs. This method starts ranging, not monitoring.
        this.beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                AppLogger.info(getString(R.string.log_tag_desc), getString(R.string.log_msg_nuevo_beacon_encontrado));
            }

            @Override
            public void didExitRegion(Region region) {
                AppLogger.info(getString(R.string.log_tag_desc), getString(R.string.log_msg_beacon_desconectado));
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {

            }
        });
    }

    /**
     * Returns the current TrueTime date converted to the time zone from Firebase remote config,
     * or starts a TimeSyncTask if TrueTime is not initialized.
     *
     * @param context Android context required for TimeSyncTask fallback
     * @return the current server Date, or null if not available or on error
     */
    public Date getServerTime(Context context) {
        // Returns null while TrueTime is not initialised; a TimeSyncTask is started in that case.
        // The pay handler then shows an error toast, and a later tap can succeed once the sync is
        // done.
        Date serverDate = null;
        try {
            if (TrueTime.isInitialized()) {
                Date trueDate = TrueTime.now();
                String defaultTimeZoneID = Calendar.getInstance().getTimeZone().getID();
                // The result is shifted so that formatting it in the device zone shows the wall
                // clock of ID_TIME_ZONE. With the device at UTC-3, the server zone at UTC and a
                // true instant of 12:00 UTC, subtracting the -3 hour offset gives 15:00 UTC.
                // Adding 0 keeps it there, and formatting at UTC-3 then shows 12:00, the server
                // wall clock.
                Date trueDateUTC = new Date(trueDate.getTime() -
                        TimeZone.getTimeZone(defaultTimeZoneID).getOffset(trueDate.getTime()));
                // ID_TIME_ZONE comes from Firebase Remote Config. TimeZone.getTimeZone falls back
                // to GMT for an ID it does not know.
                String serverTimeZone = FirebaseRemoteConfig.getInstance().getString("ID_TIME_ZONE");
                serverDate = new Date(trueDateUTC.getTime() +
                        TimeZone.getTimeZone(serverTimeZone).getOffset(trueDateUTC.getTime()));
            } else {
                // The sync runs in the background, so this call still returns null.
                TimeSyncTask timeSyncTask = new TimeSyncTask(context);
                timeSyncTask.execute();
            }
        } catch (Exception e) {
            // Any exception is printed and null is returned, which the caller handles like an
            // uninitialised TrueTime.
            e.printStackTrace();
            return null;
        }
        return serverDate;
    }

    /**
     * Handles the QR scan result. Validates the scanned QR code against the expected collector code,
     * reads the device state from Firebase, and updates the UI accordingly.
     *
     * @param requestCode the integer request code which originated the incoming result
     * @param resultCode  the integer result code returned by the child activity
     * @param data        any additional data from the child activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to super. A cancelled scan gives null contents and is ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String contents = result.getContents();
            if (contents != null) {
                // The QR must be exactly 19 digits. Characters 0–4 are the collector code
                // compared with WebServiceClient.getCollectorCode(), characters 5–11 the vehicle
                // segment, and characters 12–18 the device code. Any other text is an invalid QR.
                if (contents.length() == 19 && contents.matches("\\d+")) {
                    String ente = WebServiceClient.getCollectorCode();
                    int myEnte = Integer.parseInt(ente);
                    // Both codes compare as integers, so leading zeros do not matter: QR digits
                    // 00123 match a collector code of 123.
                    int qrEnte = Integer.parseInt(contents.substring(0, 5));
                    if (qrEnte == myEnte) {
                        // Muestro ProgressDialog
                        this.loadingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.progress_cargando), true, false);
                        // A matching collector code stops beacon ranging for the rest of this
                        // screen, so no beacon switch can change the layout while the QR device is
                        // in use.
                        this.beaconManager.removeAllRangeNotifiers();
                        this.beaconManager.unbind(this);

                        this.searchRipple.stopRippleAnimation();
                        // The beacon search views are hidden and old device texts are cleared
                        // before the QR read starts.
                        this.scanQrButton.setVisibility(View.GONE);
                        this.approachText.setVisibility(View.GONE);
                        this.blockedPayButton.setVisibility(View.GONE);
                        this.orText.setVisibility(View.GONE);
                        this.deviceIdText.setText("");
                        this.vehicleText.setText("");
                        this.macText.setText("");

                        // El segmento del vehiculo debe ser numerico
                        Integer.parseInt(contents.substring(5, 12));
                        // The last seven digits become the device code, and its decimal string
                        // without leading zeros is the Firebase key: digits 0001234 read the node
                        // 1234.
                        int deviceCode = Integer.parseInt(contents.substring(12));
                        this.qrCode = deviceCode;

                        String qrDeviceNumber = String.valueOf(deviceCode);
                        // The QR read uses the same Firebase node as the beacon reads, keyed by
                        // device code instead of MAC.
                        this.databaseRef.child("virtualcard").child("EstadosActualesNuevoEsquema").child(qrDeviceNumber).addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                                // Oculto ProgressDialog
                                loadingDialog.dismiss();

                                // Muestro dialogo Error al obtener datos de DB
                                AlertDialog.Builder dialogo = new AlertDialog.Builder(PagarColectivo.this);
                                // A cancelled read shows a non-cancelable error and then closes
                                // the screen.
                                dialogo.setCancelable(false);
                                dialogo.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                dialogo.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                dialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        finish();

                                    }
                                });
                                dialogo.create();
                                dialogo.show();

                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (dataSnapshot.exists()) {

                                    // The state string goes through parseDeviceState into
                                    // currentDevice. No knownDevices entry is touched.
                                    String estado = dataSnapshot.getValue(String.class);

                                    parseDeviceState(estado);

                                    // cardSession is labelled with the device code instead of a
                                    // MAC.
                                    cardSession.setNombre(String.valueOf(currentDevice.getEstadoActual().getCodigoDispositivo()));

                                    // qrScanned is set only after the device state exists in
                                    // Firebase. From then on startPayment uses currentDevice
                                    // instead of searching knownDevices.
                                    qrScanned = true;

                                    // Only the pay button needs showing, because the blocked
                                    // button and the ripple were already hidden.
                                    payButton.setVisibility(View.VISIBLE);
                                    deviceIdText.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            deviceIdText.setSelected(true);
                                        }
                                    }, 2000);
                                    vehicleText.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            vehicleText.setSelected(true);
                                        }
                                    }, 2000);
                                    macText.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            macText.setSelected(true);
                                        }
                                    }, 2000);

                                    loadingDialog.dismiss();
                                    deviceIdText.setText(currentDevice.getEstadoActual().getIdentificadorDispositivo());
                                    vehicleText.setText(currentDevice.getEstadoActual().getIdentificadorVehiculo());

                                } else {

                                    // Oculto ProgressDialog
                                    loadingDialog.dismiss();

                                    // Muestro dialogo de dispositivo inexistente
                                    AlertDialog.Builder dialogo = new AlertDialog.Builder(PagarColectivo.this);
                                    // A device code with no node in Firebase also closes the
                                    // screen after the dialog.
                                    dialogo.setCancelable(false);
                                    dialogo.setTitle("Error");
                                    dialogo.setMessage("Dispositivo inexistente.");
                                    dialogo.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            finish();

                                        }
                                    });
                                    dialogo.create();
                                    dialogo.show();

                                }
                            }
                        });
                    } else {
                        // A foreign collector code only shows a toast. Ranging and the layout are
                        // left as they were.
                        Toast.makeText(this, "Ente recaudador no válido", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A wrong length or any non-digit character leads to this toast.
                    Toast.makeText(this, "QR no válido.", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar and views. Then, only when online, it binds the board service,
        // registers receivers, resets shared state, starts beacon ranging if enabled, loads fare
        // types and wires every button.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagar_colectivo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarPagarColectivo));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The soft keyboard starts hidden even though the ticket count field is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.ticketCountInput = findViewById(R.id.et_cantidad_boletos);
        balanceText = findViewById(R.id.activity_pagar_tv_saldo);
        this.deviceIdText = findViewById(R.id.activity_pagar_tv_dispositivo);
        this.vehicleText = findViewById(R.id.activity_pagar_tv_punto_de_recaudacion);
        this.payButton = findViewById(R.id.activity_pagar_btn_pagar);
        this.blockedPayButton = findViewById(R.id.activity_pagar_btn_pagar_bloqueado);
        this.addTicketButton = findViewById(R.id.btn_agregar_boleto);
        this.removeTicketButton = findViewById(R.id.btn_quitar_boleto);
        this.searchRipple = findViewById(R.id.activity_pagar_buscando_dispositivo);
        this.macText = findViewById(R.id.activity_pagar_tv_mac);
        this.balanceProgress = findViewById(R.id.activity_pagar_pbCargandoSaldo);
        this.ticketTypeSpinner = findViewById(R.id.spinner_tipoboleto);
        this.totalText = findViewById(R.id.tv_total_boletos);
        this.scanQrButton = findViewById(R.id.activity_pagar_colectivo_btn_escanear_qr);
        this.orText = findViewById(R.id.activity_pagar_colectivo_tv_o);
        this.approachText = findViewById(R.id.tv_acerquese_a_dispositivo);

        // When offline, only the dialog is shown and all setup below is skipped. networkAvailable
        // stays false, so onResume skips the balance request and onDestroy skips teardown.
        if (!this.isOnline()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            builder.setMessage(getResources().getString(R.string.message_sin_conexion));
            builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.create();
            builder.show();

        } else {

            // Gates the balance fetch in onResume and the beacon and board teardown in onDestroy.
            this.networkAvailable = true;

            // Enlace con la placa validadora: el servicio MLDP y sus avisos, mientras exista la pantalla
            bindService(new Intent(this, MldpBluetoothService.class), this.serviceConnection, BIND_AUTO_CREATE);
            // Only these five board actions reach bleReceiver.
            IntentFilter bleFilter = new IntentFilter("com.microchip.mldpterminal3.ACTION_BLE_SCAN_RESULT");
            bleFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_CONNECTED");
            bleFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED");
            bleFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT");
            bleFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED");
            registerReceiver(this.bleReceiver, bleFilter);
            IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // discoveryReceiver gets classic Bluetooth discovery results and the start and end of
            // discovery.
            registerReceiver(this.discoveryReceiver, discoveryFilter);

            this.auth = FirebaseAuth.getInstance();
            this.databaseRef = FirebaseDatabase.getInstance().getReference();

            // These statics keep values from any earlier instance, so they are reset before
            // ranging can start.
            selectedMac = "";
            selectedRssi = -90.0;
            this.progressDialog = new ProgressDialog(this);
            this.scannedDevices = new ArrayList<DeviceSession>();

            int ticketUserCode = AppPreferences.getCodigoPersona(this.getApplicationContext());
            this.knownDevices = new ArrayList<EstadoRegistro>();
            // A new cardSession with the stored person code and registro 1 replaces any earlier
            // one.
            cardSession = new PersonaDatos();
            cardSession.setCodigoPersona(ticketUserCode);
            cardSession.setCodigoRegistro(1);

            cardLoaded = false;
            restored = false;
            pollCount = 0;
            this.cardTypes = new ArrayList<RegistroCampos>();
            this.loadingDialog = new ProgressDialog(this);

            // Usar o no beacons segun la preferencia guardada
            this.beaconManager = BeaconManager.getInstanceForApplication(this);
            // Two beacon layouts are registered so that ranging reports beacons of either format.
            this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
            this.beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
            // With beacons off, the approach hint and the or label are hidden and BeaconManager is
            // not bound, so the pay button can only appear after a QR read.
            if (!AppPreferences.isUsaBeacon(this.getApplicationContext())) {
                this.approachText.setVisibility(View.GONE);
                this.orText.setVisibility(View.GONE);
            } else {

                // bind is skipped when this consumer is already bound.
                if (!this.beaconManager.isBound(this)) {
                    this.beaconManager.bind(this);
                }
                this.searchRipple.startRippleAnimation();

            }

            // Can show a dialog that leaves this screen when tariff or person data are missing or
            // empty.
            this.loadTicketTypes();

            // Starting the time sync here gives getServerTime a chance to be initialised by the
            // first pay tap.
            if (!TrueTime.isInitialized()) {
                TimeSyncTask timeSyncTask = new TimeSyncTask(this.getApplicationContext());
                timeSyncTask.execute();
            }

            // The pay tap checks the selected fare type and calls startPayment only if every check
            // passes. Each failed check shows a toast or dialog and returns without a charge. Any
            // exception from parsing dates, numbers or the shown balance ends in the generic error
            // toast at the end.
            this.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        SimpleDateFormat df_fecha = new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat df_mes_anio = new SimpleDateFormat("MM/yyyy");
                        SimpleDateFormat df_hora = new SimpleDateFormat("HH:mm:ss");
                        SimpleDateFormat df_fechahora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                        // Busco la fecha y hora del servidor
                        Date fechaActual = getServerTime(getApplicationContext());
                        // For a QR device, the state used is currentDevice.
                        EstadoActual estadoActual = currentDevice.getEstadoActual();
                        // A beacon selection is priced for its own device, the one startPayment
                        // charges. The last database read may have answered for another beacon.
                        EstadoRegistro selectedEntry = qrScanned ? null : knownDevice(selectedMac);
                        if (selectedEntry != null) {
                            estadoActual = selectedEntry.getEstadoActual();
                        }

                        if (fechaActual == null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_recuperar_datos), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Asigno la fecha y hora actual
                        paymentDate = fechaActual;

                        // The day of week, date and time select the fare type's usage rule, the
                        // transfer calendar entry and, below, the holiday entry.
                        int diaSemana = AppActivity.obtenerDiaSemana(fechaActual);
                        Opcion tipoTarjetaViaje = (Opcion) ticketTypeSpinner.getSelectedItem();
                        CuatroCampos diaUso = TarifasDbManager.getDiasUsoTipoTarjeta(getApplicationContext(), String.valueOf(tipoTarjetaViaje.getCodigoRegistro()), diaSemana, df_hora.format(fechaActual));
                        TresTextos calendarioTrasbordo = TarifasDbManager.getCalendarioTrasbordo(getApplicationContext(), df_fecha.format(fechaActual), df_hora.format(fechaActual));
                        RegistroCampos tipoTarjetaPersona = findTicketType(tipoTarjetaViaje.getCodigoRegistro());
                        // campoSeis holds the last trip as dd/MM/yyyy HH:mm:ss, the format
                        // startPayment stores. Without a space, the second index throws and ends
                        // in the catch.
                        String[] fecha_hora_ultimoViaje = tipoTarjetaPersona.getCampoSeis().split(" ");
                        String fecha_ultimoViaje = fecha_hora_ultimoViaje[0];
                        String hora_ultimoViaje = fecha_hora_ultimoViaje[1];
                        // The transfer rule is looked up from the company and flag of the last
                        // trip, stored in campoCuatro and campoCinco by startPayment, to those of
                        // the device being paid.
                        CuatroEnteros tarifaTrasbordo = TarifasDbManager.getTrasbordo(getApplicationContext(), Integer.parseInt(tipoTarjetaPersona.getCampoCuatro()), Integer.parseInt(tipoTarjetaPersona.getCampoCinco()), estadoActual.getCodigoEmpresa(), estadoActual.getCodigoBandera());
                        String saldo_str = AppActivity.saldoMostrado;
                        // AppActivity.saldoMostrado holds the balance exactly as BalanceTask
                        // displays it, "$ " followed by a comma-decimal amount. Dropping the first
                        // two characters and swapping the comma gives a parseable number, e.g. "$
                        // 123,45" gives 123.45. Changing the display format in BalanceTask breaks
                        // this parse, and the catch below then shows only the generic error.
                        saldo_str = saldo_str.substring(2).replace(",", ".");
                        double saldoSeuo = Double.parseDouble(saldo_str);

                        // Tipo de tarjeta seleccionada
                        String costoMuestra = tipoTarjetaPersona.getCampoTres();
                        // campoTres is the amount recorded for the last trip. Within the same
                        // month it is the running monthly total.
                        Double costoMuestra_double = Double.parseDouble(costoMuestra.replace(",", "."));
                        Opcion tipoTarjetaViajePlus = TarifasDbManager.getTipoTarjetaBoletoPlus(getApplicationContext());
                        // campoDos counts the uses of this fare type on the last trip's day, and
                        // campoOcho the transfers used that day.
                        int usosTipoTarjeta = Integer.parseInt(tipoTarjetaPersona.getCampoDos());
                        int usosxfecha = Integer.parseInt(tipoTarjetaPersona.getCampoOcho());

                        //obtengo feriados
                        CuatroCampos feriados = TarifasDbManager.getFeriado(getApplicationContext(), df_fecha.format(fechaActual));

                        // Any missing tariff lookup marks the tariff database as out of date and
                        // sends the user to MainActivity in a new, cleared task.
                        if (diaUso == null || calendarioTrasbordo == null || tarifaTrasbordo == null || feriados == null || tipoTarjetaViajePlus == null) {

                            AppPreferences.setTarifasDbActualizada(getApplicationContext(), false);

                            AlertDialog.Builder builder = new AlertDialog.Builder(PagarColectivo.this);
                            builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                            builder.setMessage(getResources().getString(R.string.message_actualizar_datos));
                            builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            });
                            builder.setCancelable(false);
                            builder.create();
                            builder.show();
                            return;

                        }

                        // getValorMinimo is the base charge and getValorExtra the monthly cap.
                        // getValorMaximo is added to the balance in the sufficiency check.
                        double cargoMinimo = tipoTarjetaViaje.getValorMinimo();
                        double diferenciaMax = tipoTarjetaViaje.getValorExtra();
                        double cargoMaximo = tipoTarjetaViaje.getValorMaximo();

                        // Before the first successful payment, a balance of zero or less is
                        // refused. PayTask clears that flag on success.
                        if (AppPreferences.isPrimeraCancelacion(getApplicationContext()) && saldoSeuo <= 0) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cargar_saldo), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Fecha vencimiento
                        String fecha_vencimiento_tipo_tarjeta = tipoTarjetaPersona.getCampoSiete();
                        // The expiry must be strictly after today, so an expiry equal to today
                        // counts as expired. Today is formatted and parsed again so that both
                        // dates sit at midnight.
                        Date date2 = df_fecha.parse(fecha_vencimiento_tipo_tarjeta);
                        String fecha_actual = df_fecha.format(fechaActual);
                        Date date1 = df_fecha.parse(fecha_actual);

                        //Comparo fecha vencimiento con fecha actual
                        if (!date2.after(date1)) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tipo_tarjeta_vencida), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Alguna condicion te prohibe utilizar este tipo de tarjeta hoy?
                        if ((!tipoTarjetaViaje.getHabilitado()) && (!feriados.getCampoCuatro().equals("-1"))) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tarjeta_no_valida_feriado), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Puedo usar este tipo de tarjeta hoy por esta hora: Si la respuesta es -1, significa que no lo puede usar.
                        if (diaUso.getCampoTres().equals("-1")) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tipo_tarjeta_no_valida_fecha_hora_actual), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Si el ultimo viaje fue otro dia, puedo resetear cantidad de usos asociado al dia hoy
                        if (!df_fecha.format(fechaActual).equals(fecha_ultimoViaje)) {

                            // A first trip on a new day restarts the use count at 1.
                            usosTipoTarjeta = 1;

                        } else {

                            // Si el ultimo viaje fue hoy, controlo el limite de usos del dia
                            int cantidadUsos = Integer.parseInt(diaUso.getCampoTres());
                            // Same day: with a daily limit of 3 and 3 uses recorded, 3 <= 3
                            // refuses the trip. With 2 recorded, the trip goes ahead and the count
                            // becomes 3.
                            if (cantidadUsos <= Integer.parseInt(tipoTarjetaPersona.getCampoDos())) {

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tipo_tarjeta_limite_cant_usos, tipoTarjetaViaje.getDescripcion()), Toast.LENGTH_LONG).show();
                                return;

                            }

                            usosTipoTarjeta++;
                        }

                        // Si el último viaje no fue hoy, pongo la cuenta de usos x dia en cero
                        if (!df_fecha.format(fechaActual).equals(fecha_ultimoViaje)) {
                            usosxfecha = 0;
                        }

                        // Puedo obtener trasbordo?
                        double trasbordo = 0.0;

                        // A transfer is possible only when no transfer is recorded yet today, the
                        // fare type's getSeleccionado is true and the calendar entry's third value
                        // is not -1.
                        if (usosxfecha == 0 && tipoTarjetaViaje.getSeleccionado() && !calendarioTrasbordo.getTextoTres().equals("-1")) {

                            // Busco la diferencia en minutos entre fecha y hora local y fecha-hora ultimo viaje
                            long diferencia = (fechaActual.getTime() - df_fechahora.parse(tipoTarjetaPersona.getCampoSeis()).getTime()) / (60 * 1000);

                            // Si estoy dentro del rango de minutos del trasbordo y aun no lo obtuvo, puede obtenerlo
                            if ((diferencia >= Integer.parseInt(calendarioTrasbordo.getTextoUno())) && diferencia <= Integer.parseInt(calendarioTrasbordo.getTextoDos()) && tarifaTrasbordo.getPrimerValor() != -1) {
                                // The transfer counts and its percentage is read only inside the
                                // window of minutes since the last trip, with a transfer tariff
                                // defined. With a window of 0 to 60 and a last trip 25 minutes ago
                                // the discount applies; at 61 minutes it does not.
                                usosxfecha++;
                                trasbordo = Double.parseDouble(calendarioTrasbordo.getTextoTres().replace(",", "."));
                            }
                        }

                        // When the fare type's getSinViajePlus is false and the balance is below a
                        // non-zero base charge, the base charge and allowance come from the plus
                        // fare type instead.
                        if (!tipoTarjetaViaje.getSinViajePlus() && saldoSeuo < cargoMinimo && (cargoMinimo != 0)) {

                            cargoMinimo = tipoTarjetaViajePlus.getValorMinimo();
                            cargoMaximo = tipoTarjetaViajePlus.getValorMaximo();

                        }

                        // The transfer percentage comes off the base charge: 10 with 50 gives 5,
                        // and with no transfer the charge stays 10.
                        double cargoAplicado = cargoMinimo - (cargoMinimo * trasbordo / 100);

                        // Si ya ha realizado otro pago con ese tipo en este mismo mes, sumo lo cancelado y valido que no supere la diferencia maxima mensual
                        String mes_actual = df_mes_anio.format(fechaActual);
                        // Dropping the first three characters of dd/MM/yyyy leaves MM/yyyy, the
                        // same format as mes_actual.
                        String mes_ultima_cancelacion = fecha_ultimoViaje.substring(3);

                        // In the same month, the charge is added to the recorded monthly total and
                        // checked against a non-zero cap. With 30 recorded, a charge of 10 and a
                        // cap of 35, the total of 40 is refused; a cap of 0 sets no limit. This
                        // total is what startPayment records as the new amount.
                        if (mes_actual.equals(mes_ultima_cancelacion)) {

                            // Sumo lo cancelado en el mes
                            cargoAplicado = costoMuestra_double + (cargoAplicado);

                            // Si existe diferencia maxima, comparar
                            if ((diferenciaMax != 0) && (cargoAplicado > diferenciaMax)) {

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.limite_cancel_mensuales, tipoTarjetaViaje.getDescripcion()), Toast.LENGTH_LONG).show();
                                return;

                            }
                        }
                        // The balance plus the allowance must reach a non-zero base charge. A
                        // balance of -5, an allowance of 3 and a base of 10 give -2, which is
                        // refused.
                        if ((saldoSeuo + (cargoMaximo) < cargoMinimo) && (cargoMinimo != 0)) {

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialogo_tittle_saldo_insuficiente), Toast.LENGTH_LONG).show();
                            return;

                        }

                        // AppActivity.saldoActualizado means the balance shown was loaded after the last
                        // payment. If it is false, the balance is fetched again and this tap is
                        // dropped, so every payment works from a refreshed balance.
                        if (!AppActivity.saldoActualizado) {
                            Toast.makeText(PagarColectivo.this, getResources().getString(R.string.error_saldo), Toast.LENGTH_LONG).show();
                            BalanceTask balanceTask = new BalanceTask(AppPreferences.getCodigoPersona(getApplicationContext()), AppPreferences.getCodigoTipoPersona(getApplicationContext()));
                            balanceTask.execute();
                            return;
                        }

                        // Arguments map to startPayment as: balance, allowance, charge after
                        // transfer (or monthly sum), use count, date and time, base charge,
                        // transfer percentage, fare code and transfers today. startPayment applies
                        // the percentage to the base charge again to get the amount sent.
                        startPayment(saldoSeuo, cargoMaximo, cargoAplicado, usosTipoTarjeta, df_fechahora.format(fechaActual), cargoMinimo, trasbordo, tipoTarjetaPersona.getCampoUno(), usosxfecha);
                        // The flag is cleared as soon as the request starts. A second tap before
                        // the refreshed balance arrives therefore fetches the balance again
                        // instead of paying.
                        AppActivity.saldoActualizado = false;

                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_cancelacion), Toast.LENGTH_LONG).show();
                    }
                }
            });

            this.blockedPayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Tapping while no device is ready only tells the user to get closer to the
                    // payment point.
                    Toast.makeText(PagarColectivo.this, getResources().getString(R.string.toast_acerquese_al_pto_de_pago), Toast.LENGTH_LONG).show();
                }
            });

            this.addTicketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only one ticket is allowed, so the add button does not raise the count.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_solo_1_boleto), Toast.LENGTH_LONG).show();

                }
            });

            this.removeTicketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // An empty field counts as 1, as the keyboard's done key makes it. The count
                    // never goes below 1.
                    int quantity = enteredTicketCount();

                    // For example, 3 becomes 2 and the total becomes 2 times the base charge. At
                    // 1, the minimum toast is shown instead.
                    if (quantity > 1) {
                        quantity--;
                        ticketCountInput.setText(String.valueOf(quantity));
                        Opcion selectedTicketType = (Opcion) ticketTypeSpinner.getSelectedItem();
                        // The total is the count times the fare's base charge, formatted with two
                        // decimals in the default locale.
                        totalText.setText(getResources().getString(R.string.importe_total, String.format("%.2f", quantity * selectedTicketType.getValorMinimo())));
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_minimo_boletos), Toast.LENGTH_LONG).show();
                    }
                }
            });

            this.ticketCountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Opcion selectedTicketType = (Opcion) ticketTypeSpinner.getSelectedItem();
                    boolean handled = false;
                    // On the done key, the keyboard is hidden and the count is normalised: an
                    // empty field becomes 1 and 20 or more becomes 20. So 25 shows 20, with a
                    // total of 20 times the base charge.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        handled = true;
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        if (ticketCountInput.getText().toString().equals("")) {

                            ticketCountInput.setText("1");
                            int quantity = Integer.parseInt(ticketCountInput.getText().toString());
                            totalText.setText(getResources().getString(R.string.importe_total, String.format("%.2f", quantity * selectedTicketType.getValorMinimo())));

                        } else {

                            if (Integer.parseInt(ticketCountInput.getText().toString()) >= 20) {

                                ticketCountInput.setText("20");
                                int quantity = Integer.parseInt(ticketCountInput.getText().toString());
                                totalText.setText(getResources().getString(R.string.importe_total, String.format("%.2f", quantity * selectedTicketType.getValorMinimo())));

                            } else {

                                int quantity = Integer.parseInt(ticketCountInput.getText().toString());
                                totalText.setText(getResources().getString(R.string.importe_total, String.format("%.2f", quantity * selectedTicketType.getValorMinimo())));

                            }

                        }

                    }
                    return handled;
                }
            });

            this.ticketTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Changing the fare type recomputes the total for the count in the field, with
                    // an empty field counting as 1.
                    int quantity = enteredTicketCount();
                    Opcion selectedTicketType = (Opcion) ticketTypeSpinner.getSelectedItem();
                    totalText.setText(getResources().getString(R.string.importe_total, String.format("%.2f", quantity * selectedTicketType.getValorMinimo())));
                    // cardSession's amount follows the selected fare's base charge.
                    cardSession.setMonto(selectedTicketType.getValorMinimo());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            this.scanQrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Chequeo si la app tiene permiso de camara y lo pido, si hace falta.
                    if (ContextCompat.checkSelfPermission(PagarColectivo.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                        // With camera permission, the scan starts at once. Otherwise request code
                        // 1 is sent, and onRequestPermissionsResult starts the scan if permission
                        // is granted.
                        startQrScan();

                    } else {

                        ActivityCompat.requestPermissions(PagarColectivo.this, new String[]{Manifest.permission.CAMERA}, 1);

                    }
                }
            });

        }
    }

    @Override
    protected void onDestroy() {

        // Beacon and board teardown runs only when onCreate got past the offline check.
        if (this.networkAvailable) {
            // Each call undoes a registration made in onCreate's online branch. unregisterReceiver
            // throws IllegalArgumentException for a receiver that was never registered, so these
            // steps must stay behind the same flag.
            this.beaconManager.removeAllRangeNotifiers();
            this.beaconManager.unbind(this);
            unregisterReceiver(this.bleReceiver);
            unregisterReceiver(this.discoveryReceiver);
            unbindService(this.serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Request code 1 is the camera request from the QR button. An empty grantResults, as when the
     * request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case 1: {

                // Consulto si el permiso ha sido dado
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    startQrScan();

                } else {

                    Toast.makeText(this, getResources().getString(R.string.toast_permiso_camara), Toast.LENGTH_SHORT).show();

                }

                return;

            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // AppActivity.saldoActualizado false means the balance has not been loaded since the last payment
        // or since start.
        AppActivity.pantallaActual = "PagarColectivo";
        // checkDatabaseVersion runs on every resume, before the balance step.
        MainActivity.checkDatabaseVersion(this.getApplicationContext());

        if (!AppActivity.saldoActualizado) {

            if (this.networkAvailable) {
                BalanceTask balanceTask = new BalanceTask(AppPreferences.getCodigoPersona(getApplicationContext()), AppPreferences.getCodigoTipoPersona(getApplicationContext()));
                balanceTask.execute();
                // BalanceTask marks the balance as loaded once it answers. Until then, or after a
                // failed request, the pay button asks again instead of paying from the old one.
            }

        } else {

            // Otherwise the cached display text is shown without a new request.
            balanceText.setText(AppActivity.saldoMostrado);

        }
    }

    /**
     * Board link states assigned by the constructor, serviceConnection and bleReceiver.
     */
    private enum ConnectionState {
        STARTING,
        ENABLING,
        SCANNING,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        DISCONNECTING
    }

    /**
     * Fetches the balance through WebServiceClient.getCurrentBalance off the main thread and shows
     * it in onPostExecute. There it also refreshes AppActivity.saldoMostrado and saldoActualizado,
     * which the pay button and onResume read.
     */
    private class BalanceTask extends AsyncTask<Void, Void, Void> {

        private int codigoPersona;
        private int codigoTipoPersona;
        private String response;

        public BalanceTask(int codigoPersona, int codigoTipoPersona) {
            this.codigoPersona = codigoPersona;
            this.codigoTipoPersona = codigoTipoPersona;
        }

        @Override
        protected Void doInBackground(Void... params) {
            this.response = WebServiceClient.getCurrentBalance(this.codigoPersona, this.codigoTipoPersona, getApplicationContext());
            try {
                // A 100 ms pause after the request, on the background thread.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The old balance is cleared and the progress bar shown while the request runs.
            PagarColectivo.balanceText.setText("");
            PagarColectivo.this.balanceProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);
            PagarColectivo.this.balanceProgress.setVisibility(View.INVISIBLE);
            // A response starting with 0 is a success, carrying the balance with a dot decimal in
            // field 1. For example, 0|123.45 shows and stores $ 123,45, the form the pay handler
            // parses back. Any other response only hides the progress bar, leaving the text empty
            // and saldoActualizado unchanged, so the pay button keeps asking for a refresh.
            String[] dataString = this.response.split("\\|");
            if (this.response.startsWith("0")) {
                // Parsed as a float before widening, so the stored balance has float precision.
                PagarColectivo.this.balance = Float.parseFloat(dataString[1]);
                AppPreferences.setSaldoActual(PagarColectivo.this, (float) PagarColectivo.this.balance);
                PagarColectivo.balanceText.setText("$ " + dataString[1].replace(".", ","));
                AppActivity.saldoMostrado = "$ " + dataString[1].replace(".", ",");
                AppActivity.saldoActualizado = true;
            }
        }
    }

    /**
     * Sends one charge through WebServiceClient.payTicket off the main thread, then shows the
     * result. On code 0 it updates local data and receipt fields and replaces this screen with
     * FacturaDigital. On the listed error codes it shows a dialog and stays on this screen.
     */
    private class PayTask extends AsyncTask<Void, Void, Void> {

        private int codigoPersona;
        private int codigoDispositivo;
        private int codigoTipoTarjeta;
        private double montoSeuo;
        private EstadoActual mEstadoActual;
        private RegistroCampos tipoTarjetaPersona = new RegistroCampos();
        private String saldoNuevo;
        private String response;

        /**
         * montoSeuo is the amount charged after the transfer discount, and saldoNuevo the
         * projected balance text from startPayment. tipoTarjetaPersona is the last-trip record to
         * save on success.
         */
        public PayTask(int codigoPersona, int codigoDispositivo, int codigoTipoTarjeta, double montoSeuo, String saldoNuevo, EstadoActual mEstadoActual, String macBoleto, RegistroCampos tipoTarjetaPersona) {
            this.codigoPersona = codigoPersona;
            this.codigoDispositivo = codigoDispositivo;
            this.codigoTipoTarjeta = codigoTipoTarjeta;
            this.montoSeuo = montoSeuo;
            this.saldoNuevo = saldoNuevo;
            this.mEstadoActual = mEstadoActual;
            this.tipoTarjetaPersona = tipoTarjetaPersona;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // campoTres must be dot-decimal and campoOcho an integer.
            this.response = WebServiceClient.payTicket(this.codigoPersona, this.codigoDispositivo, this.codigoTipoTarjeta, this.tipoTarjetaPersona.getCampoDos(), Double.parseDouble(this.tipoTarjetaPersona.getCampoTres()), this.tipoTarjetaPersona.getCampoSeis(), Integer.parseInt(this.tipoTarjetaPersona.getCampoOcho()), this.montoSeuo, this.saldoNuevo, this.mEstadoActual, getApplicationContext());
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new progress dialog is shown only when none is showing already.
            if (!PagarColectivo.this.progressDialog.isShowing()) {
                PagarColectivo.this.progressDialog = ProgressDialog.show(PagarColectivo.this, "", getResources().getString(R.string.progress_cargando), true, false);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // cierro el progress
            PagarColectivo.this.progressDialog.dismiss();
            // busco y muestro el saldo de la tarjeta y/o dispositivo
            BalanceTask balanceTask = new BalanceTask(AppPreferences.getCodigoPersona(getApplicationContext()), AppPreferences.getCodigoTipoPersona(getApplicationContext()));
            // The balance is refreshed after every response, success or error.
            balanceTask.execute();
            String[] dataString = this.response.split("\\|");
            // The first pipe field is the result code. On success, field 1 is the receipt number.
            int responseCode = Integer.parseInt(dataString[0]);
            String tipo;
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PagarColectivo.this);
            builder.setCancelable(false);
            // Codes -2, -1, -8, -9 and -10 show an error dialog whose button does nothing more.
            // Any code not listed shows nothing beyond closing the progress dialog.
            switch (responseCode) {
                case -2:
                    builder = new android.support.v7.app.AlertDialog.Builder(PagarColectivo.this);
                    builder.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    builder.setMessage(getResources().getString(R.string.dispositivo_dado_baja));
                    builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create();
                    builder.show();
                    break;
                case -1:
                    builder.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    builder.setMessage(getResources().getString(R.string.message_error_1));
                    builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create();
                    builder.show();
                    break;
                case 0:
                    // saldoNuevo can carry a comma decimal from DecimalFormat, so it is converted
                    // before parsing.
                    double saldo_d = Double.parseDouble(this.saldoNuevo.replace(",", "."));
                    double costoMuestra = this.montoSeuo;
                    // The receipt type defaults to the selected fare's description and is replaced
                    // below for plus trips.
                    tipo = ((Opcion) ticketTypeSpinner.getSelectedItem()).getDescripcion();
                    // After a success, the zero-balance refusal for a first payment no longer
                    // applies.
                    AppPreferences.setPrimeraCancelacion(PagarColectivo.this.getApplicationContext(), false);

                    // Guardo los datos del tipo de tarjeta de la persona
                    if (!PersonaDbManager.updateTipoTarjetaPersona(PagarColectivo.this.getApplicationContext(), this.tipoTarjetaPersona)) {
                        // A failed local save only marks the user data as out of date; the receipt
                        // still goes ahead.
                        AppPreferences.setDatosUsuarioActualizados(PagarColectivo.this.getApplicationContext(), false);
                    }

                    // Los viajes plus se registran con importe cero
                    double importe = 0.0;
                    // The charge is classified by the balance left after paying (saldo_d) against
                    // the charged amount (montoSeuo). A zero charge is stored as is. A negative
                    // balance above -charge is a "VIAJE PLUS". A balance between -2×charge and
                    // -charge is the "ÚLTIMO VIAJE PLUS". Both plus cases keep the receipt amount
                    // at 0. Worked example with a charge of 10: -4 gives VIAJE PLUS, -15 gives
                    // ÚLTIMO VIAJE PLUS, and 5 records 10. Because the comparisons are strict,
                    // exactly -10 or -20 also record the full 10.
                    if (costoMuestra != 0) {
                        if (saldo_d < 0 && saldo_d > -this.montoSeuo) {
                            tipo = "VIAJE PLUS";
                        } else {
                            if (saldo_d < -this.montoSeuo && saldo_d > -(this.montoSeuo * 2)) {
                                tipo = "ÚLTIMO VIAJE PLUS";
                            } else {
                                importe = costoMuestra;
                            }
                        }
                    } else {
                        importe = costoMuestra;
                    }

                    // Receipt fields stored for FacturaDigital: the device code, line, vehicle,
                    // driver, flag and service of the paid device, then the payment time, type,
                    // amount, count and new balance.
                    AppPreferences.setMacBoleto(PagarColectivo.this.getApplicationContext(), String.valueOf(mEstadoActual.getCodigoDispositivo()));
                    AppPreferences.setLineaBoleto(PagarColectivo.this.getApplicationContext(), mEstadoActual.getAbreviaturaLinea());
                    AppPreferences.setCocheBoleto(PagarColectivo.this.getApplicationContext(), mEstadoActual.getIdentificadorVehiculo());
                    AppPreferences.setChoferBoleto(PagarColectivo.this.getApplicationContext(), mEstadoActual.getIdentificadorChofer());
                    AppPreferences.setBanderaBoleto(PagarColectivo.this.getApplicationContext(), mEstadoActual.getAbreviaturaBandera());
                    AppPreferences.setServicioBoleto(PagarColectivo.this.getApplicationContext(), mEstadoActual.getAbreviaturaServicio());
                    // paymentDate was set by the pay tap that started this task.
                    AppPreferences.setFechahoraBoleto(PagarColectivo.this.getApplicationContext(), df.format(paymentDate));
                    AppPreferences.setOrigendestinoBoleto(PagarColectivo.this.getApplicationContext(), "Rosario a Rosario");
                    AppPreferences.setTipoBoleto(PagarColectivo.this.getApplicationContext(), tipo);
                    AppPreferences.setImporteBoleto(PagarColectivo.this.getApplicationContext(), Double.toString(importe));
                    AppPreferences.setCantidadBoleto(PagarColectivo.this.getApplicationContext(), ticketCountInput.getText().toString());
                    AppPreferences.setSaldoseuoBoleto(PagarColectivo.this.getApplicationContext(), new DecimalFormat("#0.00").format(Double.parseDouble(this.saldoNuevo.replace(",", "."))));
                    // Card and receipt numbers are zero-padded to ten digits, so person code 1234
                    // becomes 0000001234.
                    AppPreferences.setTarjetaBoleto(PagarColectivo.this.getApplicationContext(), String.format("%010d", codigoPersona));
                    AppPreferences.setNumeroBoleto(PagarColectivo.this.getApplicationContext(), String.format("%010d", Integer.parseInt(dataString[1])));

                    // Lanzo activity factura digital
                    Intent intent = new Intent(PagarColectivo.this, FacturaDigital.class);
                    // FacturaDigital is started before this screen and MenuPagar.instance are
                    // finished, so leaving the receipt does not return to either.
                    PagarColectivo.this.startActivity(intent);

                    // Elimino activity de menu pagar
                    MenuPagar.instance.finish();

                    // Elimino activity actual
                    PagarColectivo.this.finish();

                    break;
                case -8:
                    builder.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    builder.setMessage(getResources().getString(R.string.message_error_8));
                    builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create();
                    builder.show();
                    break;
                case -9:
                    builder = new android.support.v7.app.AlertDialog.Builder(PagarColectivo.this);
                    builder.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    builder.setMessage(getResources().getString(R.string.message_error_9));
                    builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create();
                    builder.show();
                    break;
                case -10:
                    builder = new android.support.v7.app.AlertDialog.Builder(PagarColectivo.this);
                    builder.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                    builder.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                    builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create();
                    builder.show();
                    break;
            }
        }
    }
}
