/*
 * Immutable transaction row: idEntidad, date, time and amount are kept as unformatted strings
 * alongside an Estado, all fixed in the constructor with no checks, so nulls pass straight through
 * to the getters.
 */
package com.lorverio.pagobeacontaxi.clases;

public class ElementoEstado {
    private String idEntidad;
    private String fechaTransaccion;
    private String horaTransaccion;
    private String importe;
    private Estado estado;

    public ElementoEstado(String idEntidad, String fechaTransaccion, String horaTransaccion, String importe, Estado estado) {
        this.idEntidad = idEntidad;
        this.fechaTransaccion = fechaTransaccion;
        this.horaTransaccion = horaTransaccion;
        this.importe = importe;
        this.estado = estado;
    }

    /**
     * Returns the amount exactly as stored; no numeric parsing happens here.
     */
    public String getImporte() {
        return importe;
    }

    public String getIdEntidad() {
        return idEntidad;
    }

    public String getFechaTransaccion() {
        return fechaTransaccion;
    }

    public String getHoraTransaccion() {
        return horaTransaccion;
    }

    public Estado getEstado() {
        return estado;
    }

}
