/*
 * Plain holder for a concept's code, description, an int isIntervieneEntidad and a number. The
 * two-argument constructor sets only code and description, and the rest stay at their defaults
 * until set.
 */
package com.lorverio.pagobeacontaxi.clases;

public class Concepto {

    private int codigoConcepto;
    private String descripcion;
    private int isIntervieneEntidad;
    /**
     * Package-private rather than private like the others, and starts at 0 under both
     * constructors.
     */
    int numero = 0;

    public Concepto(){

    }

    public Concepto(int codigoConcepto, String descripcion) {
        this.codigoConcepto = codigoConcepto;
        this.descripcion = descripcion;
    }

    public int getCodigoConcepto() {
        return codigoConcepto;
    }

    public void setCodigoConcepto(int codigoConcepto) {
        this.codigoConcepto = codigoConcepto;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getIsIntervieneEntidad() {
        return isIntervieneEntidad;
    }

    public void setIsIntervieneEntidad(int isIntervieneEntidad) {
        this.isIntervieneEntidad = isIntervieneEntidad;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }
}
