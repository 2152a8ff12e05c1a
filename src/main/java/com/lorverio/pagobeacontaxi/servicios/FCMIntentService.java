/*
 * Handles incoming Firebase Cloud Messaging data messages by reading a numeric command and a
 * pipe-separated description from the payload. For balance and document commands it shows a
 * notification, clears the static AppActivity.saldoActualizado flag and broadcasts intents that
 * open screens can listen for. Command 1000 instead asks the web service for the person's
 * registration state, stores it in AppPreferences, and then either opens or closes activities when
 * the app's process is in the foreground, or posts a notification when it is not. The private
 * helpers build the notification, send the balance broadcast and check whether the app is in the
 * foreground.
 */
package com.lorverio.pagobeacontaxi.servicios;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.lorverio.pagobeacontaxi.MainActivity;
import com.lorverio.pagobeacontaxi.Perfil;
import com.lorverio.pagobeacontaxi.R;
import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> datos = remoteMessage.getData();
        // The payload keys come from string resources, so the sender and these resources must use
        // the same key names; a missing key yields null.
        String comando = datos.get(getString(R.string.remote_msg_comando));
        String extra = datos.get(getString(R.string.remote_msg_descripcion));

        if (comando != null) {
            // A non-numeric command makes parseInt throw NumberFormatException; a numeric command
            // not listed below does nothing.
            switch (Integer.parseInt(comando)) {
                case 1001:
                    showNotification(getString(R.string.notificacion_transferencia_recibida));
                    // Clears the shared static flag so that the app's code sees the balance as not
                    // yet refreshed, and then announces the change.
                    AppActivity.saldoActualizado = false;
                    sendBalanceBroadcast(getApplicationContext());
                    break;
                case 2001:
                    // El segundo campo de la descripcion indica el tipo de documento
                    int tipoDocumentoAprobado = Integer.parseInt(extra.split("\\|")[1]);
                    // For a description such as "123|4", split("\\|") gives ["123","4"] and index
                    // 1 gives 4 (payment); a value other than 1 or 4 does nothing.
                    switch (tipoDocumentoAprobado) {
                        case 1://Carga saldo
                            showNotification(getString(R.string.notificacion_carga_aprobada));
                            AppActivity.saldoActualizado = false;
                            sendBalanceBroadcast(getApplicationContext());
                            Intent intentCarga = new Intent();
                            intentCarga.setAction("com.pagobeacontaxi.RESPUESTA_ENTIDAD_CARGA");
                            intentCarga.putExtra("CODIGO_MENSAJE", 2001);
                            // CODIGO_MENSAJE 2001 lets the receiver of this action tell an
                            // approval apart from the 2002 rejection sent on the same action.
                            sendBroadcast(intentCarga);
                            break;
                        case 4://Pago
                            showNotification(getString(R.string.notificacion_pago_aprobado));
                            AppActivity.saldoActualizado = false;
                            sendBalanceBroadcast(getApplicationContext());
                            Intent intentPago = new Intent();
                            intentPago.setAction("com.pagobeacontaxi.RESPUESTA_ENTIDAD_PAGO");
                            intentPago.putExtra("CODIGO_MENSAJE", 2001);
                            sendBroadcast(intentPago);
                            break;
                    }
                    break;
                case 2002:
                    // This is parsed the same way as 2001; a null description, or one without a
                    // '|', throws before any notification is shown.
                    int tipoDocumentoRechazado = Integer.parseInt(extra.split("\\|")[1]);
                    switch (tipoDocumentoRechazado) {
                        case 1://Carga saldo
                            showNotification(getString(R.string.notificacion_carga_rechazada));
                            AppActivity.saldoActualizado = false;
                            sendBalanceBroadcast(getApplicationContext());
                            Intent intentCarga = new Intent();
                            intentCarga.setAction("com.pagobeacontaxi.RESPUESTA_ENTIDAD_CARGA");
                            intentCarga.putExtra("CODIGO_MENSAJE", 2002);
                            sendBroadcast(intentCarga);
                            break;
                        case 4://Pago
                            showNotification(getString(R.string.notificacion_pago_rechazado));
                            AppActivity.saldoActualizado = false;
                            sendBalanceBroadcast(getApplicationContext());
                            Intent intentPago = new Intent();
                            intentPago.setAction("com.pagobeacontaxi.RESPUESTA_ENTIDAD_PAGO");
                            intentPago.putExtra("CODIGO_MENSAJE", 2002);
                            sendBroadcast(intentPago);
                            break;
                    }
                    break;
                case 1000:
                    // The reply is pipe-separated: field 0 is a status code, where 0 means
                    // success, and field 1 is the registration state.
                    String resultado = WebServiceClient.getPersonState(AppPreferences.getCodigoPersona(getApplicationContext()), getApplicationContext());
                    String[] datosRespuesta = resultado.split("\\|");
                    // Any non-zero status leaves the preferences and the screens unchanged.
                    if (Integer.parseInt(datosRespuesta[0]) != 0)
                        return;

                    switch (Integer.parseInt(datosRespuesta[1])) {
                        // State 2 (accepted): the main screen is launched from the service
                        // context, which requires FLAG_ACTIVITY_NEW_TASK, and any live Perfil
                        // screen is then closed.
                        case 2:
                            AppPreferences.setEstadoRegistracion(getApplicationContext(), 2);
                            if (isAppInForeground()) {
                                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(resultIntent);

                                if (Perfil.instance != null)
                                    Perfil.instance.finish();
                            } else {
                                if (Perfil.instance != null)
                                    Perfil.instance.finish();
                                showNotification(getString(R.string.notificacion_solicitud_aceptada));
                            }
                            break;
                        // State 3 (rejected): in the foreground, a live Perfil screen shows the
                        // rejection, or Perfil is started if it is not open. In the background, it
                        // is closed and a notification is posted.
                        case 3:
                            AppPreferences.setEstadoRegistracion(getApplicationContext(), 3);
                            if (isAppInForeground()) {
                                if (Perfil.instance != null){
                                    Perfil.instance.showRejectedError();
                                }else{
                                    Intent resultIntent = new Intent(getApplicationContext(), Perfil.class);
                                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(resultIntent);
                                }
                            } else {
                                if (Perfil.instance != null){
                                    Perfil.instance.finish();
                                }
                                showNotification(getString(R.string.notificacion_solicitud_rechazada));
                            }
                            break;
                    }
                    break;
                // This only marks the stored user data as stale; no notification or broadcast is
                // sent.
                case 2005:
                    AppPreferences.setDatosUsuarioActualizados(getApplicationContext(), false);
                    break;
            }
        }
    }

    /**
     * Posts a notification only when the user preference allows it; tapping it opens MainActivity
     * with CLEAR_TOP through a one-shot PendingIntent. Notification id 0 and request code 0 are
     * fixed, so each new message replaces the previous notification instead of stacking.
     */
    private void showNotification(String mensaje) {

        if (!AppPreferences.isRecibirNotificaciones(getApplicationContext()))
            return;

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilderCompat = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notificacion_app_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(mensaje)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(0, mBuilderCompat.build());
    }


    /**
     * Sends the "notification_saldo" action with no extras; receivers only learn that the balance
     * changed.
     */
    private void sendBalanceBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("notification_saldo");
        context.sendBroadcast(intent);
    }

    /**
     * Takes the first running process with IMPORTANCE_FOREGROUND and compares its name with this
     * package name. Returns false when the process list is null or no process is in the
     * foreground.
     */
    private boolean isAppInForeground() {
        String lastTopApp = "";
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        String packageName = getApplicationContext().getPackageName();
        if (appList != null) {
            for (ActivityManager.RunningAppProcessInfo app : appList) {
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    lastTopApp = app.processName;
                    break;
                }
            }
        }
        return lastTopApp.equals(packageName);
    }

}
