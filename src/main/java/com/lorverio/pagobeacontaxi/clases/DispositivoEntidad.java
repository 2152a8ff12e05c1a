/*
 * Immutable record of a device identifier, an entity identifier, comportamientos, tipoEntidad,
 * propietario and an int codigo, all set once by the constructor.
 */
package com.lorverio.pagobeacontaxi.clases;

public class DispositivoEntidad {
    private String identificadorDispositivo;
    private String comportamientos;
    private String tipoEntidad;
    private int codigo;
    private String identificadorEntidad;
    private String propietario;


    /**
     * Argument order differs from field order: identificadorEntidad comes second and codigo last.
     * Five String parameters sit side by side, so swapping two still compiles and stores the
     * values in the wrong fields.
     */
    public DispositivoEntidad(String identificadorDispositivo, String identificadorEntidad,
                              String comportamientos, String tipoEntidad, String propietario, int codigo) {
        this.identificadorDispositivo = identificadorDispositivo;
        this.identificadorEntidad = identificadorEntidad;
        this.comportamientos = comportamientos;
        this.tipoEntidad = tipoEntidad;
        this.codigo = codigo;
        this.propietario = propietario;
    }

    public String getComportamientos() {
        return comportamientos;
    }

    public String getTipoEntidad() {
        return tipoEntidad;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getIdentificadorDispositivo() {
        return identificadorDispositivo;
    }

    public String getIdentificadorEntidad() {
        return identificadorEntidad;
    }

    public String getPropietario() {
        return propietario;
    }
}
