/*
 * Main menu screen of the app. Without a signed-in Firebase user it sends the user to sign-in and
 * sets nothing else up; otherwise it builds the buttons and side drawer and keeps the shown
 * balance current through BalanceTask. Each action first checks for an associated card and, where
 * needed, location services, the location permission and Bluetooth. When the cached Firebase
 * reference data is a day old or more, onCreate counts and streams the Conceptos, Estados and
 * TiposEntidad nodes into joined strings, which SyncConfigTask saves once every counter matches.
 * onResume refreshes the balance, checks the remote database version, and starts background tasks
 * that reload user data or download the rates database when their preference flags ask for it.
 */
package com.lorverio.pagobeacontaxi;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.Concepto;
import com.lorverio.pagobeacontaxi.clases.Estado;
import com.lorverio.pagobeacontaxi.clases.FileLogger;
import com.lorverio.pagobeacontaxi.clases.Persona;
import com.lorverio.pagobeacontaxi.clases.TipoEntidad;
import com.lorverio.pagobeacontaxi.database.PersonaDbManager;
import com.lorverio.pagobeacontaxi.tasks.BackgroundTasks.BalanceTask;
import com.lorverio.pagobeacontaxi.tasks.BackgroundTasks.TimeSyncTask;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.instacart.library.truetime.TrueTime;

