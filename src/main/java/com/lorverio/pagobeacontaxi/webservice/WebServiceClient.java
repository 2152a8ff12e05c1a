/*
 * Wraps each operation of a SOAP back end for a virtual payment card in one static, blocking call.
 * Each call builds a request from a namespace, endpoint, method and action held in string
 * resources, adds the shared user, password and collector code, sends it with ksoap2 and turns the
 * reply into a string, list or entity. Most operations pass the service's "code|text" reply back
 * unchanged, and any exception becomes a negative code, so callers never see a thrown error. Every
 * failure also starts an ErrorReportTask, which sends the details to a separate security endpoint
 * through logException on a background thread. The calls block on network I/O, so callers must run
 * them off the Android main thread.
 */
package com.lorverio.pagobeacontaxi.webservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.lorverio.pagobeacontaxi.R;
import com.lorverio.pagobeacontaxi.clases.DispositivoEntidad;
import com.lorverio.pagobeacontaxi.clases.ElementoEstado;
import com.lorverio.pagobeacontaxi.clases.Estado;
import com.lorverio.pagobeacontaxi.clases.EstadoActual;
import com.lorverio.pagobeacontaxi.clases.Persona;
import com.lorverio.pagobeacontaxi.clases.RegistroCampos;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Every member is static. The three credential fields are shared by all requests and are filled
 * once, when the class is first initialized.
 */
public class WebServiceClient {

    /**
     * Static initializers run in textual order, so this instance must exist before the three
     * fields below call getString on it.
     */
    @SuppressLint("StaticFieldLeak")
    private static FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * Each remote-config string passes through decode, so the stored value is every fourth
     * character of the fetched text. Nothing reassigns these fields, so remote values fetched
     * after the class is initialized never reach them.
     */
    private static String webServiceUser = decode(remoteConfig.getString("WEBSERVICE_USER"));
    private static String webServicePass = decode(remoteConfig.getString("WEBSERVICE_PASS"));
    private static String collectorCode = decode(remoteConfig.getString("WEBSERVICE_COD_ENTE_RECAUDADOR"));

    /**
     * Looks up a device by its serial number and returns a DispositivoEntidad whose last argument
     * is the operation code. That code is 0 with all fields filled, the server's nonzero code with
     * empty fields, or -10 when the call or the parsing throws. The method never returns null.
     */
    public static  DispositivoEntidad getDeviceInfo(String numeroSerieDispositivo, Context context){
        String IdentificadorDispositivo = "";
        String IdentificadorEntidad = "";
        String Comportamientos = "";
        String TipoEntidad = "";
        String Propietario = "";
        // Stays unassigned until the reply is parsed or the catch block runs, and both paths set
        // it before the return.
        int codigoSalida;

        // All four SOAP settings come from string resources, so endpoints and operation names
        // change there and not in code. The same block recurs in almost every method below.
        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_RecuperarDatosDispositivoParaUsuarioTarjetaVirtual);
        String SOAP_ACTION = context.getString(R.string.soap_action_RecuperarDatosDispositivoParaUsuarioTarjetaVirtual);

        // In every request the credentials and the collector code come first, followed by the
        // operation's own parameters.
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("numeroSerieDispositivo", numeroSerieDispositivo);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 serialize the parameters in the namespace-qualified form that .NET-style
        // services expect. Every method here sets it the same way.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // A new transport is built for each call, and nothing is shared between methods.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);  // llamada al ws

            // The reply must be a complex object. If the service answers with a primitive, the
            // cast throws and the catch block reports code -10.
            SoapObject response = (SoapObject) envelope.getResponse();
            // EstadoOperacion carries "code|text", and only the part before the first pipe is
            // parsed. For example, "0|OK" gives 0, while a non-numeric prefix throws
            // NumberFormatException into the catch block.
            String[] split = response.getPropertyAsString("EstadoOperacion").split("\\|");
            codigoSalida = Integer.parseInt(split[0]);

