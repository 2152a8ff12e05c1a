/*
 * Document type record of an int code, a description and an abbreviation, set through the
 * constructor or the setters.
 */
package com.lorverio.pagobeacontaxi.clases;

public class TiposDocumento {

    private int codigoTipoDocumento;
    private String descripcion;
    private String Abreviatura;

    /**
     * Leaves the code at 0 and both strings null.
     */
    public TiposDocumento() {

    }

    public TiposDocumento(int codigoTipoDocumento, String descripcion, String abreviatura) {
        this.codigoTipoDocumento = codigoTipoDocumento;
        this.descripcion = descripcion;
        Abreviatura = abreviatura;
    }

    public String getAbreviatura() {
        return Abreviatura;
    }

    public int getCodigoTipoDocumento() {
        return codigoTipoDocumento;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setAbreviatura(String valor) {
        Abreviatura = valor;
    }

    public void setCodigoTipoDocumento(int codigoTipoDocumento) {
        this.codigoTipoDocumento = codigoTipoDocumento;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Returns the abbreviation, not the description; it is null after the no-argument constructor
     * until setAbreviatura runs.
     */
    @Override
    public String toString() {
        return Abreviatura;
    }
}
