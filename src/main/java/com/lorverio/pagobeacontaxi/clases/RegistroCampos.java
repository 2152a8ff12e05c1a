/*
 * Holder of eight strings, campoUno to campoOcho, each with a setter and a getter and all null
 * until set.
 */
package com.lorverio.pagobeacontaxi.clases;

public class RegistroCampos {
    /**
     * Fields are package-private rather than private, so classes in this package can read or write
     * them directly, bypassing the setters.
     */
    String campoUno;
    String campoDos;
    String campoTres;
    String campoCuatro;
    String campoCinco;
    String campoSeis;
    String campoSiete;
    String campoOcho;


    /**
     * No constructor takes values, so filling an instance completely needs eight setter calls.
     */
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
    public void setCampoCinco(String valor) {
        campoCinco = valor;
    }
    public void setCampoSeis(String valor) {
        campoSeis = valor;
    }
    public void setCampoSiete(String valor) {
        campoSiete = valor;
    }
    public void setCampoOcho(String valor) {
        campoOcho = valor;
    }

    public String getCampoSiete() {
        return campoSiete;
    }

    public String getCampoOcho() {
        return campoOcho;
    }

    public String getCampoUno() {
        return campoUno;
    }

    public String getCampoDos() {
        return campoDos;
    }

    public String getCampoTres() {
        return campoTres;
    }

    public String getCampoCuatro() {
        return campoCuatro;
    }

    public String getCampoCinco() {
        return campoCinco;
    }

    public String getCampoSeis() {
        return campoSeis;
    }
}
