/*
 * Mutable snapshot of one device's current state: twelve int codes; eight strings holding
 * identifiers, abbreviations and the GPS and UTC timestamps; and a latitude and longitude. It is
 * either built empty and filled through setters or filled in one call through the full
 * constructor, and every field has a getter and a setter. No method checks, converts or links
 * values, so each getter returns exactly what was last stored.
 */
package com.lorverio.pagobeacontaxi.clases;

public class EstadoActual {
    /**
     * Twelve int codes follow; none is validated, so 0, negatives and the same value in several
     * fields are all accepted.
     */
    private int CodigoEntidad;
    private int CodigoEmpresa;
    private int CodigoLineaGenerada;
    private int CodigoDispositivo;
    /**
     * Held as a String beside the int CodigoDispositivo; the two device references are stored
     * independently and never checked against each other.
     */
    private String IdentificadorDispositivo;
    /**
     * Both timestamps are plain strings with no format enforced or parsed, so ordering and
     * time-zone handling fall to callers.
     */
    private String FechaHoraGPS;
    private String FechaHoraUTC;
    private int CodigoHorarioGenerado;
    private int CodigoServicioGenerado;
    /**
     * CodigoBanderaGenerada and CodigoBandera are independent ints; setting one never touches the
     * other.
     */
    private int CodigoBanderaGenerada;
    private int CodigoBandera;
    private int CodigoMediaVueltaGeneradaTeorica;
    private int CodigoChofer;
    private int CodigoVehiculo;
    private int CodigoEquipo;
    private String AbreviaturaBandera;
    private String AbreviaturaLinea;
    private String AbreviaturaServicio;
    private String IdentificadorChofer;
    private String IdentificadorVehiculo;
    /**
     * No range check, so values outside ±90 latitude or ±180 longitude are stored as given.
     */
    private double Latitud;
    private double Longitud;

    /**
     * Leaves every field at its Java default: getters return 0, 0.0 or null until the matching
     * setter runs.
     */
    public EstadoActual() {
    }

    /**
     * Assigns all 22 fields from twelve int, eight String and two double parameters, interleaved.
     * Neighbouring parameters often share a type, such as codigoHorarioGenerado,
     * codigoServicioGenerado, codigoBanderaGenerada and codigoBandera in a row. A swapped pair at
     * a call site therefore compiles and silently lands in the wrong fields.
     */
    public EstadoActual(int codigoEntidad, int codigoEmpresa, int codigoLineaGenerada, int codigoDispositivo, String identificadorDispositivo, String fechaHoraGPS, String fechaHoraUTC, int codigoHorarioGenerado, int codigoServicioGenerado, int codigoBanderaGenerada, int codigoBandera, int codigoMediaVueltaGeneradaTeorica, int codigoChofer, int codigoVehiculo, int codigoEquipo, String abreviaturaBandera, String abreviaturaLinea, String abreviaturaServicio, String identificadorChofer, String identificadorVehiculo, double latitud, double longitud) {
        CodigoEntidad = codigoEntidad;
        CodigoEmpresa = codigoEmpresa;
        CodigoLineaGenerada = codigoLineaGenerada;
        CodigoDispositivo = codigoDispositivo;
        IdentificadorDispositivo = identificadorDispositivo;
        FechaHoraGPS = fechaHoraGPS;
        FechaHoraUTC = fechaHoraUTC;
        CodigoHorarioGenerado = codigoHorarioGenerado;
        CodigoServicioGenerado = codigoServicioGenerado;
        CodigoBanderaGenerada = codigoBanderaGenerada;
        CodigoBandera = codigoBandera;
        CodigoMediaVueltaGeneradaTeorica = codigoMediaVueltaGeneradaTeorica;
        CodigoChofer = codigoChofer;
        CodigoVehiculo = codigoVehiculo;
        CodigoEquipo = codigoEquipo;
        AbreviaturaBandera = abreviaturaBandera;
        AbreviaturaLinea = abreviaturaLinea;
        AbreviaturaServicio = abreviaturaServicio;
        IdentificadorChofer = identificadorChofer;
        IdentificadorVehiculo = identificadorVehiculo;
        // latitud precedes longitud; both are doubles, so passing them reversed still compiles.
        Latitud = latitud;
        Longitud = longitud;
    }

