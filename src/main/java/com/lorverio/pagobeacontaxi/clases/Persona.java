/*
 * Person record holding a name, email, address, six text fields textoUno to textoSeis and a list
 * of RegistroCampos. It is filled through the ten-argument constructor and read through getters;
 * it has no setters.
 */
package com.lorverio.pagobeacontaxi.clases;

import java.util.List;

public class Persona {
    /**
     * No code in this class assigns codigoPersona, not even the full constructor, so
     * getCodigoPersona returns 0.
     */
    private int codigoPersona;
    private String nombre;
    private String textoUno;
    private String textoDos;
    private String textoTres;
    private String textoCuatro;
    private String email;
    private String textoCinco;
    private String textoSeis;
    private String direccion;
    private List<RegistroCampos> registros;

    public Persona() {

    }

    /**
     * Parameter order differs from field order: textoUno comes first and nombre second. The nine
     * leading parameters are all Strings, so a swap still compiles.
     */
    public Persona(String textoUno, String nombre, String textoDos, String textoTres, String textoCuatro,
                   String email, String textoCinco, String textoSeis, String direccion, List<RegistroCampos> registros) {
        this.nombre = nombre;
        this.textoUno = textoUno;
        this.textoDos = textoDos;
        this.textoTres = textoTres;
        this.textoCuatro = textoCuatro;
        this.email = email;
        this.textoCinco = textoCinco;
        this.textoSeis = textoSeis;
        this.direccion = direccion;
        // Stores the caller's list reference, so later changes to that list show through
        // getRegistros.
        this.registros = registros;
    }

    public String getTextoUno() {
        return textoUno;
    }

    public String getTextoTres() {
        return textoTres;
    }

    public String getTextoDos() {
        return textoDos;
    }

    public String getTextoCuatro() {
        return textoCuatro;
    }

    public String getTextoCinco() {
        return textoCinco;
    }

    public String getTextoSeis() {
        return textoSeis;
    }

    public List<RegistroCampos> getRegistros() {
        return registros;
    }

    public int getCodigoPersona() {
        return codigoPersona;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getEmail() {
        return email;
    }

    public String getNombre() {
        return nombre;
    }

}
