/*
 * Tests PersonaDbManager's table of the person's fare types against Robolectric's SQLite. tipo
 * builds a RegistroCampos row with a code, a use count, an amount and a last-trip time, and fixed
 * values in the other fields. One test checks that an update by code changes only that row; the
 * other checks that a save replaces the whole set and that columns are stored ciphered but read
 * back plain.
 */
package com.lorverio.pagobeacontaxi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.clases.RegistroCampos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonaDbManagerTest {

    /**
     * Fields one, two, three and six vary per row; the expiry in field seven and fields four, five
     * and eight are the same in every row.
     */
    private static RegistroCampos tipo(String codigo, String usos, String monto, String ultimoViaje) {
        RegistroCampos r = new RegistroCampos();
        r.setCampoUno(codigo);
        r.setCampoDos(usos);
        r.setCampoTres(monto);
        r.setCampoCuatro("7");
        r.setCampoCinco("3");
        r.setCampoSeis(ultimoViaje);
        r.setCampoSiete("31/12/2030");
        r.setCampoOcho("0");
        return r;
    }

    /** The bus payment stores its fare-type row as PagarColectivo.PayTask does, by update. */
    @Test
    public void busPaymentRowUpdateKeepsTheUsersOtherRows() {
        Context context = RuntimeEnvironment.getApplication();
        PersonaDbManager.saveTiposTarjetaPersona(context, Arrays.asList(
                tipo("1", "0", "0.0", "00/00/0000 00:00:00"),
                tipo("2", "4", "80.0", "01/03/2025 08:00:00")));

        // The update finds the row by its code "1" and returns true when it changed it.
        assertTrue(PersonaDbManager.updateTipoTarjetaPersona(context, tipo("1", "1", "25.5", "02/03/2025 09:15:00")));

        List<RegistroCampos> filas = PersonaDbManager.getTiposTarjetaPersona(context);
        assertEquals(2, filas.size());
        // The read order is not assumed, so the rows are told apart by their codes.
        RegistroCampos pagado = filas.get(0).getCampoUno().equals("1") ? filas.get(0) : filas.get(1);
        RegistroCampos otro = pagado == filas.get(0) ? filas.get(1) : filas.get(0);
        assertEquals("1", pagado.getCampoDos());
        assertEquals("25.5", pagado.getCampoTres());
        assertEquals("02/03/2025 09:15:00", pagado.getCampoSeis());
        // The expiry stays as stored, and the other row keeps its use count and last trip.
        assertEquals("31/12/2030", pagado.getCampoSiete());
        assertEquals("2", otro.getCampoUno());
        assertEquals("4", otro.getCampoDos());
        assertEquals("01/03/2025 08:00:00", otro.getCampoSeis());
    }

    /** The user data refresh replaces the whole set; every column is stored ciphered. */
    @Test
    public void savedRowsAreCipheredReadBackPlainAndReplaceTheEarlierSet() {
        Context context = RuntimeEnvironment.getApplication();
        // Before anything is saved the read returns null, not an empty list.
        assertNull(PersonaDbManager.getTiposTarjetaPersona(context));
        PersonaDbManager.saveTiposTarjetaPersona(context, Arrays.asList(tipo("1", "0", "0.0", "0")));
        PersonaDbManager.saveTiposTarjetaPersona(context, Arrays.asList(tipo("5", "2", "40.0", "03/03/2025 10:00:00")));

        // Reads the raw columns through the helper to see them as stored, not as PersonaDbManager
        // returns them.
        Cursor cursor = new PersonaDbHelper(context).getReadableDatabase().rawQuery("SELECT codigo_tipo_tarjeta, fecha_venc FROM tipos_tarjeta_persona", null);
        cursor.moveToFirst();
        // The stored value equals AppActivity.cifrar of the plain text, so the same input is
        // always stored the same way.
        assertEquals(AppActivity.cifrar("5"), cursor.getString(0));
        assertEquals(AppActivity.cifrar("31/12/2030"), cursor.getString(1));
        cursor.close();

        List<RegistroCampos> filas = PersonaDbManager.getTiposTarjetaPersona(context);
        // Only the second save's row is left, so each save replaces the earlier set.
        assertEquals(1, filas.size());
        assertEquals("5", filas.get(0).getCampoUno());
        assertEquals("40.0", filas.get(0).getCampoTres());
        assertEquals("03/03/2025 10:00:00", filas.get(0).getCampoSeis());
    }
}
