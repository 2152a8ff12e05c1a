/*
 * Payment screen that charges a taxi fare against the user's balance. The device to pay is chosen
 * in one of two ways. BLE ranging picks the strongest nearby tag and looks it up in Firebase
 * Realtime Database under virtualcard/Entidades to learn its device code. Or a scanned 19-digit QR
 * code names the entity and device directly, stops ranging and sets dispositivoVinculado. The pay
 * button checks the amount against the stored balance and runs PagoTask; a zero response moves the
 * screen into a waiting state whose status button runs EstadoPagoTask. The final result comes from
 * that query or from MyBroadcastReceiver, which reaches the screen through static fields and acts
 * only while isActivo() is true.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppLogger;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.DeviceSession;
import com.lorverio.pagobeacontaxi.clases.Entidad;
import com.lorverio.pagobeacontaxi.clases.Etiquetable;
import com.lorverio.pagobeacontaxi.tasks.BackgroundTasks;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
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
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implementing BeaconConsumer lets onCreate call beaconManager.bind(this); once the beacon service
 * connects, the library calls onBeaconServiceConnect, which installs the ranging and monitoring
 * callbacks.
 */
public class PagarTaxi extends AppCompatActivity implements BeaconConsumer {
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private long ultimaSeleccion = 0, ultimoEscaneo = 0;
    private boolean enEspera = false, pagoPendiente = false;
    /**
     * Tags seen during this session, each added once. A getCodigoDispositivo() of 0 means the Firebase
     * lookup has not yet filled in codigoDispositivo for that tag.
     */
    private ArrayList<DeviceSession> dispositivos = null;
    /**
     * Passed with tvSaldo to every BalanceTask this screen starts, both from onResume and from an
     * approved status query.
     */
    private ProgressBar progressSaldo;

    private RippleBackground rippleBuscando;

    /**
     * Static so that MyBroadcastReceiver, a static nested class, and PagoTask's error path can
     * reach them. Every onCreate reassigns them to the newest instance's views.
     */
    private static Button btnPagar, btnConsultarEstado;

    /**
     * saldoPendiente is set only on the connected path of onCreate and gates the balance load in
     * onResume. dispositivoVinculado becomes true once a QR lookup finds its device. From then on,
     * ranging callbacks stop changing the screen or adding tags, and the pay button uses
     * codigoDispositivoQr.
     */
    private boolean saldoPendiente = false, dispositivoVinculado = false;
    private TextView tvDispositivo, tvPuntoRecaudacion, tvAcerquese, tvO;
    private static EditText etImporte;
    /**
     * Public and static so code outside this instance can write the balance; the shown code hands
     * it to BalanceTask.
     */
    public static TextView tvSaldo;
    /**
     * Set from the second '|'-separated field of a successful PagoTask response. It is parsed as
     * an int when the status button is pressed.
     */
    private String idTransaccion;
    /**
     * progressCargando covers the QR lookups. progressEsperando covers a payment and is dismissed
     * by PagoTask, EstadoPagoTask's caller flow or MyBroadcastReceiver, whichever gets there.
     */
    static ProgressDialog progressCargando, progressEsperando;
    private BeaconManager beaconManager;
    /**
     * Read from AppPreferences in onCreate and sent with every payment request.
     */
    private int codigoPersona;
    /**
     * Static so the ranging callback and the screen share one selection. onCreate resets
     * rssiSeleccionado to -90 and selectedMac to "".
     */
    private static double rssiSeleccionado;
    /**
     * Bluetooth address of the currently selected tag; the empty string means no tag has been
     * selected yet. The pay button looks this address up in dispositivos.
     */
    static String selectedMac = "";
    static int contadorEscaneo;

    /**
     * Set to this in onCreate so the static receiver and EstadoPagoTask can build dialogs and
     * start MainActivity from the live screen.
     */
    private static Context activityContext;
    /**
     * True from onResume (or a returning scan) until onStop. MyBroadcastReceiver ignores payment
     * messages while it is false.
     */
    private static boolean activo;
    /**
     * Written by each Firebase tag lookup with the code of the last matching device. The pay
     * button reads the code from the DeviceSession instead.
     */
    private long codigoDispositivo;

    /**
     * Each QR Firebase query is paired with a 20-second timer. The pending flag stays true until a
     * callback runs. The timer clears the active flag after removing the listener, so a reply
     * arriving late is ignored and cannot show a second dialog.
     */
    private boolean consultaEntidadPendiente = true, entidadActiva = true;
    private boolean consultaDispositivoPendiente = true, dispositivoActivo = true;
    /**
     * Each timer fires once and cancels itself inside its task, which ends its background thread.
     */
    private Timer timerEntidad, timerDispositivo;
    private Query queryEntidad, queryDispositivos;
    /**
     * Root reference shared by all lookups; onCreate fetches it again on the connected path.
     */
    private static DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();
    private ValueEventListener listenerEntidad, listenerDispositivo;
    private static FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    private Button btnEscanearQr;

    /**
     * Last seven digits of an accepted QR payload, sent as the device code when
     * dispositivoVinculado is true.
     */
    private long codigoDispositivoQr;

