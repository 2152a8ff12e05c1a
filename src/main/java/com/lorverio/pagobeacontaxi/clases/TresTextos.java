/*
 * Mutable holder of three strings, each with a getter and a setter and null until set; no
 * constructor takes values.
 */
package com.lorverio.pagobeacontaxi.clases;

public class TresTextos {
    private String textoUno;
    private String textoDos;
    private String textoTres;

    public void setTextoTres(String valor) {
        textoTres = valor;
    }

    public String getTextoUno() {
        return textoUno;
    }

    public String getTextoDos() {
        return textoDos;
    }

    public String getTextoTres() {
        return textoTres;
    }

    public void setTextoUno(String valor) {
        textoUno = valor;
    }

    public void setTextoDos(String valor) {
        textoDos = valor;
    }

}
