/*
 * Keeps a set of user, device and ticket values in one private SharedPreferences file named
 * misDatos, and exposes each key through a static getter and setter pair so callers never touch
 * the preferences API. Every method opens that file by name through the Context it is given.
 * Setters queue their write with apply, and getters return a fixed default when the key is absent.
 * Each body sits in a catch-all that prints the stack trace and falls back to the default, so no
 * Exception reaches the caller, a null Context included. There are no fields: all state lives in
 * the file, so values survive restarts and are shared by every caller in the process.
 */
package com.lorverio.pagobeacontaxi.clases;

import android.content.Context;
import android.content.SharedPreferences;

import static android.content.Context.MODE_PRIVATE;

/**
 * Has only static members and no instance state. The file name and every key are written out as
 * literals in each method, so renaming a key means editing its getter and its setter. For
 * cod_sexo_usuario it means editing both pairs that use that key.
 */
public class AppPreferences {

    /**
     * Stores the flag under usa_beacon. apply updates the in-memory copy at once and writes to
     * disk in the background, so isUsaBeacon sees the new value as soon as this returns, even
     * before the disk write ends.
     */
    public static void setUsaBeacon(Context c, boolean valor){
        try {
            // Calling getSharedPreferences with the same name returns the same shared instance in
            // this process, so opening it on every call does not create separate copies.
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putBoolean("usa_beacon", valor);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns false both when the key was never set and when reading fails, so a caller cannot
     * tell an unset flag from a stored false.
     */
    public static boolean isUsaBeacon(Context c){
        boolean resultado = false;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            // If usa_beacon had been stored with another type, getBoolean throws
            // ClassCastException, and the catch below leaves the false already held in resultado.
            resultado = prefs.getBoolean("usa_beacon", false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }


    /**
     * This key, the version timestamp and the tarifas flag are separate keys written by separate
     * calls. A caller that updates them together gets three independent writes, not one atomic
     * change.
     */
    public static void setVersionDb(Context c, int versionDb){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putInt("version_db", versionDb);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Gives 0 when no version was ever saved. Because 0 is also a value setVersionDb can store, a
     * stored 0 and a missing key read the same.
     */
    public static int getVersionDb(Context c){
        int resultado = 0;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getInt("version_db", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    
    /**
     * Stores the long exactly as given; nothing here checks its unit or range, and the matching
     * getter returns it unchanged.
     */
    public static void setFechaHoraUltimaActualizacionVersionDb(Context c, long fechaHoraUltimaActualizacionVersionDb){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putLong("fecha_hora_ultima_actualizacion_version_db", fechaHoraUltimaActualizacionVersionDb);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static long getFechaHoraUltimaActualizacionVersionDb(Context c){
        // 0 is returned both for a missing key and on a read failure.
        long resultado = 0;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getLong("fecha_hora_ultima_actualizacion_version_db", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }

    
    /**
     * Writes is_tarifas_db_actualizada. isTarifasDbActualizada reads it with false as default, so
     * the flag stays false until this is called with true.
     */
    public static void setTarifasDbActualizada(Context c, boolean resultado){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putBoolean("is_tarifas_db_actualizada", resultado);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static boolean isTarifasDbActualizada(Context c){
        boolean resultado = false;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getBoolean("is_tarifas_db_actualizada", false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }


    /**
     * -1 is both the default and the value on failure, whereas the vehicle, person-type and driver
     * codes default to 0. For example, on a fresh install getCodigoPersona gives -1 while
     * getCodigoChofer gives 0.
     */
    public static int getCodigoPersona(Context c) {
        int ret = -1;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            ret = prefs.getInt("codigo_persona", -1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * Storing -1 makes the result look like nothing was ever stored, since getCodigoPersona uses
     * -1 as its default.
     */
    public static void setCodigoPersona(Context c, int codigoPersona) {
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putInt("codigo_persona", codigoPersona);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds only the numeric code. Its text lives under desc_tipo_documento_usuario, and nothing
     * ties the two, so changing one without the other leaves them out of step.
     */
    public static int getCodTipoDocumentoUsuario(Context c) {
        int ret = -1;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            ret = prefs.getInt("cod_tipo_documento_usuario", -1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * Writes only the code key. setDescTipoDocumentoUsuario must be called separately to change
     * the description.
     */
    public static void setCodTipoDocumentoUsuario(Context c, int codTipoDocumento) {
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putInt("cod_tipo_documento_usuario", codTipoDocumento);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from null rather than "". A missing key yields "", but a failure such as a null
     * Context leaves null, so the result can be either.
     */
    public static String getDescTipoDocumentoUsuario(Context c) {
        String ret = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            ret = prefs.getString("desc_tipo_documento_usuario", "");
        }catch (Exception ex) {ex.printStackTrace();}
        return ret;
    }
    /**
     * Passing null for value removes the key, after which getDescTipoDocumentoUsuario returns "".
     */
    public static void setDescTipoDocumentoUsuario(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("desc_tipo_documento_usuario", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Reads cod_sexo_usuario, the same key and default that getCodSexoUsuarioValue uses, so the
     * two getters return the same value.
     */
    public static int getCodSexoUsuario(Context c) {
        int ret = -1;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            ret = prefs.getInt("cod_sexo_usuario", -1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * Writes the same key as saveCodSexoUsuario; either setter overwrites what the other stored.
     */
    public static void setCodSexoUsuario(Context c, int value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putInt("cod_sexo_usuario", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Defaults to 0, not -1 as the person code does, both when unset and on failure.
     */
    public static int getCodigoVehiculo(Context c) {
        int ret = 0;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            ret = prefs.getInt("codigo_vehiculo", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * The value is stored as given; 0 here reads back the same as an unset key.
     */
    public static void setCodigoVehiculo(Context c, int value) {
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putInt("codigo_vehiculo", value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when unset or on failure, the same value a caller could store explicitly.
     */
    public static int getCodigoTipoPersona(Context c) {
        int ret = 0;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            ret = prefs.getInt("codigo_tipo_persona", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * Overwrites any previous person-type code; there is no history of earlier values.
     */
    public static void setCodigoTipoPersona(Context c, int value) {
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putInt("codigo_tipo_persona", value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Reads the int codigo_chofer key, which is separate from the text key chofer_boleto.
     */
    public static int getCodigoChofer(Context c){
        int resultado = 0;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getInt("codigo_chofer", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    /**
     * Stores the driver code; getCodigoChofer returns it until the next call replaces it.
     */
    public static void setCodigoChofer(Context c, int valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putInt("codigo_chofer", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * The stored code stays until setCodigoServicioGenerado overwrites it; nothing in this class
     * resets it back to 0.
     */
    public static int getCodigoServicioGenerado(Context c) {
        int ret = 0;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            ret = prefs.getInt("codigo_servicio_generado", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * Stores the code as given. Writing 0 makes it look as though no service code was saved.
     */
    public static void setCodigoServicioGenerado(Context c, int codigoServicioGenerado) {
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putInt("codigo_servicio_generado", codigoServicioGenerado);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true, so it reads true on a fresh install and keeps reading true until
     * setPrimeraCancelacion(c, false) stores false. A read failure also yields true.
     */
    public static boolean isPrimeraCancelacion(Context c) {
        boolean retorno = true;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getBoolean("is_primera_cancelacion", true);  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    /**
     * Only a stored false changes what isPrimeraCancelacion returns. Storing true is the same as
     * never having called this.
     */
    public static void setPrimeraCancelacion(Context c, boolean primera) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putBoolean("is_primera_cancelacion", primera);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Same default-true rule as isPrimeraCancelacion, on its own key. For example, it returns true
     * on every call until setPrimeraVezEnMain(c, false) runs once.
     */
    public static boolean isPrimeraVezEnMain(Context c) {
        boolean retorno = true;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getBoolean("is_primera_vez_en_main", true);  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    /**
     * The flag persists across restarts, so after false is stored it stays false until true is
     * written again.
     */
    public static void setPrimeraVezEnMain(Context c, boolean primera) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putBoolean("is_primera_vez_en_main", primera);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Kept as a float, which holds about seven significant digits. A value such as 12345.67 comes
     * back as the nearest float, 12345.669921875, so exact amounts can differ in the last digits.
     */
    public static float getSaldoActual(Context c){
        float resultado = 0;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getFloat("saldo_actual", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    /**
     * The float is stored as given; 0 here reads back the same as an unset balance.
     */
    public static void setSaldoActual(Context c, float valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putFloat("saldo_actual", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Part of the ultimo_boleto_* keys, which are separate from the *_boleto text fields further
     * down. Defaults to 0.
     */
    public static int getUltimoBoletoCodigoGenerado(Context c) {
        int ret = 0;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            ret = prefs.getInt("ultimo_boleto_codigo_generado", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * Writes only the code. The two colour keys for the same ticket are set by their own setters.
     */
    public static void setUltimoBoletoCodigoGenerado(Context c, int codigo) {
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putInt("ultimo_boleto_codigo_generado", codigo);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored string unchanged with no format check, and "" when nothing was saved or
     * the read failed.
     */
    public static String getUltimoBoletoColorFondo(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("ultimo_boleto_color_fondo", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    /**
     * The colour text is stored as given; a null value removes the key.
     */
    public static void setUltimoBoletoColorFondo(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("ultimo_boleto_color_fondo", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like the background colour, this returns "" both when unset and on failure.
     */
    public static String getUltimoBoletoColorTexto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("ultimo_boleto_color_texto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setUltimoBoletoColorTexto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("ultimo_boleto_color_texto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Separate from tarjeta_boleto; the two card keys are never copied into each other here.
     */
    public static String getTarjetaAsociada(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("tarjeta_asociada", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    /**
     * Stores the text unchanged; a null value removes the key, so getTarjetaAsociada then returns
     * "".
     */
    public static void setTarjetaAsociada(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("tarjeta_asociada", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns "" when unset, so an empty result does not show whether an address was ever stored.
     */
    public static String getEmailUsuario(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("email_usuario", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    /**
     * No format check is made before storing; any string, including "", is kept as is.
     */
    public static void setEmailUsuario(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("email_usuario", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * A separate timestamp from fecha_hora_ultima_actualizacion_version_db; both default to 0 and
     * are updated independently.
     */
    public static long getFechaHoraUltimaActualizacionDatosFirebase(Context c){
        long resultado = 0;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getLong("fecha_hora_ultima_actualizacion_datos_firebase", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    /**
     * Stores the long as given; the getter returns 0 until this is first called.
     */
    public static void setFechaHoraUltimaActualizacionDatosFirebase(Context c, long valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putLong("fecha_hora_ultima_actualizacion_datos_firebase", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing key gives 0, but a failure gives 1, so an unreadable store and an empty store
     * report different states. For example, a null Context yields 1 while a fresh install yields
     * 0.
     */
    public static int getEstadoRegistracion(Context c){
        int resultado = 0;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getInt("estado_registracion", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            // This assignment runs only after an exception, replacing the 0 set above, so the
            // failure value differs from the default.
            resultado = 1;
        }
        return resultado;
    }
    /**
     * Stores any int; getEstadoRegistracion returns it unchanged unless reading fails, in which
     * case 1 comes back.
     */
    public static void setEstadoRegistracion(Context c, int valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putInt("estado_registracion", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like the other profile strings below, this returns "" when the key is missing but null when
     * the read throws.
     */
    public static String getNombreUsuario(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("nombre_usuario", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    /**
     * A null value removes nombre_usuario, and the getter then returns "".
     */
    public static void setNombreUsuario(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("nombre_usuario", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Same "" or null result rule as getNombreUsuario.
     */
    public static String getApellidoUsuario(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("apellido_usuario", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    public static void setApellidoUsuario(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("apellido_usuario", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The document number is kept as text, so leading zeros and separators are kept exactly as
     * stored.
     */
    public static String getNroDocumentoUsuario(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("nro_documento_usuario", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    public static void setNroDocumentoUsuario(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("nro_documento_usuario", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * One of two birth-date keys. Each setter writes only its own key, so this one and
     * fecha_nacimiento_usuario_para_envio change together only when both setters are called.
     */
    public static String getFechaNacimientoUsuario(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("fecha_nacimiento_usuario", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    /**
     * Writes only fecha_nacimiento_usuario. The para_envio copy is left as it was.
     */
    public static void setFechaNacimientoUsuario(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("fecha_nacimiento_usuario", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Read independently of getFechaNacimientoUsuario. Nothing here converts one format into the
     * other.
     */
    public static String getFechaNacimientoUsuarioParaEnvio(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("fecha_nacimiento_usuario_para_envio", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    /**
     * Stores the string as given, with no date parsing or validation.
     */
    public static void setFechaNacimientoUsuarioParaEnvio(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("fecha_nacimiento_usuario_para_envio", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Returns "" when unset and null if the read throws.
     */
    public static String getDireccionUsuario(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("direccion_usuario", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    public static void setDireccionUsuario(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("direccion_usuario", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Held apart from the area code under cod_area_usuario. A full number needs both getters.
     */
    public static String getNroTelefonoUsuario(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("nro_telefono_usuario", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    public static void setNroTelefonoUsuario(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("nro_telefono_usuario", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Behaves exactly as getCodSexoUsuario: same key and same default of -1.
     */
    public static int getCodSexoUsuarioValue(Context c) {
        int ret = -1;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            ret = prefs.getInt("cod_sexo_usuario", -1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * Returns the argument it was given, not a value read back, so the result is the same even
     * when the write inside the try fails.
     */
    public static int saveCodSexoUsuario(Context c, int value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putInt("cod_sexo_usuario", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
        return value;
    }

    /**
     * Stored as a String, unlike the int codes above, so any leading zeros are kept.
     */
    public static String getCodAreaUsuario(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("cod_area_usuario", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    public static void setCodAreaUsuario(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("cod_area_usuario", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Defaults to false, so it reads false until setDatosUsuarioActualizados stores true. A read
     * failure also gives false.
     */
    public static boolean isDatosUsuarioActualizados(Context c) {
        boolean retorno = false;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getBoolean("is_datos_usuario_actualizados", false);  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    /**
     * Only the flag is written. The profile fields it refers to are stored by their own setters.
     */
    public static void setDatosUsuarioActualizados(Context c, boolean value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putBoolean("is_datos_usuario_actualizados", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }


    /**
     * Holds a path string only. This class never opens or checks the file, so a stored path can
     * name a file that no longer exists.
     */
    public static String getRutaFotoPerfil(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("ruta_foto_perfil", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    public static void setRutaFotoPerfil(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("ruta_foto_perfil", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Same "" or null result rule as the other path getters; the front and back images use
     * separate keys.
     */
    public static String getRutaFotoDocumentoFrente(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("ruta_foto_documento_frente", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    public static void setRutaFotoDocumentoFrente(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("ruta_foto_documento_frente", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Independent of the front path, so one can be set while the other is still "".
     */
    public static String getRutaFotoDocumentoDorso(Context c){
        String retorno = null;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos",MODE_PRIVATE);
            retorno = prefs.getString("ruta_foto_documento_dorso", "");  
        }catch (Exception ex) {ex.printStackTrace();}  
        return retorno;
    }
    public static void setRutaFotoDocumentoDorso(Context c, String value) {
        try{
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos",MODE_PRIVATE).edit();
            editor.putString("ruta_foto_documento_dorso", value);
            editor.apply();
        }catch (Exception e) {e.printStackTrace();}
    }

    

    /**
     * Each *_boleto key from here on holds one text field of a ticket. They are written one call
     * at a time, so a read made while a caller is part way through setting them can mix old and
     * new fields.
     */
    public static String getNumeroBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("numero_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setNumeroBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("numero_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Separate from tarjeta_asociada; setting one never changes the other.
     */
    public static String getTarjetaBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("tarjeta_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setTarjetaBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("tarjeta_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns "" when unset or on failure, the same as the other ticket fields.
     */
    public static String getLineaBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("linea_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setLineaBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("linea_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A text field, separate from the int codigo_chofer key.
     */
    public static String getChoferBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("chofer_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setChoferBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("chofer_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stored and returned as text with no conversion.
     */
    public static String getCocheBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("coche_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setCocheBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("coche_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns "" until setIdPush stores a value; the id is kept exactly as given.
     */
    public static String getIdPush(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("id_push", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    /**
     * Overwrites any previous id; a null value removes the key.
     */
    public static void setIdPush(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("id_push", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One combined text field rather than separate origin and destination keys.
     */
    public static String getOrigendestinoBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("origendestino_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setOrigendestinoBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("origendestino_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Kept as text in whatever format the caller used. Unlike the long timestamps above, nothing
     * here converts it.
     */
    public static String getFechahoraBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("fechahora_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setFechahoraBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("fechahora_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Text field of the ticket; "" when unset.
     */
    public static String getServicioBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("servicio_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setServicioBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("servicio_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stored as text even when it holds a number, so any parsing is done by the caller.
     */
    public static String getBanderaBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("bandera_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setBanderaBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("bandera_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Kept as text; the class makes no distinction between ticket types.
     */
    public static String getTipoBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("tipo_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setTipoBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("tipo_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The amount is kept as text, so it keeps the caller's exact digits, unlike saldo_actual,
     * which is a float.
     */
    public static String getImporteBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("importe_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setImporteBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("importe_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Text rather than int, so a caller must parse it before using it as a number, and "" comes
     * back when unset.
     */
    public static String getCantidadBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("cantidad_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setCantidadBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("cantidad_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stored as text under saldoseuo_boleto, separate from the float saldo_actual.
     */
    public static String getSaldoseuoBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("saldoseuo_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setSaldoseuoBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("saldoseuo_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Text value returned unchanged from mac_boleto, or "" when unset.
     */
    public static String getMacBoleto(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("mac_boleto", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    public static void setMacBoleto(Context c, String valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("mac_boleto", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the whole list as one string, exactly as given. This class does not split or join
     * entries, so keeping codes and descriptions in step is up to the caller.
     */
    public static void setCodigosTipoEntidad(Context c, String codigos){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("codigos_tipo_entidad", codigos);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Returns the string exactly as stored, or "" when unset or on failure.
     */
    public static String getCodigosTipoEntidad(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("codigos_tipo_entidad", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }

    /**
     * Pairs with codigos_tipo_entidad, but the two are written by separate calls and can fall out
     * of step.
     */
    public static void setDescripcionesTipoEntidad(Context c, String descripciones){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("descripciones_tipo_entidad", descripciones);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static String getDescripcionesTipoEntidad(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("descripciones_tipo_entidad", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }

    /**
     * Same single-string storage as the entity-type codes, under its own key.
     */
    public static void setCodigosConceptos(Context c, String codigos){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("codigos_conceptos", codigos);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static String getCodigosConceptos(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("codigos_conceptos", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }

    /**
     * Written independently of codigos_conceptos; storing one list does not touch the other.
     */
    public static void setDescripcionesConceptos(Context c, String descripciones){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("descripciones_conceptos", descripciones);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static String getDescripcionesConceptos(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("descripciones_conceptos", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }

    /**
     * The state codes are kept as one string, with the same pairing rule as the other lists.
     */
    public static void setCodigosEstados(Context c, String codigos){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("codigos_estados", codigos);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static String getCodigosEstados(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("codigos_estados", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }

    /**
     * Pairs with codigos_estados; both default to "" until first stored.
     */
    public static void setDescripcionesEstados(Context c, String descripciones){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putString("descripciones_estados", descripciones);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static String getDescripcionesEstados(Context c){
        String resultado = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getString("descripciones_estados", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }

    /**
     * Defaults to false, so the flag reads false on a fresh install and after a read failure,
     * until setRecibirNotificaciones stores true.
     */
    public static boolean isRecibirNotificaciones(Context c){
        boolean resultado = false;
        try {
            SharedPreferences prefs = c.getSharedPreferences("misDatos", MODE_PRIVATE);
            resultado = prefs.getBoolean("recibir_notificaciones", false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultado;
    }
    /**
     * The choice persists across restarts and is changed only by another call to this setter.
     */
    public static void setRecibirNotificaciones(Context c, boolean valor){
        try {
            SharedPreferences.Editor editor = c.getSharedPreferences("misDatos", MODE_PRIVATE).edit();
            editor.putBoolean("recibir_notificaciones", valor);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    

}
