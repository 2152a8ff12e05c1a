/*
 * Stores person data the way MainActivity.UpdateUserDataTask does, so a money screen can be opened
 * without running the main screen first.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.lorverio.pagobeacontaxi.clases.AppPreferences;
import com.lorverio.pagobeacontaxi.clases.Persona;
import com.lorverio.pagobeacontaxi.database.PersonaDbManager;
import com.lorverio.pagobeacontaxi.webservice.WebServiceClient;

/**
 * A person's data as MainActivity.UpdateUserDataTask leaves it after asking the service
 * (RecuperarDatosUsuario): the preferences the money screens read and the person's fare types with
 * their counters in Persona.db.
 */
final class UserDataRefresh {

    private UserDataRefresh() {
    }

    static void of(Context app, int codigoPersona) {
        Persona usuario = WebServiceClient.getUserData(codigoPersona, app);
        // A surname starting with "-" is taken as an error answer, and that text becomes the
        // failure message.
        assertFalse(usuario.getTextoUno(), usuario.getTextoUno().startsWith("-"));
        AppPreferences.setNombreUsuario(app, usuario.getNombre());
        AppPreferences.setApellidoUsuario(app, usuario.getTextoUno());
        AppPreferences.setNroDocumentoUsuario(app, usuario.getTextoTres());
        // A card number of "0" means no associated card and is stored as an empty string.
        AppPreferences.setTarjetaAsociada(app, "0".equals(usuario.getTextoCinco()) ? "" : usuario.getTextoCinco());
        PersonaDbManager.saveTiposTarjetaPersona(app, usuario.getRegistros());
        // Marks the refresh as done, as the preferences flag the app reads.
        AppPreferences.setDatosUsuarioActualizados(app, true);
    }
}
