/*
 * Robolectric tests that write tables of tarjetaDB.db by hand in the application's database
 * folder, close the file, and then call TarifasDbManager's static lookups to check what comes
 * back. Most text columns are written through c(), while posicion, descripcion, the day and hour
 * columns and some whole tables stay plain, so each lookup is exercised on the mix of stored forms
 * it reads. The assertions expect plain values back and comma decimals read as numbers. They also
 * expect a miss to come back as a record whose field holds "-1" rather than as null. The second
 * test expects getCargasPreseteadas to give null before its table exists, so it relies on starting
 * without the rows the first test wrote.
 */
package com.lorverio.pagobeacontaxi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.Opcion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.List;

/**
 * The lookups the bus payment and the top-up and transfer screens make on tarjetaDB.db, and what
 * PagarColectivo's plus-trip rule reads: a fare type's sinViajePlus flag and the plus fare it
 * switches to when the balance can't cover the regular one.
 */
@RunWith(RobolectricTestRunner.class)
public class TarifasDbManagerTest {

    /**
     * Stores a value in the form the lookups read: AppActivity.cifrar's output with every line
     * break removed, so the stored text is a single line and equals what the manager compares it
     * against.
     */
    private static String c(String valor) {
        return AppActivity.cifrar(valor).replace("\n", "");
    }

    /**
     * Inserts one fare type row, with codigo written twice: in cifrar form as codigoTipoTarjeta
     * and plain as posicion. montoMaximoMensual is fixed at 0, activo and habilitadoFeriado at
     * true and usaEnTrasbordo at false, so only price, negative balance and the two plus flags
     * vary between rows.
     */
    private static void tipo(SQLiteDatabase db, String codigo, String descripcion, String precio, String saldoNegativo, String sinViajePlus, String usaEnBoletoPlus) {
        ContentValues v = new ContentValues();
        v.put("codigoTipoTarjeta", c(codigo));
        v.put("posicion", codigo);
        v.put("descripcion", descripcion);
        v.put("precioBoleto", c(precio));
        v.put("saldoNegativo", c(saldoNegativo));
        v.put("montoMaximoMensual", c("0"));
        v.put("activo", c("true"));
        v.put("habilitadoFeriado", c("true"));
        v.put("usaEnTrasbordo", c("false"));
        v.put("sinViajePlus", c(sinViajePlus));
        v.put("usaEnBoletoPlus", c(usaEnBoletoPlus));
        db.insert("TAR_TiposTarjetas", null, v);
    }

    @Test
    public void fareTypesCarryTheirSinViajePlusFlagAndThePlusFareIsFound() {
        Context context = RuntimeEnvironment.getApplication();
        // openOrCreateDatabase with a File does not create missing parent folders, so without
        // mkdirs opening the file would fail in a fresh application folder.
        context.getDatabasePath("tarjetaDB.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tarjetaDB.db"), null);
        db.execSQL("CREATE TABLE TAR_TiposTarjetas (codigoTipoTarjeta TEXT, posicion TEXT, descripcion TEXT, precioBoleto TEXT"
                + ", saldoNegativo TEXT, montoMaximoMensual TEXT, activo TEXT, habilitadoFeriado TEXT, usaEnTrasbordo TEXT"
                + ", sinViajePlus TEXT, usaEnBoletoPlus TEXT)");
        // Of the three fare types, only PLUS has usaEnBoletoPlus true, making it the one
        // getTipoTarjetaBoletoPlus must pick; ESTUDIANTIL and PLUS both carry sinViajePlus true.
        tipo(db, "1", "COMUN", "25,50", "0", "false", "false");
        tipo(db, "2", "ESTUDIANTIL", "10,00", "0", "true", "false");
        tipo(db, "3", "PLUS", "30,00", "60,00", "true", "true");
        // Closed before the lookups so that the manager opens and reads the file on its own.
        db.close();

        List<Opcion> tipos = TarifasDbManager.getTiposTarjeta(context);
        // Index 0 must be COMUN (sinViajePlus false) and index 1 ESTUDIANTIL (true), so the list
        // is expected in the rows' order 1, 2, 3.
        assertEquals(3, tipos.size());
        assertFalse(tipos.get(0).getSinViajePlus());
        assertTrue(tipos.get(1).getSinViajePlus());

