package com.lorverio.pagobeacontaxi.clases;

public class ElementoEstado {
    private String textoUno;
    private String textoDos;
    private String textoTres;
    private String textoCuatro;
    private Estado estado;

    public ElementoEstado(String textoUno, String textoDos, String textoTres, String textoCuatro, Estado estado) {
        this.textoUno = textoUno;
        this.textoDos = textoDos;
        this.textoTres = textoTres;
        this.textoCuatro = textoCuatro;
        this.estado = estado;
    }

    public String getTextoCuatro() {
        return textoCuatro;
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

    public Estado getEstado() {
        return estado;
    }

}
