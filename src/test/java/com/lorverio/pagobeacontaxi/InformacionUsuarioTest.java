/*
 * Robolectric tests that open the profile item from MainActivity's drawer and compare each field
 * InformacionUsuario shows with the person record the service holds. One person has a card; the
 * other has an approved registration and no card, and gets the no-card text.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import collector.CollectorService;

/** The drawer's profile item: the person's data as the main menu fetched it from the service. */
@RunWith(RobolectricTestRunner.class)
public class InformacionUsuarioTest {

    /**
     * Goes through the main menu, so the screen shows what the menu fetched rather than data set
     * directly.
     */
    private static InformacionUsuario open(int codigoPersona, String email) {
        MainActivity main = MainMenu.open(codigoPersona, email);
        MainMenu.drawer(main, R.id.menu_lateral_perfil);
        return MainMenu.follow(main, InformacionUsuario.class);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePersonsDataAndCard() throws Exception {
        // The service's record for 101 supplies the expected values.
        Map<String, String> ana = StandIns.start().persona(101);

        InformacionUsuario info = open(101, "ana.garcia@example.com");

        assertEquals("García, Ana", text(info, R.id.tv_nombre_y_apellido));
        // Only the ending is checked, so the document type before the space is not compared.
        assertTrue(text(info, R.id.tv_tipo_y_nro_documento).endsWith(" " + ana.get("numeroDocumento")));
        assertEquals(ana.get("direccion"), text(info, R.id.tv_direccion));
        assertEquals(ana.get("email"), text(info, R.id.tv_mail));
        assertEquals(ana.get("tarjeta"), text(info, R.id.tv_tarjeta));
        assertEquals("1" + "40125" + "000000000101", text(info, R.id.tv_red_interbancaria)); // "1", collector, person
    }

    @Test
    public void saysSoWhenThePersonHasNoCard() throws Exception {
        CollectorService service = StandIns.start();
        // A null answer confirms the state change was applied before the screen is opened.
        assertEquals(null, service.cambiarEstadoRegistracion(103, 2)); // Carla's registration approved, no card

        InformacionUsuario info = open(103, "carla.perez@example.com");

        assertEquals("Pérez, Carla", text(info, R.id.tv_nombre_y_apellido));
        assertEquals(info.getString(R.string.sin_tarjeta_asociada), text(info, R.id.tv_tarjeta));
    }
}