    /**
     * Returns false when there is no active network at all, as well as when one exists but is not
     * connected. Checked once in onCreate to decide whether the screen starts at all.
     */
    private boolean hayConexion() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * MyBroadcastReceiver polls this to decide whether a payment message can be shown on this
     * screen.
     */
    public static boolean isActivo() {
        return activo;
    }

    /**
     * Called from onResume and from onActivityResult. desactivar is called from onStop, so the
     * flag tracks whether the screen is in the foreground.
     */
    public static void activar() {
        PagarTaxi.activo = true;
    }

    public static void desactivar() {
        PagarTaxi.activo = false;
    }

    @Override
    public void onBeaconServiceConnect() {
        // Called once per ranging cycle with every beacon heard in that cycle. UI changes in the
        // body are posted with runOnUiThread, while the Firebase callback further down touches
        // views directly because those callbacks arrive on the main thread.
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                // An empty mac after the loop means no reading passed the threshold, and distance
                // and maxRssi then stay at 0.
                String mac = "";
                double distance = 0, maxRssi = 0;
                boolean primero = true;
                // The selected tag's remembered reading is the one of this scan, or -90 as in
                // onCreate when the scan misses it, so an old strong reading never blocks a switch.
                PagarTaxi.rssiSeleccionado = -90;
                // Keeps the strongest reading above -80 dBm. For example, readings of A at -85, B
                // at -75 and C at -70 give C; A is ignored even though it was heard.
                for (Beacon beacon : collection) {
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_mac_dddd) + beacon.getBluetoothAddress() + getString(R.string.log_msg_distancia_dddd) + beacon.getDistance() + getString(R.string.log_msg_rssi) + beacon.getRssi());
                    double macDistance = beacon.getDistance();
                    float macRssi = beacon.getRssi();
                    // The selected tag's reading is recorded before the threshold test, so a
                    // selected tag that weakens to -85 still lowers rssiSeleccionado to -85.
                    if (beacon.getBluetoothAddress().equals(selectedMac)) {
                        PagarTaxi.rssiSeleccionado = macRssi;
                    }

