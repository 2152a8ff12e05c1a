/*
 * Reads tariff reference data from tarjetaDB.db: holidays, transfers between empresa-bandera
 * pairs, card usage windows, document types, preset amounts, card types and the transfer calendar.
 * Each static method opens the database through TarjetaDbHelper, runs one query, maps the first
 * row or every row into a small holder such as CuatroCampos, CuatroEnteros, TresTextos or Opcion,
 * and then closes the cursor and database. Filter values are passed through AppActivity.cifrar
 * with line breaks removed, and many read values through AppActivity.descifrar. Each method
 * returns null when existeBaseDatos reports no file or when an exception is thrown; single-row
 * lookups mark a miss with -1 or "-1" instead.
 */
package com.lorverio.pagobeacontaxi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.CuatroCampos;
import com.lorverio.pagobeacontaxi.clases.CuatroEnteros;
import com.lorverio.pagobeacontaxi.clases.Importe;
import com.lorverio.pagobeacontaxi.clases.Opcion;
import com.lorverio.pagobeacontaxi.clases.TiposDocumento;
import com.lorverio.pagobeacontaxi.clases.TresTextos;

import java.util.ArrayList;
import java.util.List;

public class TarifasDbManager {

    /**
     * All methods are static, so no instance is needed to call them.
     */
    public TarifasDbManager(){

    }

