/*
 * Holds a status as an int code and a description. MovimientoAdapter shows the description and,
 * when coloring a row, treats code 2 differently from every other code.
 */
package com.lorverio.pagobeacontaxi.clases;

public class Estado {

    private int codigoEstado;
    private String descripcion;

    public Estado(){

    }

    public Estado(int codigoEstado, String descripcion) {
        this.codigoEstado = codigoEstado;
        this.descripcion = descripcion;
    }

    public int getCodigoEstado() {
        return codigoEstado;
    }

    public void setCodigoEstado(int codigoEstado) {
        this.codigoEstado = codigoEstado;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
