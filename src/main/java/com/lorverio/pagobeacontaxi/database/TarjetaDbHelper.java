/*
 * Opens tarjetaDB.db at version 1. onCreate only logs a warning and onUpgrade does nothing, so
 * this helper never creates or changes tables.
 */
package com.lorverio.pagobeacontaxi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TarjetaDbHelper  extends SQLiteOpenHelper {

    public TarjetaDbHelper(Context context){
        super(context, "tarjetaDB.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.w("TarjetaDbHelper", "pàsoONCREATE");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
