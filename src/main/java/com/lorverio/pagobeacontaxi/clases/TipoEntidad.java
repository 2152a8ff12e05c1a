/*
 * Code and description pair with public fields plus matching getters and setters, so callers can
 * use either route and both see the same values.
 */
package com.lorverio.pagobeacontaxi.clases;

public class TipoEntidad {
    public int codigoTipoEntidad;
    public String descripcion;

    /**
     * Leaves the code at 0 and the description null.
     */
    public TipoEntidad() {

    }

    public TipoEntidad(int codigoTipoEntidad, String descripcion) {
        this.codigoTipoEntidad = codigoTipoEntidad;
        this.descripcion = descripcion;
    }

    public int getCodigoTipoEntidad() {
        return codigoTipoEntidad;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setCodigoTipoEntidad(int codigoTipoEntidad) {
        this.codigoTipoEntidad = codigoTipoEntidad;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
