/*
 * When Firebase issues a new registration token, logs it and, if a person code is stored (anything
 * but -1), sends the token to the web service. The token is saved locally only when the service's
 * reply starts with "0".
 */
package com.lorverio.pagobeacontaxi.servicios;

import com.lorverio.pagobeacontaxi.R;
import com.lorverio.pagobeacontaxi.clases.AppLogger;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private String registrationStatus = "";

    @Override
    public void onTokenRefresh() {

        String token = FirebaseInstanceId.getInstance().getToken();
        AppLogger.debug(getString(R.string.log_tittle_my_android_fcmiid_service), getString(R.string.log_msg_refreshed_token) + token);

        int codigoPersona = AppPreferences.getCodigoPersona(getApplicationContext());
        if (codigoPersona != -1) {
            registrationStatus = WebServiceClient.updatePushId(codigoPersona, token, getApplicationContext());
        }
        // With no stored person code, registrationStatus keeps its previous value, which starts as
        // "", so a fresh instance does not save the token.
        if (registrationStatus.startsWith("0")) {
            AppPreferences.setIdPush(getApplicationContext(), token);
        }
    }
}