                    if (macRssi > -80.0f) {
                        // primero takes the first qualifying reading whatever its value, because
                        // maxRssi starts at 0 and a negative RSSI would never beat it.
                        if (primero) {
                            mac = beacon.getBluetoothAddress();
                            distance = macDistance;
                            maxRssi = macRssi;
                            primero = false;
                        } else if (macRssi > maxRssi) {
                            mac = beacon.getBluetoothAddress();
                            distance = macDistance;
                            maxRssi = macRssi;
                        }
                    }
                }

                AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_me_quedo_con_mac) + mac + getString(R.string.log_msg_distancia) + distance + getString(R.string.log_msg_rssi) + maxRssi);

                // Switches only to a different tag that beats the remembered reading. With A at
                // -72 in this scan, a scan whose strongest is B at -70 switches to B. The first
                // qualifying tag always wins, because every accepted reading is above -90.
                if (!mac.equals("") && !selectedMac.equals(mac) && PagarTaxi.rssiSeleccionado < maxRssi) {
                    PagarTaxi.selectedMac = mac;
                    PagarTaxi.rssiSeleccionado = maxRssi;
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_mac) + PagarTaxi.selectedMac + getString(R.string.log_msg_distancia) + distance + getString(R.string.log_msg_rssi) + PagarTaxi.rssiSeleccionado);
                    ultimaSeleccion = System.currentTimeMillis();

                    // Searches the session list for the new tag. The break below stops at the
                    // first match.
                    boolean existeDispositivo = false;

                    for (DeviceSession dispositivo: dispositivos) {
                        if (dispositivo.getEtiqueta().equals(mac)) {
                            existeDispositivo = true;

                            // While a QR device is linked, a switch between tags leaves the labels
                            // and pay button alone.
                            if (!dispositivoVinculado) {
                                final DeviceSession dispositivo1 = dispositivo;
                                // A non-zero code means an earlier lookup already resolved this
                                // tag. The stored names are shown at once and the pay button
                                // appears without waiting for Firebase. Otherwise the screen goes
                                // back to its searching state until the lookup below fills the
                                // entry.
                                if (dispositivo.getCodigoDispositivo() != 0) {
                                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_update) + dispositivo.getEtiqueta());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            rippleBuscando.stopRippleAnimation();
                                            tvAcerquese.setVisibility(View.GONE);
                                            btnPagar.setVisibility(View.VISIBLE);
                                            // Both labels are marked selected 2000 ms after the
                                            // new text is set; the searching branch clears that
                                            // selection again.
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
                                            tvDispositivo.setText(dispositivo1.getIdentificadorDispositivo());
                                            tvPuntoRecaudacion.setText(dispositivo1.getIdentificadorEntidad());
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvDispositivo.setText("");
                                            tvPuntoRecaudacion.setText("");
                                            tvDispositivo.setSelected(false);
                                            tvPuntoRecaudacion.setSelected(false);
                                            rippleBuscando.startRippleAnimation();
                                            tvAcerquese.setVisibility(View.VISIBLE);
                                            btnPagar.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                            break;
                        }
                    }
                    // A tag not seen before is recorded with code 0 and the screen shows the
                    // searching state. While linked by QR, new tags are not recorded.
                    if (!existeDispositivo && !dispositivoVinculado) {
                        dispositivos.add(new DeviceSession(selectedMac));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvDispositivo.setText("");
                                tvPuntoRecaudacion.setText("");
                                tvDispositivo.setSelected(false);
                                tvPuntoRecaudacion.setSelected(false);
                                rippleBuscando.startRippleAnimation();
                                tvAcerquese.setVisibility(View.VISIBLE);
                                btnPagar.setVisibility(View.GONE);
                            }
                        });
                    }

                    // Copies taken for the log and the query, since selectedMac can change in a
                    // later ranging cycle before Firebase answers.
                    final String macConsultada = selectedMac;
                    final double distanciaConsultada = distance;
                    final double rssiConsultado = maxRssi;
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_lanzo_listener_mac) + macConsultada + getString(R.string.log_msg_distancia) + distanciaConsultada + getString(R.string.log_msg_rssi) + rssiConsultado);
                    // Finds entities whose child at Dispositivos/<address>/numeroSerie equals the
                    // address itself. This runs on every switch, including while QR-linked, and
                    // the single-value listener detaches after its one reply.
                    PagarTaxi.dbRef.child("virtualcard").child("Entidades").orderByChild("Dispositivos/" + macConsultada + "/numeroSerie").equalTo(macConsultada)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // With no matching entity, the tag keeps code 0, and pressing
                                    // pay shows the retry toast.
                                    if (dataSnapshot.exists()) {
                                        // Both reads take the first entity in the result, so with
                                        // several matches only that one is used.
                                        Entidad entidad = dataSnapshot.getChildren().iterator().next().getValue(Entidad.class);
                                        //Si tengo más de una entidad con el mismo número de serie de dispositivo, vincularme a la primera encontrada
                                        DataSnapshot ds = dataSnapshot.getChildren().iterator().next();
                                        //Iterar por todos los dispositivos de la entidad para ir actualizando el código de dispositivo
                                        Iterable<DataSnapshot> dataSnapshots = ds.getChildren().iterator().next().getChildren();
                                        // Holds the name of the most recent device that matched a
                                        // session tag. It carries over into later iterations of
                                        // the loop.
                                        String nombreDispositivo = null;
                                        // Device keys are compared with session tags. On a match,
                                        // etiqueta is replaced by the stored numeroSerie, so the
                                        // display check below compares selectedMac with
                                        // numeroSerie for matched keys and with the raw key
                                        // otherwise.
                                        for (DataSnapshot dispositivoTmp : dataSnapshots) {
                                            String etiqueta = dispositivoTmp.getKey();
                                            for (DeviceSession dispositivoSesion : dispositivos) {
                                                if (dispositivoSesion.getEtiqueta().equals(etiqueta)) {
                                                    //Actualizo el estado del beacon
                                                    etiqueta = (String) dispositivoTmp.child("numeroSerie").getValue();
                                                    nombreDispositivo = dispositivoTmp.child("identificador").getValue(String.class);
                                                    // Firebase returns whole numbers as Long, hence the
                                                    // cast to long.
                                                    codigoDispositivo = (long) dispositivoTmp.child("codigoDispositivo").getValue();
                                                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_update_estado) + etiqueta);
                                                    // A non-zero value that the pay button later reads
                                                    // back as codigoDispositivo.
                                                    dispositivoSesion.setCodigoDispositivo(codigoDispositivo);
                                                    dispositivoSesion.setIdentificadorDispositivo(nombreDispositivo);
                                                    dispositivoSesion.setIdentificadorEntidad(entidad.getIdentificador());
                                                }
                                            }

                                            // The labels change only if this device is still the
                                            // selected tag when the reply arrives and no QR device
                                            // is linked.
                                            if (PagarTaxi.selectedMac.equals(etiqueta) && !dispositivoVinculado) {
                                                //Mostrar en la pantalla el identificador
                                                rippleBuscando.stopRippleAnimation();
                                                tvAcerquese.setVisibility(View.GONE);
                                                btnPagar.setVisibility(View.VISIBLE);
                                                final String nombreDispositivo1 = nombreDispositivo;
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
                                                tvDispositivo.setText(nombreDispositivo1);
                                                tvPuntoRecaudacion.setText(entidad.getIdentificador());
                                            }
                                        }
                                    }
                                }

                                // A cancelled lookup changes nothing, so the tag keeps code 0.
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                } else if (!mac.equals("") && selectedMac.equals(mac)) {
                    PagarTaxi.rssiSeleccionado = maxRssi;
                }
            }
        });

        try {
            // A region with all identifiers null matches any beacon the registered parsers
            // recognise.
            beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Monitoring only logs region exits; entry and state changes have no effect here.
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {

            }

            @Override
            public void didExitRegion(Region region) {
                AppLogger.info(getString(R.string.log_tag_desc), getString(R.string.log_msg_beacon_desconectado));
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {

            }
        });

        try {
            beaconManager.startMonitoringBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the ZXing scanner with CaptureActivityPortrait on camera 0, and the result returns
     * through onActivityResult. setOrientationLocked is called twice, and the later value, false,
     * is the one in effect when initiateScan runs.
     */
    public void iniciarEscaneoQr() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(getResources().getString(R.string.prompt_escanear_qr_taxi));
        integrator.setCameraId(0);
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the scanner marks the screen active before anything else runs.
        PagarTaxi.activar();
        // parseActivityResult returns null for request codes that did not come from the
        // integrator, and those go to super instead.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String contents = result.getContents();
            // Null contents means the scan was backed out of, so nothing is shown.
            if (contents != null) {
                String mensaje = null;

                // The payload must be exactly 19 digits, split into 5 + 7 + 7. For example,
                // "1234567890123456789" gives collector 12345, entity 6789012 and device 3456789.
                // Any other text is an invalid QR.
                if (contents.length() == 19 && contents.matches("\\d+")) {
                    //Verificar que los 5 primeros dígitos sean el código del ente recaudador de la versión del apk
                    int codigoEnteActual = Integer.parseInt(WebServiceClient.getCollectorCode());
                    int codigoEnteQr = Integer.parseInt(contents.substring(0, 5));

                    if (codigoEnteQr == codigoEnteActual) {
                        // Not cancelable. Each outcome below, whether found, missing, cancelled or
                        // timed out, dismisses it.
                        progressCargando = ProgressDialog.show(PagarTaxi.this, "", getResources().getString(R.string.progress_cargando), true, false);
                        //Apagar el escaneo por beacons
                        beaconManager.removeAllRangeNotifiers();
                        beaconManager.unbind(this);

                        rippleBuscando.stopRippleAnimation();
                        btnEscanearQr.setVisibility(View.GONE);
                        tvO.setVisibility(View.GONE);
                        tvAcerquese.setVisibility(View.GONE);
                        tvPuntoRecaudacion.setText("");
                        tvDispositivo.setText("");

                        // Seven digits always fit in an int. For example, the payload
                        // "1234567890123456789" gives codigoEntidad 6789012 from characters 5 to
                        // 11 and codigoDispositivo 3456789 from character 12 to the end.
                        int codigoEntidad = Integer.parseInt(contents.substring(5, 12));
                        int codigoDispositivo = Integer.parseInt(contents.substring(12));
                        this.codigoDispositivoQr = codigoDispositivo;

                        // Reset before each new query, so a second scan is not blocked by flags
                        // left over from an earlier timeout.
                        consultaEntidadPendiente = true;
                        entidadActiva = true;

                        queryEntidad = dbRef.child("virtualcard").child("Entidades").child(String.valueOf(codigoEntidad));
                        listenerEntidad = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // False once the timer has given up, so a late reply neither
                                // updates the screen nor shows another dialog.
                                if (entidadActiva) {
                                    consultaEntidadPendiente = false;

                                    if (dataSnapshot.exists()) {
                                        //Consultar el dispositivo en la Entidad
                                        Entidad entidad = dataSnapshot.getValue(Entidad.class);

                                        tvPuntoRecaudacion.setText(entidad.getIdentificador());

                                        consultaDispositivoPendiente = true;
                                        dispositivoActivo = true;

                                        // Looks for a device under this entity whose
                                        // codigoDispositivo field equals the QR device code.
                                        queryDispositivos = dbRef.child("virtualcard").child("Entidades").child(String.valueOf(codigoEntidad)).child("Dispositivos").orderByChild("codigoDispositivo")
                                                .equalTo(codigoDispositivo);

                                        listenerDispositivo = new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dispositivoActivo) {
                                                    consultaDispositivoPendiente = false;

                                                    if (dataSnapshot.exists()) {
                                                        // Only the first matching device is used.
                                                        Etiquetable dispositivo = dataSnapshot.getChildren().iterator().next().getValue(Etiquetable.class);
                                                        tvDispositivo.setText(dispositivo.getIdentificador());
                                                        // From here the pay button sends
                                                        // codigoDispositivoQr, and ranging results no longer
                                                        // touch the screen.
                                                        dispositivoVinculado = true;
                                                        btnPagar.setVisibility(View.VISIBLE);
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
                                                        // Both a missing device and a missing entity end the
                                                        // screen through a non-cancelable dialog.
                                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                                                        alertDialog.setCancelable(false);
                                                        alertDialog.setTitle("Error");
                                                        alertDialog.setMessage("Dispositivo inexistente.");
                                                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                PagarTaxi.this.finish();
                                                            }
                                                        });
                                                        alertDialog.create();
                                                        alertDialog.show();
                                                    }
                                                    // Dismissed on both the found and the missing
                                                    // branch.
                                                    progressCargando.dismiss();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                if (dispositivoActivo) {
                                                    consultaDispositivoPendiente = false;
                                                    progressCargando.dismiss();
                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                                                    alertDialog.setCancelable(false);
                                                    alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                                    alertDialog.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                                    alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            PagarTaxi.this.finish();
                                                        }
                                                    });
                                                    alertDialog.create();
                                                    alertDialog.show();
                                                }
                                            }
                                        };

                                        queryDispositivos.addListenerForSingleValueEvent(listenerDispositivo);

                                        // If no reply arrives within 20000 ms, the listener is
                                        // removed and an error dialog closes the screen. The task
                                        // runs on the Timer's own thread, so the dialog is posted
                                        // to the UI thread.
                                        timerDispositivo = new Timer();
                                        TimerTask timerTaskDispositivo = new TimerTask() {
                                            @Override
                                            public void run() {
                                                timerDispositivo.cancel();
                                                if (consultaDispositivoPendiente) {
                                                    dispositivoActivo = false;
                                                    queryDispositivos.removeEventListener(listenerDispositivo);
                                                    PagarTaxi.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                                                            alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                                            alertDialog.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                                            alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    PagarTaxi.this.finish();
                                                                }
                                                            });
                                                            alertDialog.setCancelable(false);
                                                            alertDialog.create();
                                                            alertDialog.show();
                                                            progressCargando.dismiss();
                                                        }
                                                    });
                                                }
                                            }
                                        };
                                        timerDispositivo.schedule(timerTaskDispositivo, 20000);

                                    } else {
                                        progressCargando.dismiss();
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                                        alertDialog.setCancelable(false);
                                        alertDialog.setTitle("Error");
                                        alertDialog.setMessage("Entidad inexistente.");
                                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                PagarTaxi.this.finish();
                                            }
                                        });
                                        alertDialog.create();
                                        alertDialog.show();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                if (entidadActiva) {
                                    consultaEntidadPendiente = false;
                                    progressCargando.dismiss();
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                                    alertDialog.setCancelable(false);
                                    alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                    alertDialog.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                    alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            PagarTaxi.this.finish();
                                        }
                                    });
                                    alertDialog.create();
                                    alertDialog.show();
                                }
                            }
                        };

                        // The 20-second entity timer below works the same way as the device timer.
                        // The device query starts only after the entity reply has arrived.
                        queryEntidad.addListenerForSingleValueEvent(listenerEntidad);

                        timerEntidad = new Timer();
                        TimerTask timerTaskEntidad = new TimerTask() {
                            @Override
                            public void run() {
                                timerEntidad.cancel();
                                if (consultaEntidadPendiente) {
                                    entidadActiva = false;
                                    queryEntidad.removeEventListener(listenerEntidad);
                                    PagarTaxi.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                                            alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                                            alertDialog.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                                            alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    PagarTaxi.this.finish();
                                                }
                                            });
                                            alertDialog.setCancelable(false);
                                            alertDialog.create();
                                            alertDialog.show();
                                            progressCargando.dismiss();
                                        }
                                    });
                                }
                            }
                        };
                        timerEntidad.schedule(timerTaskEntidad, 20000);
                    } else {
                        // A valid 19-digit code for another collector gets this toast, and the
                        // scan screen stays usable.
                        mensaje = "Ente recaudador no válido";
                    }
                } else {
                    mensaje = "QR no válido.";
                }

                // Only validation failures set mensaje; an accepted code reports its progress
                // through dialogs instead.
                if (mensaje != null) {
                    Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagar_taxi);
        getWindow().setBackgroundDrawableResource(R.drawable.fondo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarPagarTaxi));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The static views are reassigned here on every creation, so the receiver always reaches
        // the newest screen.
        etImporte = findViewById(R.id.et_importe);
        tvSaldo = findViewById(R.id.activity_pagar_taxi_tv_saldo);
        tvDispositivo = findViewById(R.id.activity_pagar_taxi_tv_dispositivo);
        tvPuntoRecaudacion = findViewById(R.id.activity_pagar_taxi_tv_punto_de_recaudacion);
        btnPagar = findViewById(R.id.activity_pagar_taxi_btn_pagar);
        btnConsultarEstado = findViewById(R.id.activity_pagar_taxi_btn_consultar_estado);

        rippleBuscando = findViewById(R.id.activity_pagar_taxi_buscando_dispositivo);
        tvAcerquese = findViewById(R.id.tv_acerquese_a_dispositivo);
        progressSaldo = findViewById(R.id.activity_pagar_taxi_pbCargandoSaldo);

        btnEscanearQr = findViewById(R.id.activity_pagar_taxi_btn_escanear_qr);
        tvO = findViewById(R.id.activity_pagar_taxi_tv_o);

        // With no connection, the screen shows a dialog that closes it, and nothing else is set
        // up: the beacon manager, the tag list and the button listeners stay unset.
        if (!hayConexion()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            alertDialog.setMessage(getResources().getString(R.string.message_sin_conexion));
            alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PagarTaxi.this.finish();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.create();
            alertDialog.show();
        } else {
            // Static selection state is cleared here, so a previous visit's tag does not carry
            // over.
            saldoPendiente = true;
            PagarTaxi.activityContext = this;
            PagarTaxi.selectedMac = "";
            PagarTaxi.rssiSeleccionado = -90;
            PagarTaxi.contadorEscaneo = 0;
            // The dialog is created and hidden at once, so the field exists before
            // PagoTask.onPreExecute shows it again or the receiver dismisses it.
            progressEsperando = ProgressDialog.show(this, "", getResources().getString(R.string.progress_esperando_confirmacion), true, false);
            progressEsperando.dismiss();
            dbRef = FirebaseDatabase.getInstance().getReference();

            // Keeps the keyboard hidden when the screen opens, even though the amount field is
            // present.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            dispositivos = new ArrayList<>();

            // Hidden until a payment reply with code 0 reveals it.
            btnConsultarEstado.setVisibility(View.GONE);

            // The manager is shared across the application, and the two layouts are added to its
            // parser list each time this screen is created.
            beaconManager = BeaconManager.getInstanceForApplication(this);
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));

            // Binding triggers onBeaconServiceConnect. When beacons are turned off in preferences,
            // only QR linking remains, so the prompts for approaching a tag are hidden.
            if (AppPreferences.isUsaBeacon(getApplicationContext())) {
                if (!beaconManager.isBound(this)) {
                    beaconManager.bind(this);
                }

                rippleBuscando.startRippleAnimation();
            } else {
                tvAcerquese.setVisibility(View.GONE);
                tvO.setVisibility(View.GONE);
            }

            codigoPersona = AppPreferences.getCodigoPersona(this);

            // Checks run in this order: a blank amount, an amount not above zero, an amount above
            // the stored balance, and finally the device code. Only then is a request sent.
            btnPagar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String importeString = etImporte.getText().toString();

                    // Rejected before parsing because parseFloat would throw on an empty string or
                    // a lone dot.
                    if (importeString.equals("") || importeString.equals(".")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_ingresar_importe), Toast.LENGTH_LONG).show();
                    } else {
                        float importe = Float.parseFloat(importeString);
                        float saldoActual = AppPreferences.getSaldoActual(getApplicationContext());
                        // For example, "0" or "0.00" parse to 0 and get this toast.
                        if (importe <= 0) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_ingresar_importe_mayor_a_cero), Toast.LENGTH_LONG).show();
                        } else {
                            // Compared with the balance cached in AppPreferences, not a fresh
                            // server value. For example, 150 against a balance of 100 shows the
                            // insufficient-balance dialog and sends nothing.
                            if (importe > saldoActual) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                                alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_saldo_insuficiente));
                                alertDialog.setMessage(getResources().getString(R.string.message_no_dispone_saldo_para_pago));
                                alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                                alertDialog.setCancelable(false);
                                alertDialog.create();
                                alertDialog.show();
                            } else {
                                int codigoDispositivo = 0;
                                PagoTask pagoTask = null;
                                if (!dispositivoVinculado) {
                                    DeviceSession dispositivoSeleccionado = null;

                                    for (DeviceSession dispositivo: dispositivos) {
                                        if (dispositivo.getEtiqueta().equals(PagarTaxi.selectedMac)) {
                                            dispositivoSeleccionado = dispositivo;
                                            break;
                                        }
                                    }

                                    // A tag that was never recorded, or whose Firebase lookup has
                                    // not yet supplied a code, cannot be paid, and the user is
                                    // asked to try again.
                                    if (dispositivoSeleccionado == null || dispositivoSeleccionado.getCodigoDispositivo() == 0) {
                                        PagarTaxi.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_error_intente_nuevamente), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        // The stored code is a long and is narrowed to int for the
                                        // request.
                                        codigoDispositivo = (int) dispositivoSeleccionado.getCodigoDispositivo();
                                        // The button stays disabled until PagoTask reports an
                                        // error or the receiver re-enables it.
                                        btnPagar.setEnabled(false);
                                        pagoTask = new PagoTask(codigoPersona, codigoDispositivo, importeString);
                                    }
                                } else {
                                    codigoDispositivo = (int) codigoDispositivoQr;
                                    btnPagar.setEnabled(false);
                                    pagoTask = new PagoTask(codigoPersona, codigoDispositivo, importeString);
                                }

                                if (pagoTask != null) {
                                    pagoTask.execute();
                                    // Clearing saldoActualizado makes the next onResume load the
                                    // balance again.
                                    AppActivity.saldoActualizado = false;
                                }
                            }
                        }
                    }
                }
            });

            btnConsultarEstado.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // idTransaccion is set by PagoTask on a zero response. That is also the only
                    // time this button is made visible.
                    new EstadoPagoTask(idTransaccion).execute();
                }
            });

            // Request code 1 is the one onRequestPermissionsResult checks before starting the
            // scanner.
            btnEscanearQr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ContextCompat.checkSelfPermission(PagarTaxi.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        iniciarEscaneoQr();
                    } else {
                        //No tiene permiso para la cámara
                        //Solicitar el permiso al usuario
                        ActivityCompat.requestPermissions(PagarTaxi.this,new String[]{Manifest.permission.CAMERA}, 1);
                    }
                }
            });
        }
    }

    /**
     * Unbinding happens only if still bound, since an accepted QR code and a successful payment
     * have already unbound.
     */
    @Override
    protected void onDestroy() {
        if (beaconManager != null && beaconManager.isBound(this)) {
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as happens when the request is interrupted, is treated as a
        // denial.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                iniciarEscaneoQr();
            } else {
                //Permiso denegado
                Toast.makeText(PagarTaxi.this, getResources().getString(R.string.toast_permiso_camara), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PagarTaxi.activar();
        // Records this screen as the current one in the shared AppActivity state, and checks the
        // database version each time the screen comes forward.
        AppActivity.pantallaActual = "PagarTaxi";
        MainActivity.checkDatabaseVersion(getApplicationContext());

        // The balance is loaded only when saldoActualizado is false, and saldoActualizado is set right after. It
        // goes back to false when a payment is launched.
        if (!AppActivity.saldoActualizado) {
            // On the no-connection path saldoPendiente stays false, so no balance request is made.
            if (saldoPendiente) {
                BackgroundTasks.BalanceTask balanceTask = new BackgroundTasks.BalanceTask(AppPreferences.getCodigoPersona(getApplicationContext()), AppPreferences.getCodigoTipoPersona(getApplicationContext()), this, tvSaldo, progressSaldo, getApplicationContext());
                balanceTask.execute();
                AppActivity.saldoActualizado = true;
            }
        } else {
            // When the balance is already current, the cached text in saldoMostrado is shown
            // instead of a new request.
            tvSaldo.setText(AppActivity.saldoMostrado);
        }
    }

    @Override
    protected void onStop() {
        // Once stopped, MyBroadcastReceiver stops handling payment messages for this screen.
        PagarTaxi.desactivar();
        super.onStop();
    }

    /**
     * Asks the web service for the state of idTransaccion and reacts to the first '|'-separated
     * field of the reply.
     */
    private class EstadoPagoTask extends AsyncTask<Void, Void, Void> {
        private String idTransaccion;
        private String respuesta;

        private EstadoPagoTask(String idTransaccion) {
            this.idTransaccion = idTransaccion;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            respuesta = WebServiceClient.getTransactionState(Integer.parseInt(idTransaccion), getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dialogs are built on activityContext, the screen most recently created.
            String[] datosRespuesta = respuesta.split("\\|");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PagarTaxi.activityContext);
            alertDialog.setCancelable(false);

            // 0 reloads the balance and shows the approved dialog, 1 shows the rejected dialog,
            // and both return to MainActivity with CLEAR_TOP. 2 shows a pending toast and keeps
            // the waiting state; any other code does nothing.
            switch (Integer.parseInt(datosRespuesta[0])) {
                case 0:
                    new BackgroundTasks.BalanceTask(AppPreferences.getCodigoPersona(getApplicationContext()), AppPreferences.getCodigoTipoPersona(getApplicationContext()), PagarTaxi.this, PagarTaxi.tvSaldo, progressSaldo, getApplicationContext()).execute();
                    alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_pago_aprobado));
                    alertDialog.setMessage(getResources().getString(R.string.message_pago_exitoso));
                    alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(activityContext, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activityContext.startActivity(intent);
                        }
                    });

                    alertDialog.create();
                    alertDialog.show();
                    break;
                case 1:
                    alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_pago_rechazado));
                    alertDialog.setMessage(getResources().getString(R.string.message_pago_rechazado));
                    alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(activityContext, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activityContext.startActivity(intent);
                        }
                    });

                    alertDialog.create();
                    alertDialog.show();
                    break;
                case 2:
                    //Transacción pendiente
                    Toast.makeText(PagarTaxi.activityContext, getResources().getString(R.string.toast_transaccion_pendiente), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Sends one payment on a background thread. On success it then waits 20 seconds, and
     * afterwards maps the response code to the waiting state or to an error dialog.
     */
    private class PagoTask extends AsyncTask<Void, Void, Void> {
        private int codigoPersona, codigoDispositivo;
        private String respuesta;
        private String importe;
        private boolean errorPago;

        public PagoTask(int codigoPersona, int codigoDispositivo, String importe) {
            this.codigoPersona = codigoPersona;
            this.codigoDispositivo = codigoDispositivo;
            this.importe = importe;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressEsperando.show();
            progressEsperando.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            respuesta = WebServiceClient.makeTransaction(codigoPersona, codigoDispositivo, this.importe, 4, getApplicationContext());

            // Success is detected by a leading "0". For example, "0|1234" passes, while "-3|..."
            // fails and sets errorPago.
            if (respuesta.startsWith(String.valueOf(0))) {
                // Ranging stops once the payment is accepted, so the selected tag can no longer
                // change.
                if (beaconManager.isBound(PagarTaxi.this)) {
                    //Apagar el escaneo por beacons
                    beaconManager.removeAllRangeNotifiers();
                    beaconManager.unbind(PagarTaxi.this);
                }

                PagarTaxi.this.pagoPendiente = true;

                // The 20-second pause keeps the waiting dialog up. If MyBroadcastReceiver
                // dismisses it during the pause, the success branch below finds it hidden and
                // skips the waiting-state changes.
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                errorPago = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Any response not starting with "0" still goes through this parse to pick its dialog.
            String[] datosRespuesta = respuesta.split("\\|");
            int codigoRespuesta = Integer.parseInt(datosRespuesta[0]);

            // Nothing is shown if the screen was destroyed during the request or the pause.
            if (!isDestroyed()) {
                switch (codigoRespuesta) {
                    case 0:
                        // Still showing means no final result arrived during the pause. The screen
                        // then switches to waiting: the status button appears, and paying, QR
                        // scanning and editing the amount are turned off.
                        if (progressEsperando.isShowing()) {
                            Toast.makeText(PagarTaxi.this, getResources().getString(R.string.toast_esperando_respuesta_entidad), Toast.LENGTH_LONG).show();
                            idTransaccion = datosRespuesta[1];
                            btnConsultarEstado.setVisibility(View.VISIBLE);
                            btnPagar.setVisibility(View.GONE);
                            tvAcerquese.setVisibility(View.GONE);
                            btnEscanearQr.setVisibility(View.GONE);
                            tvO.setVisibility(View.GONE);
                            etImporte.setEnabled(false);
                        }
                        progressEsperando.dismiss();
                        break;
                    // Each negative code shows its own non-cancelable dialog whose button only
                    // closes it. Codes not listed show nothing, but errorPago still resets the
                    // screen below.
                    case -1:
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        alertDialog.setMessage(getResources().getString(R.string.message_error_1));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -2:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        alertDialog.setMessage(getResources().getString(R.string.message_error_2));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -3:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_usuario_inactivo));
                        alertDialog.setMessage(getResources().getString(R.string.message_para_mas_inf));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -4:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_dispositivo_inactivo));
                        alertDialog.setMessage(getResources().getString(R.string.message_dispositivo_inactivo));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -5:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        alertDialog.setMessage(getResources().getString(R.string.message_error_5));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -6:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        alertDialog.setMessage(getResources().getString(R.string.message_error_6));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -7:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_entidad_inactiva));
                        alertDialog.setMessage(getResources().getString(R.string.message_entidad_inactiva));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -8:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        alertDialog.setMessage(getResources().getString(R.string.message_error_8));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -9:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        alertDialog.setMessage(getResources().getString(R.string.message_error_9));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -10:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                        // The server-side amount check reuses the same message as the local check
                        // for an amount not above zero.
                        alertDialog.setMessage(getResources().getString(R.string.message_ingresar_importe_mayor_a_cero));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -11:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        alertDialog.setMessage(getResources().getString(R.string.message_error_11));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -12:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                        // The server can refuse for insufficient balance even after the local
                        // check against the cached balance passed.
                        alertDialog.setMessage(getResources().getString(R.string.message_usuario_no_dispone_saldo));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -13:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_dispositivo_no_apto));
                        alertDialog.setMessage(getResources().getString(R.string.message_dispositivo_no_cobra));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                    case -14:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        alertDialog.setMessage(getResources().getString(R.string.message_error_14));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;

                    case -15:
                        alertDialog = new AlertDialog.Builder(PagarTaxi.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                        alertDialog.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                        alertDialog.create();
                        alertDialog.show();
                        break;
                }

                // errorPago is set for every response that does not start with "0", so any failure
                // gives back the pay button. After a success, only the receiver re-enables it.
                if (errorPago) {
                    PagarTaxi.progressEsperando.dismiss();
                    PagarTaxi.btnPagar.setEnabled(true);
                }
            }
        }
    }

    /**
     * Receives the final payment result as an int extra, CODIGO_MENSAJE. It updates the screen
     * through the static fields and does nothing while the screen is not active.
     */
    public static class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // getInt returns 0 when the extra is absent, and 0 matches no case below.
            int codigoMensaje = bundle.getInt("CODIGO_MENSAJE");
            if (PagarTaxi.isActivo()) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears notification id 0, since the result is about to be shown in a dialog.
                notificationManager.cancel(0);

                // The waiting state is cleared before the code is examined, so even an unknown
                // code re-enables the pay button and hides the status button.
                PagarTaxi.progressEsperando.dismiss();
                PagarTaxi.btnConsultarEstado.setVisibility(View.GONE);
                PagarTaxi.btnPagar.setEnabled(true);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PagarTaxi.activityContext);
                alertDialog.setCancelable(false);

                // 2001 shows the approved dialog and 2002 the rejected one, and both return to
                // MainActivity with CLEAR_TOP. Any other code leaves the builder unused.
                switch (codigoMensaje) {
                    case 2001:
                        alertDialog.setTitle(context.getResources().getString(R.string.dialogo_tittle_pago_aprobado));
                        alertDialog.setMessage(context.getResources().getString(R.string.message_pago_exitoso));
                        alertDialog.setPositiveButton(context.getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(activityContext, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PagarTaxi.activityContext.startActivity(intent);
                            }
                        });

                        alertDialog.create();
                        alertDialog.show();
                        break;

                    case 2002:
                        alertDialog.setTitle(context.getResources().getString(R.string.dialogo_tittle_pago_rechazado));
                        alertDialog.setMessage(context.getResources().getString(R.string.message_pago_rechazado));
                        alertDialog.setPositiveButton(context.getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(activityContext, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PagarTaxi.activityContext.startActivity(intent);
                            }
                        });

                        alertDialog.create();
                        alertDialog.show();
                        break;
                }
            }
        }
    }
}
