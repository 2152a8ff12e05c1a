/*
 * Per-device record whose etiqueta is fixed at construction, while codigoDispositivo and the two
 * identifier strings are filled in later through setters.
 */
package com.lorverio.pagobeacontaxi.clases;

public class DeviceSession {
    private String etiqueta;
    private long codigoDispositivo;
    private String IdentificadorDispositivo;
    private String identificadorEntidad;

    /**
     * Starts the code at 0 and both identifiers as empty strings rather than null, so string
     * methods work on them before any setter runs.
     */
    public DeviceSession(String etiqueta) {
        this.etiqueta = etiqueta;
        this.codigoDispositivo = 0;
        this.IdentificadorDispositivo = "";
        this.identificadorEntidad = "";
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    public long getCodigoDispositivo() {
        return codigoDispositivo;
    }

    public void setCodigoDispositivo(long valor) {
        this.codigoDispositivo = valor;
    }

    public String getIdentificadorDispositivo() {
        return IdentificadorDispositivo;
    }

    public String getIdentificadorEntidad() {
        return identificadorEntidad;
    }

    public void setIdentificadorDispositivo(String valor) {
        this.IdentificadorDispositivo = valor;
    }

    public void setIdentificadorEntidad(String valor) {
        this.identificadorEntidad = valor;
    }
}
