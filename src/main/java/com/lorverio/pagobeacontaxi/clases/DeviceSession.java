package com.lorverio.pagobeacontaxi.clases;

public class DeviceSession {
    private String etiqueta;
    private long timestamp;
    private String IdentificadorDispositivo;
    private String identificadorEntidad;

    public DeviceSession(String etiqueta) {
        this.etiqueta = etiqueta;
        this.timestamp = 0;
        this.IdentificadorDispositivo = "";
        this.identificadorEntidad = "";
    }

    public String getEtiqueta() {
        return etiqueta;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long valor) {
        this.timestamp = valor;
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
