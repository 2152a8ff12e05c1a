/*
 * Mutable data holder for an entity record, built by six constructors that each fill a different
 * group of fields. Each leaves the rest at Java defaults: null, 0, false or 0.0. Nothing keeps the
 * groups consistent, so a getter for a field its constructor did not set returns the default until
 * the matching setter runs. toString returns descripcionEntidad, so views that render objects by
 * toString, such as a plain ArrayAdapter row or spinner, show that field.
 */
package com.lorverio.pagobeacontaxi.clases;

public class Entidad {
    /**
     * nombre, tipoentidad, titular and idEntidad are filled only by the four- and six-argument
     * constructors or their setters.
     */
    private String nombre;
    private String tipoentidad;
    private String titular;
    private int idEntidad;
    private int tipoPersona;
    private int codigoEntidad;
    private int codigoPersona;
    private int codigoTipoEntidad;
    private String descripcionEntidad;
    /**
     * Stored as float and filled only by the eight-argument constructor or its setter.
     */
    private float saldoCreditoRecarga;
    private boolean tieneRecargaTarjeta;
    private String estadoOperacion;
    private String identificadorEntidad;
    private String descripcionTipoEntidad;
    private String propietario;
    private String direccion;
    private String telefono;
    private String descripcionZona;
    /**
     * Kept as a String, so any numeric use must parse it first.
     */
    private String limiteCarga;
    /**
     * latitud and longitud are set by the coordinate constructor and the six-argument one. Every
     * other constructor leaves them at 0.0, which callers cannot tell apart from a real zero
     * coordinate.
     */
    private double latitud;
    private double longitud;
    /**
     * Separate from identificadorEntidad. This one comes from the coordinate constructor, the
     * other from the seven-string constructor, and neither getter falls back to the other.
     */
    private String identificador;

    public Entidad(){

    }

    /**
     * Coordinate constructor: sets identificador, latitud and longitud and nothing else.
     */
    public Entidad(double latitud, double longitud, String identificador){
        this.identificador = identificador;
        this.latitud = latitud;
        this.longitud = longitud;
    }

    /**
     * Fills the person and entity code group, the balance and the recharge flag. It is the only
     * constructor that sets descripcionEntidad, which toString returns.
     */
    public Entidad(int codigoPersona, int tipoPersona, int codigoEntidad, int codigoTipoEntidad,
                   String descripcionEntidad, float saldoCreditoRecarga, boolean tieneRecargaTarjeta,
                   String estadoOperacion){
        this.codigoPersona = codigoPersona;
        this.tipoPersona = tipoPersona;
        this.codigoEntidad = codigoEntidad;
        this.codigoTipoEntidad = codigoTipoEntidad;
        this.descripcionEntidad = descripcionEntidad;
        this.saldoCreditoRecarga = saldoCreditoRecarga;
        this.tieneRecargaTarjeta = tieneRecargaTarjeta;
        this.estadoOperacion = estadoOperacion;
    }

    /**
     * Sets the seven descriptive string fields; all numeric and coordinate fields stay at zero.
     */
    public Entidad(String identificadorEntidad, String descripcionTipoEntidad, String propietario,
                   String direccion, String telefono, String descripcionZona, String limiteCarga){
        this.identificadorEntidad = identificadorEntidad;
        this.descripcionTipoEntidad = descripcionTipoEntidad;
        this.propietario = propietario;
        this.direccion = direccion;
        this.telefono = telefono;
        this.descripcionZona = descripcionZona;
        this.limiteCarga = limiteCarga;
    }

    /**
     * Sets idEntidad and three strings; coordinates stay 0.0.
     */
    public Entidad(int idEntidad, String nombre, String tipoentidad, String titular) {
        this.idEntidad = idEntidad;
        this.nombre = nombre;
        this.tipoentidad = tipoentidad;
        this.titular = titular;
    }

    /**
     * Same as the four-argument constructor plus latitud and longitud.
     */
    public Entidad(int idEntidad, String nombre, String tipoentidad, String titular, double latitud, double longitud) {
        this.idEntidad = idEntidad;
        this.nombre = nombre;
        this.tipoentidad = tipoentidad;
        this.titular = titular;
        this.latitud = latitud;
        this.longitud = longitud;
    }

    public int getCodigoEntidad() {
        return codigoEntidad;
    }

    public void setCodigoEntidad(int codigoEntidad) {
        this.codigoEntidad = codigoEntidad;
    }

    public int getCodigoPersona() {
        return codigoPersona;
    }

    public void setCodigoPersona(int codigoPersona) {
        this.codigoPersona = codigoPersona;
    }

    public int getCodigoTipoEntidad() {
        return codigoTipoEntidad;
    }

    public void setCodigoTipoEntidad(int codigoTipoEntidad) {
        this.codigoTipoEntidad = codigoTipoEntidad;
    }

    public String getDescripcionEntidad() {
        return descripcionEntidad;
    }

    public void setDescripcionEntidad(String descripcionEntidad) {
        this.descripcionEntidad = descripcionEntidad;
    }

    public String getDescripcionTipoEntidad() {
        return descripcionTipoEntidad;
    }

    public void setDescripcionTipoEntidad(String descripcionTipoEntidad) {
        this.descripcionTipoEntidad = descripcionTipoEntidad;
    }

    public String getDescripcionZona() {
        return descripcionZona;
    }

    public void setDescripcionZona(String descripcionZona) {
        this.descripcionZona = descripcionZona;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getEstadoOperacion() {
        return estadoOperacion;
    }

    public void setEstadoOperacion(String estadoOperacion) {
        this.estadoOperacion = estadoOperacion;
    }

    public int getIdEntidad() {
        return idEntidad;
    }

    public void setIdEntidad(int idEntidad) {
        this.idEntidad = idEntidad;
    }

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public String getIdentificadorEntidad() {
        return identificadorEntidad;
    }

    public void setIdentificadorEntidad(String identificadorEntidad) {
        this.identificadorEntidad = identificadorEntidad;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public String getLimiteCarga() {
        return limiteCarga;
    }

    public void setLimiteCarga(String limiteCarga) {
        this.limiteCarga = limiteCarga;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getPropietario() {
        return propietario;
    }

    public void setPropietario(String propietario) {
        this.propietario = propietario;
    }

    public float getSaldoCreditoRecarga() {
        return saldoCreditoRecarga;
    }

    public void setSaldoCreditoRecarga(float saldoCreditoRecarga) {
        this.saldoCreditoRecarga = saldoCreditoRecarga;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public boolean isTieneRecargaTarjeta() {
        return tieneRecargaTarjeta;
    }

    public void setTieneRecargaTarjeta(boolean tieneRecargaTarjeta) {
        this.tieneRecargaTarjeta = tieneRecargaTarjeta;
    }

    public int getTipoPersona() {
        return tipoPersona;
    }

    public void setTipoPersona(int tipoPersona) {
        this.tipoPersona = tipoPersona;
    }

    public String getTipoentidad() {
        return tipoentidad;
    }

    public void setTipoentidad(String tipoentidad) {
        this.tipoentidad = tipoentidad;
    }

    public String getTitular() {
        return titular;
    }

    public void setTitular(String titular) {
        this.titular = titular;
    }

    /**
     * Returns null for objects built by any constructor except the eight-argument one, unless
     * setDescripcionEntidad was called.
     */
    @Override
    public String toString()
    {
        return descripcionEntidad;
    }
}
