/*
 * Pairs a fixed label with an EstadoActual that may be absent: the one-argument constructor leaves
 * it null, and setEstadoActual can attach or replace it later, so readers of getEstadoActual must
 * handle null.
 */
package com.lorverio.pagobeacontaxi.clases;

public class EstadoRegistro {
    private String etiqueta;
    private EstadoActual estadoActual;

    public EstadoRegistro(String etiqueta) {
        this.etiqueta = etiqueta;
        this.estadoActual = null;
    }

    public EstadoRegistro(String etiqueta, EstadoActual estado) {
        this.etiqueta = etiqueta;
        this.estadoActual = estado;
    }

    public void setEstadoActual(EstadoActual estado) {
        this.estadoActual = estado;
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    public EstadoActual getEstadoActual() {
        return estadoActual;
    }
}
