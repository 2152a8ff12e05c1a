/*
 * Opens the Persona.db SQLite file and defines its only table, tipos_tarjeta_persona, which has a
 * text key and seven nullable text columns.
 */
package com.lorverio.pagobeacontaxi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PersonaDbHelper extends SQLiteOpenHelper {



    public PersonaDbHelper(Context context){
        // Version 1 is passed here; raising it makes SQLiteOpenHelper call onUpgrade the next time
        // the database is opened.
        super(context, "Persona.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // This column order fixes the positions PersonaDbManager reads by index: key at 0,
        // monto_cancel_acum_mes at 1, cant_cancel_x_dia at 2, and so on up to
        // cantidad_transbordos_dia at 7.
        sqLiteDatabase.execSQL("CREATE TABLE tipos_tarjeta_persona ( codigo_tipo_tarjeta VARCHAR PRIMARY KEY NOT NULL" +
                ", monto_cancel_acum_mes VARCHAR NULL, cant_cancel_x_dia VARCHAR NULL, cod_empresa_ult_viaje VARCHAR NULL" +
                ", cod_bandera_ult_viaje VARCHAR NULL, fecha_hora_ult_cancel VARCHAR NULL, fecha_venc VARCHAR NULL" +
                ", cantidad_transbordos_dia VARCHAR NULL )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change discards every stored row, and the table is rebuilt empty with the
        // same layout as in onCreate.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tipos_tarjeta_persona");

        sqLiteDatabase.execSQL("CREATE TABLE tipos_tarjeta_persona ( codigo_tipo_tarjeta VARCHAR PRIMARY KEY NOT NULL" +
                ", monto_cancel_acum_mes VARCHAR NULL, cant_cancel_x_dia VARCHAR NULL, cod_empresa_ult_viaje VARCHAR NULL" +
                ", cod_bandera_ult_viaje VARCHAR NULL, fecha_hora_ult_cancel VARCHAR NULL, fecha_venc VARCHAR NULL" +
                ", cantidad_transbordos_dia VARCHAR NULL )");
    }
}
