/*
 * Static helpers and process-wide flags placed on an Activity subclass: AES encryption and
 * decryption of strings, a day-of-week lookup and a check that a named app database opens. cifrar
 * and descifrar build the key and IV the same way, so one reverses the other only while both
 * derivations stay identical. Each helper swallows its failure and returns null, 0 or false
 * instead of throwing.
 */
package com.lorverio.pagobeacontaxi.clases;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64;
import android.util.Log;

import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppActivity extends Activity {
    public static String saldoMostrado = null;
    public static boolean saldoActualizado = false;

    public static String pantallaActual = "";

    /**
     * Read by every AppLogger call, so changing it takes effect at once; FileLogger and the
     * helpers in this class log through Log directly and ignore it.
     */
    public static boolean logHabilitado = true;
    public static boolean indicadorAdicional = false;

    /**
     * Returns Base64 text (DEFAULT flags, so with line breaks) of the AES/CBC/PKCS5 ciphertext of
     * the UTF-8 bytes, or null if anything throws, including a null argument. Padding adds 1 to 16
     * bytes: a 5-byte input gives one 16-byte block, and a 16-byte input gives two.
     */
    public static String cifrar(String cadenaAEncriptar) {
        String cadenaEncriptada = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = new byte[16];
            byte[] temp = "e675f725e675f725".getBytes("UTF-8");
            // Copies at most 16 bytes: a longer string is cut off and a shorter one leaves the
            // tail of the key zero.
            System.arraycopy(temp, 0, key, 0, temp.length <= key.length ? temp.length : key.length);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // La clave se usa también como vector de inicialización
            IvParameterSpec ivSpec = new IvParameterSpec(key);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] results = cipher.doFinal(cadenaAEncriptar.getBytes("UTF-8"));
            cadenaEncriptada = Base64.encodeToString(results, Base64.DEFAULT);
        } catch (Exception ignored) {
        }
        return cadenaEncriptada;
    }

    /**
     * Reverses cifrar; returns null for null input, invalid Base64 or ciphertext that fails to
     * decrypt.
     */
    public static String descifrar(String cadenaADesencriptar) {
        String cadenaDesencriptada = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = new byte[16];
            byte[] temp = "e675f725e675f725".getBytes("UTF-8");
            System.arraycopy(temp, 0, key, 0, temp.length <= key.length ? temp.length : key.length);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // La clave se usa también como vector de inicialización
            IvParameterSpec ivSpec = new IvParameterSpec(key);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] results = cipher.doFinal(Base64.decode(cadenaADesencriptar, Base64.DEFAULT));
            cadenaDesencriptada = new String(results, "UTF-8");
        } catch (Exception ignored) {
        }
        return cadenaDesencriptada;
    }

    /**
     * Returns DAY_OF_WEEK in the default time zone, 1 (Sunday) to 7 (Saturday), or 0 if setTime
     * throws.
     */
    public static int obtenerDiaSemana(java.util.Date utilDate) {
        int diaSemana = 0;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(utilDate);
            diaSemana = calendar.get(Calendar.DAY_OF_WEEK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("EMA", String.valueOf(diaSemana));
        return diaSemana;
    }

    /**
     * True only when openDatabase succeeds read-only; a missing or unopenable file throws
     * SQLiteException, which leaves checkDB null and the result false.
     */
    public static boolean existeBaseDatos(String nombreBD, Context context) {
        SQLiteDatabase checkDB = null;

        String path = context.getDatabasePath(nombreBD).getPath();

        boolean existe = true;
        try {
            checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
        } catch (SQLiteException e) {
            Log.e("Error", "No existe la base de datos");
        }

        if(checkDB == null) {
            existe = false;
        }

        return existe;
    }
}
