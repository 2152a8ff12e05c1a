/*
 * Lets a user recharge a virtual card at a collection device, found either by Bluetooth beacon
 * proximity or by scanning a QR code. Beacon ranging in onBeaconServiceConnect picks the strongest
 * nearby beacon and keeps a DeviceSession for each MAC. It then asks Firebase which entity and
 * device that MAC belongs to. The QR path in onActivityResult splits a 19-digit code and looks up
 * the entity and then the device, each guarded by a 20-second timer. Either path reveals the
 * charge button, whose click runs RecargaTask against the web service. A pending answer is settled
 * later by MyBroadcastReceiver or by ConsultaEstadoTask, both of which read the static views,
 * dialog and context that onCreate stores.
 */
package com.lorverio.pagobeacontaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.tasks.BackgroundTasks;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppLogger;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.DeviceSession;
import com.lorverio.pagobeacontaxi.clases.Entidad;
import com.lorverio.pagobeacontaxi.clases.Etiquetable;
import com.lorverio.pagobeacontaxi.clases.Importe;
import com.lorverio.pagobeacontaxi.database.TarifasDbManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class CargaVirtualActivity extends AppCompatActivity implements BeaconConsumer {

    /**
     * Shared across instances because they are static; databaseRef is assigned again from the
     * default instance in onCreate before any query here uses it.
     */
    private static FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    private static DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();

    /**
     * Static so MyBroadcastReceiver can dismiss it; onCreate creates it, RecargaTask.onPreExecute
     * shows it, and RecargaTask or the receiver dismisses it.
     */
    static ProgressDialog progressDialog;
    private RippleBackground buscandoRipple;
    private TextView saldoTextView;
    private ProgressBar saldoProgressBar;
    private TextView tvDispositivo;
    private TextView tvAcerquese;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private BeaconManager beaconManager;
    private List<Importe> cargasPredefinidas;
    private int codigoPersona;
    private long tiempoSeleccion = 0;
    private long tiempoEscaneo = 0;
    /**
     * Last device code read from Firebase in the beacon lookup; it is copied into the matching
     * DeviceSession, which is what the charge button actually uses.
     */
    private long codigoDispositivo;
    /**
     * Transaction id from the second field of a pending RecargaTask response ("0|<id>"), later
     * parsed to int by ConsultaEstadoTask.
     */
    private String idTransaccion;
    private boolean transaccionEnCurso = false;
    private boolean esperandoRespuesta = false;
    /**
     * One DeviceSession per MAC that has ever become the selected beacon, created empty in
     * onCreate; the ranging callback and the charge button both search it by getEtiqueta().
     */
    private ArrayList<DeviceSession> dispositivosDetectados = null;


    private TextView tvPuntoRecaudacion;

    /**
     * Non-cancelable wait dialog for the QR lookups; the listeners or the timeout task dismiss it.
     */
    private ProgressDialog dialogoEspera;
    private Query entidadQuery;
    private ValueEventListener entidadListener;
    private Timer entidadTimer;
    /**
     * True from the moment the entity query starts until Firebase answers; the timeout task reads
     * it to decide whether to give up.
     */
    private boolean entidadPendiente = true;
    /**
     * Cleared by the timeout task so that a Firebase answer arriving after the 20 s limit is
     * ignored instead of showing a second dialog.
     */
    private boolean entidadActiva = true;
    private Query dispositivoQuery;
    private ValueEventListener dispositivoListener;
    private Timer dispositivoTimer;
    /**
     * Same pending and active pair as the entity flags, for the device query that runs only after
     * the entity is found.
     */
    private boolean dispositivoPendiente = true;
    private boolean dispositivoActivo = true;

    /**
     * Static copy of this activity, used by the static receiver and by ConsultaEstadoTask to build
     * dialogs and start MainActivity.
     */
    private static Context activityContext;
    /**
     * Signal strength of selectedMac in the current ranging pass; it is compared against the
     * strongest candidate to decide a switch.
     */
    private static double selectedRssi;
    /**
     * MAC of the currently chosen beacon; "" means none chosen yet, and onCreate resets it because
     * static values outlive an instance.
     */
    static String selectedMac = "";
    static int contadorIntentos;
    /**
     * Static so MyBroadcastReceiver can hide or re-enable these views of the live activity.
     */
    private static Button cargarButton;
    private static Button consultarEstadoButton;
    private static Spinner cargasSpinner;

    /**
     * The QR button and the "or" text are hidden when beacon detection is off or once a QR code
     * has been accepted.
     */
    private Button escanearQrButton;
    private TextView tvO;

    // Método para verificar la conectividad
    private boolean hayConexion() {
        // Obtener el servicio de conectividad
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Obtener la información de la red activa
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Verificar si la red está presente y conectada
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Device code taken from the last seven digits of an accepted QR code; sent to RecargaTask
     * only when dispositivoVinculado is true.
     */
    private long codigoCarga;
    /**
     * Set while the screen is in the foreground (onResume, onActivityResult) and cleared in
     * onStop; the receiver acts only while it is true.
     */
    private static boolean isActive;
    /**
     * Becomes true only after the QR device lookup finds the device; it makes the charge button
     * use codigoCarga instead of a beacon session.
     */
    private boolean dispositivoVinculado = false;

    // Indica si se encuentra la actividad en primer plano
    public static boolean estaActivo() {
        return isActive;
    }

    // Cambia el valor de "isActive" a true
    public static void activar() {
        isActive = true;
    }

    // Cambia el valor de "isActive" a false
    public static void desactivar() {
        isActive = false;
    }

    /**
     * Opens the ZXing scanner; its answer comes back through onActivityResult, where
     * IntentIntegrator.parseActivityResult recognises it.
     */
    public void iniciarEscaneoQr() {
        IntentIntegrator integrator = new IntentIntegrator(CargaVirtualActivity.this);
        integrator.setPrompt(getResources().getString(R.string.prompt_escanear_qr_punto_recarga));
        integrator.setCameraId(0);
        // The later setOrientationLocked(false) call replaces this true, so the final setting
        // leaves orientation unlocked.
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        // A portrait capture activity is used in place of the library's default scanner screen.
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Called by BeaconManager once bind(this) in onCreate completes. It registers the ranging
     * notifier and then starts ranging and monitoring on a region whose identifiers are all null,
     * so every beacon the parsers decode is reported.
     */
    @Override
    public void onBeaconServiceConnect() {
        // Each ranging pass keeps only the beacon with the strongest RSSI above -80. An empty
        // collection, or one where every beacon is at -80 or weaker, leaves macDispositivoCercano
        // as "".
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                // Candidate for this pass; these defaults survive only when no beacon is above
                // -80, and then the "" MAC makes the code below do nothing.
                String macDispositivoCercano = "";
                double distanciaCercana = 0;
                double rssiCercano = 0;
                boolean isFirst = true;
                // The selected beacon's stored signal is its reading in this pass, or -90 as in
                // onCreate when the pass misses it, so an old strong reading never blocks a switch.
                selectedRssi = -90;
                for (Beacon beacon : collection) {
                    // Every decoded beacon is logged, including those that are too weak to count.
                    AppLogger.error(getString(R.string.log_tag_matias),
                            getString(R.string.log_msg_mac_dddd) + beacon.getBluetoothAddress() +
                                    getString(R.string.log_msg_distancia_dddd) + beacon.getDistance() +
                                    getString(R.string.log_msg_rssi) + beacon.getRssi()
                    );
                    double currentDistance = beacon.getDistance();

                    double rssi = beacon.getRssi();
                    // Records the selected beacon's reading from this pass even if it is too weak
                    // to be a candidate, so the switch test below compares current values.
                    if (beacon.getBluetoothAddress().equals(selectedMac)) {
                        selectedRssi = rssi;
                    }
                    // Beacons at -80 dBm or weaker are never candidates; for example, readings of
                    // -85 and -79 leave only the -79 beacon.
                    if (rssi > -80) {
                        // rssiCercano starts at 0, which is above any negative RSSI. Without
                        // isFirst, no beacon could ever become the candidate.
                        if (isFirst) {
                            macDispositivoCercano = beacon.getBluetoothAddress();
                            rssiCercano = beacon.getRssi();
                            distanciaCercana = currentDistance;
                            isFirst = false;
                        } else if (rssi > rssiCercano) {
                            macDispositivoCercano = beacon.getBluetoothAddress();
                            rssiCercano = beacon.getRssi();
                            distanciaCercana = currentDistance;
                        }
                    }
                }
                AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_me_quedo_con_mac) + macDispositivoCercano +
                        getString(R.string.log_msg_distancia) + distanciaCercana + getString(R.string.log_msg_rssi) + rssiCercano);
                // Nothing changes when there is no candidate or the candidate is already selected.
                // For example, with A selected at -55 and B at -60, A stays. With A at -65 and B
                // at -60, B becomes the candidate and the else branch switches, since -65 < -60.
                if (macDispositivoCercano.equals("") || selectedMac.equals(macDispositivoCercano)) {
                    if (!macDispositivoCercano.equals("")) {
                        if (selectedMac.equals(macDispositivoCercano)) {
                            selectedRssi = rssiCercano;
                        }
                    }
                } else {
                    // Selecciona el beacon con mejor señal si supera al seleccionado actualmente
                    if (selectedRssi < rssiCercano) {
                        // A switch resets the screen: a session with a known device code shows its
                        // names, and otherwise the search animation comes back until Firebase
                        // answers.
                        selectedMac = macDispositivoCercano;
                        selectedRssi = rssiCercano;
                        AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_mac) + macDispositivoCercano +
                                getString(R.string.log_msg_distancia) + distanciaCercana + getString(R.string.log_msg_rssi) + rssiCercano);
                        boolean encontrado = false;
                        // Timestamp of the latest selection change.
                        tiempoSeleccion = System.currentTimeMillis();
                        // Busca la sesión de la MAC en la lista dispositivosDetectados
                        for (DeviceSession sesion : dispositivosDetectados) {
                            if (sesion.getEtiqueta().equals(macDispositivoCercano)) {
                                encontrado = true;
                                // Si ya se conoce su código de dispositivo, actualiza la UI
                                if (sesion.getCodigoDispositivo() != 0) {
                                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_update) + sesion.getEtiqueta());
                                    // View changes go through runOnUiThread so they run on the UI
                                    // thread whichever thread delivers the ranging callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            buscandoRipple.stopRippleAnimation();
                                            tvAcerquese.setVisibility(View.GONE);
                                            cargarButton.setVisibility(View.VISIBLE);
                                            // Selection is set 2000 ms after the text changes; the
                                            // search-state branches set it back to false when the
                                            // names are cleared.
                                            tvDispositivo.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tvDispositivo.setSelected(true);
                                                }
                                            }, 2000);
                                            tvPuntoRecaudacion.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tvPuntoRecaudacion.setSelected(true);
                                                }
                                            }, 2000);
                                            tvDispositivo.setText(sesion.getIdentificadorDispositivo());
                                            tvPuntoRecaudacion.setText(sesion.getIdentificadorEntidad());
                                        }
                                    });
                                } else {
                                    // Si aún no se conoce su código, vuelve al estado de búsqueda
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvDispositivo.setText("");
                                            tvPuntoRecaudacion.setText("");
                                            tvDispositivo.setSelected(false);
                                            tvPuntoRecaudacion.setSelected(false);
                                            buscandoRipple.startRippleAnimation();
                                            tvAcerquese.setVisibility(View.VISIBLE);
                                            cargarButton.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                // A MAC has at most one session because new sessions are added
                                // only when no match exists, so the search stops at the first
                                // match.
                                break;
                            }
                        }
                        // Si no hay sesión para la MAC, la registra y vuelve al estado de búsqueda
                        if (!encontrado) {
                            // A new session starts with device code 0, which the charge button
                            // treats as not ready until the Firebase lookup below fills it.
                            dispositivosDetectados.add(new DeviceSession(selectedMac));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvDispositivo.setText("");
                                    tvPuntoRecaudacion.setText("");
                                    tvDispositivo.setSelected(false);
                                    tvPuntoRecaudacion.setSelected(false);
                                    buscandoRipple.startRippleAnimation();
                                    tvAcerquese.setVisibility(View.VISIBLE);
                                    cargarButton.setVisibility(View.GONE);
                                }
                            });
                        }
                        AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_lanzo_listener_mac) + selectedMac +
                                getString(R.string.log_msg_distancia) + distanciaCercana + getString(R.string.log_msg_rssi) + rssiCercano
                        );
                        // Busca la entidad que tiene registrado el dispositivo con esa MAC
                        databaseRef
                                .child("virtualcard")
                                .child("Entidades")
                                .orderByChild("Dispositivos/" + selectedMac + "/numeroSerie")
                                .equalTo(selectedMac)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()) {
                                            // Only the first matching entity is used, even if
                                            // several entities list the same MAC.
                                            Entidad entidad = dataSnapshot.getChildren().iterator().next().getValue(Entidad.class);
                                            // The first child of that entity is walked as a map of
                                            // devices keyed by MAC.
                                            DataSnapshot dispositivoSnapshot = dataSnapshot.getChildren().iterator().next()
                                                    .getChildren().iterator().next();
                                            String identificadorDispositivo = null;
                                            for (DataSnapshot dataSnapshot1 : dispositivoSnapshot.getChildren()) {
                                                String macDispositivo = dataSnapshot1.getKey();
                                                // Every session whose MAC equals a device key gets
                                                // that device's code, label and entity label, so a
                                                // beacon selected again later can skip the search
                                                // state.
                                                for (DeviceSession sesion : dispositivosDetectados) {
                                                    if (sesion.getEtiqueta().equals(macDispositivo)) {
                                                        macDispositivo = (String) dataSnapshot1.child("numeroSerie").getValue();
                                                        identificadorDispositivo = dataSnapshot1.child("identificador").getValue(String.class);
                                                        // Firebase returns whole numbers as Long. The same
                                                        // code is stored as the session device code and later
                                                        // cast to int for the recharge.
                                                        codigoDispositivo = (Long) dataSnapshot1.child("codigoDispositivo").getValue();
                                                        AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_update_estado) + macDispositivo);
                                                        sesion.setCodigoDispositivo(codigoDispositivo);
                                                        sesion.setIdentificadorDispositivo(identificadorDispositivo);
                                                        sesion.setIdentificadorEntidad(entidad.getIdentificador());
                                                    }
                                                }
                                                // The screen is updated only for the device whose
                                                // stored numeroSerie equals the MAC still selected,
                                                // so an answer that arrives after the selection
                                                // moved elsewhere leaves the screen alone.
                                                if (selectedMac.equals(macDispositivo)) {
                                                    // Views are touched directly here because Firebase
                                                    // delivers listener callbacks on the main thread.
                                                    buscandoRipple.stopRippleAnimation();
                                                    tvAcerquese.setVisibility(View.GONE);
                                                    cargarButton.setVisibility(View.VISIBLE);
                                                    tvDispositivo.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            tvDispositivo.setSelected(true);
                                                        }
                                                    }, 2000);
                                                    tvPuntoRecaudacion.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            tvPuntoRecaudacion.setSelected(true);
                                                        }
                                                    }, 2000);
                                                    tvDispositivo.setText(identificadorDispositivo);
                                                    tvPuntoRecaudacion.setText(entidad.getIdentificador());
                                                }
                                            }
                                        }
                                    }

                                    // On error the session keeps a device code of 0, so the screen
                                    // stays in search mode until another selection change triggers
                                    // a new lookup.
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                    }
                }
            }
        });

        try {
            // Ranging starts after the notifier is added so that the first pass already has a
            // listener. A RemoteException here only prints its stack trace, and no ranging
            // happens.
            beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Monitoring only logs region exits; selection and the screen are driven entirely by
        // ranging.
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
            }

            @Override
            public void didExitRegion(Region region) {
                AppLogger.info(getString(R.string.log_tag_desc), getString(R.string.log_msg_beacon_desconectado));
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {

            }
        });

        try {
            beaconManager.startMonitoringBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String mensaje;
        // The scanner activity covered this screen, so onStop cleared isActive; it is set again
        // here before any result is handled.
        activar();
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A null result means the request did not come from IntentIntegrator, so it is passed to
        // the superclass.
        if (result != null) {
            String contenido = result.getContents();
            // Null contents, as when the scan is cancelled, show nothing; every other invalid path
            // falls through to the Toast at the end.
            if (contenido != null) {
                // A valid code is 19 digits: 5 for the collector, 7 for the entity and 7 for the
                // device. For example, "0001200000340000056" gives collector 12, entity 34 and
                // device 56, and each part fits in an int.
                if (contenido.length() != 19 || !contenido.matches("\\d+")) {
                    mensaje = "QR no válido.";
                } else {
                    int codigoEnte = Integer.parseInt(WebServiceClient.getCollectorCode());
                    // Obtiene el ente del QR para comparar
                    int codigoEnteQr = Integer.parseInt(contenido.substring(0, 5));
                    // Compara los entes, y si no son concidentes, muestra mensaje de error
                    if (codigoEnteQr != codigoEnte) {
                        mensaje = "Ente recaudador no válido";
                    } else {

                        // Obtiene la entidad del QR
                        int codigoEntidadQr = Integer.parseInt(contenido.substring(5, 12));
                        // Obtiene el dispositivo del QR
                        int codigoDispositivoQr = Integer.parseInt(contenido.substring(12));
                        // Guarda el código del dispositivo como código de la carga (para hacer la transacción)
                        codigoCarga = codigoDispositivoQr;

                        // The wait dialog stays up until one of the two lookups or its timeout
                        // finishes.
                        dialogoEspera = ProgressDialog.show(CargaVirtualActivity.this,
                                "",
                                getResources().getString(R.string.progress_cargando),
                                true, false
                        );
                        // Se desvincula del servicio de Beacons
                        beaconManager.removeAllRangeNotifiers();
                        // Unbinding stops ranging, so beacon selection can no longer change the
                        // screen while the QR-selected device is being loaded.
                        beaconManager.unbind(this);
                        // Actualiza la UI
                        buscandoRipple.stopRippleAnimation();
                        escanearQrButton.setVisibility(View.GONE);
                        tvO.setVisibility(View.GONE);
                        tvAcerquese.setVisibility(View.GONE);
                        tvPuntoRecaudacion.setText("");
                        tvDispositivo.setText("");

                        // Busca la entidad asociada al código QR
                        entidadPendiente = true;
                        entidadActiva = true;
                        // The entity is read directly by its numeric key from the QR code, not
                        // through a query.
                        entidadQuery = databaseRef.child("virtualcard").child("Entidades").child(String.valueOf(codigoEntidadQr));
                        entidadListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (entidadActiva) {
                                    // Clearing the pending flag makes the timeout task, when it
                                    // fires, do nothing.
                                    entidadPendiente = false;
                                    // Si existe, obtiene "entidad", coloca su nombre y busca el dispositivo
                                    if (dataSnapshot.exists()) {
                                        Entidad entidad = dataSnapshot.getValue(Entidad.class);
                                        tvPuntoRecaudacion.setText(entidad.getIdentificador());
                                        // Busca el dispositivo con el código QR obtenido
                                        dispositivoPendiente = true;
                                        dispositivoActivo = true;
                                        // The device is found by the value of codigoDispositivo
                                        // among this entity's Dispositivos children, not by key.
                                        dispositivoQuery = databaseRef.child("virtualcard").child("Entidades")
                                                .child(String.valueOf(codigoEntidadQr)).child("Dispositivos")
                                                .orderByChild("codigoDispositivo").equalTo(codigoDispositivoQr);
                                        dispositivoListener = new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dispositivoActivo) {
                                                    dispositivoPendiente = false;
                                                    // Si existe, obtiene "dispositivo" y coloca su nombre
                                                    if (dataSnapshot.exists()) {
                                                        // Only the first device with that code is used.
                                                        Etiquetable dispositivoEtiquetable = dataSnapshot.getChildren().iterator().next()
                                                                .getValue(Etiquetable.class);
                                                        tvDispositivo.setText(dispositivoEtiquetable.getIdentificador());
                                                        // Actualiza la bandera de vinculación de dispositivo
                                                        dispositivoVinculado = true;
                                                        // Muestra el botón que activa la acción apropiada
                                                        cargarButton.setVisibility(View.VISIBLE);
                                                        tvDispositivo.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                tvDispositivo.setSelected(true);
                                                            }
                                                        }, 2000);
                                                        tvPuntoRecaudacion.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                tvPuntoRecaudacion.setSelected(true);
                                                            }
                                                        }, 2000);
                                                    } else {
                                                        AlertDialog.Builder mensaje = new AlertDialog.Builder(CargaVirtualActivity.this);
                                                        mensaje.setCancelable(false);
                                                        mensaje.setTitle("Error");
                                                        mensaje.setMessage("Dispositivo inexistente.");
                                                        mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                                            }
                                                        });
                                                        mensaje.create();
                                                        mensaje.show();
                                                    }
                                                    // The wait dialog closes after either outcome of the
                                                    // device lookup; a missing device also finishes the
                                                    // activity once the dialog is accepted.
                                                    dialogoEspera.dismiss();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                if (dispositivoActivo) {
                                                    dispositivoPendiente = false;
                                                    dialogoEspera.dismiss();

                                                    AlertDialog.Builder mensaje = new AlertDialog.Builder(CargaVirtualActivity.this);
                                                    mensaje.setCancelable(false);
                                                    mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                                    mensaje.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                                    mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    });
                                                    mensaje.create();
                                                    mensaje.show();
                                                }
                                            }
                                        };
                                        // Busca al dispositivo mediante el código QR
                                        dispositivoQuery.addListenerForSingleValueEvent(dispositivoListener);
                                        // Inicializa el temporizador para la búsqueda por código QR
                                        dispositivoTimer = new Timer();
                                        TimerTask tarea = new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Cancelling the Timer inside its one-shot task ends
                                                // the timer's thread once the task returns.
                                                dispositivoTimer.cancel();
                                                if (dispositivoPendiente) {
                                                    // Cancela la operación de búsqueda por código QR
                                                    dispositivoActivo = false;
                                                    // The listener is removed and dispositivoActivo is
                                                    // cleared, so a late answer neither runs nor shows a
                                                    // second dialog.
                                                    dispositivoQuery.removeEventListener(dispositivoListener);
                                                    // Muestra el mensaje de error y cierra el diálogo de espera
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AlertDialog.Builder mensaje = new AlertDialog.Builder(CargaVirtualActivity.this);
                                                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                                            mensaje.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                                            mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    finish();
                                                                }
                                                            });
                                                            mensaje.setCancelable(false);
                                                            mensaje.create();
                                                            mensaje.show();
                                                            dialogoEspera.dismiss();
                                                        }
                                                    });
                                                }
                                            }
                                        };
                                        dispositivoTimer.schedule(tarea, 20000L);


                                    } else {
                                        // An unknown entity code closes the wait dialog and ends
                                        // the activity once the error is accepted; no device
                                        // lookup starts.
                                        dialogoEspera.dismiss();

                                        AlertDialog.Builder mensaje = new AlertDialog.Builder(CargaVirtualActivity.this);
                                        mensaje.setCancelable(false);
                                        mensaje.setTitle("Error");
                                        mensaje.setMessage("Entidad inexistente.");
                                        mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                        mensaje.create();
                                        mensaje.show();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                if (entidadActiva) {
                                    // Marca la búsqueda como finalizada
                                    entidadPendiente = false;
                                    // Muestra el mensaje de error y cierra el diálogo de espera
                                    dialogoEspera.dismiss();

                                    AlertDialog.Builder mensaje = new AlertDialog.Builder(CargaVirtualActivity.this);
                                    mensaje.setCancelable(false);
                                    mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                    mensaje.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                    mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                    mensaje.create();
                                    mensaje.show();
                                    dialogoEspera.dismiss();
                                }
                            }
                        };
                        // Busca la entidad por código QR
                        entidadQuery.addListenerForSingleValueEvent(entidadListener);
                        // Inicializa el temporizador para la búsqueda por código QR
                        entidadTimer = new Timer();
                        TimerTask tarea = new TimerTask() {
                            @Override
                            public void run() {
                                entidadTimer.cancel();
                                if (entidadPendiente) {
                                    entidadActiva = false;
                                    entidadQuery.removeEventListener(entidadListener);
                                    // Muestra el mensaje de error y cierra el diálogo de espera
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder mensaje = new AlertDialog.Builder(CargaVirtualActivity.this);
                                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                            mensaje.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                            mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    finish();
                                                }
                                            });
                                            mensaje.setCancelable(false);
                                            mensaje.create();
                                            mensaje.show();
                                            dialogoEspera.dismiss();
                                        }
                                    });
                                }
                            }
                        };
                        entidadTimer.schedule(tarea, 20000L);
                        // Returns early because the Firebase listeners now own the screen; the
                        // Toast is only for rejected codes.
                        return;
                    }
                }
                // Reached with "QR no válido." for the wrong length or non-digits, and with "Ente
                // recaudador no válido" for a code from another collector.
                Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: the views must be found first, because the connection check,
        // the beacon callbacks and the static receiver all read them.
        setContentView(R.layout.activity_carga_virtual);
        Toolbar toolbarCargaVirtualActivity = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarCargaVirtualActivity);
        toolbarCargaVirtualActivity.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarCargaVirtualActivity));
        toolbarCargaVirtualActivity.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Crea las referencias a los elementos de la vista
        saldoTextView = findViewById(R.id.activity_carga_virtual_tv_saldo);
        tvDispositivo = findViewById(R.id.activity_carga_virtual_tv_dispositivo);
        tvPuntoRecaudacion = findViewById(R.id.activity_carga_virtual_tv_punto_de_recaudacion);
        cargarButton = findViewById(R.id.activity_carga_virtual_btn_cargar);
        consultarEstadoButton = findViewById(R.id.activity_carga_virtual_btn_consultar_estado);
        cargasSpinner = findViewById(R.id.activity_carga_virtual_spinner);
        buscandoRipple = findViewById(R.id.activity_carga_virtual_buscando_dispositivo);
        tvAcerquese = findViewById(R.id.tv_acerquese_a_dispositivo);
        saldoProgressBar = findViewById(R.id.activity_carga_virtual_pbCargandoSaldo);
        // Nuevos elementos para QR
        escanearQrButton = findViewById(R.id.activity_carga_virtual_btn_escanear_qr);
        tvO = findViewById(R.id.activity_carga_virtual_tv_o);
        // Stored before any branch so the static receiver and ConsultaEstadoTask always have the
        // latest instance.
        activityContext = this;
        // With no connection, only the dialog is shown, and beacons, the spinner and the buttons
        // are never set up.
        if (!hayConexion()) {
            // Sin conexión: informa al usuario y cierra la actividad
            AlertDialog.Builder mensaje = new AlertDialog.Builder(this);
            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            mensaje.setMessage(getResources().getString(R.string.message_sin_conexion));
            mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            mensaje.setCancelable(false);
            mensaje.create();
            mensaje.show();
        } else {
            // Presets come from the local rates database; null means they are not loaded, which
            // goes to the else branch that flags the rates for refresh.
            cargasPredefinidas = TarifasDbManager.getCargasPreseteadas(activityContext);
            if (cargasPredefinidas != null) {
                // Static state is reset because an earlier instance may have left a MAC, a signal
                // value or a count behind.
                CargaVirtualActivity.selectedMac = "";
                CargaVirtualActivity.selectedRssi = -90;
                CargaVirtualActivity.contadorIntentos = 0;
                // Created and dismissed at once so that RecargaTask.onPreExecute can show it and
                // the receiver can dismiss it without checking for null.
                progressDialog = ProgressDialog.show(CargaVirtualActivity.this,
                        "",
                        getResources().getString(R.string.progress_esperando_confirmacion),
                        true, false
                );
                progressDialog.dismiss();
                databaseRef = FirebaseDatabase.getInstance().getReference();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dispositivosDetectados = new ArrayList<>();
                consultarEstadoButton.setVisibility(View.GONE);
                // The manager is shared by the whole application; this activity adds its two
                // layouts to its parser list.
                beaconManager = BeaconManager.getInstanceForApplication(this);
                // Formato iBeacon
                beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
                // Formato Eddystone-UID
                beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
                // Solo si está activa la opción, detecta los dispositivos Beacon
                if (AppPreferences.isUsaBeacon(getApplicationContext())) {
                    // Binding triggers onBeaconServiceConnect; the isBound check avoids binding
                    // again to a manager that is already bound.
                    if (!beaconManager.isBound(this)) {
                        beaconManager.bind(this);
                    }
                    buscandoRipple.startRippleAnimation();
                } else {
                    tvAcerquese.setVisibility(View.GONE);
                    tvO.setVisibility(View.GONE);
                }
                // Each preset Importe is shown through its toString() in the spinner.
                ArrayAdapter<Importe> adapter =
                        new ArrayAdapter<>(CargaVirtualActivity.this, R.layout.spinner_cargas_predefinidas, cargasPredefinidas);
                adapter.setDropDownViewResource(R.layout.spinner_cargas_predefinidas);
                cargasSpinner.setAdapter(adapter);
                codigoPersona = AppPreferences.getCodigoPersona(CargaVirtualActivity.this);
                cargarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Importe importe = (Importe) cargasSpinner.getSelectedItem();
                        if (dispositivoVinculado) {
                            // The button is disabled before the task starts so a second tap cannot
                            // send a second charge. It comes back when RecargaTask finishes with a
                            // non-pending code or when the receiver handles an answer.
                            cargarButton.setEnabled(false);
                            // The device code is passed as codigoDispositivo and the preset's
                            // getImporte() as monto. They reach makeTransaction
                            // in that order.
                            new RecargaTask(codigoPersona, (int) codigoCarga, importe.getImporte()).execute();
                        } else {
                            // The beacon path charges the session of the currently selected MAC,
                            // not necessarily the device whose names are on screen.
                            DeviceSession sesionDispositivo = null;
                            for (DeviceSession sesion : dispositivosDetectados) {
                                if (sesion.getEtiqueta().equals(selectedMac)) {
                                    sesionDispositivo = sesion;
                                    break;
                                }
                            }
                            // A missing session or a device code of 0 means the Firebase lookup
                            // has not filled it yet. The toast asks the user to retry, and the
                            // balance flag stays untouched.
                            if (sesionDispositivo == null || sesionDispositivo.getCodigoDispositivo() == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_error_intente_nuevamente), Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            } else {
                                cargarButton.setEnabled(false);
                                new RecargaTask(codigoPersona, (int) sesionDispositivo.getCodigoDispositivo(), importe.getImporte()).execute();
                            }
                        }
                        // Clearing the flag makes onResume fetch the balance again instead of
                        // showing the cached value.
                        AppActivity.saldoActualizado = false;
                    }
                });
                consultarEstadoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Enabled only after a pending response set idTransaccion;
                        // ConsultaEstadoTask parses it as an int.
                        new ConsultaEstadoTask(idTransaccion).execute();
                    }
                });
                escanearQrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Verifica si se tiene el permiso de cámara
                        if (ContextCompat.checkSelfPermission(CargaVirtualActivity.this,
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            // Solicita el permiso de cámara si es necesario
                            ActivityCompat.requestPermissions(CargaVirtualActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    1);
                        } else {
                            // Permiso de cámara ya concedido, procede con el escaneo
                            iniciarEscaneoQr();
                        }
                    }
                });
            } else {
                AppPreferences.setTarifasDbActualizada(getApplicationContext(), false);
                AlertDialog.Builder mensaje = new AlertDialog.Builder(this);
                mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                mensaje.setMessage(getResources().getString(R.string.message_actualizar_datos));
                mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                mensaje.setCancelable(false);
                mensaje.create();
                mensaje.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Beacons are unbound only when bound, because the QR path and RecargaTask may already
        // have unbound them.
        if (beaconManager != null && beaconManager.isBound(this)) {
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            // Si la solicitud de permiso fue cancelada, el array grantResults estará vacío.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permiso concedido, procede con el escaneo
                iniciarEscaneoQr();
            } else {
                // Permiso denegado, informa al usuario
                Toast.makeText(this, getResources().getString(R.string.toast_permiso_camara), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives the final answer for a pending charge as the CODIGO_MENSAJE extra. It does anything
     * only while the activity is in the foreground. It works through the static views, dialog and
     * context stored by the latest onCreate.
     */
    public static class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int codigoMensaje = intent.getExtras().getInt("CODIGO_MENSAJE");
            if (estaActivo()) {
                // Cancela la notificación desplegada
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification with id 0 before showing the answer in a dialog
                // instead.
                notificationManager.cancel(0);
                // Muestra un diálogo mostrando el mensaje asociado al código recibido
                progressDialog.dismiss();
                consultarEstadoButton.setVisibility(View.GONE);
                cargarButton.setEnabled(true);
                AlertDialog.Builder mensaje = new AlertDialog.Builder(activityContext);
                mensaje.setCancelable(false);
                // 2001 is an approved charge and 2002 a rejected one; for any other code the
                // dialog is built but never shown.
                switch (codigoMensaje) {
                    case 2001:
                        mensaje.setTitle(context.getResources().getString(R.string.dialogo_tittle_carga_aprobada));
                        mensaje.setMessage(context.getResources().getString(R.string.message_carga_exitosa));
                        mensaje.setPositiveButton(context.getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent1 = new Intent(activityContext, MainActivity.class);
                                // CLEAR_TOP brings back an existing MainActivity and finishes the
                                // activities above it, including this one.
                                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activityContext.startActivity(intent1);
                            }
                        });
                        mensaje.create();
                        mensaje.show();
                        break;
                    case 2002:
                        mensaje.setTitle(context.getResources().getString(R.string.dialogo_tittle_carga_rechazada));
                        mensaje.setMessage(context.getResources().getString(R.string.message_carga_rechazada));
                        mensaje.setPositiveButton(context.getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(activityContext, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activityContext.startActivity(intent);
                            }
                        });
                        mensaje.create();
                        mensaje.show();
                        break;
                }
            }
        }
    }

    /**
     * Sends one charge request off the UI thread. A "0|<id>" answer is pending and waits 20 s for
     * the receiver before the query button is offered. Any other code ends the request with a
     * dialog for that code.
     */
    private class RecargaTask extends AsyncTask<Void, Void, Void> {
        private int codigoPersona;
        private int codigoDispositivo;
        private String monto;
        private String respuestaServidor;
        private boolean completado;

        public RecargaTask(int codigoPersona, int codigoDispositivo, String monto) {
            this.codigoPersona = codigoPersona;
            this.codigoDispositivo = codigoDispositivo;
            this.monto = monto;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Recarga la cuenta en el servidor, y recibe la respuesta
            respuestaServidor = WebServiceClient.makeTransaction(
                    codigoPersona, codigoDispositivo, monto,
                    1, getApplicationContext());
            // A response starting with "0" is pending; every other code, negative or not, is final
            // and sets completado.
            if (respuestaServidor.startsWith(String.valueOf(0))) {
                // Ranging is stopped so beacon callbacks cannot change the screen while the answer
                // is awaited.
                if (beaconManager.isBound(CargaVirtualActivity.this)) {
                    // Se desvincula del servicio de Beacons
                    beaconManager.removeAllRangeNotifiers();
                    beaconManager.unbind(CargaVirtualActivity.this);
                }
                // Indica que está pendiente de la respuesta
                esperandoRespuesta = true;
                // Espera 20 segundos antes de evaluar la respuesta
                try {
                    // The 20 s sleep keeps progressDialog up so the receiver can deliver the
                    // answer first; onPostExecute then sees the dialog closed and skips the
                    // pending screen.
                    Thread.sleep(20000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Indica que se debe evaluar el resultado de la transacción
                completado = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The response is split on "|"; field 0 is the result code and, when pending, field 1
            // is the transaction id.
            String[] resultados = respuestaServidor.split("\\|");
            int resultado = Integer.parseInt(resultados[0]);
            // Nothing is touched once the activity is destroyed, because the task can outlive the
            // activity by the 20 s wait.
            if (!isDestroyed()) {
                if (resultado == 0) {
                    // Still showing means no answer arrived during the wait, so the screen
                    // switches to the query state and idTransaccion is kept for
                    // ConsultaEstadoTask.
                    if (progressDialog.isShowing()) {
                        Toast.makeText(CargaVirtualActivity.this, getResources().getString(R.string.toast_esperando_respuesta_entidad), Toast.LENGTH_LONG).show();
                        idTransaccion = resultados[1];
                        consultarEstadoButton.setVisibility(View.VISIBLE);
                        cargarButton.setVisibility(View.GONE);
                        tvAcerquese.setVisibility(View.GONE);
                        cargasSpinner.setEnabled(false);
                        escanearQrButton.setVisibility(View.GONE);
                        tvO.setVisibility(View.GONE);
                        progressDialog.dismiss();
                    }
                } else {
                    AlertDialog.Builder mensaje = new AlertDialog.Builder(CargaVirtualActivity.this);
                    mensaje.setCancelable(false);
                    // Solo los códigos conocidos muestran un diálogo
                    boolean mostrarMensaje = true;
                    // Each known negative code maps to a title and message; any other code shows
                    // no dialog.
                    switch (resultado) {
                        case -10:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                            mensaje.setMessage(getResources().getString(R.string.message_ingresar_importe_mayor_a_cero));
                            break;
                        case -1:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            mensaje.setMessage(getResources().getString(R.string.message_error_1));
                            break;
                        case -2:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            mensaje.setMessage(getResources().getString(R.string.message_error_2));
                            break;
                        case -3:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_usuario_inactivo));
                            mensaje.setMessage(getResources().getString(R.string.message_para_mas_inf));
                            break;
                        case -4:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_dispositivo_inactivo));
                            mensaje.setMessage(getResources().getString(R.string.message_dispositivo_inactivo));
                            break;
                        case -5:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_dispositivo_no_apto));
                            mensaje.setMessage(getResources().getString(R.string.message_dispositivo_no_recarga));
                            break;
                        case -6:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_saldo_insuficiente));
                            mensaje.setMessage(getResources().getString(R.string.message_entidad_sin_saldo));
                            break;
                        case -7:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_entidad_inactiva));
                            mensaje.setMessage(getResources().getString(R.string.message_entidad_inactiva));
                            break;
                        case -8:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            mensaje.setMessage(getResources().getString(R.string.message_error_8));
                            break;
                        case -9:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            mensaje.setMessage(getResources().getString(R.string.message_error_9));
                            break;
                        case -11:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            mensaje.setMessage(getResources().getString(R.string.message_error_11));
                            break;
                        case -12:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            mensaje.setMessage(getResources().getString(R.string.message_error_12));
                            break;
                        case -13:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            mensaje.setMessage(getResources().getString(R.string.message_error_13));
                            break;
                        case -14:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                            mensaje.setMessage(getResources().getString(R.string.message_supera_limite_recarga_entidad));
                            break;
                        case -15:
                            mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            mensaje.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                            break;
                        default:
                            mostrarMensaje = false;
                            break;
                    }
                    if (mostrarMensaje) {
                        mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        mensaje.create();
                        mensaje.show();
                    }
                }
                // Only final answers close the dialog and re-enable the button; a pending answer
                // leaves the button disabled, since the query button takes over.
                if (completado) {
                    progressDialog.dismiss();
                    cargarButton.setEnabled(true);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog created in onCreate before the request starts; it is made
            // non-cancelable so the user cannot dismiss it while the request runs.
            progressDialog.show();
            progressDialog.setCancelable(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen as active so MyBroadcastReceiver will handle a charge answer.
        activar();
        MainActivity.checkDatabaseVersion(getApplicationContext());
        // AppActivity.saldoActualizado set means the balance was already fetched, so
        // AppActivity.saldoMostrado is shown without a request. Without a connection the flag
        // stays false and the request is retried on the next resume.
        if (!AppActivity.saldoActualizado) {
            if (hayConexion()) {
                // BalanceTask fills saldoTextView and the progress bar in the background.
                new BackgroundTasks.BalanceTask(
                        AppPreferences.getCodigoPersona(getApplicationContext()),
                        AppPreferences.getCodigoTipoPersona(getApplicationContext()),
                        CargaVirtualActivity.this, saldoTextView, saldoProgressBar,
                        getApplicationContext()).execute();
                // The flag is set as soon as the task starts, not when it finishes, so a second
                // resume does not start another request.
                AppActivity.saldoActualizado = true;
            }
        } else {
            saldoTextView.setText(AppActivity.saldoMostrado);
        }
    }

    @Override
    protected void onStop() {
        // After this, MyBroadcastReceiver ignores answers until the screen is active again.
        desactivar();
        super.onStop();
    }

    /**
     * Asks the server once for the state of the pending transaction stored in idTransaccion and
     * shows the result.
     */
    private class ConsultaEstadoTask extends AsyncTask<Void, Void, Void> {
        private String respuestaServidor;
        private String idTransaccion;

        private ConsultaEstadoTask(String idTransaccion) {
            this.idTransaccion = idTransaccion;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Consulta el estado de la transacción
            respuestaServidor = WebServiceClient.getTransactionState(Integer.parseInt(idTransaccion), getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            String[] resultados = respuestaServidor.split("\\|");
            int resultado = Integer.parseInt(resultados[0]);
            AlertDialog.Builder mensaje = new AlertDialog.Builder(activityContext);
            mensaje.setCancelable(false);
            // Result 1 is rejected and 0 is approved, and both finish the activity on Accept.
            // Result 2 is still pending and shows only a toast, so the user can query again. Other
            // codes show nothing.
            switch (resultado) {
                case 1:
                    mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_carga_rechazada));
                    mensaje.setMessage(getResources().getString(R.string.message_carga_rechazada));
                    mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    mensaje.create();
                    mensaje.show();
                    break;
                case 0:
                    // The balance is fetched again before the approval dialog so saldoTextView
                    // shows the charged amount.
                    new BackgroundTasks.BalanceTask(AppPreferences.getCodigoPersona(getApplicationContext()),
                            AppPreferences.getCodigoTipoPersona(getApplicationContext()), CargaVirtualActivity.this,
                            saldoTextView, saldoProgressBar,
                            getApplicationContext()).execute();
                    mensaje.setTitle(getResources().getString(R.string.dialogo_tittle_carga_aprobada));
                    mensaje.setMessage(getResources().getString(R.string.message_carga_exitosa));
                    mensaje.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    mensaje.create();
                    mensaje.show();
                    break;
                case 2:
                    Toast.makeText(activityContext, getResources().getString(R.string.toast_transaccion_pendiente), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
