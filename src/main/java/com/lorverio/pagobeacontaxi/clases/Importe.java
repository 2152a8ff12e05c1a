/*
 * Wraps an amount string; toString prefixes "$ " except for the literal "Otro", and throws
 * NullPointerException if setImporte has not run.
 */
package com.lorverio.pagobeacontaxi.clases;

public class Importe {
    private String importe;

    public void setImporte(String valor) {
        importe = valor;
    }

    public String getImporte() {
        return importe;
    }

    @Override
    public String toString() {
        if(importe.equals("Otro")) {
            return importe;
        } else {
            return "$ " + importe;
        }
    }

}