import java.io.File;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own drawer listener, so onNavigationItemSelected receives every side-menu entry
 * this screen offers.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Opens CargaVirtualActivity. Like pagarButton and transferirButton, onResume gives it the
     * locked background and restores the two-colour one only once an associated card is confirmed.
     */
    private Button cargarTransferirButton;
    private Button pagarButton, asociarTarjetaButton, consultaButton, recargaButton;
    private Button transferirButton;
    /**
     * saldoView is where this screen writes the balance; clicks on either of these views refresh
     * the balance into saldoView.
     */
    private TextView saldoTextView, saldoView;
    /**
     * Spinner handed to every BalanceTask started here, including the one started by saldoReceiver
     * for another screen's view.
     */
    private ProgressBar saldoProgress;
    /**
     * Assigned only in onCreate when a user is signed in; onResume and onDestroy reach the
     * Firebase nodes through it.
     */
    private DatabaseReference rootReference;


    /**
     * Accumulators filled by the child listeners: codes are joined with "," and descriptions with
     * "&", in arrival order. SyncConfigTask copies them into AppPreferences.
     */
    private String codigosConceptos = "";
    private String descripcionesConceptos = "";
    private String codigosEstados = "";
    private String descripcionesEstados = "";
    private String codigosTiposEntidad = "";
    private String descripcionesTiposEntidad = "";

    /**
     * The expected counts start at -1 and the received counts at 0. Since a received count is
     * never negative, SyncConfigTask cannot report success before the value listeners have stored
     * the real child counts.
     */
    private int maxCantConceptos = -1;
    private int cantConceptos = 0;
    private int maxCantEstados = -1;
    private int cantEstados = 0;
    private int maxCantTiposEntidad = -1;
    private int cantTiposEntidad = 0;

    /**
     * Kept so onDestroy can detach them; they stay null when onCreate skipped the sync or found no
     * user.
     */
    private ChildEventListener conceptosListener, estadosListener, tiposEntidadListener;


    /*Variables de login a firebase*/
    private FirebaseAuth auth;
    /**
     * Read once in onCreate. Its being null also tells onDestroy that bluetoothStateReceiver was
     * never registered.
     */
    private FirebaseUser currentUser;
    /**
     * Set by DownloadCardDbTask just before it starts the download.
     */
    private StorageReference storageRef;


    /**
     * Screen to open once Bluetooth has turned on. The "allow" buttons of the Bluetooth dialogs
     * set it, bluetoothStateReceiver uses it, and onResume clears it.
     */
    private Intent pendingIntent = null;

    /**
     * Holds the single "notification_saldo" action that saldoReceiver listens for.
     */
    private IntentFilter notificationFilter;

    /**
     * Refreshes the balance when a "notification_saldo" broadcast arrives. It picks the view of
     * whichever screen AppActivity.pantallaActual names, so the balance shows up on the screen the
     * user is looking at.
     */
    private BroadcastReceiver saldoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Activity para actualizar saldo
            TextView textViewToUpdate = saldoView;
            // AppActivity.pantallaActual names the screen in front, and the balance is written into that
            // screen's view. Any other value, including "MainActivity", keeps saldoView.
            switch (AppActivity.pantallaActual) {
                // Each target is a static field of the other screen, read at the moment the
                // broadcast arrives.
                case "PagarTaxi":
                    textViewToUpdate = PagarTaxi.tvSaldo;
                    break;
                case "PagarColectivo":
                    textViewToUpdate = PagarColectivo.balanceText;
                    break;
                case "TransferenciaAOtroUsuario":
                    textViewToUpdate = TransferenciaAOtroUsuario.saldoText;
                    break;
                case "TransferenciaATarjetaActivity":
                    textViewToUpdate = TransferenciaATarjetaActivity.balanceView;
                    break;
                case "MenuPagar":
                    textViewToUpdate = MenuPagar.saldoTextView;
                    break;
                case "MenuTransferir":
                    textViewToUpdate = MenuTransferir.saldoView;
                    break;
                default:
            }
            (new BalanceTask(AppPreferences.getCodigoPersona(MainActivity.this), AppPreferences.getCodigoTipoPersona(MainActivity.this), MainActivity.this, textViewToUpdate, saldoProgress, getApplicationContext())).execute();

        }
    };

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult switches on them to
     * resume the action that asked for the location permission.
     */
    private final int requestMenuPagar = 1, requestCargaVirtual = 2, requestMapa = 3, requestInformacionDispositivo = 4;

    /**
     * Progress dialog shown while Bluetooth is being turned on. onCreate creates it and
     * bluetoothStateReceiver shows or dismisses it.
     */
    private ProgressDialog bluetoothDialog;
    /**
     * Finishes a pending navigation once the Bluetooth adapter reports that it is on.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Adapter changes that nobody here is waiting for, such as the user switching
            // Bluetooth in system settings, are ignored because pendingIntent is null.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && pendingIntent != null) {
                // BluetoothAdapter.ERROR is the fallback when the broadcast carries no state, and
                // it matches none of the cases below.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {

                    // pendingIntent is not cleared here; the switch to the new screen pauses this
                    // one, and onResume clears it when the user comes back.
                    case BluetoothAdapter.STATE_ON:
                        startActivity(pendingIntent);
                        bluetoothDialog.dismiss();

                        break;
                    // After adapter.enable() the adapter normally reports TURNING_ON and then ON,
                    // so the dialog is shown here and dismissed in the case above.
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bluetoothDialog.show();
                        break;
                }
            }
        }
    };


    /**
     * Static, so other classes can reach it, and set in onCreate to the application context, not
     * to this activity. The share entry of the drawer starts its chooser through it.
     */
    public static Context mContext;

    /**
     * Set by markResumed and markPaused. Being static, it reflects the most recent onResume or
     * onPause of any instance of this class.
     */
    private static boolean resumed;

    /**
     * versionChecking is true while a version reply is still awaited. versionCheckActive turns
     * false when the 20-second timer gives up, so a late reply is ignored. versionCheckRunning
     * stops a second check from starting while one is under way. All are static because
     * checkDatabaseVersion is static.
     */
    private static boolean versionChecking;
    private static boolean versionCheckActive;
    private static boolean versionCheckRunning;
    /**
     * Query and listener are kept so the timeout task can detach the exact listener it added.
     */
    private static Query versionQuery;
    private static ValueEventListener versionListener;


    /**
     * Returns false both when there is no active network at all and when the active one is not yet
     * connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void markResumed() {
        resumed = true;
    }

    public static void markPaused() {
        resumed = false;
    }


    /**
     * CLEAR_TASK with NEW_TASK empties the back stack, so pressing back on the sign-in screen
     * cannot return here.
     */
    private void goToSignIn() {

        Intent intent = new Intent(this, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    /**
     * Reads virtualcard/VersionDB at most once every six hours. When the remote version differs
     * from the stored one, it deletes the local tarjetaDB.db and clears the rates flag, so the
     * next onResume with a network downloads the database again through DownloadCardDbTask.
     */
    public static void checkDatabaseVersion(final Context context) {

        // Overlapping calls, such as quick successive onResume calls, return at once while a check
        // is still in flight.
        if (!versionCheckRunning) {
            long lastUpdateTime = AppPreferences.getFechaHoraUltimaActualizacionVersionDb(context);
            // 21,600,000 ms is 6 × 3,600,000 ms. Example: a check that completed 4 hours ago gives
            // 14,400,000, which is below the limit, so nothing is queried; after 7 hours the
            // difference is 25,200,000 and the query runs.
            long timeSinceUpdate = System.currentTimeMillis() - lastUpdateTime;

            // se consulta la versión como mucho cada 6 horas
            if (timeSinceUpdate >= 21600000L) {

                // Set before the listener is added, so another onResume arriving before the reply
                // does not add a second listener.
                versionCheckRunning = true;
                versionQuery = FirebaseDatabase.getInstance().getReference().child("virtualcard").child("VersionDB");

                versionChecking = true;
                versionCheckActive = true;
                versionListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // When the timeout has already fired, the reply is dropped and nothing is
                        // stored; only versionCheckRunning is reset below.
                        if (versionCheckActive) {
                            versionChecking = false;

                            // The node is expected to hold a whole number. The database client
                            // returns it as a Long, which is then narrowed to the int stored in
                            // preferences.
                            long dbVersionLong = (Long) dataSnapshot.getValue();
                            int dbVersion = Long.valueOf(dbVersionLong).intValue();

                            int currentVersion = AppPreferences.getVersionDb(context);

                            // A stored version of 0 is taken as no version recorded yet, so the
                            // first reply only records the remote version and leaves the local
                            // database alone.
                            if (currentVersion != 0) {

                                // Example: stored version 5 and remote version 6 delete
                                // tarjetaDB.db, set the rates flag to false and store 6. Equal
                                // versions change nothing except the timestamp below.
                                if (dbVersion != currentVersion) {

                                    // delete previous database
                                    File previousDB = new File(context.getDatabasePath("tarjetaDB.db").getPath());
                                    if (previousDB.exists()) previousDB.delete();

                                    AppPreferences.setTarifasDbActualizada(context, false);
                                    AppPreferences.setVersionDb(context, dbVersion);
                                }

                            } else {

                                AppPreferences.setVersionDb(context, dbVersion);
                            }

                            // Written only when a reply is processed, so a cancelled or timed-out
                            // check is tried again on the next onResume instead of waiting six
                            // hours.
                            AppPreferences.setFechaHoraUltimaActualizacionVersionDb(context, System.currentTimeMillis());
                        }

                        versionCheckRunning = false;
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On a database error, the running flag is cleared only while the check is
                        // still active; after a timeout the timer task has already cleared it.
                        if (versionCheckActive) {
                            versionChecking = false;
                            versionCheckRunning = false;
                        }
                    }
                };
                // A single-value listener fires at most once, with the current value of the node.
                versionQuery.addListenerForSingleValueEvent(versionListener);

                /**
                 * Si no responde luego de 20 segundos cancelo la consulta
                 */
                final Timer timer = new Timer();
                // One-shot timeout: if no reply has arrived 20 seconds after the query starts, the
                // check is abandoned.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // Cancelling the Timer ends its background thread, since it has no other
                        // tasks to run.
                        timer.cancel(); //this will cancel the timer of the system

                        // versionChecking still true means neither callback has run. The listener
                        // is detached and the running flag cleared, so a later onResume can start
                        // a fresh check.
                        if (versionChecking) {
                            versionCheckActive = false;
                            versionQuery.removeEventListener(versionListener);
                            versionCheckRunning = false;
                        }
                    }
                }, 20000L);

            }
        }
    }

    /**
     * Back first closes an open drawer and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();

        }
    }


    /**
     * Registers the balance receiver, starts clock sync and the optional reference-data sync, then
     * either sends an unsigned user to sign-in or builds the whole screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered before the user check, which is why onDestroy always unregisters
        // saldoReceiver.
        notificationFilter = new IntentFilter();
        notificationFilter.addAction("notification_saldo");
        // Receives "notification_saldo" broadcasts until onDestroy, also while another screen is
        // in front.
        registerReceiver(saldoReceiver, notificationFilter);

        // Set before any task below starts, since TimeSyncTask and the share entry use it.
        mContext = getApplicationContext();

        // The clock sync runs only until TrueTime reports that it is initialized, so later
        // creations skip it.
        if (!TrueTime.isInitialized()) {
            new TimeSyncTask(mContext).execute();
        }
        // Created once and dismissed straight away so the instance exists for
        // bluetoothStateReceiver. The arguments make it indeterminate and not cancelable, so the
        // user cannot dismiss it while Bluetooth turns on.
        bluetoothDialog = ProgressDialog.show(this, "", getResources().getString(R.string.progress_activando_bluetooth), true, false);
        bluetoothDialog.dismiss();
        //Inicializo la conexión con firebase
        auth = FirebaseAuth.getInstance();
        //obtengo el usuario actual
        currentUser = auth.getCurrentUser();



        // Without a signed-in user, nothing else is set up: no Bluetooth receiver, no listeners
        // and no views. finish() ends this instance, so onDestroy has to cope with the unset fields.
        if (currentUser == null) {
            //si no hay un usuario logueado vuelvo al inicio de sesión
            goToSignIn();
            // Ends this instance so the back stack never shows the menu to a signed-out user.
            finish();

        } else {

            //Si es la primera vez que se inicia esta actividad, quiere decir que el usuario
            //acaba de confirmar el mail, por lo que utilizo un Toast para avisarle.
            if (AppPreferences.isPrimeraVezEnMain(getApplicationContext())) {
                // The first-run flag is cleared right after the toast, so the toast appears once,
                // and the account email is stored at the same moment.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_solicitud_aceptada), Toast.LENGTH_LONG).show();
                AppPreferences.setPrimeraVezEnMain(getApplicationContext(), false);
                AppPreferences.setEmailUsuario(getApplicationContext(), currentUser.getEmail());
            }


            // Age of the last successful reference-data sync, which SyncConfigTask records when it
            // finishes.
            long difTime = System.currentTimeMillis() - AppPreferences.getFechaHoraUltimaActualizacionDatosFirebase(getApplicationContext());
            rootReference = FirebaseDatabase.getInstance().getReference();


            FileLogger.info("MainActivity", System.currentTimeMillis() + " - " + AppPreferences.getFechaHoraUltimaActualizacionDatosFirebase(getApplicationContext()) + " = " + difTime);
            // DAY_IN_MILLIS is 86,400,000. Example: a sync 30 hours ago gives 108,000,000, so the
            // listeners are added; a sync 10 hours ago gives 36,000,000 and only the log line
            // below runs.
            if (difTime >= DateUtils.DAY_IN_MILLIS) {
                FileLogger.info("MainActivity", "es mayor a 24hs => agrego listeners");

                // Counts the Estados children once, giving the target that cantEstados must reach
                // before SyncConfigTask saves the data.
                rootReference.child("virtualcard").child("Estados").addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        maxCantEstados = (int) dataSnapshot.getChildrenCount();
                        FileLogger.info("MainActivity", "recupero maxCantEstados = " + maxCantEstados);
                    }

                    // On error nothing is stored, so maxCantEstados stays -1 and SyncConfigTask
                    // runs its full 60 seconds without saving anything.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                });

                // Same as the Estados count, for Conceptos.
                rootReference.child("virtualcard").child("Conceptos").addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        maxCantConceptos = (int) dataSnapshot.getChildrenCount();
                        FileLogger.info("MainActivity", "recupero maxCantConceptos = " + maxCantConceptos);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                });

                // Same pattern for TiposEntidad, without a log line.
                rootReference.child("virtualcard").child("TiposEntidad").addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        maxCantTiposEntidad = (int) dataSnapshot.getChildrenCount();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                });



                // A child listener first reports every existing child and then any child added
                // later, each call appending one entry to the accumulators and counting it.
                conceptosListener =
                        rootReference.child("virtualcard").child("Conceptos").addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                //recibo codigo y descripcion
                                if (codigosConceptos.equals("")) {
                                    // The first entry is stored without a separator. Example:
                                    // codes 1, 4 and 9 with descriptions A, B and C end as "1,4,9"
                                    // and "A&B&C".
                                    codigosConceptos = String.valueOf(dataSnapshot.getValue(Concepto.class).getCodigoConcepto());
                                    descripcionesConceptos = String.valueOf(dataSnapshot.getValue(Concepto.class).getDescripcion());

                                } else {
                                    codigosConceptos = codigosConceptos + "," + String.valueOf(dataSnapshot.getValue(Concepto.class).getCodigoConcepto());
                                    descripcionesConceptos = descripcionesConceptos + "&" + String.valueOf(dataSnapshot.getValue(Concepto.class).getDescripcion());
                                }
                                // Compared by SyncConfigTask with maxCantConceptos to decide that
                                // every existing child has arrived.
                                cantConceptos++;
                                FileLogger.info("MainActivity", "recupero codConceptosShared = " + codigosConceptos + "   y descConceptosShared = " + descripcionesConceptos);

                            }

                            // Changes, removals and moves are ignored, so the joined strings only
                            // grow while this screen lives.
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

                // Same accumulation as for Conceptos, over virtualcard/Estados.
                estadosListener =
                        rootReference.child("virtualcard").child("Estados").addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                //recibo codigo y descripcion
                                if (codigosEstados.equals("")) {
                                    // The first Estados entry sets the strings directly; later
                                    // ones are appended after "," and "&".
                                    codigosEstados = String.valueOf(dataSnapshot.getValue(Estado.class).getCodigoEstado());
                                    descripcionesEstados = String.valueOf(dataSnapshot.getValue(Estado.class).getDescripcion());

                                } else {
                                    codigosEstados = codigosEstados + "," + String.valueOf(dataSnapshot.getValue(Estado.class).getCodigoEstado());
                                    descripcionesEstados = descripcionesEstados + "&" + String.valueOf(dataSnapshot.getValue(Estado.class).getDescripcion());
                                }
                                cantEstados++;
                                FileLogger.info("MainActivity", "recupero codEstadosShared = " + codigosEstados + "   y descEstadosShared = " + descripcionesEstados);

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

                // Same accumulation over virtualcard/TiposEntidad, without logging.
                tiposEntidadListener =
                        rootReference.child("virtualcard").child("TiposEntidad").addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                //recibo codigo y descripcion
                                if (codigosTiposEntidad.equals("")) {
                                    codigosTiposEntidad = String.valueOf(dataSnapshot.getValue(TipoEntidad.class).getCodigoTipoEntidad());
                                    descripcionesTiposEntidad = String.valueOf(dataSnapshot.getValue(TipoEntidad.class).getDescripcion());

                                } else {
                                    codigosTiposEntidad = codigosTiposEntidad + "," + String.valueOf(dataSnapshot.getValue(TipoEntidad.class).getCodigoTipoEntidad());
                                    descripcionesTiposEntidad = descripcionesTiposEntidad + "&" + String.valueOf(dataSnapshot.getValue(TipoEntidad.class).getDescripcion());
                                }
                                // Compared with maxCantTiposEntidad in SyncConfigTask.
                                cantTiposEntidad++;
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

                // Started right after the listeners are attached; it polls the counters from a
                // worker thread while the callbacks keep filling them.
                new SyncConfigTask().execute();
            } else {
                // No listeners are attached in this branch, so the three listener fields stay
                // null.
                FileLogger.info("MainActivity", "es menor a 24hs");
            }


            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Sets the toolbar title from resources.
            getSupportActionBar().setTitle(getResources().getString(R.string.toolbarMainActivity));
            /*
           Defino y obtengo todas las instancias de los widgets de este activity
            */
            cargarTransferirButton = findViewById(R.id.tablerowcargar_transferir);
            // The views below are looked up only for a signed-in user; onResume uses them.
            pagarButton = findViewById(R.id.tablerowpagar);
            asociarTarjetaButton = findViewById(R.id.tablerowasociar_tarjeta);
            consultaButton = findViewById(R.id.tablerowconsulta);
            recargaButton = findViewById(R.id.tableropto_recarga);
            transferirButton = findViewById(R.id.tablerowtransferencias);
            saldoView = findViewById(R.id.tv_saldo);
            saldoProgress = findViewById(R.id.main_activity_pbCargandoSaldo);
            saldoTextView = findViewById(R.id.textViewSaldo);

            DrawerLayout drawerLayout = findViewById(R.id.drawer);
            // The toggle ties the toolbar's drawer icon to the drawer; syncState draws it in the
            // state that matches the drawer.
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();
            NavigationView navigationView = findViewById(R.id.navigation_view);
            navigationView.setNavigationItemSelectedListener(this);

            // The header is inflated here rather than declared in the layout, and the name shown
            // comes from preferences while the email comes from the Firebase user.
            View headerView = navigationView.inflateHeaderView(R.layout.layout_head);
            TextView userTextView = headerView.findViewById(R.id.username);
            TextView emailTextView = headerView.findViewById(R.id.email);

            userTextView.setText(AppPreferences.getNombreUsuario(getApplicationContext()) + " " + AppPreferences.getApellidoUsuario(getApplicationContext()));
            emailTextView.setText(auth.getCurrentUser().getEmail());

            // May still be null right after install, when no token has been issued yet.
            String token = FirebaseInstanceId.getInstance().getToken();

            String idPush = AppPreferences.getIdPush(getApplicationContext());
            // The token is sent again only when it differs from the stored id; one not yet generated
            // (null) is sent by MyFirebaseInstanceIdService once it exists. UpdatePushIdTask
            // stores it only after the service accepts it, so a failed send is retried on the next
            // creation.
            if (token != null && !token.equals(idPush)) {
                // Sent on a worker thread; the stored id changes only if the service answers with
                // success.
                new UpdatePushIdTask(AppPreferences.getCodigoPersona(this), token).execute();
            }

            /*
            Filtro de intent para detectar los cambios de estado del bluetooth
             */
            IntentFilter filterBluetooth = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered only for a signed-in user, which is why onDestroy checks currentUser
            // before unregistering it.
            registerReceiver(bluetoothStateReceiver, filterBluetooth);

            // While AppActivity.saldoActualizado is false, every button starts disabled. onResume enables
            // them only when a network connection is found.
            if (!AppActivity.saldoActualizado) {
                // onResume sets these states again, since it runs after every onCreate.
                pagarButton.setEnabled(false);
                cargarTransferirButton.setEnabled(false);
                transferirButton.setEnabled(false);
                asociarTarjetaButton.setEnabled(false);
                consultaButton.setEnabled(false);
                recargaButton.setEnabled(false);
            }


            /*
            Seteo el escuchador para el botón cargar
             */
            cargarTransferirButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty stored card means no card is associated; the user then gets a toast
                    // instead of the screen.
                    if (!AppPreferences.getTarjetaAsociada(getApplicationContext()).equals("")) {

                        final Intent intentCargaVirtual = new Intent(MainActivity.this, CargaVirtualActivity.class);

                        // Beacon mode needs location on, the fine-location permission and
                        // Bluetooth, in that order; without it the screen opens directly.
                        if (AppPreferences.isUsaBeacon(getApplicationContext())) {

                            // Either the GPS or the network provider being on is enough to
                            // continue.
                            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                            // chequeo que la ubicación esté encendida
                            boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            boolean mobileNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                            if (gpsIsEnabled || mobileNetworkEnabled) {
                                /* nada */
                            } else {
                                // Offers to open the location settings and returns, so the user
                                // has to tap the button again after turning location on.
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

                                // Setting Dialog Title
                                alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));

                                // Setting Dialog Message
                                alertDialog.setMessage(getResources().getString(R.string.message_activar_ubicacion));

                                // On pressing Settings button
                                alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                });

                                alertDialog.setNegativeButton(getResources().getString(R.string.dialogo_btn_cancelar), null);

                                alertDialog.setCancelable(false);

                                // Showing Alert Message
                                alertDialog.show();

                                return;
                            }

                            /*
                            Chequeo también que haya permiso para consultar la ubicación
                             */
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // The answer arrives in onRequestPermissionsResult, which
                                // continues with the Bluetooth step for requestCargaVirtual.
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCargaVirtual);
                            } else {
                                BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();

                                // With Bluetooth off, the user is asked first; on "allow" the
                                // target screen is stored in pendingIntent and Bluetooth is
                                // enabled, and bluetoothStateReceiver opens the screen once the
                                // adapter is on.
                                if (!bAdapter.isEnabled()) {

                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                                    builder.setMessage(getResources().getString(R.string.message_encender_bluetooth));
                                    builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_permitir),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Stored before the task starts, so the STATE_ON
                                                    // broadcast finds it set.
                                                    pendingIntent = intentCargaVirtual;
                                                    new EnableBluetoothTask().execute();

                                                }
                                            });

                                    builder.setNegativeButton(getResources().getString(R.string.dialogo_btn_rechazar), null);

                                    builder.setCancelable(false);
                                    builder.create();
                                    builder.show();
                                } else {
                                    // Location, permission and Bluetooth are all ready, so the
                                    // screen opens at once.
                                    startActivity(intentCargaVirtual);
                                }
                            }
                        } else
                            startActivity(intentCargaVirtual);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.toast_debe_asociar_tarjeta, Toast.LENGTH_LONG).show();
                }
            });

            /*
            Seteo el escuchador para el botón pagar
             */
            pagarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Same chain as the load button, with MenuPagar as the target and
                    // requestMenuPagar as the permission code.
                    if (!AppPreferences.getTarjetaAsociada(getApplicationContext()).equals("")) {
                        final Intent intentPagar = new Intent(MainActivity.this, MenuPagar.class);

                        if (AppPreferences.isUsaBeacon(getApplicationContext())) {

                            // Both location providers are checked, as for the load button.
                            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                            // chequeo que la ubicación esté encendida
                            boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            boolean mobileNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


                            if (gpsIsEnabled || mobileNetworkEnabled) {
                            /* nada */
                            } else {
                                // Location is off: the dialog offers the settings screen, and the
                                // return below stops the payment flow.
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

                                // Setting Dialog Title
                                alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));

                                // Setting Dialog Message
                                alertDialog.setMessage(getResources().getString(R.string.message_activar_ubicacion));

                                // On pressing Settings button
                                alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                });

                                alertDialog.setNegativeButton(getResources().getString(R.string.dialogo_btn_cancelar), null);

                                alertDialog.setCancelable(false);

                                // Showing Alert Message
                                alertDialog.show();

                                return;
                            }

                            /*
                            Chequeo también que haya permiso para consultar la ubicación
                             */
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // On grant, onRequestPermissionsResult repeats the Bluetooth step
                                // and opens MenuPagar.
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestMenuPagar);
                            } else {
                                BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();

                                // Bluetooth is off: the payment screen is stored in pendingIntent
                                // and opened only by bluetoothStateReceiver.
                                if (!bAdapter.isEnabled()) {

                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                                    builder.setMessage(getResources().getString(R.string.message_encender_bluetooth));
                                    builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_permitir),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    pendingIntent = intentPagar;
                                                    new EnableBluetoothTask().execute();

                                                }
                                            });

                                    builder.setNegativeButton(getResources().getString(R.string.dialogo_btn_rechazar), null);

                                    builder.setCancelable(false);
                                    builder.create();
                                    builder.show();
                                } else {
                                    // Location, permission and Bluetooth are all in place, so the
                                    // payment menu opens directly.
                                    startActivity(intentPagar);
                                }
                            }
                        } else
                            startActivity(intentPagar);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.toast_debe_asociar_tarjeta, Toast.LENGTH_LONG).show();


                }
            });

            /*
            Seteo el listener del boton asociar tarjeta
             */
            asociarTarjetaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Card association has no preconditions, since it is how a card becomes
                    // associated.
                    Intent asociarTarjeta = new Intent(getApplicationContext(), AsociarTarjeta.class);
                    startActivity(asociarTarjeta);
                }
            });

            /*
            Seteo el listener del boton Consulta
             */
            consultaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The query screen opens with no card, location or Bluetooth check.
                    Intent consultas = new Intent(getApplicationContext(), Consultas.class);
                    startActivity(consultas);
                }
            });

            /*
            Seteo el listener del boton Puntos de Recarga
             */
            recargaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The recharge-point map needs location on and the permission, but neither an
                    // associated card nor Bluetooth.
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    // chequeo que la ubicación esté encendida
                    boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean mobileNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    if (gpsIsEnabled || mobileNetworkEnabled) {
                        /* nada */
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

                        // Setting Dialog Title
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));

                        // Setting Dialog Message
                        alertDialog.setMessage(getResources().getString(R.string.message_activar_ubicacion));

                        // On pressing Settings button
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });

                        alertDialog.setNegativeButton(getResources().getString(R.string.dialogo_btn_cancelar), null);

                        alertDialog.setCancelable(false);

                        // Showing Alert Message
                        alertDialog.show();

                        return;
                    }

                    // With the permission already granted the map opens; otherwise
                    // onRequestPermissionsResult opens it under requestMapa.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        Intent intent = new Intent(getApplicationContext(), Mapa.class);
                        startActivity(intent);
                    } else {
                        // You can directly ask for the permission.
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                requestMapa);
                    }

                }
            });

            /*
            Seteo el listener del boton Transferencias
             */
            transferirButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Transfers need only an associated card, with no location or Bluetooth
                    // checks.
                    if (!AppPreferences.getTarjetaAsociada(getApplicationContext()).equals("")) {
                        Intent transferencias = new Intent(getApplicationContext(), MenuTransferir.class);
                        startActivity(transferencias);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.toast_debe_asociar_tarjeta, Toast.LENGTH_LONG).show();


                }
            });


            // Tapping the balance refreshes it into saldoView.
            saldoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    (new BalanceTask(AppPreferences.getCodigoPersona(MainActivity.this), AppPreferences.getCodigoTipoPersona(MainActivity.this), MainActivity.this, saldoView, saldoProgress, getApplicationContext())).execute();
                }
            });


            // The label does the same as saldoView, writing into saldoView rather than into
            // itself.
            saldoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    (new BalanceTask(AppPreferences.getCodigoPersona(MainActivity.this), AppPreferences.getCodigoTipoPersona(MainActivity.this), MainActivity.this, saldoView, saldoProgress, getApplicationContext())).execute();
                }
            });
        }

    }

    /**
     * Detaches everything onCreate attached. The listener checks cover both a signed-out start and
     * a start where the data was fresh enough to skip the sync.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(saldoReceiver);
        // el receiver solo se registra si hay un usuario logueado
        if (currentUser != null)
            unregisterReceiver(bluetoothStateReceiver);
        // rootReference is set whenever a listener is set, since both are assigned only for a
        // signed-in user.
        if (conceptosListener != null)
            rootReference.child("virtualcard").child("Conceptos").removeEventListener(conceptosListener);
        if (estadosListener != null)
            rootReference.child("virtualcard").child("Estados").removeEventListener(estadosListener);
        if (tiposEntidadListener != null)
            rootReference.child("virtualcard").child("TiposEntidad").removeEventListener(tiposEntidadListener);
        super.onDestroy();
    }

    /**
     * Handles each drawer entry and then closes the drawer. The "update data" entry reloads the
     * user's data and the balance together.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == R.id.menu_lateral_perfil) {
            Intent infoUsuario = new Intent(getApplicationContext(), InformacionUsuario.class);
            startActivity(infoUsuario);
        } else if (id == R.id.menu_lateral_informacion_beacon) {
            // Device information follows the same card, location, permission and Bluetooth chain
            // as the payment button, but applies it whether or not beacon mode is on.
            if (AppPreferences.getTarjetaAsociada(getApplicationContext()).equals("")) {
                Toast.makeText(getApplicationContext(), R.string.toast_debe_asociar_tarjeta, Toast.LENGTH_LONG).show();
            } else {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // chequeo que la ubicación esté encendida
                boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean mobileNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // Location is off: the same settings dialog is shown and no screen opens.
                if (!gpsIsEnabled && !mobileNetworkEnabled) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

                    // Setting Dialog Title
                    alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));

                    // Setting Dialog Message
                    alertDialog.setMessage(getResources().getString(R.string.message_activar_ubicacion));

                    // On pressing Settings button
                    alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });

                    alertDialog.setNegativeButton(getResources().getString(R.string.dialogo_btn_cancelar), null);

                    alertDialog.setCancelable(false);

                    // Showing Alert Message
                    alertDialog.show();

                /*
                Chequeo también que haya permiso para consultar la ubicación
                 */
                } else if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Continued by onRequestPermissionsResult under requestInformacionDispositivo.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestInformacionDispositivo);
                } else {

                    BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();

                    // Bluetooth off defers the device-information screen through pendingIntent and
                    // EnableBluetoothTask.
                    if (!bAdapter.isEnabled()) {

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                        builder.setMessage(getResources().getString(R.string.message_encender_bluetooth));
                        builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_permitir),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A new intent to InformacionDispositivo is built here,
                                        // since this entry builds none before the dialog.
                                        pendingIntent = new Intent(MainActivity.this, InformacionDispositivo.class);
                                        new EnableBluetoothTask().execute();

                                    }
                                });
                        builder.setNegativeButton(getResources().getString(R.string.dialogo_btn_rechazar), null);

                        builder.setCancelable(false);
                        builder.create();
                        builder.show();
                    } else {
                        Intent infoDispositivos = new Intent(MainActivity.this, InformacionDispositivo.class);
                        startActivity(infoDispositivos);
                    }
                }
            }
        } else if (id == R.id.menu_lateral_ajustes) {
            Intent infoAjustes = new Intent(getApplicationContext(), Ajustes.class);
            startActivity(infoAjustes);
        } else if (id == R.id.menu_lateral_compartir) {

            // The share text comes from a string resource. Both intents carry NEW_TASK because
            // they are started from the application context in mContext rather than from this
            // activity.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, MainActivity.mContext.getResources().getString(R.string.url_movi));
            sharingIntent.setType("text/plain");
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooserIntent = Intent.createChooser(sharingIntent, MainActivity.mContext.getResources().getString(R.string.seleccione_aplicacion));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity.mContext.startActivity(chooserIntent);

        } else if (id == R.id.menu_lateral_acerca_de) {
            Intent infoMovi = new Intent(getApplicationContext(), InformacionGeneral.class);
            startActivity(infoMovi);
        } else if (id == R.id.menu_lateral_actualizar_datos) {
            /*
             * actualiza los datos del usuario
             */

            (new UpdateUserDataTask()).execute();
            (new BalanceTask(AppPreferences.getCodigoPersona(this), AppPreferences.getCodigoTipoPersona(this), this, saldoView, saldoProgress, getApplicationContext())).execute();

        }

        // Runs for every entry, including those that only show a toast.
        DrawerLayout drawerLayout = findViewById(R.id.drawer);
        drawerLayout.closeDrawer(GravityCompat.START);

        // Returning true marks the tapped entry as handled.
        return true;
    }

    /**
     * action_settings is consumed with no action; any other id goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Clears the static resumed flag before the framework pause work.
     */
    @Override
    protected void onPause() {
        markPaused();
        super.onPause();
    }

    /**
     * Each request here asks for one permission, so only the first result is read. A denial, or an
     * empty result from an interrupted request, shows the same toast whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

            // Looked up once and used by each branch that needs the Bluetooth step.
            BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();

            Intent intent;

            switch (requestCode) {

                // The user came from the payment button: the Bluetooth step it was waiting on runs
                // now.
                case requestMenuPagar:

                    if (!bAdapter.isEnabled()) {

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                        builder.setMessage(getResources().getString(R.string.message_encender_bluetooth));
                        builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_permitir),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A fresh intent to MenuPagar takes the place of the one
                                        // the button built, with the same target.
                                        pendingIntent = new Intent(MainActivity.this, MenuPagar.class);
                                        new EnableBluetoothTask().execute();

                                    }
                                });

                        builder.setNegativeButton(getResources().getString(R.string.dialogo_btn_rechazar), null);

                        builder.setCancelable(false);
                        builder.create();
                        builder.show();
                    } else {
                        intent = new Intent(this, MenuPagar.class);
                        startActivity(intent);
                    }
                    break;

                // Same continuation for the load button, with CargaVirtualActivity as the target.
                case requestCargaVirtual:

                    if (!bAdapter.isEnabled()) {

                        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(MainActivity.this);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                        alertDialog.setMessage(getResources().getString(R.string.message_encender_bluetooth));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_permitir),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pendingIntent = new Intent(MainActivity.this, CargaVirtualActivity.class);
                                        new EnableBluetoothTask().execute();

                                    }
                                });

                        alertDialog.setNegativeButton(getResources().getString(R.string.dialogo_btn_rechazar), null);

                        alertDialog.setCancelable(false);
                        alertDialog.create();
                        alertDialog.show();

                    } else {
                        intent = new Intent(this, CargaVirtualActivity.class);
                        startActivity(intent);
                    }
                    break;


                // The map needs no Bluetooth, so it opens as soon as the permission is granted.
                case requestMapa:
                    intent = new Intent(getApplicationContext(), Mapa.class);
                    startActivity(intent);
                    break;
                // Continuation for the drawer's device-information entry.
                case requestInformacionDispositivo:

                    if (!bAdapter.isEnabled()) {

                        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(MainActivity.this);
                        alertDialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                        alertDialog.setMessage(getResources().getString(R.string.message_encender_bluetooth));
                        alertDialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_permitir),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pendingIntent = new Intent(MainActivity.this, InformacionDispositivo.class);
                                        new EnableBluetoothTask().execute();

                                    }
                                });

                        alertDialog.setNegativeButton(getResources().getString(R.string.dialogo_btn_rechazar), null);

                        alertDialog.setCancelable(false);
                        alertDialog.create();
                        alertDialog.show();

                    } else {
                        intent = new Intent(this, InformacionDispositivo.class);
                        startActivity(intent);
                    }
                    break;
                // Unknown request codes are ignored even when granted.
                default:
                    break;

            }
        } else {
            // permiso ubicacion denegado.
            Toast.makeText(this, getResources().getString(R.string.toast_permiso_ubicacion), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the screen state every time it comes to the front: balance, button states, the
     * card check and the pending background tasks.
     */
    @Override
    protected void onResume() {
        super.onResume();

        markResumed();
        // Called on every resume; its own guards keep the query to one at a time and at most one
        // every six hours.
        checkDatabaseVersion(getApplicationContext());

        // Drops any navigation left waiting for Bluetooth, so a Bluetooth change after coming back
        // here does not open a stale screen.
        pendingIntent = null;

        // Makes saldoReceiver fall through to its default case and update saldoView.
        AppActivity.pantallaActual = "MainActivity";

        // With AppActivity.saldoActualizado false, the network decides. If connected, the balance is
        // fetched and the buttons are enabled; if not, they stay disabled and a toast is shown.
        // With it true, no balance is fetched and saldoView shows AppActivity.saldoMostrado
        // instead.
        if (!AppActivity.saldoActualizado) {
            // With a connection, the balance is fetched and all buttons are enabled, even before
            // the reply arrives.
            if (isNetworkConnected()) {

                (new BalanceTask(AppPreferences.getCodigoPersona(this), AppPreferences.getCodigoTipoPersona(this), this, saldoView, saldoProgress, getApplicationContext())).execute();

                pagarButton.setEnabled(true);
                cargarTransferirButton.setEnabled(true);
                transferirButton.setEnabled(true);
                asociarTarjetaButton.setEnabled(true);
                consultaButton.setEnabled(true);
                recargaButton.setEnabled(true);


            } else {

                AppActivity.saldoActualizado = false;

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_verifique_internet_e_intente), Toast.LENGTH_LONG).show();

                pagarButton.setEnabled(false);
                cargarTransferirButton.setEnabled(false);
                transferirButton.setEnabled(false);
                asociarTarjetaButton.setEnabled(false);
                consultaButton.setEnabled(false);
                recargaButton.setEnabled(false);
            }
        } else {
            // No fetch runs here; the text comes from the value AppActivity keeps.
            saldoView.setText(AppActivity.saldoMostrado);
        }


        // Chequeo si el usuario tiene una tarjeta asociada

        String tarjetaAsociada = AppPreferences.getTarjetaAsociada(getApplicationContext());


        // All three buttons start from the locked look; the branches below restore the normal one
        // when a card is confirmed.
        cargarTransferirButton.setBackground(getResources().getDrawable(R.drawable.boton_dos_colores_bloqueado));
        pagarButton.setBackground(getResources().getDrawable(R.drawable.boton_dos_colores_bloqueado));
        transferirButton.setBackground(getResources().getDrawable(R.drawable.boton_dos_colores_bloqueado));

        // Si se especificó que es obligatorio asociar tarjeta  y tiene una asociada lo permito usar la app

        boolean isTarjetaFisicaObligatoria = FirebaseRemoteConfig.getInstance().getBoolean("IS_OBLIGATORIO");
        // Remote Config decides whether a physical card is required. A card already stored while
        // it is required unlocks the buttons straight away; any other case asks the database.
        if (!tarjetaAsociada.equals("") && isTarjetaFisicaObligatoria){
            cargarTransferirButton.setBackground(getResources().getDrawable(R.drawable.boton_dos_colores));
            pagarButton.setBackground(getResources().getDrawable(R.drawable.boton_dos_colores));
            transferirButton.setBackground(getResources().getDrawable(R.drawable.boton_dos_colores));
        }
        else {

            // Reads the user's TarjetasFisica node once. Only the button backgrounds change here;
            // whether a button is enabled is decided above.
            rootReference.child("virtualcard").child("Personas").child(auth.getCurrentUser().getUid()).child("TarjetasFisica").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {
                        String codigoTarjeta = null;
                        Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                        // Only the first child is read, so with several cards the first in the
                        // snapshot's order becomes the associated one.
                        DataSnapshot child = iterator.next();
                        codigoTarjeta = child.child("numeroExternoTarjeta").getValue(String.class);

                        // Stores that card's number so the card checks in the click handlers pass.
                        AppPreferences.setTarjetaAsociada(getApplicationContext(), codigoTarjeta);

                        //Habilito los botones de cargar, pagar y transferir
                        cargarTransferirButton.setBackground(getResources().getDrawable(R.drawable.boton_dos_colores));
                        pagarButton.setBackground(getResources().getDrawable(R.drawable.boton_dos_colores));
                        transferirButton.setBackground(getResources().getDrawable(R.drawable.boton_dos_colores));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read leaves the buttons with the locked look and tells the user.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_error_consulta), Toast.LENGTH_LONG).show();
                }
            });
        }




        // When a physical card is not required, "1" is stored as the card, so every "card
        // associated" check passes. A reply from the query above that arrives later can still
        // replace it with the real number.
        if (!isTarjetaFisicaObligatoria)
            AppPreferences.setTarjetaAsociada(getApplicationContext(), "1");



        // Both tasks need the network and run only while their preference flags are false. The
        // rates flag is cleared by checkDatabaseVersion and by DownloadCardDbTask itself.
        if (isNetworkConnected()) {
            /*
             * actualiza los datos del usuario
             */
            if (!AppPreferences.isDatosUsuarioActualizados(getApplicationContext())) {
                (new UpdateUserDataTask()).execute();
            }

            if (!AppPreferences.isTarifasDbActualizada(getApplicationContext())) {
                (new DownloadCardDbTask()).execute();
            }
        }

    }


    /**
     * Turns Bluetooth on from a worker thread. The outcome reaches this screen only through
     * bluetoothStateReceiver, which then opens pendingIntent.
     */
    private class EnableBluetoothTask extends AsyncTask<Void, Void, Void> {

        /**
         * The adapter is looked up when the task is created, on the thread that creates it.
         */
        private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        public EnableBluetoothTask() {
        }


        @Override
        protected Void doInBackground(Void... params) {
            // The return value of enable() is not used; progress is read from the state broadcasts
            // instead.
            adapter.enable();
            return null;
        }
    }

    /**
     * Sends the token to updatePushId. A response starting with "0" counts
     * as success; any other response leaves the stored id unchanged.
     */
    private class UpdatePushIdTask extends AsyncTask<Void, Void, Void> {

        private int codigoPersona;
        private String token;

        public UpdatePushIdTask(int codigoPersona, String token) {
            this.codigoPersona = codigoPersona;
            this.token = token;
        }


        @Override
        protected Void doInBackground(Void... params) {
            // The web service call runs on the worker thread; the token is stored only after the
            // check below.
            String response = WebServiceClient.updatePushId(codigoPersona, token, getApplicationContext());
            // String.valueOf(0) is "0", so any response starting with that digit counts, such as
            // "0" or "0;ok".
            if (response.startsWith(String.valueOf(0))) {
                AppPreferences.setIdPush(getApplicationContext(), token);
            }
            return null;
        }
    }

    /**
     * Loads the user's profile from the web service, copies it into preferences and reports the
     * result in a toast.
     */
    public class UpdateUserDataTask extends AsyncTask<Void, Void, Void> {

        private boolean updateOk;
        private ProgressDialog progressDialog;
        private Persona usuario;


        @Override
        protected void onPreExecute() {
            // Not cancelable, so it stays until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.progress_actualizando_datos), true, false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the worker thread; the fields of the returned Persona are mapped one by one
            // into preferences below.
            usuario = WebServiceClient.getUserData(AppPreferences
                            .getCodigoPersona
                                    (getApplicationContext()),
                    getApplicationContext());

            // A first text field starting with "-" marks a failed lookup; nothing is stored and
            // the update flag stays false.
            if (!usuario.getTextoUno().startsWith("-")) {

                AppPreferences.setNombreUsuario(getApplicationContext(), usuario.getNombre());

                // The surname, document type, document number, birth date and phone come from the
                // numbered text fields of Persona, as these calls pair them.
                AppPreferences.setApellidoUsuario(getApplicationContext(), usuario.getTextoUno());

                AppPreferences.setDescTipoDocumentoUsuario(getApplicationContext(), usuario.getTextoDos());

                AppPreferences.setNroDocumentoUsuario(getApplicationContext(), usuario.getTextoTres());

                AppPreferences.setFechaNacimientoUsuario(getApplicationContext(), usuario.getTextoSeis());

                AppPreferences.setDireccionUsuario(getApplicationContext(), usuario.getDireccion());

                AppPreferences.setNroTelefonoUsuario(getApplicationContext(), usuario.getTextoCuatro());

                String tarjetaAsociada = usuario.getTextoCinco();
                // "0" from the service means no card, stored as the empty string that the button
                // checks treat as not associated.
                if (tarjetaAsociada.equals("0"))
                    tarjetaAsociada = "";
                AppPreferences.setTarjetaAsociada(getApplicationContext(), tarjetaAsociada);

                // The card types are saved to the local database only when the response carries
                // records.
                if (usuario.getRegistros() != null) {
                    PersonaDbManager.saveTiposTarjetaPersona(getApplicationContext(), usuario.getRegistros());
                }

                updateOk = true;

                // Keeps onResume from starting this task again until the flag is cleared
                // elsewhere.
                AppPreferences.setDatosUsuarioActualizados(getApplicationContext(), true);

            } else {
                updateOk = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The toast text depends only on updateOk, which doInBackground set.
            progressDialog.dismiss();

            String message;
            if (updateOk) {
                message = "Datos de usuario actualizados";
            } else {
                message = "Error al actualizar datos de usuario";
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            super.onPostExecute(result);
        }
    }


    /**
     * Replaces the local rates database with the copy in Firebase Storage. The download starts in
     * onPreExecute, and doInBackground only waits for it so the progress dialog stays up
     * meanwhile.
     */
    public class DownloadCardDbTask extends AsyncTask<Void, Void, Void> {

        private boolean downloadOk;

        private ProgressDialog progressDialog;
        private boolean downloadDone;
        private File dbFile;

        @Override
        protected void onPreExecute() {
            // Shown before the download starts and dismissed in onPostExecute.
            progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.progress_actualizando_datos), true, false);

            // Cleared first, so a failed or unfinished download leaves it false and the next
            // onResume with a network tries again.
            AppPreferences.setTarifasDbActualizada(getApplicationContext(), false);
            storageRef = FirebaseStorage.getInstance().getReference();
            dbFile = new File(getApplicationContext().getDatabasePath("tarjetaDB.db").getPath());
            // The old file is removed before the new one is written to the same path.
            if (dbFile.exists()) dbFile.delete();
            // Downloads the storage object "tarjetaDB.db" from the bucket root into the app's
            // database directory.
            storageRef.child("tarjetaDB.db").getFile(dbFile).
                    addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // Only a success sets the flag and downloadOk, which chooses the toast
                            // in onPostExecute.
                            AppPreferences.setTarifasDbActualizada(getApplicationContext(), true);
                            downloadOk = true;
                            downloadDone = true;
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // A failure only ends the wait early; downloadOk stays false.
                    downloadDone = true;
                }
            });

            super.onPreExecute();
        }

        // espera hasta 60 segundos a que termine la descarga
        @Override
        protected Void doInBackground(Void... params) {
            // 600 checks 100 ms apart give the 60 seconds. Example: a download that ends after
            // 2.35 s is seen at the 24th check, at 2.4 s, and the loop stops there.
            for (int i = 0; i < 600; i++) {

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A download still running after 60 seconds leaves downloadOk false, so the error
                // toast appears even if the file arrives later.
                if (downloadDone) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            String message;
            if (downloadOk) {
                message = "Base de datos actualizada";
                // Called only after a successful download, with the same file name that was
                // written.
                AppActivity.existeBaseDatos("tarjetaDB.db", getApplicationContext());
            } else {
                message = "Error al actualizar base de datos";
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            super.onPostExecute(result);
        }
    }

    /**
     * Espera a recibir conceptos, estados y tipos de entidad y los guarda en las preferencias
     */
    private class SyncConfigTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set by doInBackground when every counter matches, and read in onPostExecute on the main
         * thread.
         */
        boolean synced = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void result) {

            String message;

            // Nothing is saved when the counters never matched, and the timestamp is not updated,
            // so the next onCreate fetches everything again.
            if (synced) {
                AppPreferences.setCodigosConceptos(getApplicationContext(), codigosConceptos);
                AppPreferences.setDescripcionesConceptos(getApplicationContext(), descripcionesConceptos);
                AppPreferences.setCodigosEstados(getApplicationContext(), codigosEstados);
                AppPreferences.setDescripcionesEstados(getApplicationContext(), descripcionesEstados);

                AppPreferences.setCodigosTipoEntidad(getApplicationContext(), codigosTiposEntidad);
                AppPreferences.setDescripcionesTipoEntidad(getApplicationContext(), descripcionesTiposEntidad);

                // This timestamp is what onCreate compares with DAY_IN_MILLIS to decide whether to
                // sync again.
                AppPreferences.setFechaHoraUltimaActualizacionDatosFirebase(getApplicationContext(), System.currentTimeMillis());


                message = "datos recuperados exitosamente. Guardo en shared codConceptosShared = " + codigosConceptos + "   y codEstadosShared = " + codigosEstados;
            } else {
                message = "datos no recuperados";
            }

            FileLogger.info("MainActivity", message);

            super.onPostExecute(result);
        }

        // espera hasta 60 segundos a que lleguen todos los datos
        @Override
        protected Void doInBackground(Void... params) {


            // 600 rounds of 100 ms give the 60-second limit named above.
            for (int i = 0; i < 600; i++) {

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Example: expected 5 Conceptos, 3 Estados and 2 TiposEntidad with 5, 3 and 2
                // received sets synced. If any count read failed, that expected value stays -1 and
                // the loop runs to the end.
                if (cantConceptos == maxCantConceptos && cantEstados == maxCantEstados && cantTiposEntidad == maxCantTiposEntidad) {
                    synced = true;
                    break;
                }
            }

            return null;
        }
    }
}
