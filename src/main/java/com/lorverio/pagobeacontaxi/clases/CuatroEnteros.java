/*
 * Mutable holder of four ints that start at 0; every value has a setter, but only the first has a
 * getter, so the other three cannot be read back.
 */
package com.lorverio.pagobeacontaxi.clases;

public class CuatroEnteros {
    private int primerValor;
    private int segundoValor;
    private int tercerValor;
    private int cuartoValor;

    public void setPrimerValor(int valor) {
        primerValor = valor;
    }

    public void setSegundoValor(int valor) {
        segundoValor = valor;
    }

    public void setTercerValor(int valor) {
        tercerValor = valor;
    }

    public void setCuartoValor(int valor) {
        cuartoValor = valor;
    }

    public int getPrimerValor() {
        return primerValor;
    }

}
