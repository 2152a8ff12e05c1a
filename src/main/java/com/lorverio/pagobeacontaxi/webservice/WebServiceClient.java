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

import org.a.a.j;
import org.a.a.k;
import org.a.b.b;

public class WebServiceClient {

    @SuppressLint("StaticFieldLeak")
    private static FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    private static String webServiceUser = decode(remoteConfig.getString("WEBSERVICE_USER"));
    private static String webServicePass = decode(remoteConfig.getString("WEBSERVICE_PASS"));
    private static String collectorCode = decode(remoteConfig.getString("WEBSERVICE_COD_ENTE_RECAUDADOR"));

    public static  DispositivoEntidad getDeviceInfo(String numeroSerieDispositivo, Context context){
        String IdentificadorDispositivo = "";
        String IdentificadorEntidad = "";
        String Comportamientos = "";
        String TipoEntidad = "";
        String Propietario = "";
        int codigoSalida;

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_RecuperarDatosDispositivoParaUsuarioTarjetaVirtual);
        String SOAP_ACTION = context.getString(R.string.soap_action_RecuperarDatosDispositivoParaUsuarioTarjetaVirtual);

        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("numeroSerieDispositivo", numeroSerieDispositivo);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);  // llamada al ws

            j response = (j) envelope.kR();
            String[] split = response.aj("EstadoOperacion").split("\\|");
            codigoSalida = Integer.parseInt(split[0]);

            if (codigoSalida == 0) {        // operación exitosa
                IdentificadorDispositivo = response.aj("IdentificadorDispositivo");

                IdentificadorEntidad = response.aj("IdentificadorEntidad");

                j xComportamientos = (j) response.getProperty("Comportamientos");
                for (int i = 0; i < xComportamientos.kO(); i++) {
                    if (Comportamientos.equals("")) {
                        Comportamientos = xComportamientos.bt(i);
                    } else {
                        Comportamientos = Comportamientos + " - " + xComportamientos.bt(i);
                    }
                }

                TipoEntidad = response.ak("TipoEntidad");

                Propietario = response.ak("Propietario");
            }
        } catch (Exception ex) {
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
            errorReportTask.execute();
        }

        return new DispositivoEntidad(IdentificadorDispositivo,IdentificadorEntidad,Comportamientos,TipoEntidad,Propietario,codigoSalida);
    } // getDeviceInfo()

    public static String payTicket(int codigoPersona, int codigoDispositivo, int codigoMonto, String cantidadCanceslacionPorDia, double montoCancelacionUltimoViaje, String horaGPS, int cantidadTrasbordosDia, double importe, String saldo, EstadoActual estadoActual, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionarPagoBoleto);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionarPagoBoleto);

        SimpleDateFormat simpleDateFormatGPST = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleDateFormatGPSH = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat simpleDateFormatGPSHG = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String horaGPSFormateada = "";
        try {
            horaGPSFormateada = simpleDateFormatGPST.format(simpleDateFormatGPSHG.parse(horaGPS)) + "T" + simpleDateFormatGPSH.format(simpleDateFormatGPSHG.parse(horaGPS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoEntidadSMP", estadoActual.getCodigoEntidad());
        request.b("codigoPersona", codigoPersona);
        request.b("codigoDispositivo", codigoDispositivo);
        request.b("codigoTipoTarjeta", codigoMonto);
        request.b("codigoEmpresa", estadoActual.getCodigoEmpresa());
        request.b("codigoLineaGenerada", estadoActual.getCodigoLineaGenerada());
        request.b("codigoBanderaGenerada", estadoActual.getCodigoBanderaGenerada());
        request.b("codigoChofer", estadoActual.getCodigoChofer());
        request.b("codigoEquipo", estadoActual.getCodigoEquipo());
        request.b("codigoHorarioGenerado", estadoActual.getCodigoHorarioGenerado());
        request.b("codigoMediaVueltaGeneradoTeorica", estadoActual.getCodigoMediaVueltaGeneradaTeorica());
        request.b("codigoServicioGenerado", estadoActual.getCodigoServicioGenerado());
        request.b("codigoVehiculo", estadoActual.getCodigoVehiculo());
        request.b("fechaHoraGPS", horaGPSFormateada);
        request.b("latitud", String.valueOf(estadoActual.getLatitud()));
        request.b("longitud", String.valueOf(estadoActual.getLongitud()));
        request.b("importe", String.valueOf(importe));
        request.b("saldo", saldo.replace(",","."));
        request.b("cantidadCancelacionesDia", cantidadCanceslacionPorDia);
        request.b("montoCancelacionesMes", String.valueOf(montoCancelacionUltimoViaje));
        request.b("codigoBanderaUltimoViaje", estadoActual.getCodigoBandera());
        request.b("cantTransbordosDia", cantidadTrasbordosDia);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);

            k resultado_xml = (k) envelope.kR();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-10|Excepci\u00f3n";
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error al realizar pago boleto", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        return response;
    } // payTicket()

    public static String getCurrentBalance(int codigoPersona, int codigoTipoPersona, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_RecuperarSaldoActualPorPersona);
        String SOAP_ACTION = context.getString(R.string.soap_action_RecuperarSaldoActualPorPersona);

        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoPersona", codigoPersona);
        request.b("codigoTipoPersona", codigoTipoPersona);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        // llamada al web service
        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);

            k resultado_xml = (k) envelope.kR();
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

    public static String makeTransaction(int codigoPersona, int codigoDispositivo, String monto, int codigoConcepto, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionarTransaccionConTarjetaVirtual);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionarTransaccionConTarjetaVirtual);

        // SOAP Request
        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoPersona", codigoPersona);
        request.b("codigoDispositivo", codigoDispositivo);
        request.b("importe", monto.replace(",","."));
        request.b("codigoConcepto", codigoConcepto);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);

            k resultado_xml = (k) envelope.kR();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-15|Excepci\u00f3n";

            String msg;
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

    public static String transferToVirtualCard(int codigoPersonaEmisor, int codigoPersonaReceptor, String monto, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionarTransferenciaATarjetaVirtual);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionarTransferenciaATarjetaVirtual);

        // SOAP Request
        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoPersonaEmisor", codigoPersonaEmisor);
        request.b("codigoPersonaReceptor", codigoPersonaReceptor);
        request.b("importe", monto);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);

            k resultado_xml = (k) envelope.kR();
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

    public static String getPersonState(int codigoPersona, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_RecuperarEstadoActualDePersona);
        String SOAP_ACTION = context.getString(R.string.soap_action_RecuperarEstadoActualDePersona);

        // SOAP Request
        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoPersona", codigoPersona);
        request.b("codigoTipoPersona", 1);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        // lamanda al web service
        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);

            k resultado_xml = (k) envelope.kR();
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

    public static String updatePushId(int codigoPersona, String idPush, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_ActualizarIdPushPersona);
        String SOAP_ACTION = context.getString(R.string.soap_action_ActualizarIdPushPersona);

        // SOAP Request
        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoPersona", codigoPersona);
        request.b("codigoTipoPersona", 1);
        request.b("idPush", idPush);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);

            k resultado_xml = (k) envelope.kR();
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

    public static String loadPhysicalCard(int codigoPersonaEmisor, String numeroTarjetaExterno, String importe, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionarCargasTarjetasFisica);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionarCargasTarjetasFisica);

        // SOAP Request
        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoPersonaEmisor", codigoPersonaEmisor);
        request.b("numeroTarjetaExterno", numeroTarjetaExterno);
        request.b("importe", importe);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);

            k resultado_xml = (k) envelope.kR();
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
        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("apellidoPersona", apellidoPersona);
        request.b("nombrePersona", nombrePersona);
        request.b("codigoSexo", codigoSexo);
        request.b("numeroDocumento", numeroDocumento);
        request.b("codigoTipoDocumento", codigoTipoDocumento);
        request.b("fechaNacimiento", fechaNacimiento);
        request.b("email", email);
        request.b("codigoArea", codigoArea);
        request.b("numeroSmartphone", numeroSmartphone);
        request.b("rutaFotoFrenteDoc", rutaFotoFrenteDoc);
        request.b("rutaFotoDorsoDoc", rutaFotoDorsoDoc);
        request.b("rutaFotoCara", rutaFotoCara);
        request.b("direccion", direccion);
        request.b("IMEI", imei);
        request.b("UID", uid);
        request.b("idPush", idPush);
        request.b("codigoTipoPersona", codigoTipoPersona);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        // lamanda al web service
        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);

            k resultado_xml = (k) envelope.kR();
            response = resultado_xml.toString();
        } catch (Exception ex) {
            response = "-10|Excepci\u00f3n";
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Error en registraci\u00f3n", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Excepci\u00f3n al consumir WS", ex.getMessage(), context);
            errorReportTask.execute();
        }

        if (response.startsWith("-5")) {
            ErrorReportTask errorReportTask = new ErrorReportTask(
                    "Validaci\u00f3n en registraci\u00f3n", "",
                    METHOD_NAME, METHOD_URL, "ANDROID: VIRTUAL CARD01 - USUARIO",
                    request.toString(), "Devoluci\u00f3n de WS", response, context);
            errorReportTask.execute();
        }

        return response;
    } // registerUser()

    public static List<ElementoEstado> getMovements(String codigoPersona, String fechaDesde, String fechaHasta,
                                                    String listaCodigosConceptos, String listaCodigosEstados,
                                                    boolean isSoloUltimoEstado, Context context) {
        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_RecuperarMovimientosPorPersona);
        String SOAP_ACTION = context.getString(R.string.soap_action_RecuperarMovimientosPorPersona);

        List<ElementoEstado> list = new ArrayList<>();

        // SOAP Request
        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoPersona", codigoPersona);
        request.b("fechaDesde", fechaDesde);
        request.b("fechaHasta", fechaHasta);
        request.b("listaCodigosConceptos", listaCodigosConceptos);
        request.b("listaCodigosEstados", listaCodigosEstados);
        request.b("isSoloUltimoEstado", isSoloUltimoEstado);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        // lamanda al web service
        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);  // llamada al ws

            j response = (j) envelope.kR();
            for (int i = 0; i < response.kO(); i++) {
                j movement = (j) response.bs(i);
                String[] split = movement.getProperty("Estado").toString().split("\\|");
                Estado estado = new Estado(Integer.parseInt(split[0]), split[1]);

                String idEntidad = "";
                String fechaTransaccion = "";
                String horaTransaccion = "";
                String importe = "";
                if (estado.getCodigoEstado() >= 0) {
                    idEntidad = movement.getProperty("IdEntidad").toString();
                    fechaTransaccion = movement.getProperty("FechaTransaccion").toString();
                    horaTransaccion = movement.getProperty("HoraTransaccion").toString();
                    importe = movement.getProperty("Importe").toString();
                }
                list.add(new ElementoEstado(idEntidad, fechaTransaccion, horaTransaccion, importe, estado));
            }
            Collections.reverse(list);
        } catch (Exception ex) {
            ElementoEstado elemento = new ElementoEstado("", "", "", "",
                    new Estado(-10, "Excepci\u00f3n cliente"));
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

    public static void logException(String error, String origen, String metodoGeneral, String metodoEspecifico,
                                    String tipo, String parametros, String detalle, String innerException,
                                    Context context) {
        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swseguridad);
        String METHOD_NAME = context.getString(R.string.soap_method_GestionDeExcepciones);
        String SOAP_ACTION = context.getString(R.string.soap_action_GestionDeExcepciones);

        // SOAP Request
        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("error", error);
        request.b("origen", origen);
        request.b("metodoGeneral", metodoGeneral);
        request.b("metodoEspecifico", metodoEspecifico);
        request.b("tipo", tipo);
        if (parametros.length() <= 200) {
            request.b("parametros", parametros);
            request.b("detalle", detalle);
        } else {
            request.b("parametros", "Par\u00e1metros en Detalle");
            request.b("detalle", detalle + "   -   Par\u00e1metros: " + parametros);
        }
        request.b("innerException", innerException);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        // lamanda al web service
        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);  // llamada al ws

            j result = (j) envelope.kR();
            String codigoEstado = result.aj("CodigoEstado");

            if(!codigoEstado.startsWith("-")){
                String codigoExcepcion = result.aj("CodigoExcepcion");
                String mensaje = result.aj("Mensaje");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } // logException()

    public static String getTransactionState(int codigoTransaccion, Context context) {
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);
        String METHOD_NAME = context.getString(R.string.soap_method_RecuperarEstadoTransaccionConTarjetaVirtual);
        String SOAP_ACTION = context.getString(R.string.soap_action_RecuperarEstadoTransaccionConTarjetaVirtual);

        // SOAP Request
        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoTransaccion", codigoTransaccion);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        // lamanda al web service
        b httpTransport = new b(METHOD_URL);
        try {
            httpTransport.a(SOAP_ACTION, envelope);  // llamada al ws

            k resultado_xml = (k) envelope.kR();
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

    public static String associatePhysicalCard(int codigoPersona, String numeroTarjetaExterno, Context context){
        String response = "";

        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swpersonas);
        String METHOD_NAME = context.getString(R.string.soap_method_AsociarTarjetaFisicaAPersona);
        String SOAP_ACTION = context.getString(R.string.soap_action_AsociarTarjetaFisicaAPersona);

        // SOAP Request
        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoPersona", codigoPersona);
        request.b("numeroTarjetaExterno", numeroTarjetaExterno);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        // lamanda al web service
        b httpTransport = new b(METHOD_URL);
        try {
            httpTransport.a(SOAP_ACTION, envelope);  // llamada al ws

            k resultado_xml = (k) envelope.kR();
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

    public static Persona getUserData(int codigoPersona, Context context){
        String METHOD_NAME = "RecuperarDatosUsuario";
        String SOAP_ACTION = "http://collector.example/RecuperarDatosUsuario";
        String NAMESPACE = context.getString(R.string.soap_namespace_swerecaudador);
        String METHOD_URL = context.getString(R.string.soap_url_swtarjetas);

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

        j request = new j(NAMESPACE, METHOD_NAME);
        request.b("usuario", webServiceUser);
        request.b("clave", webServicePass);
        request.b("codigoEnteRecaudador", collectorCode);
        request.b("codigoPersona", codigoPersona);

        org.a.a.l envelope = new org.a.a.l(110);
        envelope.Se = true;
        envelope.ae(request);

        // lamanda al web service
        b androidHttpTransport = new b(METHOD_URL);
        try {
            androidHttpTransport.a(SOAP_ACTION, envelope);  // llamada al ws

            j resultado_xml = (j) envelope.kR();
            apellido = resultado_xml.aj("Apellido");
            arregloTarjetas = new ArrayList<>();

            if (!apellido.startsWith("-")) {
                nombre = resultado_xml.aj("Nombre");
                tipoDocumento = resultado_xml.aj("TipoDocumento");
                numeroDocumento = resultado_xml.ak("NumeroDocumento");
                numeroTelefono = resultado_xml.ak("NumeroTelefono");
                email = resultado_xml.ak("Email");
                numeroTarjetaExterno = resultado_xml.ak("NumeroTarjetaExterno");
                direccion = resultado_xml.ak("Direccion");
                fechaNacimiento = resultado_xml.ak("FechaNacimiento");

                j tarjetasProperty = (j) resultado_xml.getProperty("Tarjetas");
                if (tarjetasProperty.kO() > 0) {
                    for (int i = 0; i < tarjetasProperty.kO(); i++) {
                        j tarjeta = (j) tarjetasProperty.bs(i);
                        RegistroCampos registroCampos = new RegistroCampos();
                        registroCampos.setCampoUno(tarjeta.aj("CodigoTipoTarjeta"));
                        registroCampos.setCampoDos(tarjeta.aj("CantidadCancelacionPorDia"));
                        registroCampos.setCampoTres(tarjeta.aj("MontoCancelacionAcumulable"));
                        registroCampos.setCampoCuatro(tarjeta.aj("CodigoEmpresaUltimoViaje"));
                        registroCampos.setCampoCinco(tarjeta.aj("CodigoBanderaUltimoViaje"));
                        registroCampos.setCampoOcho(tarjeta.aj("CantidadTransbordosDia"));
                        String[] split = tarjeta.aj("FechaVencimientoTarjetaVirtual").split(" ");
                        registroCampos.setCampoSiete(split[0]);
                        if (tarjeta.aj("UltimaCancelacionTarjetaVirtualUTC").equals("0")) {
                            registroCampos.setCampoSeis("00/00/0000 00:00:00");
                        } else {
                            // convierte la hora UTC a la zona horaria local
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            Date date = new Date(simpleDateFormat.parse(tarjeta.aj("UltimaCancelacionTarjetaVirtualUTC")).getTime() + TimeZone.getDefault().getOffset(simpleDateFormat.parse(tarjeta.aj("UltimaCancelacionTarjetaVirtualUTC")).getTime()));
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

    public static String getCollectorCode(){
        return collectorCode;
    }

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

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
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
        String result = "";
        for (int i = 3; i < key.length()-1 ; i = i + 4) {
            result += String.valueOf(key.charAt(i));
        }
        return result;
    } // decode()

} // WebServiceClient class