        Opcion plus = TarifasDbManager.getTipoTarjetaBoletoPlus(context);
        // valorMinimo carries the plus row's precioBoleto and valorMaximo its saldoNegativo:
        // "30,00" must be read as 30.0 and "60,00" as 60.0, so a comma is taken as the decimal
        // separator.
        assertEquals(30.0, plus.getValorMinimo(), 0);
        assertEquals(60.0, plus.getValorMaximo(), 0);
    }

    @Test
    public void lookupsAnswerFromTheRowsAndMarkMissesWithMinusOne() {
        Context context = RuntimeEnvironment.getApplication();
        // Before the file or the TAR_CargasPreseteadas table exists, the lookup is expected to
        // give null, not an empty list.
        assertNull(TarifasDbManager.getCargasPreseteadas(context));

        context.getDatabasePath("tarjetaDB.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tarjetaDB.db"), null);
        db.execSQL("CREATE TABLE TAR_DiasUsoTiposTarjeta (codigoTipoTarjeta TEXT, diaSemana INTEGER, horaDesde TEXT, horaHasta TEXT, cantidadUsos TEXT)");
        // The only usage window: fare type 2 on day 2 from 06:00 to 22:00 with 4 uses. The type
        // code and the count are stored in cifrar form, the day and hours plain.
        db.execSQL("INSERT INTO TAR_DiasUsoTiposTarjeta VALUES (?, 2, '06:00:00', '22:00:00', ?)", new Object[]{c("2"), c("4")});
        db.execSQL("CREATE TABLE TAR_Feriados (fecha TEXT)");
        db.execSQL("INSERT INTO TAR_Feriados VALUES ('25/12/2026')");
        db.execSQL("CREATE TABLE TAR_BanderasTrasbordos (codigoEmpresaOrigen INTEGER, codigoBanderaOrigen INTEGER, codigoEmpresaDestino INTEGER, codigoBanderaDestino INTEGER)");
        db.execSQL("INSERT INTO TAR_BanderasTrasbordos VALUES (7, 3, 8, 5)");
        db.execSQL("CREATE TABLE TAR_CalendarioTrasbordo (fecha TEXT, comienzoHorarioTrasbordo TEXT, finalizacionHorarioTrasbordo TEXT"
                + ", minutosTrasbordoMinimo TEXT, minutosTrasbordoMaximo TEXT, porcentajeADescontar TEXT)");
        db.execSQL("INSERT INTO TAR_CalendarioTrasbordo VALUES ('14/12/2026', '05:00:00', '23:00:00', ?, ?, ?)", new Object[]{c("0"), c("60"), c("50")});
        db.execSQL("CREATE TABLE TAR_CargasPreseteadas (importe TEXT)");
        db.execSQL("INSERT INTO TAR_CargasPreseteadas VALUES (?)", new Object[]{c("100")});
        db.execSQL("INSERT INTO TAR_CargasPreseteadas VALUES (?)", new Object[]{c("Otro")});
        db.execSQL("CREATE TABLE PER_TiposDocumento (codigo TEXT, abreviatura TEXT)");
        db.execSQL("INSERT INTO PER_TiposDocumento VALUES ('1', 'DNI')");
        db.close();

        // 08:30 falls inside the 06:00 to 22:00 window, so the count 4 comes back; 23:30 is after
        // it and day 3 has no row, and both misses are reported as "-1" in campoTres.
        assertEquals("4", TarifasDbManager.getDiasUsoTipoTarjeta(context, "2", 2, "08:30:00").getCampoTres());
        assertEquals("-1", TarifasDbManager.getDiasUsoTipoTarjeta(context, "2", 2, "23:30:00").getCampoTres());
        assertEquals("-1", TarifasDbManager.getDiasUsoTipoTarjeta(context, "2", 3, "08:30:00").getCampoTres());
        // A stored holiday comes back with its own date in campoCuatro; any other day gives "-1"
        // there.
        assertEquals("25/12/2026", TarifasDbManager.getFeriado(context, "25/12/2026").getCampoCuatro());
        assertEquals("-1", TarifasDbManager.getFeriado(context, "24/12/2026").getCampoCuatro());
        // The transfer rule runs one way: origin 7/3 to destination 8/5 is found, with the origin
        // company 7 as primerValor, while the reversed pair gives -1.
        assertEquals(7, TarifasDbManager.getTrasbordo(context, 7, 3, 8, 5).getPrimerValor());
        assertEquals(-1, TarifasDbManager.getTrasbordo(context, 8, 5, 7, 3).getPrimerValor());
        // At 10:00, inside the 05:00 to 23:00 window, the discount 50 comes back in textoTres and
        // the maximum minutes 60 in textoDos; at 23:30, outside it, textoTres is "-1".
        assertEquals("50", TarifasDbManager.getCalendarioTrasbordo(context, "14/12/2026", "10:00:00").getTextoTres());
        assertEquals("60", TarifasDbManager.getCalendarioTrasbordo(context, "14/12/2026", "10:00:00").getTextoDos());
        assertEquals("-1", TarifasDbManager.getCalendarioTrasbordo(context, "14/12/2026", "23:30:00").getTextoTres());
        // The second preset, "Otro", is not a number, yet it is expected back as text in position
        // 1, so presets keep their row order and are not parsed.
        assertEquals("Otro", TarifasDbManager.getCargasPreseteadas(context).get(1).getImporte());
        // PER_TiposDocumento is written plain, and its abreviatura is expected back unchanged.
        assertEquals("DNI", TarifasDbManager.getTiposDocumento(context).get(0).getAbreviatura());
    }

    /** Each lookup closes the cursor and the database it opened before it returns. */
    @Test
    public void lookupsCloseTheirCursorAndDatabase() {
        // Every table is created empty, so each lookup below takes its no-rows path; the check is
        // only that nothing is left open.
        Context context = RuntimeEnvironment.getApplication();
        context.getDatabasePath("tarjetaDB.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tarjetaDB.db"), null);
        db.execSQL("CREATE TABLE TAR_Feriados (fecha TEXT)");
        db.execSQL("CREATE TABLE TAR_BanderasTrasbordos (codigoEmpresaOrigen INTEGER, codigoBanderaOrigen INTEGER, codigoEmpresaDestino INTEGER, codigoBanderaDestino INTEGER)");
        db.execSQL("CREATE TABLE TAR_DiasUsoTiposTarjeta (codigoTipoTarjeta TEXT, diaSemana INTEGER, horaDesde TEXT, horaHasta TEXT, cantidadUsos TEXT)");
        db.execSQL("CREATE TABLE PER_TiposDocumento (codigo TEXT, abreviatura TEXT)");
        db.execSQL("CREATE TABLE TAR_CargasPreseteadas (importe TEXT)");
        db.execSQL("CREATE TABLE TAR_TiposTarjetas (precioBoleto TEXT, saldoNegativo TEXT, usaEnBoletoPlus TEXT)");
        db.execSQL("CREATE TABLE TAR_CalendarioTrasbordo (fecha TEXT, comienzoHorarioTrasbordo TEXT, finalizacionHorarioTrasbordo TEXT"
                + ", minutosTrasbordoMinimo TEXT, minutosTrasbordoMaximo TEXT, porcentajeADescontar TEXT)");
        db.close();
        TarifasDbManager.getFeriado(context, "25/12/2026");
        TarifasDbManager.getTrasbordo(context, 7, 3, 8, 5);
        TarifasDbManager.getDiasUsoTipoTarjeta(context, "2", 2, "08:30:00");
        TarifasDbManager.getTiposDocumento(context);
        TarifasDbManager.getCargasPreseteadas(context);
        TarifasDbManager.getTiposTarjeta(context);
        TarifasDbManager.getTipoTarjetaBoletoPlus(context);
        TarifasDbManager.getCalendarioTrasbordo(context, "14/12/2026", "10:00:00");
        // Robolectric's ShadowCloseGuard collects the reports raised for guarded objects that were
        // never closed, so an empty list means none of the eight calls left a cursor or database
        // open.
        assertTrue(ShadowCloseGuard.getErrors().isEmpty());
    }
}