    /**
     * Method get if date is feriado or not
     * @param context Context
     * @param ordenFecha Date to compare
     * @return CuatroCampos, campoCuatro is "-1" when the date is not a feriado
     */
    public static CuatroCampos getFeriado(Context context, String ordenFecha){

        if (AppActivity.existeBaseDatos("tarjetaDB.db", context)) {
            try {
                // TarjetaDbHelper.onCreate creates no tables, so the tables read here must already
                // exist in the file. A missing table makes rawQuery throw, and the method then
                // returns null.
                SQLiteDatabase db = (new TarjetaDbHelper(context)).getWritableDatabase();
                // String.valueOf returns a String argument unchanged and turns a null date into
                // the text "null", which is what gets queried.
                Cursor cursor = db.rawQuery("SELECT * FROM TAR_Feriados WHERE fecha=?", new String[]{String.valueOf(ordenFecha)});

                CuatroCampos datosFeriado = new CuatroCampos();
                // Only campoCuatro is set. It holds the first column of the first matching row, or
                // "-1" when the date has no row, which keeps "not a feriado" apart from the null
                // returned on error.
                datosFeriado.setCampoCuatro(cursor.moveToFirst()? cursor.getString(0) : "-1");
                cursor.close();
                db.close();
                return datosFeriado;
            }
            catch(Exception ex){
                ex.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Method get if bandera codEmpresaOrigen-codBandereraOrigen can change for bandera codEmpresaDestino-codBanderaDestino
     * @param context Context
     * @param codEmpresaOrigen ID of empresa plug in
     * @param codBanderaOrigen ID of bandera plug in
     * @param codEmpresaDestino ID of empresa
     * @param codBanderaDestino ID of bandera
     * @return CuatroEnteros with the first four columns of the matching row,
     *     primerValor is -1 when no row matches
     */
    public static CuatroEnteros getTrasbordo(Context context, int codEmpresaOrigen, int codBanderaOrigen, int codEmpresaDestino, int codBanderaDestino){

        if (AppActivity.existeBaseDatos("tarjetaDB.db", context)) {
            try {
                SQLiteDatabase db = (new TarjetaDbHelper(context)).getWritableDatabase();
                // The four codes are concatenated into the SQL as integer literals, and all four
                // must be equal for a row to match. For example, origin 3-7 to destination 3-9
                // finds only a row with exactly those four values.
                Cursor cursor = db.rawQuery("SELECT * FROM TAR_BanderasTrasbordos WHERE codigoEmpresaOrigen="+codEmpresaOrigen
                                +" and codigoBanderaOrigen="+codBanderaOrigen
                                +" and codigoEmpresaDestino="+codEmpresaDestino
                                +" and codigoBanderaDestino="+codBanderaDestino,
                                null);

                // On no match only primerValor is set, to -1; the other three fields keep whatever
                // CuatroEnteros starts with.
                CuatroEnteros datosTransbordo = new CuatroEnteros();
                // Columns 0 to 3 are read by position, so the result depends on the table's column
                // order, and only the first matching row is used.
                if (cursor.moveToFirst()){
                    datosTransbordo.setPrimerValor(cursor.getInt(0));
                    datosTransbordo.setSegundoValor(cursor.getInt(1));
                    datosTransbordo.setTercerValor(cursor.getInt(2));
                    datosTransbordo.setCuartoValor(cursor.getInt(3));
                }
                else
                    datosTransbordo.setPrimerValor(-1);
                cursor.close();
                db.close();
                return datosTransbordo;
            }
            catch(Exception ex){
                ex.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Method returns allowed cant uses of tipoTarjeta for diaSemana between horaDesde and horaHasta
     *
     * @param context        Context
     * @param codigoTTarjeta Tipo de tarjeta to get uses
     * @param diaSemana      Day of week of uses
     * @param horaTransaccion Hour of transaction for uses
     * @return CuatroCampos with the data of the first matching row
     *      campoUno -> Hora Desde
     *      campoDos -> Hora Hasta
     *      campoTres -> Cantidad Usos, "-1" when no row matches
     */
    public static CuatroCampos getDiasUsoTipoTarjeta(Context context, String codigoTTarjeta, int diaSemana, String horaTransaccion){

        if (AppActivity.existeBaseDatos("tarjetaDB.db", context)) {
            try {
                SQLiteDatabase db = (new TarjetaDbHelper(context)).getWritableDatabase();
                // The card code is compared in cifrar form with line breaks stripped, and
                // diaSemana is inlined as an integer. The hour must fall inside the inclusive
                // horaDesde to horaHasta window; with text values, "08:30" falls inside "08:00" to
                // "12:00".
                Cursor cursor = db.rawQuery("SELECT horaDesde,horaHasta,cantidadUsos FROM TAR_DiasUsoTiposTarjeta WHERE codigoTipoTarjeta=?" +
                                        " AND diaSemana="+diaSemana+
                                        " AND horaDesde<=? AND horaHasta>=?",
                                new String[]{AppActivity.cifrar(codigoTTarjeta).replace("\n", ""),
                                        String.valueOf(horaTransaccion), String.valueOf(horaTransaccion)});
                CuatroCampos diasUsoTipoTarjeta = new CuatroCampos();
                String cantidadUsos;
                if (cursor.moveToFirst()){
                    // Both hours are returned as stored; only cantidadUsos goes through descifrar.
                    diasUsoTipoTarjeta.setCampoUno(cursor.getString(0));
                    diasUsoTipoTarjeta.setCampoDos(cursor.getString(1));
                    cantidadUsos = AppActivity.descifrar(cursor.getString(2));
                }
                else
                    cantidadUsos = "-1";
                // campoTres is "-1" when no window covers the hour, and campoUno and campoDos are
                // then left unset. campoCuatro is never set by this method.
                diasUsoTipoTarjeta.setCampoTres(cantidadUsos);
                cursor.close();
                db.close();
                return diasUsoTipoTarjeta;
            }
            catch(Exception ex){
                Log.e("ManagerTarifasDB", "No se pudo recuperar los dias de uso de tipos de tarjeta");
                ex.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Method returns a list of TiposDocumento
     *
     * @param context Context
     * @return List<TiposDocumento>
     */
    public static List<TiposDocumento> getTiposDocumento(Context context){

        if (AppActivity.existeBaseDatos("tarjetaDB.db", context)) {
            try {
                SQLiteDatabase db = (new TarjetaDbHelper(context)).getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM PER_TiposDocumento", null);

                List<TiposDocumento> listaTiposDocumento = new ArrayList<TiposDocumento>();
                while (cursor.moveToNext()){
                    TiposDocumento tiposDocumento = new TiposDocumento();
                    // Column 0 is parsed with Integer.parseInt without descifrar, so one
                    // non-numeric code throws and the whole result becomes null. The abbreviation
                    // is used as stored.
                    tiposDocumento.setCodigoTipoDocumento(Integer.parseInt(cursor.getString(0)));
                    tiposDocumento.setAbreviatura(cursor.getString(1));
                    listaTiposDocumento.add(tiposDocumento);
                }
                cursor.close();
                db.close();
                return listaTiposDocumento;
            }
            catch(Exception ex){
                ex.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Method returns a list of preseteada
     *
     * @param context Context
     * @return List<Importe>
     */
    public static List<Importe> getCargasPreseteadas(Context context){

        if (AppActivity.existeBaseDatos("tarjetaDB.db", context)) {
            try {
                SQLiteDatabase db = (new TarjetaDbHelper(context)).getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT importe FROM TAR_CargasPreseteadas", null);
                List<Importe> listaImportes = new ArrayList<Importe>();
                while (cursor.moveToNext()){
                    Importe importe = new Importe();
                    // Each importe is returned as descifrar text without parsing. The rows come in
                    // whatever order SQLite yields them, because the query has no ORDER BY.
                    importe.setImporte(AppActivity.descifrar(cursor.getString(0)));
                    listaImportes.add(importe);
                }
                cursor.close();
                db.close();
                return listaImportes;
            }
            catch(Exception ex){
                Log.e("ManagerTarifasDB", "No se pudo obtener las cargas preseteadas "+ex.getMessage());
                ex.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Method returns a list of tipos_tarjeta
     *
     * @param context Context
     * @return List<Opcion>
     */
    public static List<Opcion> getTiposTarjeta(Context context){

        if (AppActivity.existeBaseDatos("tarjetaDB.db", context)) {
            try {
                SQLiteDatabase db = (new TarjetaDbHelper(context)).getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM TAR_TiposTarjetas", null);
                List<Opcion> listaOpciones = new ArrayList<Opcion>();
                while (cursor.moveToNext()){
                    Opcion opcion = new Opcion();
                    // Columns 0 to 9 of TAR_TiposTarjetas are read by position. The code goes
                    // through descifrar before parseInt, while posicion and descripcion are used
                    // as stored.
                    opcion.setCodigoRegistro(Integer.parseInt(AppActivity.descifrar(cursor.getString(0))));
                    opcion.setPosicion(Integer.parseInt(cursor.getString(1)));
                    opcion.setDescripcion(cursor.getString(2));
                    // Amounts are stored with a comma as decimal mark: "1,25" after descifrar
                    // becomes "1.25" and parses to 1.25. Any value parseDouble rejects makes the
                    // method return null for the whole list.
                    opcion.setValorMinimo(Double.parseDouble(AppActivity.descifrar(cursor.getString(3)).replace(",", ".")));
                    opcion.setValorMaximo(Double.parseDouble(AppActivity.descifrar(cursor.getString(4)).replace(",", ".")));
                    opcion.setValorExtra(Double.parseDouble(AppActivity.descifrar(cursor.getString(5)).replace(",", ".")));
                    // Boolean.parseBoolean returns true only for "true" in any letter case; every
                    // other text, including null, gives false rather than an exception.
                    opcion.setActivo(Boolean.parseBoolean(AppActivity.descifrar(cursor.getString(6))));
                    opcion.setHabilitado(Boolean.parseBoolean(AppActivity.descifrar(cursor.getString(7))));
                    opcion.setSeleccionado(Boolean.parseBoolean(AppActivity.descifrar(cursor.getString(8))));
                    opcion.setSinViajePlus(Boolean.parseBoolean(AppActivity.descifrar(cursor.getString(9))));
                    listaOpciones.add(opcion);
                }
                cursor.close();
                db.close();
                return listaOpciones;
            }
            catch(Exception ex){
                Log.e("ManagerTarifasDB", "No se pudo recuperar los tipos de tarjeta tarifa");
                ex.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Method returns the precioBoleto and saldoNegativo of the tipo_tarjeta which usaEnBoletoPlus
     *
     * @param context Context
     * @return Opcion
     */
    public static Opcion getTipoTarjetaBoletoPlus(Context context){

        if (AppActivity.existeBaseDatos("tarjetaDB.db", context)) {
            try {
                SQLiteDatabase db = (new TarjetaDbHelper(context)).getWritableDatabase();
                // The flag is compared against AppActivity.cifrar("true") with line breaks removed
                // and written into the SQL inside quotes. Only the first matching card type is
                // read.
                Cursor cursor = db.rawQuery("SELECT precioBoleto,saldoNegativo FROM TAR_TiposTarjetas WHERE usaEnBoletoPlus='"
                                +AppActivity.cifrar("true").replace("\n", "")+"'", null);
                Opcion opcion = new Opcion();
                if (cursor.moveToFirst()){
                    // precioBoleto goes into valorMinimo and saldoNegativo into valorMaximo, both
                    // converted from comma to dot decimals. With no matching row, the Opcion is
                    // returned with neither value set.
                    opcion.setValorMinimo(Double.parseDouble(AppActivity.descifrar(cursor.getString(0)).replace(",", ".")));
                    opcion.setValorMaximo(Double.parseDouble(AppActivity.descifrar(cursor.getString(1)).replace(",", ".")));
                }
                cursor.close();
                db.close();
                return opcion;
            }
            catch(Exception ex){
                Log.e("ManagerTarifasDB", "No se pudo recuperar Precio Boleto IsUsaPlus");
                ex.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Method returns real time that user had for use a boleto trasbordo
     *
     * @param context        Context
     * @param fechaOrden     Get real time base in this date
     * @param horaTransaccion Get real time based in this hour
     * @return TresTextos<String, String, String>
     *      textoUno -> Minimun minute of trasbordo real
     *      textoDos -> Maximum minute of trasbordo real
     *      textoTres -> Percentage to discount, "-1" when no row matches
     */
    public static TresTextos getCalendarioTrasbordo(Context context, String fechaOrden, String horaTransaccion){
        if (AppActivity.existeBaseDatos("tarjetaDB.db", context)) {
            try {
                SQLiteDatabase db = (new TarjetaDbHelper(context)).getWritableDatabase();
                // The date must equal fecha, and the hour must lie inside the inclusive
                // comienzoHorarioTrasbordo to finalizacionHorarioTrasbordo window. Only the first
                // matching row is used.
                Cursor cursor = db.rawQuery("SELECT minutosTrasbordoMinimo,minutosTrasbordoMaximo,porcentajeADescontar" +
                                        " FROM TAR_CalendarioTrasbordo WHERE fecha=? and comienzoHorarioTrasbordo<=?" +
                                        " AND finalizacionHorarioTrasbordo>=?",
                                new String[]{String.valueOf(fechaOrden), String.valueOf(horaTransaccion),
                                        String.valueOf(horaTransaccion)});
                TresTextos datosCalendarioTrasbordo = new TresTextos();
                String porcentaje;
                if (cursor.moveToFirst()){
                    datosCalendarioTrasbordo.setTextoUno(AppActivity.descifrar(cursor.getString(0)));
                    datosCalendarioTrasbordo.setTextoDos(AppActivity.descifrar(cursor.getString(1)));
                    porcentaje = AppActivity.descifrar(cursor.getString(2));
                }
                else
                    porcentaje = "-1";
                // textoTres is "-1" when no calendar row covers the date and hour, and textoUno
                // and textoDos are then left unset.
                datosCalendarioTrasbordo.setTextoTres(porcentaje);
                cursor.close();
                db.close();
                return datosCalendarioTrasbordo;
            }
            catch(Exception ex){
                ex.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }
}
