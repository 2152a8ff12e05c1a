/*
 * Write-only holder of a monto, a registry code, a name and a person code: every field has a
 * setter and none has a getter, so nothing here reads the values back.
 */
package com.lorverio.pagobeacontaxi.clases;

public class PersonaDatos {
    private double monto;
    private int codigoRegistro;
    private String nombre;
    private int codigoPersona;

    public void setCodigoRegistro(int valor) {
        codigoRegistro = valor;
    }
    public void setMonto(double valor) {
        monto = valor;
    }

    public void setCodigoPersona(int codigoPersona) {
        this.codigoPersona = codigoPersona;
    }

    public void setNombre(String valor) {
        nombre = valor;
    }

}
