/*
 * Drives the sign-in screen. On the first resume it looks for a su binary, then fetches remote
 * configuration and enforces a minimum version. It then launches Google sign-in and exchanges the
 * returned ID token for a Firebase credential. The Firebase auth state listener, registered
 * between onStart and onStop, finishes the flow: it compares the signed-in email with the stored
 * one and either warns and signs out, or opens the next activity chosen in onCreate from the
 * stored registration state. A single lazily created progress dialog is shared by showProgress and
 * hideProgress, and the failure and offline paths restore the sign-in button and the plain
 * background so the user can retry.
 */
package com.lorverio.pagobeacontaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.clases.AppLogger;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.shobhitpuri.custombuttons.GoogleSignInButton;

import java.io.File;

/**
 * Implements OnConnectionFailedListener because onCreate passes this activity to enableAutoManage,
 * so Play services connection failures are delivered to onConnectionFailed here.
 */
public class SignInActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code passed to startActivityForResult in startSignIn; onActivityResult only handles
     * results carrying this code.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleApiClient googleApiClient;
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private TextView statusText;
    private TextView detailText;
    private GoogleSignInButton signInButton;
    private ProgressDialog progressDialog;
    private Button signOutButton;
    private Button disconnectButton;
    private DatabaseReference databaseReference;
    /**
     * Set on the first onPostResume so the root check and the automatic remote config fetch run
     * once per activity instance, not on every resume.
     */
    private boolean rootChecked;

    private FirebaseRemoteConfig remoteConfig;
    /**
     * Maximum age in seconds of cached remote values that fetch accepts; onCreate sets it to 1, so
     * nearly every fetch goes to the server.
     */
    private long cacheExpirationSeconds;

    // [START auth_with_google]
    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        // Called from onActivityResult with a successful Google account. On success this method
        // only hides the progress dialog, because navigation happens in the auth state listener
        // once Firebase reports the new user.
        AppLogger.debug(getString(R.string.log_tag_GoogleActivity), getString(R.string.log_msg_firebaseAuthWithGoogle) + account.getId());
        showProgress(getResources().getString(R.string.progress_iniciando));
        // Only the ID token requested through requestIdToken in onCreate is used; the access token
        // argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);

        // Passing the activity scopes the listener to it, so the callback is not delivered after
        // the activity stops.
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        AppLogger.debug(getString(R.string.log_tag_GoogleActivity), getString(R.string.log_msg_signInWithCredential_onComplete) + task.isSuccessful());
                        // On failure the sign-in button and the plain background replace the
                        // splash background set in onCreate, and a non-cancelable dialog asks the
                        // user to check the connection and try again.
                        if (!task.isSuccessful()) {
                            AppLogger.warning(getString(R.string.log_tag_GoogleActivity), getString(R.string.log_msg_signInWithCredential), task.getException());
                            signInButton.setVisibility(View.VISIBLE);
                            getWindow().setBackgroundDrawableResource(R.drawable.fondo);

                            //AlertDialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
                            ///DIALOGO
                            //Configurar el titulo del Dialogo
                            builder.setTitle(getResources().getString((R.string.dialogo_tittle_error_autenticacion)));
                            //Configurar el cuerpo del Dialogo
                            builder.setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                            //Añadir Boton
                            builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
                            builder.setCancelable(false);
                            builder.create();
                            builder.show();
                        }
                        // Runs for both outcomes, closing the dialog opened with
                        // progress_iniciando.
                        hideProgress();
                    }
                });
    }
    // [END auth_with_google]

    private void updateUI(FirebaseUser user) {
        // Called with null after sign-out, revoke and a failed Google sign-in. The non-null branch
        // shows the email and Firebase uid and hides the sign-in button.
        hideProgress();
        if (user != null) {
            statusText.setText(this.getString(R.string.google_status_fmt, user.getEmail()));
            detailText.setText(getString(R.string.firebase_status_fmt, user.getUid()));

            findViewById(R.id.sign_in_button_custom).setVisibility(View.GONE);
        } else {
            detailText.setText(null);
            findViewById(R.id.sign_in_button_custom).setVisibility(View.VISIBLE);
            getWindow().setBackgroundDrawableResource(R.drawable.fondo);
        }
    }

    /**
     * Looks only at the active network and returns false when there is none or it is not
     * connected. Both fetchRemoteConfig and startSignIn are gated by this.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Comprueba si el binario "su" existe en alguna ruta conocida
    private static boolean isDeviceRooted() {
        // True as soon as any directory listed in existsInSystemPaths contains a file named su.
        return existsInSystemPaths("su");
    }

    /**
     * Reached from fetchRemoteConfig once the version check passes, and the network is checked
     * again here as well. Offline, it shows the same non-cancelable notice as fetchRemoteConfig
     * and leaves the button visible for a retry.
     */
    private void startSignIn() {
        if (isNetworkAvailable()) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            // The result comes back to onActivityResult under RC_SIGN_IN.
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else {
            signInButton.setVisibility(View.VISIBLE);
            getWindow().setBackgroundDrawableResource(R.drawable.fondo);

            //AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
            ///DIALOGO
            //Configurar el titulo del Dialogo
            builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            //Configurar el cuerpo del Dialogo
            builder.setMessage(getResources().getString(R.string.message_sin_conexion));
            //Añadir Boton
            builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }
    }

    // [START revokeAccess]
    private void revokeAccess() {
        // Firebase is signed out first, then the Google grant is revoked; the UI is reset only
        // once the revoke result arrives.
        auth.signOut();

        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        updateUI(null);
                    }
                });
    }
    // [END revokeAccess]

    // [START signOut]
    private void signOut() {
        // Clears the Firebase session and then the Google one, so the next sign-in intent does not
        // silently reuse the previous account; the UI is reset in the Google callback.
        auth.signOut();
        // Google sign out
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        updateUI(null);
                    }
                });
    }
    // [END signOut]

    public static boolean existsInSystemPaths(String binaryName) {
        // Directories are checked in this order and the loop stops at the first hit, so a file at
        // /system/xbin/su returns true without checking the later paths.
        String[] paths = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        boolean exists = false;

        for (String path : paths) {
            if ((new File(path + binaryName)).exists()) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * showProgressDialog is true when the user taps the sign-in button and false for the automatic
     * call from onPostResume. The fetch outcome then decides between the forced-update dialog and
     * startSignIn.
     */
    private void fetchRemoteConfig(boolean showProgressDialog) {

        if (isNetworkAvailable()) {
            if (showProgressDialog) {
                // Muestra cargando...
                showProgress(getResources().getString(R.string.progress_autenticando));
            }

            remoteConfig.fetch(cacheExpirationSeconds)
                    .addOnCompleteListener(this,
                            new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Desmuestra cargando
                                    hideProgress();
                                    // Fetched values take effect only after activateFetched. When
                                    // the fetch fails, the previously active values or the XML
                                    // defaults set in onCreate are read instead.
                                    if (task.isSuccessful()) {
                                        remoteConfig.activateFetched();
                                    }
                                    // Comprobar version
                                    Long codigoVersion = remoteConfig.getLong("MIN_VERSION_CODE_USUARIO");
                                    // The remote minimum is compared with the built-in 12. A
                                    // remote value of 13 shows the dialog, while 12 or lower goes
                                    // on to sign-in. The dialog title and body also come from
                                    // remote config.
                                    if (12L < codigoVersion) {
                                        String titulo = remoteConfig.getString("TITULO_DIALOGO_VERSION_REQUERIDA_USUARIO");
                                        String cuerpo = remoteConfig.getString("CUERPO_DIALOGO_VERSION_REQUERIDA_USUARIO");
                                        //AlertDialog
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
                                        builder.setTitle(titulo);
                                        builder.setMessage(cuerpo);
                                        // Update opens the url_movi link and finishes the
                                        // activity. Cancel also finishes, and the dialog is not
                                        // cancelable, so the user cannot continue to sign-in from
                                        // here.
                                        builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_actualizar), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_movi)));
                                                startActivity(myIntent);
                                                finish();
                                            }
                                        });
                                        builder.setNegativeButton(getResources().getString(R.string.dialogo_btn_cancelar), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        });
                                        builder.create();
                                        builder.setCancelable(false);
                                        builder.show();
                                    } else {
                                        startSignIn();
                                    }
                                }
                            });

        } else {
            // Offline: there is no fetch and no sign-in, and the button is shown again so a later
            // tap retries through fetchRemoteConfig(true).
            signInButton.setVisibility(View.VISIBLE);
            getWindow().setBackgroundDrawableResource(R.drawable.fondo);

            //AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
            ///DIALOGO
            //Configurar el titulo del Dialogo
            builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
            //Configurar el cuerpo del Dialogo
            builder.setMessage(getResources().getString(R.string.message_sin_conexion));
            //Añadir Boton
            builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), null);
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }

    }

    // Oculta cargando...
    public void hideProgress() {
        // Does nothing when no dialog has been created yet or it is not showing, so callers can
        // call it without checking first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            result.getStatus();
            result.toString();

            // A failed or cancelled Google sign-in resets the texts through updateUI(null) and
            // restores the button and background so the user can tap again.
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            } else {
                // Google Sign In failed, update UI appropriately
                updateUI(null);
                signInButton.setVisibility(View.VISIBLE);
                getWindow().setBackgroundDrawableResource(R.drawable.fondo);
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        AppLogger.debug(getString(R.string.log_tag_GoogleActivity), getString(R.string.log_msg_onConnectionFailed) + connectionResult);

        // Only logs the result and shows a short toast; no retry is attempted.
        Toast.makeText(this, getResources().getString(R.string.toast_google_play_error),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout uses AppTheme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_sign_in);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // ponemos un titulo personalizado
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarMainActivity));

        // The splash background stays until a failure, offline or signed-out path switches it to
        // fondo.
        getWindow().setBackgroundDrawableResource(R.drawable.splash_screen);
        signInButton = findViewById(R.id.sign_in_button_custom);
        signOutButton = findViewById(R.id.sign_out_button);
        disconnectButton = findViewById(R.id.disconnect_button);

        statusText = findViewById(R.id.status);
        detailText = findViewById(R.id.detail);

        ////////////////////////////////////////////VerificarBase///////////////////////
        MainActivity.checkDatabaseVersion(getApplicationContext());
        ////////////////////////////////////////////////////////////////////////////////

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends unresolved failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        auth = FirebaseAuth.getInstance();
        // Any existing Firebase session is cleared on every creation, so the listener only sees a
        // user after a fresh Google sign-in on this screen.
        auth.signOut();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        rootChecked = false;

        Intent activityIntent;

        // The registration state picks where a successful sign-in leads. A value of 0 goes to
        // Registracion1, and 1, 3 or 4 go to Perfil. Any other value, such as 2, goes to
        // MainActivity.
        int estadoRegistracion = AppPreferences.getEstadoRegistracion(getApplicationContext());
        if (estadoRegistracion == 0) {
            ////Mandamos a registracion activity
            activityIntent = new Intent(this, Registracion1.class);
        } else if (estadoRegistracion == 1 ||
                estadoRegistracion == 3 ||
                estadoRegistracion == 4) {
            ////Mandamos a profile activity
            activityIntent = new Intent(this, Perfil.class);
        } else {
            activityIntent = new Intent(this, MainActivity.class);
        }


        // NEW_TASK together with CLEAR_TASK starts the destination as the root of a fresh task, so
        // Back does not return to sign-in.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    AppLogger.debug(getString(R.string.log_tag_GoogleActivity), getString(R.string.log_msg_onAuthStateChanged_signed_in) + user.getUid());
                    String email = AppPreferences.getEmailUsuario(getApplicationContext());

                    // An empty stored email means no earlier account, so navigation proceeds. A
                    // different signed-in email shows a dialog whose only button signs out,
                    // keeping the user on this screen.
                    if (!email.equals("") && !email.equals(auth.getCurrentUser().getEmail())) {

                        //AlertDialog
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SignInActivity.this);
                        ///DIALOGO
                        //Configurar el titulo del Dialogo
                        builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                        //Configurar el cuerpo del Dialogo
                        builder.setMessage(email + " != " + auth.getCurrentUser().getEmail());
                        builder.setCancelable(false);
                        builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                signOut();
                            }
                        });
                        builder.show();
                    } else {
                        // Uses the destination intent chosen above from the registration state.
                        finish();
                        startActivity(activityIntent);
                    }
                } else {
                    AppLogger.debug(getString(R.string.log_tag_GoogleActivity), getString(R.string.log_msg_onAuthStateChanged_signed_out));
                }
            }
        };

        /////////////////////////////////////////////Notificaciones//////////////////////////////
        AppPreferences.setRecibirNotificaciones(getApplicationContext(), true);
        ////////////////////////////////////////////////////////////////////////////////////////

        // [START button_click_listeners]
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap re-runs the whole chain with a progress dialog: remote config, the version
                // check, then Google sign-in.
                fetchRemoteConfig(true);
            }
        });

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revokeAccess();
            }
        });
        // [END button_click_listeners]

        cacheExpirationSeconds = 1;
        // getLong and getString return the defaults from remote_config_defaults until a fetch has
        // been activated.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs on every resume, but the flag limits this to the first one. A rooted
        // device gets a non-cancelable dialog that signs out and closes the activity. Otherwise
        // the automatic flow starts without a progress dialog.
        if (!rootChecked) {
            rootChecked = true;
            if (isDeviceRooted()) {

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SignInActivity.this);

                builder.setTitle(getResources().getString(R.string.dialogo_tittle_atencion));
                builder.setMessage(getResources().getString(R.string.message_app_modo_root));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signOut();
                        finish();
                    }
                });
                builder.show();
            } else {
                fetchRemoteConfig(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Firebase calls the listener once on registration with the current state and again on
        // each change; onStop removes it, so no navigation happens while the activity is stopped.
        auth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authStateListener != null) {
            auth.removeAuthStateListener(authStateListener);
        }
    }

    public void showProgress(String message) {
        // One dialog is created lazily and reused, and each call only replaces its message, so
        // repeated calls never stack dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

}