            if (codigoSalida == 0) {        // operación exitosa
                IdentificadorDispositivo = response.getPropertyAsString("IdentificadorDispositivo");

                IdentificadorEntidad = response.getPropertyAsString("IdentificadorEntidad");

                // Joins the behaviour entries with " - ", so entries A, B, C become "A - B - C",
                // and no entries leave the text empty. An entry read while the text is still empty
                // starts it again without a separator.
                SoapObject comportamientosProperty = (SoapObject) response.getProperty("Comportamientos");
                for (int i = 0; i < comportamientosProperty.getPropertyCount(); i++) {
                    if (Comportamientos.equals("")) {
                        Comportamientos = comportamientosProperty.getPropertyAsString(i);
                    } else {
                        Comportamientos = Comportamientos + " - " + comportamientosProperty.getPropertyAsString(i);
                    }
                }

                // These two fields are read with the safe getter, while the identifiers above use
                // getPropertyAsString.
                TipoEntidad = response.getPrimitivePropertySafelyAsString("TipoEntidad");

                Propietario = response.getPrimitivePropertySafelyAsString("Propietario");
            }
        } catch (Exception ex) {
            // Clears any fields filled before the exception, so a partly parsed reply never
            // reaches the caller.
            IdentificadorDispositivo = "";
            IdentificadorEntidad = "";
            Comportamientos = "";
            TipoEntidad = "";
            Propietario = "";
            codigoSalida = -10;
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al recuperar datos dispositivo", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            // The report starts asynchronously, and the method goes on to return the -10 result
            // without waiting for it.
            errorReportTask.execute();
        }

        return new DispositivoEntidad(IdentificadorDispositivo,IdentificadorEntidad,Comportamientos,TipoEntidad,Propietario,codigoSalida);
    } // getDeviceInfo()

    /**
     * Records a ticket payment for the current trip and returns the service's raw reply, or
     * "-10|Excepción" if the call fails. Trip identifiers and position come from estadoActual,
     * while person, device, amounts and daily counters come from the arguments.
     */
    public static String payTicket(int codigoPersona, int codigoDispositivo, int codigoMonto, String cantidadCanceslacionPorDia, double montoCancelacionUltimoViaje, String horaGPS, int cantidadTrasbordosDia, double importe, String saldo, EstadoActual estadoActual, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionarPagoBoleto);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionarPagoBoleto);

        // horaGPS arrives as "dd/MM/yyyy HH:mm:ss" and is reshaped to "yyyy-MM-dd'T'HH:mm:ss". It
        // is parsed twice, and the date and time halves are formatted separately. Parsing and
        // formatting use the same default time zone, so the clock time does not change.
        SimpleDateFormat simpleDateFormatGPST = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormatGPSH = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat simpleDateFormatGPSHG = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String horaGPSFormateada = "";
        try {
            horaGPSFormateada = simpleDateFormatGPST.format(simpleDateFormatGPSHG.parse(horaGPS)) + "T" + simpleDateFormatGPSH.format(simpleDateFormatGPSHG.parse(horaGPS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoEntidadSMP", estadoActual.getCodigoEntidad());
        request.addProperty("codigoPersona", codigoPersona);
        request.addProperty("codigoDispositivo", codigoDispositivo);
        // The value of codigoMonto is sent under the key codigoTipoTarjeta.
        request.addProperty("codigoTipoTarjeta", codigoMonto);
        request.addProperty("codigoEmpresa", estadoActual.getCodigoEmpresa());
        request.addProperty("codigoLineaGenerada", estadoActual.getCodigoLineaGenerada());
        request.addProperty("codigoBanderaGenerada", estadoActual.getCodigoBanderaGenerada());
        request.addProperty("codigoChofer", estadoActual.getCodigoChofer());
        request.addProperty("codigoEquipo", estadoActual.getCodigoEquipo());
        request.addProperty("codigoHorarioGenerado", estadoActual.getCodigoHorarioGenerado());
        request.addProperty("codigoMediaVueltaGeneradoTeorica", estadoActual.getCodigoMediaVueltaGeneradaTeorica());
        request.addProperty("codigoServicioGenerado", estadoActual.getCodigoServicioGenerado());
        request.addProperty("codigoVehiculo", estadoActual.getCodigoVehiculo());
        request.addProperty("fechaHoraGPS", horaGPSFormateada);
        // Coordinates and amounts are sent as strings, and String.valueOf on a double uses a dot
        // decimal, so 12.5 becomes "12.5".
        request.addProperty("latitud", String.valueOf(estadoActual.getLatitud()));
        request.addProperty("longitud", String.valueOf(estadoActual.getLongitud()));
        request.addProperty("importe", String.valueOf(importe));
        // saldo may use a comma decimal separator, so "12,50" is sent as "12.50". A null saldo
        // throws here, outside the try block, and the exception reaches the caller.
        request.addProperty("saldo", saldo.replace(",","."));
        request.addProperty("cantidadCancelacionesDia", cantidadCanceslacionPorDia);
        // The value of montoCancelacionUltimoViaje is sent under the key montoCancelacionesMes.
        request.addProperty("montoCancelacionesMes", String.valueOf(montoCancelacionUltimoViaje));
        request.addProperty("codigoBanderaUltimoViaje", estadoActual.getCodigoBandera());
        request.addProperty("cantTransbordosDia", cantidadTrasbordosDia);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);

            // This operation answers with a single primitive, whose text is returned unchanged for
            // the caller to split on the pipe.
            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            // The fallback keeps the same "code|text" shape as a real reply, so callers can split
            // it in the same way.
            response = "-10|Excepci\u00f3n";
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al realizar pago boleto", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return response;
    } // payTicket()

    /**
     * Asks the person endpoint for the current balance of a person of the given type. Returns the
     * raw "code|text" reply, or "-10|Excepción" on failure.
     */
    public static String getCurrentBalance(int codigoPersona, int codigoTipoPersona, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_RecuperarSaldoActualPorPersona);
        String SOAP_ACTION = context.getString(R.string.soap_action_RecuperarSaldoActualPorPersona);

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoPersona", codigoPersona);
        request.addProperty("codigoTipoPersona", codigoTipoPersona);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // llamada al web service
        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-10|Excepci\u00f3n";
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al recuperar saldo", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return response;
    } // getCurrentBalance()

    /**
     * Posts a virtual-card transaction for a concept code and returns the raw reply. On failure it
     * returns "-15|Excepción", a code different from the -10 the other methods use.
     */
    public static String makeTransaction(int codigoPersona, int codigoDispositivo, String monto, int codigoConcepto, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionarTransaccionConTarjetaVirtual);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionarTransaccionConTarjetaVirtual);

        // SOAP Request
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoPersona", codigoPersona);
        request.addProperty("codigoDispositivo", codigoDispositivo);
        // Commas become dots before sending, so "100,5" goes out as "100.5".
        request.addProperty("importe", monto.replace(",","."));
        request.addProperty("codigoConcepto", codigoConcepto);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-15|Excepci\u00f3n";

            String msg;
            // The concept code only chooses the title of the error report. Codes 1 and 4 have
            // their own titles, and any other value gets the generic one.
            switch (codigoConcepto){
                case 1:
                    msg = "Error al realizar carga";
                    break;
                case 4:
                    msg = "Error al realizar pago servicio";
                    break;
                default:
                    msg = "Error al realizar transacci\u00f3n";
            }

            ErrorReportTask errorReportTask = new ErrorReportTask(
                    msg, "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return response;
    } // makeTransaction()

    /**
     * Moves an amount from one person's virtual card to another's and returns the raw reply, or
     * "-10|Excepción" on failure.
     */
    public static String transferToVirtualCard(int codigoPersonaEmisor, int codigoPersonaReceptor, String monto, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionarTransferenciaATarjetaVirtual);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionarTransferenciaATarjetaVirtual);

        // SOAP Request
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoPersonaEmisor", codigoPersonaEmisor);
        request.addProperty("codigoPersonaReceptor", codigoPersonaReceptor);
        // The amount is sent exactly as given, with no comma-to-dot replacement, so its decimal
        // format is up to the caller.
        request.addProperty("importe", monto);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-10|Excepci\u00f3n";
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al realizar transferencia a otra Movi Virtual", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return response;
    } // transferToVirtualCard()

    /**
     * Fetches the current state of a person and returns the raw reply. The person type is fixed at
     * 1 instead of coming from an argument.
     */
    public static String getPersonState(int codigoPersona, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_RecuperarEstadoActualDePersona);
        String SOAP_ACTION = context.getString(R.string.soap_action_RecuperarEstadoActualDePersona);

        // SOAP Request
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoPersona", codigoPersona);
        request.addProperty("codigoTipoPersona", 1);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // lamanda al web service
        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-10|Excepci\u00f3n";
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al recuperar estado persona", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return response;
    } // getPersonState()

    /**
     * Stores a new push identifier for the person, again with the person type fixed at 1. Returns
     * the raw reply, or "-10|Excepción" on failure.
     */
    public static String updatePushId(int codigoPersona, String idPush, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_ActualizarIdPushPersona);
        String SOAP_ACTION = context.getString(R.string.soap_action_ActualizarIdPushPersona);

        // SOAP Request
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoPersona", codigoPersona);
        request.addProperty("codigoTipoPersona", 1);
        request.addProperty("idPush", idPush);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-10|Excepci\u00f3n";
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al actualizar idPush", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return response;
    } // updatePushId()

    /**
     * Loads an amount onto an external physical card number on behalf of the issuing person. On
     * failure it returns "-11|Excepción".
     */
    public static String loadPhysicalCard(int codigoPersonaEmisor, String numeroTarjetaExterno, String importe, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionarCargasTarjetasFisica);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionarCargasTarjetasFisica);

        // SOAP Request
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoPersonaEmisor", codigoPersonaEmisor);
        request.addProperty("numeroTarjetaExterno", numeroTarjetaExterno);
        request.addProperty("importe", importe);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-11|Excepci\u00f3n";
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al transferir a TSC", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return response;
    } // loadPhysicalCard()

    /**
     * Sends a complete registration and returns the raw reply, or "-10|Excepción" if the call
     * throws. A reply that the service itself rejects with a -5 prefix is also sent to the error
     * log.
     */
    public static String registerUser(String apellidoPersona, String nombrePersona, int codigoSexo,
                                      int codigoTipoPersona, String numeroDocumento, int codigoTipoDocumento,
                                      String fechaNacimiento, String email, String codigoArea,
                                      String numeroSmartphone, String rutaFotoFrenteDoc, String rutaFotoDorsoDoc,
                                      String rutaFotoCara, String direccion, long imei, String uid,
                                      String idPush, Context context) {
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionarRegistracionAlSistemaMobile);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionarRegistracionAlSistemaMobile);

        // SOAP Request
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("apellidoPersona", apellidoPersona);
        request.addProperty("nombrePersona", nombrePersona);
        request.addProperty("codigoSexo", codigoSexo);
        request.addProperty("numeroDocumento", numeroDocumento);
        request.addProperty("codigoTipoDocumento", codigoTipoDocumento);
        request.addProperty("fechaNacimiento", fechaNacimiento);
        request.addProperty("email", email);
        request.addProperty("codigoArea", codigoArea);
        request.addProperty("numeroSmartphone", numeroSmartphone);
        request.addProperty("rutaFotoFrenteDoc", rutaFotoFrenteDoc);
        request.addProperty("rutaFotoDorsoDoc", rutaFotoDorsoDoc);
        request.addProperty("rutaFotoCara", rutaFotoCara);
        request.addProperty("direccion", direccion);
        // The IMEI is sent as a long value, while the other identifiers are sent as strings.
        request.addProperty("IMEI", imei);
        request.addProperty("UID", uid);
        request.addProperty("idPush", idPush);
        // Properties go out in the order they are added, so codigoTipoPersona is the last element
        // even though it is the fourth argument.
        request.addProperty("codigoTipoPersona", codigoTipoPersona);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // lamanda al web service
        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);

            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-10|Excepci\u00f3n";
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error en registraci\u00f3n", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        // Runs after the try/catch on whatever response now holds, so it reports replies from the
        // service rather than client exceptions. The match is by prefix, so "-5|..." triggers it
        // and so would a code such as "-50|...", but the "-10" exception value never does.
        if (response.startsWith("-5")) {
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Validaci\u00f3n en registraci\u00f3n", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Devoluci\u00f3n de WS", response, context);
            errorReportTask.execute();
        }

        return response;
    } // registerUser()

    /**
     * Fetches a person's movements for a date range and filter lists. It returns one
     * ElementoEstado per movement, in the reverse of the order the service sent them. On any
     * failure the list holds exactly one element, with state -10.
     */
    public static List<ElementoEstado> getMovements(String codigoPersona, String fechaDesde, String fechaHasta,
                                                    String listaCodigosConceptos, String listaCodigosEstados,
                                                    boolean isSoloUltimoEstado, Context context) {
        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_RecuperarMovimientosPorPersona);
        String SOAP_ACTION = context.getString(R.string.soap_action_RecuperarMovimientosPorPersona);

        List<ElementoEstado> list = new ArrayList<>();

        // SOAP Request
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoPersona", codigoPersona);
        request.addProperty("fechaDesde", fechaDesde);
        request.addProperty("fechaHasta", fechaHasta);
        request.addProperty("listaCodigosConceptos", listaCodigosConceptos);
        request.addProperty("listaCodigosEstados", listaCodigosEstados);
        request.addProperty("isSoloUltimoEstado", isSoloUltimoEstado);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // lamanda al web service
        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);  // llamada al ws

            SoapObject response = (SoapObject) envelope.getResponse();
            for (int i = 0; i < response.getPropertyCount(); i++) {
                // Every child of the reply is cast to a complex object. A primitive child throws,
                // and the whole result is replaced with the failure element.
                SoapObject movement = (SoapObject) response.getProperty(i);
                // Estado must contain a pipe: "0|OK" gives code 0 and text "OK". A value without a
                // pipe makes split[1] throw, which also sends control to the catch block.
                String[] split = movement.getProperty("Estado").toString().split("\\|");
                Estado estado = new Estado(Integer.parseInt(split[0]), split[1]);

                String idEntidad = "";
                String fechaTransaccion = "";
                String horaTransaccion = "";
                String importe = "";
                // A negative state code leaves the four data fields empty, so that element carries
                // only its state.
                if (estado.getCodigoEstado() >= 0) {
                    idEntidad = movement.getProperty("IdEntidad").toString();
                    fechaTransaccion = movement.getProperty("FechaTransaccion").toString();
                    horaTransaccion = movement.getProperty("HoraTransaccion").toString();
                    importe = movement.getProperty("Importe").toString();
                }
                list.add(new ElementoEstado(idEntidad, fechaTransaccion, horaTransaccion, importe, estado));
            }
            // Reverses the service's order, so movements received as A, B, C are returned as C, B,
            // A.
            Collections.reverse(list);
        } catch (Exception ex) {
            ElementoEstado elemento = new ElementoEstado("", "", "", "",
                    new Estado(-10, "Excepci\u00f3n cliente"));
            // Drops any movements already parsed, so a caller never gets a partial list mixed with
            // the failure element.
            list.clear();
            list.add(elemento);

            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al recuperar \u00faltimos movimientos", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return list;
    } // getMovements()

    /**
     * Sends one failure record to the security endpoint. ErrorReportTask passes its title, detail,
     * method, url, source, request, error description and exception message into error, origen,
     * metodoGeneral, metodoEspecifico, tipo, parametros, detalle and innerException, in that
     * order. Nothing is returned.
     */
    public static void logException(String error, String origen, String metodoGeneral, String metodoEspecifico,
                                    String tipo, String parametros, String detalle, String innerException,
                                    Context context) {
        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swseguridad);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionDeExcepciones);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionDeExcepciones);

        // SOAP Request
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("error", error);
        request.addProperty("origen", origen);
        request.addProperty("metodoGeneral", metodoGeneral);
        request.addProperty("metodoEspecifico", metodoEspecifico);
        request.addProperty("tipo", tipo);
        // When parametros is longer than 200 characters, it moves into detalle. For a
        // 250-character request text, parametros carries the fixed placeholder and detalle gets "
        // -   Parámetros: " plus the full text appended. A null parametros throws here, outside
        // the try block.
        if (parametros.length() <= 200) {
            request.addProperty("parametros", parametros);
            request.addProperty("detalle", detalle);
        } else {
            request.addProperty("parametros", "Par\u00e1metros en Detalle");
            request.addProperty("detalle", detalle + "   -   Par\u00e1metros: " + parametros);
        }
        request.addProperty("innerException", innerException);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // lamanda al web service
        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        // A failure of the logging call itself is only printed and never creates another
        // ErrorReportTask, so a failing log endpoint cannot start a chain of reports.
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);  // llamada al ws

            // The logging reply must be a complex object with a CodigoEstado property. Otherwise
            // the cast or the lookup throws and only reaches the print below.
            SoapObject result = (SoapObject) envelope.getResponse();
            String codigoEstado = result.getPropertyAsString("CodigoEstado");

            if(!codigoEstado.startsWith("-")){
                String codigoExcepcion = result.getPropertyAsString("CodigoExcepcion");
                String mensaje = result.getPropertyAsString("Mensaje");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } // logException()

    /**
     * Looks up a virtual-card transaction by its code and returns the raw reply, or
     * "-10|Excepción" on failure.
     */
    public static String getTransactionState(int codigoTransaccion, Context context) {
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_RecuperarEstadoTransaccionConTarjetaVirtual);
        String SOAP_ACTION = context.getString(R.string.soap_action_RecuperarEstadoTransaccionConTarjetaVirtual);

        // SOAP Request
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoTransaccion", codigoTransaccion);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // lamanda al web service
        HttpTransportSE httpTransport = new HttpTransportSE(METHOD_URL);
        try {
            httpTransport.call(SOAP_ACTION, envelope);  // llamada al ws

            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-10|Excepci\u00f3n";

            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al consultar estado transacci\u00f3n", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return response;
    } // getTransactionState()

    /**
     * Links an external physical card number to a person and returns the raw reply. On failure it
     * returns "-11|Excepción", the same code loadPhysicalCard uses.
     */
    public static String associatePhysicalCard(int codigoPersona, String numeroTarjetaExterno, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_AsociarTarjetaFisicaAPersona);
        String SOAP_ACTION = context.getString(R.string.soap_action_AsociarTarjetaFisicaAPersona);

        // SOAP Request
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoPersona", codigoPersona);
        request.addProperty("numeroTarjetaExterno", numeroTarjetaExterno);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // lamanda al web service
        HttpTransportSE httpTransport = new HttpTransportSE(METHOD_URL);
        try {
            httpTransport.call(SOAP_ACTION, envelope);  // llamada al ws

            SoapPrimitive resultado_xml = (SoapPrimitive) envelope.getResponse();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-11|Excepci\u00f3n";

            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al asociar Movi TSC", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return response;
    }

    /**
     * Builds a Persona from the user-data reply. Unlike the other methods, the method name and
     * SOAP action here are string literals in the code rather than resources.
     */
    public static Persona getUserData(int codigoPersona, Context context){
        String METHOD_NAME = "RecuperarDatosUsuario";
        String SOAP_ACTION = "http://collector.example/RecuperarDatosUsuario";
        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);

        // Any of these left at null is passed to the Persona as null when the service reports an
        // error.
        Persona persona = null;
        String nombre = null;
        String apellido = null;
        String tipoDocumento = null;
        String numeroDocumento = null;
        String numeroTelefono = null;
        String email = null;
        String numeroTarjetaExterno = null;
        String direccion = null;
        String fechaNacimiento = null;
        List<RegistroCampos> arregloTarjetas = null;

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("usuario", webServiceUser);
        request.addProperty("clave", webServicePass);
        request.addProperty("codigoEnteRecaudador", collectorCode);
        request.addProperty("codigoPersona", codigoPersona);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // lamanda al web service
        HttpTransportSE androidHttpTransport = new HttpTransportSE(METHOD_URL);
        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);  // llamada al ws

            SoapObject resultado_xml = (SoapObject) envelope.getResponse();
            // Apellido doubles as the status. A value starting with "-" is an error "code|text",
            // and then only apellido and an empty card list reach the Persona.
            apellido = resultado_xml.getPropertyAsString("Apellido");
            // The list is created before the status check, so there are three outcomes. An error
            // reply gives an empty list, a success with no cards gives null (set below), and a
            // success with cards gives the filled list.
            arregloTarjetas = new ArrayList<>();

            if (!apellido.startsWith("-")) {
                nombre = resultado_xml.getPropertyAsString("Nombre");
                tipoDocumento = resultado_xml.getPropertyAsString("TipoDocumento");
                numeroDocumento = resultado_xml.getPrimitivePropertySafelyAsString("NumeroDocumento");
                numeroTelefono = resultado_xml.getPrimitivePropertySafelyAsString("NumeroTelefono");
                email = resultado_xml.getPrimitivePropertySafelyAsString("Email");
                numeroTarjetaExterno = resultado_xml.getPrimitivePropertySafelyAsString("NumeroTarjetaExterno");
                direccion = resultado_xml.getPrimitivePropertySafelyAsString("Direccion");
                fechaNacimiento = resultado_xml.getPrimitivePropertySafelyAsString("FechaNacimiento");

                SoapObject tarjetasProperty = (SoapObject) resultado_xml.getProperty("Tarjetas");
                if (tarjetasProperty.getPropertyCount() > 0) {
                    for (int i = 0; i < tarjetasProperty.getPropertyCount(); i++) {
                        SoapObject tarjeta = (SoapObject) tarjetasProperty.getProperty(i);
                        RegistroCampos registroCampos = new RegistroCampos();
                        // Card values go into generic slots as text: CampoUno to CampoCinco and
                        // CampoOcho take server values directly. CampoSiete and CampoSeis are
                        // derived below.
                        registroCampos.setCampoUno(tarjeta.getPropertyAsString("CodigoTipoTarjeta"));
                        registroCampos.setCampoDos(tarjeta.getPropertyAsString("CantidadCancelacionPorDia"));
                        registroCampos.setCampoTres(tarjeta.getPropertyAsString("MontoCancelacionAcumulable"));
                        registroCampos.setCampoCuatro(tarjeta.getPropertyAsString("CodigoEmpresaUltimoViaje"));
                        registroCampos.setCampoCinco(tarjeta.getPropertyAsString("CodigoBanderaUltimoViaje"));
                        registroCampos.setCampoOcho(tarjeta.getPropertyAsString("CantidadTransbordosDia"));
                        // Only the part before the first space of the expiry is kept, so a
                        // "dd/MM/yyyy HH:mm:ss" value keeps just its date.
                        String[] split = tarjeta.getPropertyAsString("FechaVencimientoTarjetaVirtual").split(" ");
                        registroCampos.setCampoSiete(split[0]);
                        // A value of "0" marks a card with no cancellation yet. It is replaced by
                        // an all-zero placeholder in the same layout as real values.
                        if (tarjeta.getPropertyAsString("UltimaCancelacionTarjetaVirtualUTC").equals("0")) {
                            registroCampos.setCampoSeis("00/00/0000 00:00:00");
                        } else {
                            // convierte la hora UTC a la zona horaria local
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            // Parses the UTC text in the default zone, adds that zone's offset at
                            // that instant and formats the shifted time. With an offset of -3
                            // hours, 15:00:00 becomes 12:00:00, and 01:00:00 becomes 22:00:00 on
                            // the previous day. A value that does not parse fails the whole call
                            // with -10.
                            Date date = new Date(simpleDateFormat.parse(tarjeta.getPropertyAsString("UltimaCancelacionTarjetaVirtualUTC")).getTime() + TimeZone.getDefault().getOffset(simpleDateFormat.parse(tarjeta.getPropertyAsString("UltimaCancelacionTarjetaVirtualUTC")).getTime()));
                            registroCampos.setCampoSeis(simpleDateFormat.format(date));
                        }
                        arregloTarjetas.add(registroCampos);
                    }
                } else {
                    arregloTarjetas = null;
                }
            }

            persona = new Persona(apellido, nombre, tipoDocumento, numeroDocumento, numeroTelefono, email, numeroTarjetaExterno, fechaNacimiento, direccion, arregloTarjetas);
        } catch (Exception ex) {
            // On any exception the Persona carries only the "-10|Excepción" status in its apellido
            // slot and nulls everywhere else, so data read before the failure is dropped.
            apellido = "-10|Excepci\u00f3n";

            persona = new Persona(apellido, null, null, null, null,
                    null, null, null, null, null);

            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al recuperar datos usuario", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return persona;
    } // getUserData()

    /**
     * Gives other classes the decoded collector code. The user and password have no getter.
     */
    public static String getCollectorCode(){
        return collectorCode;
    }

    /**
     * Carries one failure description to logException on a background thread, so the failing
     * method can return its error value at once. It keeps its Context reference until the task
     * finishes.
     */
    public static class ErrorReportTask extends AsyncTask<Void, Void, Void> {
        private String title;
        private String detail;
        private String method;
        private String url;
        private String source;
        private String request;
        private String errorDescription;
        private String exceptionMessage;
        private Context context;

        public ErrorReportTask(String title, String detail, String method,
                        String url, String source, String request,
                        String errorDescription, String exceptionMessage, Context context) {
            this.title = title;
            this.detail = detail;
            this.method = method;
            this.url = url;
            this.source = source;
            this.request = request;
            this.errorDescription = errorDescription;
            this.exceptionMessage = exceptionMessage;
            this.context = context;
        }

        /**
         * This hook and onPostExecute only delegate to AsyncTask, so no result or callback reaches
         * the UI thread.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The argument order decides which report field each value lands in, as listed at
            // logException.
            logException(title, detail,
                    method, url,
                    source,
                    request,
                    errorDescription,
                    exceptionMessage,
                    context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    } // ErrorReportTask class

    // toma un carácter de cada bloque de cuatro, empezando por el cuarto
    private static String decode(String key){
        // The loop runs while i is below length-1, so the last character is never read. A
        // 9-character input yields the characters at positions 3 and 7, an 8-character input only
        // the one at 3, and any input shorter than 5 characters yields an empty result. A null key
        // throws.
        String result = "";
        for (int i = 3; i < key.length()-1 ; i = i + 4) {
            result += String.valueOf(key.charAt(i));
        }
        return result;
    } // decode()

} // WebServiceClient class
