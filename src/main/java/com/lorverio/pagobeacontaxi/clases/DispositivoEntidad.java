package com.lorverio.pagobeacontaxi.clases;

public class DispositivoEntidad {
    private String identificadorDispositivo;
    private String textoUno;
    private String textoDos;
    private int codigo;
    private String identificadorEntidad;
    private String propietario;


    public DispositivoEntidad(String identificadorDispositivo, String identificadorEntidad,
                              String textoUno, String textoDos, String propietario, int codigo) {
        this.identificadorDispositivo = identificadorDispositivo;
        this.identificadorEntidad = identificadorEntidad;
        this.textoUno = textoUno;
        this.textoDos = textoDos;
        this.codigo = codigo;
        this.propietario = propietario;
    }

    public String getTextoUno() {
        return textoUno;
    }

    public String getTextoDos() {
        return textoDos;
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
