/*
 * Shows the user's registration form or profile, depending on the registration state stored in
 * AppPreferences: 2 approved, 3 rejected, 4 inactive. Fields are first filled from preferences and
 * the Firebase account email. In the approved state ConsultaPersonaTask fetches the person's data
 * from WebServiceClient, fills the form and caches name, surname and document type; otherwise the
 * status button runs EnviarSolicitudTask, which asks the web service for the registration state,
 * stores it and either shows a message or, on approval, opens MainActivity and closes this screen.
 * Both tasks call the network on a worker thread and touch views only in onPostExecute.
 */
package com.lorverio.pagobeacontaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.Persona;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.google.firebase.auth.FirebaseAuth;

public class Perfil extends AppCompatActivity {

    /**
     * Static reference to the most recent instance, assigned in onCreate.
     */
    public static Perfil instance;

    //Labels y botones
    private TextView tipoDocLabel, nroDocLabel, nombreLabel, apellidoLabel, fecNacLabel, emailLabel,
            codAreaLabel, telefonoLabel, direccionLabel, errorLabel;
    private EditText tipoDocInput, nroDocInput, nombreInput, apellidoInput, fecNacInput, emailInput,
            codAreaInput, telefonoInput, direccionInput;
    private Button consultarButton;     //Usar Fuentes externas

    private FirebaseAuth firebaseAuth;

