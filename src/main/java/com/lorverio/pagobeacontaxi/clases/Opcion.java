/*
 * Mutable option record with a registry code, a posicion, valorMinimo and valorMaximo, an optional
 * boxed valorExtra and four boolean flags; toString returns descripcion, so string conversion
 * shows it.
 */
package com.lorverio.pagobeacontaxi.clases;

public class Opcion {
    private int codigoRegistro;
    /**
     * posicion has a setter but no getter.
     */
    private int posicion;
    private double valorMinimo;
    private double valorMaximo;
    /**
     * Boxed Double so it can be null, unlike valorMinimo and valorMaximo, which default to 0.0;
     * unboxing a null getValorExtra result into a double throws.
     */
    private Double valorExtra;
    private boolean activo;
    private boolean habilitado;
    private boolean seleccionado;
    private boolean sinViajePlus;
    private String descripcion;

    public void setSeleccionado(boolean valor) {
        seleccionado = valor;
    }
    public void setValorExtra(Double valor) {
        valorExtra = valor;
    }

    public void setCodigoRegistro(int valor) {
        codigoRegistro = valor;
    }
    public void setPosicion(int valor) {
        posicion = valor;
    }
    /**
     * Nothing ties valorMinimo to valorMaximo, so a minimum above the maximum is stored as given.
     */
    public void setValorMinimo(double valor) {
        valorMinimo = valor;
    }
    public void setValorMaximo(double valor) {
        valorMaximo = valor;
    }
    public int getCodigoRegistro() {
        return codigoRegistro;
    }
    public double getValorMinimo() {
        return valorMinimo;
    }
    public double getValorMaximo() {
        return valorMaximo;
    }
    public Double getValorExtra() {
        return valorExtra;
    }
    public boolean getActivo() {
        return activo;
    }
    public boolean getHabilitado() {
        return habilitado;
    }
    public boolean getSeleccionado() {
        return seleccionado;
    }
    public String getDescripcion() {
        return descripcion;
    }
    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Returns null until setDescripcion runs, since descripcion has no default.
     */
    @Override
    public String toString() {
        return descripcion;
    }

    public void setActivo(boolean valor) {
        activo = valor;
    }
    public void setHabilitado(boolean valor) {
        habilitado = valor;
    }
    public boolean getSinViajePlus() {
        return sinViajePlus;
    }
    public void setSinViajePlus(boolean valor) {
        sinViajePlus = valor;
    }
}
