/*
 * Mutable holder of four strings, all null until set; only the third and fourth have getters, so
 * the first two cannot be read back from outside.
 */
package com.lorverio.pagobeacontaxi.clases;

public class CuatroCampos {

    private String campoUno;
    private String campoDos;
    private String campoTres;
    private String campoCuatro;

    public void setCampoUno(String valor) {
        campoUno = valor;
    }

    public void setCampoDos(String valor) {
        campoDos = valor;
    }

    public void setCampoTres(String valor) {
        campoTres = valor;
    }

    public void setCampoCuatro(String valor) {
        campoCuatro = valor;
    }

    public String getCampoTres() {
        return campoTres;
    }

    public String getCampoCuatro() {
        return campoCuatro;
    }
}
