/*
 * No code in this class assigns either field; toString yields etiqueta rather than identificador.
 */
package com.lorverio.pagobeacontaxi.clases;

public class Etiquetable {
    private String etiqueta;
    private String identificador;

    public String getIdentificador() {
        return identificador;
    }

    @Override
    public String toString() {
        return etiqueta;
    }

}
