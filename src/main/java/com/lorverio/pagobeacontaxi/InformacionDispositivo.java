/*
 * Finds the nearest Bluetooth beacon and shows the device and entity data that the web service
 * returns for its MAC address. With no active network connection, a non-cancelable dialog closes
 * the screen. Otherwise onCreate registers two beacon layouts with the AltBeacon manager and binds
 * to it, and onBeaconServiceConnect starts ranging and monitoring a region that matches any
 * beacon. Each ranging pass picks the strongest beacon above -80 RSSI; when that is a different
 * MAC stronger than the stored RSSI, it sets busy and runs LookupTask off the main thread.
 * LookupTask's result either fills the labels or shows an error dialog, and busy is cleared on
 * success or when the dialog is accepted, so selection can resume.
 */
package com.lorverio.pagobeacontaxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.AppLogger;
import com.lorverio.pagobeacontaxi.clases.DispositivoEntidad;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.skyfishjy.library.RippleBackground;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class InformacionDispositivo extends AppCompatActivity implements BeaconConsumer{
    private RippleBackground scanRipple; //Anillos de busqueda

    /**
     * Created only on the connected path in onCreate; stays null when the screen closes for lack
     * of network.
     */
    private BeaconManager beaconManager;
    /**
     * While busy is set, ranging passes do nothing, so no new lookup starts while a lookup or its
     * result dialog is pending. beaconBound records that the manager was set up, so onDestroy only
     * unbinds what was bound.
     */
    private boolean busy = false, beaconBound = false;

    /**
     * MAC of the beacon last sent to LookupTask; empty until the first selection.
     */
    private String selectedMac;
    private int signalIndex;
    /**
     * Last RSSI seen for selectedMac, starting at -90 in onCreate; a different beacon must beat it
     * to take over.
     */
    private double bestRssi;

    private TextView tvIdentificadorDispositivo, tvComportamiento, tvIdentificadorEntidad, tvTipoEntidad, tvPropietario, tvAcerqueseAlDispositivo;

    /**
     * The connection check happens only here, before any beacon setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacion_dispositivo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarInformacionDispositivoActivity));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        scanRipple = findViewById(R.id.activity_informacion_dispositivo_buscandoDispositivo);
        tvIdentificadorDispositivo = findViewById(R.id.activity_informacion_dispositivo_tvIdentificadorDispositivo);
        tvComportamiento = findViewById(R.id.activity_informacion_dispositivo_tvComportamiento);
        tvIdentificadorEntidad = findViewById(R.id.activity_informacion_dispositivo_tvIdentificadorEntidad);
        tvTipoEntidad = findViewById(R.id.activity_informacion_dispositivo_tvTipoEntidad);
        tvPropietario = findViewById(R.id.activity_informacion_dispositivo_tvPropietario);
        tvAcerqueseAlDispositivo = findViewById(R.id.activity_informacion_dispositivo_tvAcerqueseAlDispositivo);

        if (!isNetworkAvailable()) {
            AlertDialog.Builder noConnectionAlert = new AlertDialog.Builder(InformacionDispositivo.this);
            noConnectionAlert.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            noConnectionAlert.setMessage(getResources().getString(R.string.message_sin_conexion));
            noConnectionAlert.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Not cancelable, so the only way out is the accept button, which finishes the
            // activity.
            noConnectionAlert.setCancelable(false);
            noConnectionAlert.create();
            noConnectionAlert.show();
        } else {
            // Set before binding so onDestroy unbinds even if the service never got to connect.
            beaconBound = true;
            selectedMac = "";
            signalIndex = 0;
            // -90 is below the -80 filter, so the first beacon that passes the filter always wins
            // the first comparison.
            bestRssi = -90;

            scanRipple.startRippleAnimation();
            // AltBeacon keeps one manager per application, and this screen configures that shared
            // instance.
            beaconManager = BeaconManager.getInstanceForApplication(this);

            // AltBeacon layout string: m gives the matching prefix bytes, each i an identifier
            // byte range, and p the byte holding calibrated power.
            BeaconParser beaconParser = new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24");
            beaconManager.getBeaconParsers().add(beaconParser);

            // A second layout recognised by service data (s) instead of a manufacturer prefix,
            // with its own identifier and power byte ranges.
            beaconParser = new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");
            beaconManager.getBeaconParsers().add(beaconParser);

            // Binding leads to onBeaconServiceConnect once the service is ready; the check avoids
            // binding the same consumer twice.
            if(!beaconManager.isBound(this)){
                beaconManager.bind(this);
            }
        }
    }

    /**
     * Removing the range notifiers before unbinding stops the shared manager from calling back
     * into this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if(beaconBound){
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
        }
        super.onDestroy();
    }

    /**
     * Same database version check as the other screens, run on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.checkDatabaseVersion(this.getApplicationContext());
    }

    //Verifica si hay conexion
    private boolean isNetworkAvailable() {
        // Asks the system for the currently active network, if any.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network at all; an existing one must also report that
        // it is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //Se llama al conectarse el servicio de beacons
    @Override
    public void onBeaconServiceConnect() {
        //Configuraciones del beacon manager al ser llamado el metodo
        beaconManager.addRangeNotifier(new RangeNotifier() {
            // Called with the beacons seen in each ranging pass; the whole pass is ignored while
            // busy is set.
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (!busy) {
                    String bestBeaconMac = "";
                    double bestBeaconDistance = 0;
                    double bestBeaconRssi = 0;
                    // firstMeasure lets the first beacon over the threshold win outright, because
                    // bestBeaconRssi starts at 0, which a negative RSSI could not beat.
                    boolean firstMeasure = true;
                    for (Beacon nextBeacon : beacons) {
                        AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_mac_dddd) + nextBeacon.getBluetoothAddress() + getString(R.string.log_msg_distancia_dddd) + nextBeacon.getDistance() + getString(R.string.log_msg_rssi) + nextBeacon.getRssi());
                        double distance = nextBeacon.getDistance();
                        float rssi = nextBeacon.getRssi();
                        //Descartar todo lo que no supere -80 de rssi
                        if (rssi > -80) {
                            // Later beacons replace the choice only with a strictly higher RSSI,
                            // so ties keep the earlier one. For -85, -70 and -60, the -85 is
                            // filtered out, -70 is taken first and -60 replaces it.
                            if (firstMeasure) {
                                firstMeasure = false;
                                bestBeaconRssi = nextBeacon.getRssi();
                                bestBeaconMac = nextBeacon.getBluetoothAddress();
                                bestBeaconDistance = distance;
                            } else if (rssi > bestBeaconRssi) {
                                bestBeaconRssi = nextBeacon.getRssi();
                                bestBeaconMac = nextBeacon.getBluetoothAddress();
                                bestBeaconDistance = distance;
                            }
                        }
                    }

                    // If no beacon passed the filter, this logs an empty MAC and the checks below
                    // do nothing.
                    AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_me_quedo_con_mac) + bestBeaconMac
                            + getString(R.string.log_msg_distancia) + bestBeaconDistance + getString(R.string.log_msg_rssi) + bestBeaconRssi);

                    // A new beacon is chosen only if it differs from the current one and beats its
                    // last RSSI. Example: A is picked at -65; a later pass with only A at -75
                    // lowers bestRssi to -75; a pass where B at -70 is strongest then switches to
                    // B.
                    if (!bestBeaconMac.equals("") && !selectedMac.equals(bestBeaconMac) && bestRssi < bestBeaconRssi) {
                        //CAMBIAR COMPLETAMENTE DE DISPOSITIVO
                        selectedMac = bestBeaconMac;
                        bestRssi = bestBeaconRssi;
                        AppLogger.error(getString(R.string.log_tag_matias), getString(R.string.log_msg_seleccionado_mac) + bestBeaconMac
                                + getString(R.string.log_msg_distancia) + bestBeaconDistance + getString(R.string.log_msg_rssi) + bestBeaconRssi);
                        // Set before the task starts so that following passes are skipped until
                        // LookupTask's result clears it.
                        busy = true;
                        new LookupTask(selectedMac).execute();
                    } else if (!bestBeaconMac.equals("") && selectedMac.equals(bestBeaconMac)) {
                        //Actualizar el rssi
                        bestRssi = bestBeaconRssi;
                    }
                }
            }
        });

        //El disparador para empezar a escuchar
        try {
            //Especificacion de la region a escuhar
            Region rangingRegion = new Region("myRangingUniqueId", null, null, null);
            // Null identifiers act as wildcards, so every beacon that matches a registered layout
            // is ranged.
            beaconManager.startRangingBeaconsInRegion(rangingRegion);
        } catch (RemoteException e) {
            AppLogger.error(getString(R.string.log_tag_excepcion),e.toString());
        }

        //Cuando nos desconectamos del Beacon
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didDetermineStateForRegion(int state, Region region) {
            }

            @Override
            public void didEnterRegion(Region region) {
            }

            // Only exits are logged; entering the region or a state change does nothing here.
            @Override
            public void didExitRegion(Region region) {
                AppLogger.info(getString(R.string.log_tag_desc), getString(R.string.log_msg_beacon_desconectado));
            }
        });

        //Empezamos a escuchar los beacons
        try {
            // Monitoring reuses the same unique id and all-wildcard region as ranging.
            Region rangingRegion = new Region("myRangingUniqueId", null, null, null);
            beaconManager.startMonitoringBeaconsInRegion(rangingRegion);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //Hilo secundario
    private class LookupTask extends AsyncTask<Void, Void, Void> {
        /**
         * MAC to look up, fixed at construction. deviceInfo is written on the worker thread and
         * read in onPostExecute, which AsyncTask runs on the main thread after doInBackground
         * ends.
         */
        String mac;
        DispositivoEntidad deviceInfo;

        /**
         * Private constructor, so tasks are only created by the ranging callback with the chosen
         * MAC.
         */
        private LookupTask(String mac){
            this.mac = mac;
        }

        //Obtener la informacion del dispositivo
        @Override
        protected Void doInBackground(Void... voids) {
            // Blocking web service call; it belongs here rather than in onPostExecute, which runs
            // on the main thread.
            deviceInfo = WebServiceClient.getDeviceInfo(mac, getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                //Dialogo para informar el resultado
                AlertDialog.Builder deviceUserAction = new AlertDialog.Builder(InformacionDispositivo.this);
                // Every dialog built here is non-cancelable, so on an error busy is cleared only
                // through the dialog's accept button.
                deviceUserAction.setCancelable(false);

                // A code of 0 means the device was found; any other code clears the labels and
                // their selected state before the error is handled.
                int returnCode = deviceInfo.getCodigo();

                //Evaluar que tipo de respuesta se obtuvo
                if (returnCode != 0) {
                    scanRipple.stopRippleAnimation();
                    tvAcerqueseAlDispositivo.setTextColor(getResources().getColor(R.color.colorPrimary));
                    tvIdentificadorDispositivo.setText("");
                    tvComportamiento.setText("");
                    tvIdentificadorEntidad.setText("");
                    tvTipoEntidad.setText("");
                    tvPropietario.setText("");
                    tvIdentificadorDispositivo.setSelected(false);
                    tvComportamiento.setSelected(false);
                    tvIdentificadorEntidad.setSelected(false);
                    tvTipoEntidad.setSelected(false);
                    tvPropietario.setSelected(false);

                    // -1 shows a message naming the MAC that was not found; -10, -9 and -8 show
                    // fixed error texts. Each accept button restarts the ripple and clears busy so
                    // the next ranging pass can select again.
                    switch (returnCode) {
                        case -1:
                            deviceUserAction.setTitle(getResources().getString(R.string.dialogo_tittle_dispositivo_inexistente));
                            deviceUserAction.setMessage(getResources().getString(R.string.message_el_dispositivo_no_pertenecce_a_movi_virtual, mac));
                            deviceUserAction.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    scanRipple.startRippleAnimation();
                                    busy = false;
                                }
                            });
                            deviceUserAction.create();
                            deviceUserAction.show();
                            break;
                        case -10://No hay conexion a internet
                            deviceUserAction.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            deviceUserAction.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                            deviceUserAction.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    scanRipple.startRippleAnimation();
                                    busy = false;
                                }
                            });
                            deviceUserAction.create();
                            deviceUserAction.show();
                            break;
                        case -9:
                            deviceUserAction.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            deviceUserAction.setMessage(getResources().getString(R.string.message_error_9));
                            deviceUserAction.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    scanRipple.startRippleAnimation();
                                    busy = false;
                                }
                            });
                            deviceUserAction.create();
                            deviceUserAction.show();
                            break;
                        case -8:
                            deviceUserAction.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                            deviceUserAction.setMessage(getResources().getString(R.string.message_error_8));
                            deviceUserAction.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    scanRipple.startRippleAnimation();
                                    busy = false;
                                }
                            });
                            deviceUserAction.create();
                            deviceUserAction.show();
                            break;
                        // Any other nonzero code shows no dialog and resumes scanning at once.
                        default:
                            scanRipple.startRippleAnimation();
                            busy = false;
                            break;
                    }
                } else {
                    // On success the ripple stops and the hint text turns grey while the device
                    // data is shown.
                    scanRipple.stopRippleAnimation();
                    tvAcerqueseAlDispositivo.setTextColor(getResources().getColor(R.color.gris));
                    // Each label is marked selected two seconds later, the state a
                    // marquee-ellipsized TextView needs before it scrolls. The setText calls below
                    // still run first, because postDelayed only queues these.
                    tvIdentificadorDispositivo.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvIdentificadorDispositivo.setSelected(true);
                        }
                    }, 2000);
                    tvComportamiento.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvComportamiento.setSelected(true);
                        }
                    },2000);
                    tvIdentificadorEntidad.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvIdentificadorEntidad.setSelected(true);
                        }
                    },2000);
                    tvTipoEntidad.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvTipoEntidad.setSelected(true);
                        }
                    },2000);
                    tvPropietario.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvPropietario.setSelected(true);
                        }
                    },2000);
                    tvIdentificadorDispositivo.setText(deviceInfo.getIdentificadorDispositivo());
                    tvComportamiento.setText(deviceInfo.getComportamientos());
                    tvIdentificadorEntidad.setText(deviceInfo.getIdentificadorEntidad());
                    tvTipoEntidad.setText(deviceInfo.getTipoEntidad());
                    tvPropietario.setText(deviceInfo.getPropietario());
                    // Clearing busy lets a later pass switch to a stronger beacon, while passes
                    // that still pick this beacon only refresh bestRssi.
                    busy = false;
                }
            } catch (Exception e) {
                // Any exception while showing the result is printed and otherwise ignored.
                e.printStackTrace();
            }
        }
    }
}