    /**
     * Connected only when an active network exists and reports itself connected; a null active
     * network yields false.
     */
    private boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Can be called from any thread: the label update is posted to the UI thread through
     * runOnUiThread, and the extra Thread only performs that post. Shows the rejected-request text
     * in the error label.
     */
    public void showRejectedError(){
        new Thread() {
            public void run() {
                try {
                    Perfil.this.runOnUiThread(new Runnable() {
                        public void run() {
                            errorLabel.setText(getResources().getString(R.string.solicitud_rechazada));
                            errorLabel.setVisibility(View.VISIBLE);

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);


        instance = this;

        // Keeps the soft keyboard hidden when the screen opens, even though the form has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Registration title by default; the approved branch below replaces it with the profile
        // title.
        getSupportActionBar().setTitle(getResources().getString(R.string.toolbarRegistracion));

        firebaseAuth= FirebaseAuth.getInstance();

        //Referencias a los labels, campos.
        tipoDocLabel = findViewById(R.id.tv_tipo_doc);
        tipoDocInput = findViewById(R.id.et_tipo_doc);
        nroDocLabel = findViewById(R.id.tv_nro_doc);
        nroDocInput = findViewById(R.id.et_nro_doc);
        nombreLabel = findViewById(R.id.tv_nombre);
        nombreInput = findViewById(R.id.et_nombre);
        apellidoLabel = findViewById(R.id.tv_apellido);
        apellidoInput = findViewById(R.id.et_apellido);
        fecNacLabel = findViewById(R.id.tv_fec_nac);
        fecNacInput = findViewById(R.id.et_fec_nac);
        emailLabel = findViewById(R.id.tv_email);
        emailInput = findViewById(R.id.et_email);
        codAreaLabel = findViewById(R.id.tv_cod_area);
        codAreaInput = findViewById(R.id.et_cod_area);
        telefonoLabel = findViewById(R.id.tv_nro_telefono);
        telefonoInput = findViewById(R.id.et_nro_telefono);
        direccionLabel = findViewById(R.id.tv_direccion);
        direccionInput = findViewById(R.id.et_direccion);
        consultarButton = findViewById(R.id.btn_consultar_estado);
        errorLabel=findViewById(R.id.tv_msje_error);

        //Seteamos todos los campos que no son editables, con lo que tenemos guardado de AppPreferences
        nombreInput.setText(AppPreferences.getNombreUsuario(getApplicationContext()));
        apellidoInput.setText(AppPreferences.getApellidoUsuario(getApplicationContext()));
        tipoDocInput.setText(AppPreferences.getDescTipoDocumentoUsuario(getApplicationContext()));
        nroDocInput.setText(AppPreferences.getNroDocumentoUsuario(getApplicationContext()));
        fecNacInput.setText(AppPreferences.getFechaNacimientoUsuario(getApplicationContext()));

        AppPreferences.getCodSexoUsuario(getApplicationContext());

        // Precondition: a Firebase user is signed in, since getCurrentUser() returns null
        // otherwise and getEmail() is called on the result.
        emailInput.setText(firebaseAuth.getCurrentUser().getEmail());
        codAreaInput.setText(AppPreferences.getCodAreaUsuario(getApplicationContext()));
        telefonoInput.setText(AppPreferences.getNroTelefonoUsuario(getApplicationContext()));
        // The stored address is shown in upper case regardless of how it was saved.
        direccionInput.setText(AppPreferences.getDireccionUsuario(getApplicationContext()).toUpperCase());

        // Loads the font from the app assets on every onCreate and applies it only to the status
        // button.
        Typeface typefaceDos = Typeface.createFromAsset(getAssets(),"fonts/MuseoSans_500.otf");
        consultarButton.setTypeface(typefaceDos);

        //Dependiendo del estado de registración, mostramos nuestros datos personales
        //o los datos del formulario de registración.
        switch (AppPreferences.getEstadoRegistracion(getApplicationContext())){
            // Any stored value other than 2, 3 or 4 leaves the form as filled above, with no
            // message and the status button visible.
            case 2: //Registración aprobada
                getSupportActionBar().setTitle(getResources().getString(R.string.toolbarPerfilActiviy));
                // In the approved state the status button is hidden and the back arrow is wired;
                // in other states no navigation icon or back action is set here.
                consultarButton.setVisibility(View.GONE);
                toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                // Refreshes the personal data from the web service; the values from preferences
                // stay on screen until the task finishes.
                new ConsultaPersonaTask(AppPreferences.getCodigoPersona(getApplicationContext())).execute();
                break;
            // States 3 and 4 show their message but keep the status button, so the user can query
            // the state again.
            case 3: //Solicitud rechazada
                errorLabel.setText(getResources().getString(R.string.solicitud_rechazada));
                errorLabel.setVisibility(View.VISIBLE);
                break;
            case 4: //Usuario inactivo
                errorLabel.setText(getResources().getString(R.string.usuario_inactivo));
                errorLabel.setVisibility(View.VISIBLE);
                break;
        }

        consultarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No hay conexión a internet
                if (!hasNetworkConnection()) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Perfil.this);

                    alertDialogBuilder
                            .setTitle(getResources().getString(R.string.dialogo_tittle_atencion))
                            .setMessage(getResources().getString(R.string.message_sin_conexion))
                            .setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar),null)
                            .setCancelable(false)
                            .create();

                    alertDialogBuilder.show();
                } else {
                    // Sent only when a connection exists; offline the dialog above is shown
                    // instead and no request is made.
                    new EnviarSolicitudTask().execute();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including returning from another screen.
        MainActivity.checkDatabaseVersion(this.getApplicationContext());
    }

    /*****************************************************************************************************
     * METODOS PARA LA CONSULTA STATUS DE REGISTRACION TASK
     ****************************************************************************************************/

    private class EnviarSolicitudTask extends AsyncTask<Void, Void, Void>{

        /**
         * Raw web-service reply, written on the worker thread in sendRequest and read on the UI
         * thread in handleResponse; its fields are separated by '|'.
         */
        String respuesta;
        ProgressDialog progressDialog;

        /**
         * Runs on the worker thread via doInBackground, keeping the network call off the UI
         * thread.
         */
        protected Void sendRequest(Void... params){
            respuesta= WebServiceClient.getPersonState(AppPreferences.getCodigoPersona(getApplicationContext()),getApplicationContext());
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPreExecute(){
            // A blocking progress dialog covers the request; setCancelable(false) keeps the user
            // from dismissing it, and handleResponse cancels it first.
            progressDialog = new ProgressDialog(Perfil.this);
            progressDialog.setMessage(getResources().getString(R.string.progress_aguarde));
            progressDialog.show();
            progressDialog.setCancelable(false);

            super.onPreExecute();
        }

        protected void handleResponse(Void result){

            progressDialog.cancel();
            // Example: the reply "0|2" splits into ["0","2"]; action 0 means success and the
            // second field 2 means approved, so state 2 is saved, MainActivity opens and this
            // screen finishes. The first field must be an integer, and on success a second integer
            // field must be present.
            String mensajes[] = respuesta.split("\\|");
            int action=Integer.parseInt(mensajes[0]);
            switch(action){
                case 0://exito

                    // The second field is the registration state; codes 2 to 4 are also saved to
                    // preferences so onCreate shows the matching view next time. Code 1 (pending)
                    // saves nothing and only hides an earlier error.
                    int action2=Integer.parseInt(mensajes[1]);
                    switch (action2){

                        case 1: //solicitud pendiente

                            errorLabel.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_solicitud_pendiente),Toast.LENGTH_LONG).show();
                            break;

                        case 2: //solicitud aprobada
                            // Saved before starting MainActivity so the new screen reads the
                            // approved state; finish() removes this form from the back stack.
                            AppPreferences.setEstadoRegistracion(getApplicationContext(),2); //registración aprobada
                            Intent mainIntent= new Intent(Perfil.this, MainActivity.class);
                            startActivity(mainIntent);
                            finish();
                            break;

                        case 3:
                            AppPreferences.setEstadoRegistracion(getApplicationContext(),3); //solicitud rechazada
                            errorLabel.setText(getResources().getString(R.string.solicitud_rechazada));
                            errorLabel.setVisibility(View.VISIBLE);
                            break;

                        case 4:
                            AppPreferences.setEstadoRegistracion(getApplicationContext(),4); //usuario inactivo
                            errorLabel.setText(getResources().getString(R.string.usuario_inactivo));
                            errorLabel.setVisibility(View.VISIBLE);
                            break;

                    }

                    break;

                // Error codes -10 and -9 are shown in the label; any other first-field value
                // leaves the screen unchanged apart from closing the progress dialog.
                case -10:
                    errorLabel.setText(getResources().getString(R.string.message_error_10));
                    errorLabel.setVisibility(View.VISIBLE);
                    break;

                case -9: //error inesperado
                    errorLabel.setText(getResources().getString(R.string.message_error_inesperado_9));
                    errorLabel.setVisibility(View.VISIBLE);
                    break;


            }

             // Calls the base onPostExecute directly, as handleResponse is itself called from
             // onPostExecute.
             super.onPostExecute(result);
        }

        /**
         * Runs on the UI thread after doInBackground, which is why the view updates live in
         * handleResponse.
         */
        @Override
        protected void onPostExecute(Void result) {
            handleResponse(result);
        }
    }

    /*****************************************************************************************************
     * METODOS PARA LA CONSULTA DE DATOS PERSONA TASK
     ****************************************************************************************************/

    /**
     * {@link AsyncTask} para cargar datos de la persona
     */
    private class ConsultaPersonaTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set once in the constructor and sent to getUserData on the worker thread.
         */
        private int codigoPersona;
        /**
         * Filled by loadPersona on the worker thread, read in handlePersonaResult on the UI
         * thread.
         */
        private Persona persona;

        /**
         * @param codigoPersona el código de la persona
         */
        private ConsultaPersonaTask(int codigoPersona) {
            this.codigoPersona = codigoPersona;
        }

        protected Void loadPersona(Void... params) {
            persona = WebServiceClient.getUserData(codigoPersona,getApplicationContext());
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadPersona(params);
        }

        protected void handlePersonaResult(Void aVoid) {
            super.onPostExecute(aVoid);

            //si el WS no returna un código de error ("-código|texto" en el apellido)
            if (!persona.getTextoUno().startsWith("-")) {
                // Only name, surname and document type are cached to preferences; document number
                // and email are shown but not stored.
                nombreInput.setText(persona.getNombre());
                apellidoInput.setText(persona.getTextoUno());
                tipoDocInput.setText(persona.getTextoDos());
                nroDocInput.setText(persona.getTextoTres());
                emailInput.setText(persona.getEmail());

                AppPreferences.setNombreUsuario(getApplicationContext(),persona.getNombre());
                AppPreferences.setApellidoUsuario(getApplicationContext(),persona.getTextoUno());
                AppPreferences.setDescTipoDocumentoUsuario(getApplicationContext(), persona.getTextoDos());



            } else {
                // Example: a textoUno of "-8|message" splits into ["-8","message"]; code -8 picks
                // message_error_8 for the dialog. Only the code is used; the text after '|' is
                // ignored.
                String[] mensajes = persona.getTextoUno().split("\\|");
                String codigoError = mensajes[0];

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Perfil.this);
                alertDialogBuilder.setCancelable(false);

                // Codes -1, -8, -9 and -10 set a title and message; any other code shows a dialog
                // with only the OK button.
                switch (Integer.parseInt(codigoError)) {
                    case -1:

                        alertDialogBuilder
                                .setTitle(getResources().getString(R.string.dialogo_tittle_error))
                                .setMessage(getResources().getString(R.string.message_error_1));
                        break;

                    case -8:

                        alertDialogBuilder
                                .setTitle(getResources().getString(R.string.dialogo_tittle_error))
                                .setMessage(getResources().getString(R.string.message_error_8));
                        break;

                    case -9:

                        alertDialogBuilder
                                .setTitle(getResources().getString(R.string.dialogo_tittle_error))
                                .setMessage(getResources().getString(R.string.message_error_9));
                        break;

                    case -10:

                        alertDialogBuilder
                                .setTitle(getResources().getString(R.string.dialogo_tittle_error))
                                .setMessage(getResources().getString(R.string.message_verifique_internet_e_intente));
                        break;

                }

                // OK has no listener, so it only dismisses the dialog; with setCancelable(false)
                // it is the only way to close it.
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.dialogo_btn_aceptar),null);
                alertDialogBuilder.create();
                alertDialogBuilder.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handlePersonaResult(aVoid);
        }
    }


}
