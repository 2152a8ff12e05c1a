/*
 * Shows a Google map with pins for entities stored in Firebase Realtime Database under
 * virtualcard/Entidades, filtered by entity types the user picks in a multi-choice dialog.
 * onCreate checks connectivity, requests the map asynchronously, rebuilds the type list from two
 * preference strings and opens the filter dialog, whose accept button passes the chosen types to
 * loadMarkers. For each type, loadMarkers runs a one-shot count query and attaches a child
 * listener that adds one marker per record. Meanwhile LoadMarkersTask polls the shared counters
 * until the counts and the added markers match or about 15 seconds pass, then removes the
 * listeners. onMapReady stores the map and moves the camera to the most accurate last known
 * location; googleMap must already be set when loadMarkers runs, since loadMarkers starts with
 * googleMap.clear().
 */
package com.lorverio.pagobeacontaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorverio.pagobeacontaxi.clases.Entidad;
import com.lorverio.pagobeacontaxi.clases.TipoEntidad;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mapa extends AppCompatActivity implements OnMapReadyCallback {
    private DatabaseReference databaseReference;
    private GoogleMap googleMap;
    private ImageButton filterTypesButton;
    private ProgressDialog progressDialog;
    /**
     * Filled by loadMarkers and read in onChildAdded to build each marker snippet; entries from
     * earlier loads stay in the map because nothing shown removes them.
     */
    private final Map<Integer, String> map_TipoCodigo_TipoDescripcion = new HashMap<>();
    /**
     * Kept in the same order as the stored preference strings, so filter dialog item i corresponds
     * to element i of this list.
     */
    private List<TipoEntidad> listTipoEntidad = new ArrayList<>();
    /**
     * Written by Firebase callbacks and read by LoadMarkersTask on its background thread; volatile
     * makes each write visible to the poller. Example: with 2 selected types holding 3 and 4
     * records, loading ends once queriesCompleted is 2, totalMarkers is 7 and markersAdded is 7.
     */
    private volatile int queriesCompleted = 0, totalQueries = -1, markersAdded = 0, totalMarkers = 0;
    /**
     * Filled by loadMarkers with every child listener it attaches and read by
     * LoadMarkersTask.onPostExecute to detach them.
     */
    private List<ChildEventListener> listChildEventListener = new ArrayList<>();

    /**
     * Returns true only when there is an active network that reports itself connected; with no
     * active network it returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Checks every enabled provider's cached fix and keeps the one with the smallest accuracy
     * radius. Example: a GPS fix at 8 m beats a network fix at 30 m. Returns null when no enabled
     * provider has a fix.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            // If neither fine nor coarse location permission is granted, it returns null before
            // asking any provider; an empty provider list also yields null because the loop body
            // never runs.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)  != PackageManager.PERMISSION_GRANTED)
                    &&(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return null;
            }
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        return bestLocation;
    }

    /**
     * Waits on a background thread for the current load to finish, then reports the result on the
     * UI thread.
     */
    private class LoadMarkersTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Set only when the completion condition is met within the time limit; otherwise
         * onPostExecute treats the load as failed.
         */
        boolean allLoaded = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            int segundos = 15;
            // 15 seconds times 10 gives 150 rounds of 100 ms, so the wait lasts at most about 15
            // seconds.
            for(int i = 0; i < (segundos * 10); i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Both parts are needed. Before the count queries answer, markersAdded and
                // totalMarkers can both be 0. queriesCompleted is still below totalQueries then
                // (for example 0 of 2), so the loop keeps waiting.
                if((queriesCompleted == totalQueries) && (markersAdded == totalMarkers)) {
                    allLoaded = true;
                    break;
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after the wait. It hides the progress dialog and detaches the
         * child listeners, so records added to the database later no longer create markers.
         */
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            //Elimino los listeners
            for(ChildEventListener childEventListener : listChildEventListener) {
                databaseReference.child("virtualcard").child("Entidades").removeEventListener(childEventListener);
            }

            // This is the timeout path: a non-cancellable dialog whose only button closes the
            // activity.
            if(!allLoaded) {
                AlertDialog.Builder dialogoError = new AlertDialog.Builder(Mapa.this);
                dialogoError.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                dialogoError.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                dialogoError.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                dialogoError.setCancelable(false);
                dialogoError.create();
                dialogoError.show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Clears the old markers and shows a non-cancellable progress dialog. It then resets the
     * counters, attaches a count query and a child listener for each selected type, and starts
     * LoadMarkersTask to wait for them. With an empty list totalQueries is 0, so the task sees
     * every counter at 0 on its first check and finishes after about 100 ms.
     */
    public void loadMarkers(List<TipoEntidad> listTipoEntidadSeleccionados) {
        googleMap.clear();
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.progress_cargando), true);
        progressDialog.setCancelable(false);

        // The counters are reset before any listener is attached, so callbacks from this load
        // count from zero.
        totalQueries = listTipoEntidadSeleccionados.size();

        queriesCompleted = 0;
        totalMarkers = 0;
        markersAdded = 0;

        for (TipoEntidad tipoEntidad : listTipoEntidadSeleccionados) {
            final int codigoTipoEntidad = tipoEntidad.getCodigoTipoEntidad();

            map_TipoCodigo_TipoDescripcion.put(tipoEntidad.getCodigoTipoEntidad(), tipoEntidad.getDescripcion());

            //Hago una consulta para obtener el total de marcadores que hay de un tipo de entidad seleccionado
            Query query = databaseReference.child("virtualcard").child("Entidades").orderByChild("codigoTipoEntidad").equalTo(codigoTipoEntidad);
            // Reports once with all matching children; its child count is added to the expected
            // marker total and the query is counted as done.
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    totalMarkers = (int) (totalMarkers + dataSnapshot.getChildrenCount());
                    queriesCompleted++;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            //Agrego un ChildEventListener para los marcadores de ese tipo
            ChildEventListener childEventListener = query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    try {
                        // Any exception while building the marker is caught and logged, and
                        // markersAdded is not incremented; the totals then never match and
                        // LoadMarkersTask ends by its timeout.
                        Entidad entidad = dataSnapshot.getValue(Entidad.class);

                        double latitud = entidad.getLatitud();
                        double longitud = entidad.getLongitud();

                        String nombre = entidad.getIdentificador();

                        // Uses the description stored by loadMarkers for this type code; the
                        // snippet puts it on the first line and the address on the second.
                        String descripcion = map_TipoCodigo_TipoDescripcion.get(entidad.getCodigoTipoEntidad());

                        String direccion = entidad.getDireccion();

                        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_mapa_24dp);

                        LatLng latLng = new LatLng(latitud, longitud);
                        googleMap.addMarker(new MarkerOptions().position(latLng).title(nombre).snippet(descripcion+"\n"+direccion).icon(bitmapDescriptor));
                        // The adapter is set again for every marker, each time with the same
                        // behaviour. getInfoWindow returns null, so the map keeps its default
                        // frame and fills it with the view from getInfoContents.
                        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoWindow(Marker marker) {
                                return null;
                            }

                            @Override
                            public View getInfoContents(Marker marker) {
                                // Builds a vertical layout with a bold black centered title and a
                                // gray centered snippet; the TextView renders the newline between
                                // description and address.
                                LinearLayout info = new LinearLayout(getApplicationContext());
                                info.setOrientation(LinearLayout.VERTICAL);

                                TextView title = new TextView(getApplicationContext());
                                title.setTextColor(Color.BLACK);
                                title.setGravity(Gravity.CENTER);
                                title.setTypeface(null, Typeface.BOLD);
                                title.setText(marker.getTitle());

                                TextView snippet = new TextView(getApplicationContext());
                                snippet.setTextColor(Color.GRAY);
                                snippet.setGravity(Gravity.CENTER);
                                snippet.setText(marker.getSnippet());

                                info.addView(title);
                                info.addView(snippet);

                                return info;
                            }
                        });

                        //Cuento el marcador agregado
                        markersAdded++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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

            listChildEventListener.add(childEventListener);
        }

        //Tarea de consulta
        new LoadMarkersTask().execute();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        toolbar.setTitle(getResources().getString(R.string.toolbarMapa));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Boton Filtros
        filterTypesButton = findViewById(R.id.activity_mapa_btnCambiarFiltros);

        // On this path neither the map nor databaseReference is set up, and the dialog's button
        // ends the activity.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(Mapa.this);
            dialog.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            dialog.setMessage(getResources().getString(R.string.message_sin_conexion));
            dialog.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.create();
            dialog.show();

            Log.d("ARRR", "2/1/2019");
            Log.d("ARRR", "2/1/2019");
        } else {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            // Referencia a la base de datos y tipos de entidad guardados localmente
            databaseReference = FirebaseDatabase.getInstance().getReference();

            // Codes are separated by commas and descriptions by '&', paired by position. Example:
            // codes "3,7" with descriptions "A&B" give TipoEntidad(3, "A") and TipoEntidad(7,
            // "B"). A non-numeric code throws NumberFormatException; more codes than descriptions
            // throws ArrayIndexOutOfBoundsException.
            String codigosTipoEntidad = AppPreferences.getCodigosTipoEntidad(getApplicationContext());
            String descripcionesTipoEntidad = AppPreferences.getDescripcionesTipoEntidad(getApplicationContext());

            if (!codigosTipoEntidad.equals("")) { //Si hay archivo cargado va a contener algo
                String[] tokens = codigosTipoEntidad.split(",");
                String[] descripciones = descripcionesTipoEntidad.split("&");
                for (int i = 0; i < tokens.length; i++) {
                    TipoEntidad tipoEntidad = new TipoEntidad(Integer.parseInt(tokens[i]), descripciones[i]);
                    listTipoEntidad.add(tipoEntidad);
                }

                //Creo el Dialog de filtro al iniciar el mapa
                List<Integer> indexElementsSelected = new ArrayList<Integer>();
                indexElementsSelected.add(0); //Selecciono el primer elemento
                boolean[] checkedItems = new boolean[descripciones.length];
                checkedItems[0] = true;

                android.support.v7.app.AlertDialog.Builder dialogFiltros = new android.support.v7.app.AlertDialog.Builder(this);
                dialogFiltros.setTitle(getResources().getString(R.string.dialogo_tittle_seleccione_ptos_interes));

                // Adds the index when an item is ticked and removes it when it is unticked.
                // Integer.valueOf makes remove() delete that value rather than the element at that
                // position.
                dialogFiltros.setMultiChoiceItems(descripciones, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        if (isChecked) {
                            indexElementsSelected.add(indexSelected);
                        } else if (indexElementsSelected.contains(indexSelected)) {
                            indexElementsSelected.remove(Integer.valueOf(indexSelected));
                        }
                    }
                })

                        // Set the action buttons
                        .setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                android.support.v7.app.AlertDialog.Builder dialogoError;
                                if (!indexElementsSelected.isEmpty()) {
                                    if(isNetworkAvailable()) {
                                        List<TipoEntidad> listTipoEntidadSeleccionados = new ArrayList<TipoEntidad>();

                                        for (int indexElement : indexElementsSelected) {
                                            listTipoEntidadSeleccionados.add(listTipoEntidad.get(indexElement));
                                        }

                                        loadMarkers(listTipoEntidadSeleccionados);
                                    } else {
                                        dialogoError = new android.support.v7.app.AlertDialog.Builder(Mapa.this);
                                        dialogoError.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                                        dialogoError.setMessage(getResources().getString(R.string.message_sin_conexion));
                                        dialogoError.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialogFiltros.show();
                                            }
                                        });
                                        dialogoError.setCancelable(false);
                                        dialogoError.create();
                                        dialogoError.show();
                                    }
                                } else {
                                    dialogoError = new android.support.v7.app.AlertDialog.Builder(Mapa.this);
                                    dialogoError.setMessage(getResources().getString(R.string.message_selecciona_pto_interes));
                                    dialogoError.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogoError, int which) {
                                            dialogFiltros.show();
                                        }
                                    });
                                    dialogoError.setCancelable(false);
                                    dialogoError.create();
                                    dialogoError.show();
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.dialogo_btn_cancelar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling the first filter dialog closes the activity, since no
                                // markers have been loaded yet.
                                finish();
                            }
                        });

                // Not cancellable, so the user must leave through accept or cancel.
                dialogFiltros.setCancelable(false);
                dialogFiltros.create().show();

                //Boton Filtros
                filterTypesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Snapshot of the current selection, restored if this dialog is cancelled.
                        List<Integer> prevElementsSelected = new ArrayList<Integer>(indexElementsSelected);

                        // Rebuilt from the current selection so the dialog reopens with the
                        // previous choices ticked.
                        boolean[] checkedItems = new boolean[descripciones.length];

                        for(int selectedPosition : indexElementsSelected) {
                            checkedItems[selectedPosition] = true;
                        }

                        // This local builder shadows the outer one, so the error dialogs below
                        // reopen this dialog and not the first one.
                        android.support.v7.app.AlertDialog.Builder dialogFiltros = new android.support.v7.app.AlertDialog.Builder(Mapa.this);
                        dialogFiltros.setTitle(getResources().getString(R.string.dialogo_tittle_seleccione_ptos_interes));

                        dialogFiltros.setMultiChoiceItems(descripciones, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                                if (isChecked) {
                                    indexElementsSelected.add(indexSelected);
                                } else if (indexElementsSelected.contains(indexSelected)) {
                                    indexElementsSelected.remove(Integer.valueOf(indexSelected));
                                }
                            }
                        })
                                // Set the action buttons
                                .setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        android.support.v7.app.AlertDialog.Builder dialogoError;
                                        if (!indexElementsSelected.isEmpty()) {
                                            if(isNetworkAvailable()) {
                                                List<TipoEntidad> listTipoEntidadSeleccionados = new ArrayList<TipoEntidad>();

                                                for (int indexElement : indexElementsSelected) {
                                                    listTipoEntidadSeleccionados.add(listTipoEntidad.get(indexElement));
                                                }

                                                loadMarkers(listTipoEntidadSeleccionados);
                                            } else {
                                                dialogoError = new android.support.v7.app.AlertDialog.Builder(Mapa.this);
                                                dialogoError.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                                                dialogoError.setMessage(getResources().getString(R.string.message_sin_conexion));
                                                dialogoError.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialogFiltros.show();
                                                    }
                                                });
                                                dialogoError.setCancelable(false);
                                                dialogoError.create();
                                                dialogoError.show();
                                            }
                                        } else {
                                            dialogoError = new android.support.v7.app.AlertDialog.Builder(Mapa.this);
                                            dialogoError.setMessage(getResources().getString(R.string.message_selecciona_pto_interes));
                                            dialogoError.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogoError, int which) {
                                                    dialogFiltros.show();
                                                }
                                            });
                                            dialogoError.setCancelable(false);
                                            dialogoError.create();
                                            dialogoError.show();
                                        }
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.dialogo_btn_cancelar), new DialogInterface.OnClickListener() {
                                    // Cancelling restores the selection from the snapshot and
                                    // leaves the markers on the map unchanged.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Restaurar los indexElementosSeleccionados con la info previa
                                        indexElementsSelected.clear();
                                        for (int prevElementSelected : prevElementsSelected) {
                                            indexElementsSelected.add(prevElementSelected);
                                        }
                                    }
                                });

                        dialogFiltros.setCancelable(false);
                        dialogFiltros.create().show();
                    }
                });
            } else {
                // Reached when no type codes are stored in preferences; loading markers is not
                // attempted.
                android.support.v7.app.AlertDialog.Builder dialogoError = new android.support.v7.app.AlertDialog.Builder(Mapa.this);
                dialogoError.setTitle(getResources().getString(R.string.dialogo_tittle_error));
                dialogoError.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                dialogoError.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intentMainActivity = new Intent(getApplicationContext(), MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears the current task, so
                        // MainActivity becomes its root and this activity is removed.
                        intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentMainActivity);
                    }
                });

                dialogoError.setCancelable(false);
                dialogoError.create();
                dialogoError.show();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        LocationManager lm = (LocationManager)getSystemService
                (Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // Without either location permission, the permission request is made; the my-location
        // layer stays off and the camera stays where it is.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)  != PackageManager.PERMISSION_GRANTED)
                &&(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 12);
            return;
        }
        // Reached only when at least one location permission is granted.
        googleMap.setMyLocationEnabled(true);
        Location location = getLastKnownLocation();

        if(location == null) { //Lo intento obtener por otra vía si antes no se pudo
            // Fallback when no enabled provider had a cached fix: it asks for the best enabled
            // provider meeting coarse accuracy, and getBestProvider returns null when there is
            // none.
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            String provider = lm.getBestProvider(criteria,true);
            if (provider != null) location = lm.getLastKnownLocation(provider);
        }

        //Para mover la camara al último punto conocido
        if(location != null) {
            LatLng startPos = new LatLng(location.getLatitude(), location.getLongitude());
            // Two camera animations are started. The second one sets where the camera ends: zoom
            // 17, bearing 0 and tilt 75 over the same point.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startPos, 13));

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(),location.getLongitude()))
                    .zoom(17)
                    .bearing(0) // Orientacion
                    .tilt(75) // Inclinacion
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity returns to the foreground, including after the first
        // onCreate.
        MainActivity.checkDatabaseVersion(getApplicationContext());
    }
}