    /**
     * Getters return the stored value directly, with no defaulting, so a String field read before
     * it is set yields null.
     */
    public String getAbreviaturaBandera() {
        return AbreviaturaBandera;
    }

    public String getAbreviaturaLinea() {
        return AbreviaturaLinea;
    }

    public String getAbreviaturaServicio() {
        return AbreviaturaServicio;
    }

    public int getCodigoBandera() {
        return CodigoBandera;
    }

    public int getCodigoBanderaGenerada() {
        return CodigoBanderaGenerada;
    }

    public int getCodigoChofer() {
        return CodigoChofer;
    }

    public int getCodigoDispositivo() {
        return CodigoDispositivo;
    }

    public int getCodigoEmpresa() {
        return CodigoEmpresa;
    }

    public int getCodigoEntidad() {
        return CodigoEntidad;
    }

    public int getCodigoEquipo() {
        return CodigoEquipo;
    }

    public int getCodigoHorarioGenerado() {
        return CodigoHorarioGenerado;
    }

    public int getCodigoLineaGenerada() {
        return CodigoLineaGenerada;
    }

    public int getCodigoMediaVueltaGeneradaTeorica() {
        return CodigoMediaVueltaGeneradaTeorica;
    }

    public int getCodigoServicioGenerado() {
        return CodigoServicioGenerado;
    }

    public int getCodigoVehiculo() {
        return CodigoVehiculo;
    }

    public String getFechaHoraGPS() {
        return FechaHoraGPS;
    }

    public String getFechaHoraUTC() {
        return FechaHoraUTC;
    }

    public String getIdentificadorChofer() {
        return IdentificadorChofer;
    }

    public String getIdentificadorDispositivo() {
        return IdentificadorDispositivo;
    }

    public String getIdentificadorVehiculo() {
        return IdentificadorVehiculo;
    }

    public double getLatitud() {
        return Latitud;
    }

    public double getLongitud() {
        return Longitud;
    }

    /**
     * Setters overwrite unconditionally and accept null strings.
     */
    public void setAbreviaturaBandera(String valor) {
        AbreviaturaBandera = valor;
    }

    public void setAbreviaturaLinea(String valor) {
        AbreviaturaLinea = valor;
    }

    public void setAbreviaturaServicio(String valor) {
        AbreviaturaServicio = valor;
    }

    public void setCodigoBandera(int valor) {
        CodigoBandera = valor;
    }

    public void setCodigoBanderaGenerada(int valor) {
        CodigoBanderaGenerada = valor;
    }

    public void setCodigoChofer(int valor) {
        CodigoChofer = valor;
    }

    public void setCodigoDispositivo(int valor) {
        CodigoDispositivo = valor;
    }

    public void setCodigoEmpresa(int valor) {
        CodigoEmpresa = valor;
    }

    public void setCodigoEntidad(int valor) {
        CodigoEntidad = valor;
    }

    public void setCodigoEquipo(int valor) {
        CodigoEquipo = valor;
    }

    public void setCodigoHorarioGenerado(int valor) {
        CodigoHorarioGenerado = valor;
    }

    public void setCodigoLineaGenerada(int valor) {
        CodigoLineaGenerada = valor;
    }

    public void setCodigoMediaVueltaGeneradaTeorica(int valor) {
        CodigoMediaVueltaGeneradaTeorica = valor;
    }

    public void setCodigoServicioGenerado(int valor) {
        CodigoServicioGenerado = valor;
    }

    public void setCodigoVehiculo(int valor) {
        CodigoVehiculo = valor;
    }

    public void setFechaHoraGPS(String valor) {
        FechaHoraGPS = valor;
    }

    public void setFechaHoraUTC(String valor) {
        FechaHoraUTC = valor;
    }

    public void setIdentificadorChofer(String valor) {
        IdentificadorChofer = valor;
    }

    public void setIdentificadorDispositivo(String valor) {
        IdentificadorDispositivo = valor;
    }

    public void setIdentificadorVehiculo(String valor) {
        IdentificadorVehiculo = valor;
    }

    /**
     * NaN and infinities are stored as well.
     */
    public void setLatitud(double valor) {
        Latitud = valor;
    }

    public void setLongitud(double valor) {
        Longitud = valor;
    }
}
