/*
 * Stores and reads the rows of tipos_tarjeta_persona in Persona.db, mapping each row to a
 * RegistroCampos whose campoUno is the key and whose campoDos to campoOcho are the other columns.
 * Every value is written through AppActivity.cifrar and read back through AppActivity.descifrar,
 * and the update also matches its key in cifrar form. saveTiposTarjetaPersona replaces the whole
 * table, updateTipoTarjetaPersona changes one row in place, and getTiposTarjetaPersona returns all
 * rows. The last two return false or null when AppActivity.existeBaseDatos reports no Persona.db.
 * Each call opens its own database handle and closes it before returning normally.
 */
package com.lorverio.pagobeacontaxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.RegistroCampos;

import java.util.ArrayList;
import java.util.List;

public final class PersonaDbManager {

    /**
     * Method save list of tipos_tarjeta_persona to DDBB
     *
     * @param context             Context
     * @param tiposTarjetaPersons List of tipos_tarjeta_persona
     * @return void
     */
    public static void saveTiposTarjetaPersona(Context context, List<RegistroCampos> tiposTarjetaPersons ){
        try{
            // Unlike the other two methods, this one makes no existeBaseDatos check, so
            // getWritableDatabase creates Persona.db and its table through
            // PersonaDbHelper.onCreate when the file is absent.
            SQLiteDatabase database = (new PersonaDbHelper(context)).getWritableDatabase();
            // Clearing the table first makes the list its complete new content, so an empty list
            // leaves the table empty. A null list throws only after this delete has already run,
            // and the exception ends in the catch.
            database.execSQL("DELETE FROM tipos_tarjeta_persona");
            for (RegistroCampos registroCampos : tiposTarjetaPersons) {
                ContentValues element = new ContentValues();
                element.put("codigo_tipo_tarjeta", AppActivity.cifrar(registroCampos.getCampoUno()));
                element.put("cant_cancel_x_dia", AppActivity.cifrar(registroCampos.getCampoDos()));
                element.put("monto_cancel_acum_mes", AppActivity.cifrar(registroCampos.getCampoTres()));
                element.put("cod_empresa_ult_viaje", AppActivity.cifrar(registroCampos.getCampoCuatro()));
                element.put("cod_bandera_ult_viaje", AppActivity.cifrar(registroCampos.getCampoCinco()));
                element.put("fecha_hora_ult_cancel", AppActivity.cifrar(registroCampos.getCampoSeis()));
                element.put("fecha_venc", AppActivity.cifrar(registroCampos.getCampoSiete()));
                element.put("cantidad_transbordos_dia", AppActivity.cifrar(registroCampos.getCampoOcho()));
                // The steps run without a transaction, so a failure partway through keeps the rows
                // inserted so far. Because insert returns -1 on a duplicate codigo_tipo_tarjeta, a
                // key repeated in the list keeps only its first row.
                database.insert("tipos_tarjeta_persona", null, element);
            }
            database.close();
        }
        catch(Exception ex){
            Log.e("ManagerPersonaDB", "Error al insertar tipos tarjeta persona");
            ex.printStackTrace();
        }
    }

    /**
     * Method update tipos_tarjeta_persona to DDBB
     *
     * @param context        Context
     * @param tipoTPersonaTP Object of tipo_tarjeta_persona
     * @return true if exactly one row was updated
     */
    public static boolean updateTipoTarjetaPersona(Context context, RegistroCampos tipoTPersonaTP){

        if (AppActivity.existeBaseDatos("Persona.db", context)){
            try{
                SQLiteDatabase database = (new PersonaDbHelper(context)).getWritableDatabase();
                // Only six columns are set, so fecha_venc and the key keep their stored values.
                ContentValues element = new ContentValues();
                element.put("cant_cancel_x_dia", AppActivity.cifrar(tipoTPersonaTP.getCampoDos()));
                // The monto is stored with a comma as decimal mark: "12.50" is saved as
                // cifrar("12,50"), and getTiposTarjetaPersona turns the comma back into a dot.
                element.put("monto_cancel_acum_mes", AppActivity.cifrar(tipoTPersonaTP.getCampoTres().replace(".", ",")));
                element.put("cod_empresa_ult_viaje", AppActivity.cifrar(tipoTPersonaTP.getCampoCuatro()));
                element.put("cod_bandera_ult_viaje", AppActivity.cifrar(tipoTPersonaTP.getCampoCinco()));
                element.put("fecha_hora_ult_cancel", AppActivity.cifrar(tipoTPersonaTP.getCampoSeis()));
                element.put("cantidad_transbordos_dia", AppActivity.cifrar(tipoTPersonaTP.getCampoOcho()));

                // The key goes through cifrar, as save stores it, so the row is matched on its
                // stored form. The result is the number of rows changed, and because
                // codigo_tipo_tarjeta is the primary key it can only be 0 or 1.
                int result = database.update("tipos_tarjeta_persona", element, "codigo_tipo_tarjeta=?", new String[]{AppActivity.cifrar(tipoTPersonaTP.getCampoUno())});
                database.close();
                // When no stored key equals the given one, zero rows change and the method returns
                // false.
                if (result == 1)
                    return true;
                else
                    return false;
            }
            catch(Exception ex){
                // Any exception, such as a null campoTres making replace throw, is reported as
                // false, the same as no match.
                Log.e("ManagerPersonaDB", "Error al actualizar tipos tarjeta persona");
                return false;
            }
        }
        else
            return false;
    }

    /**
     * Method returns a list of cards TiposTarjetaTP
     *
     * @param context Context
     * @return List<RegistroCampos>
     */
    public static List<RegistroCampos> getTiposTarjetaPersona(Context context){

        if (AppActivity.existeBaseDatos("Persona.db", context)) {
            try {
                SQLiteDatabase database = (new PersonaDbHelper(context)).getWritableDatabase();
                Cursor cursor = database.rawQuery("SELECT * FROM tipos_tarjeta_persona", null);
                List<RegistroCampos> tiposPersonasTP = new ArrayList<>();
                // Indexes follow the CREATE column order, so index 1 (monto_cancel_acum_mes) goes
                // to campoTres and index 2 (cant_cancel_x_dia) to campoDos, the same mapping save
                // uses.
                while (cursor.moveToNext()) {
                    RegistroCampos personaTP = new RegistroCampos();
                    personaTP.setCampoUno(AppActivity.descifrar(cursor.getString(0)));
                    // Commas are turned back into dots, so a stored "12,50" is returned as
                    // "12.50".
                    personaTP.setCampoTres(AppActivity.descifrar(cursor.getString(1)).replace(",", "."));
                    personaTP.setCampoDos(AppActivity.descifrar(cursor.getString(2)));
                    personaTP.setCampoCuatro(AppActivity.descifrar(cursor.getString(3)));
                    personaTP.setCampoCinco(AppActivity.descifrar(cursor.getString(4)));
                    personaTP.setCampoSeis(AppActivity.descifrar(cursor.getString(5)));
                    personaTP.setCampoSiete(AppActivity.descifrar(cursor.getString(6)));
                    personaTP.setCampoOcho(AppActivity.descifrar(cursor.getString(7)));
                    tiposPersonasTP.add(personaTP);
                }
                cursor.close();
                database.close();
                // An empty table gives an empty list, which differs from null: null means no
                // database or a read error.
                return tiposPersonasTP;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("ManagerPersonaDB", "Error al recuperar tipos tarjeta persona");
                return null;
            }
        }
        else
            return null;
    }
}
