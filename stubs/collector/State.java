// Part of the stand-in for the collection company's back end (SOAP web service, Firebase tree,
// storage, Remote Config, auth accounts, push queue and operator console): the company's data
// (persons, physical cards, entities, devices, transactions, tickets, movements, exception log,
// fare tables) and the work of the 14 SOAP operations and the operator actions on it.
package collector;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class State {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final String BAD_CREDENTIALS = "-9|Credenciales inv\u00e1lidas";
    static final String BAD_PARAMS = "-8|Par\u00e1metros inv\u00e1lidos";

    /** Which .asmx serves each operation. */
    static final Map<String, String> SERVICE = new LinkedHashMap<>();

    static {
        for (String m : new String[]{"RecuperarSaldoActualPorPersona", "RecuperarEstadoActualDePersona",
                "GestionarRegistracionAlSistemaMobile", "ActualizarIdPushPersona", "AsociarTarjetaFisicaAPersona",
                "RecuperarMovimientosPorPersona"}) SERVICE.put(m, "swpersonas");
        for (String m : new String[]{"RecuperarDatosUsuario", "GestionarTransaccionConTarjetaVirtual",
                "RecuperarEstadoTransaccionConTarjetaVirtual", "GestionarTransferenciaATarjetaVirtual",
                "GestionarCargasTarjetasFisica", "GestionarPagoBoleto",
                "RecuperarDatosDispositivoParaUsuarioTarjetaVirtual"}) SERVICE.put(m, "swtarjetas");
        SERVICE.put("GestionDeExcepciones", "swseguridad");
    }

    static final class FareCounters {
        int codigoTipoTarjeta, cantidadDia, empresa, bandera, transbordos;
        BigDecimal montoAcumulable = BigDecimal.ZERO;
        String vencimiento, ultimaUtc = "0";
    }

    static final class Person {
        int codigo, estado, sexo, tipoDoc;
        String apellido, nombre, documento, fechaNacimiento, email, codigoArea, telefono, direccion, uid, idPush;
        long imei;
        BigDecimal saldo = BigDecimal.ZERO;
        String[] fotos = new String[0];
        final List<FareCounters> tipos = new ArrayList<>();
    }

    static final class Card {
        String numero;
        int owner;
        boolean activa;
        BigDecimal saldo = BigDecimal.ZERO;
    }

    static final class Entity {
        int codigo, tipo;
        boolean activa;
        BigDecimal credito = BigDecimal.ZERO, limite = BigDecimal.ZERO, cobrado = BigDecimal.ZERO;
        String identificador, direccion, propietario;
        double latitud, longitud;
        final List<Device> devices = new ArrayList<>();
    }

    static final class Device {
        int codigo;
        String mac, identificador;
        List<Object> comportamientos;
        boolean activo;
        Entity entity;
        Map<String, Object> bus;
    }

    static final class Movement {
        int persona, concepto, estado;
        String fecha, hora, idEntidad;
        BigDecimal importe;
    }

    static final class Transaction {
        int id, persona, dispositivo, concepto, estado;
        BigDecimal importe;
        final List<Movement> movements = new ArrayList<>();
    }

    // --- state, replaced by load() ---
    Map<String, Object> config, catalogs, fares;
    ZoneId zone;
    long versionDb;
    final Map<Integer, Person> persons = new LinkedHashMap<>();
    final Map<String, Card> cards = new LinkedHashMap<>();
    final Map<Integer, Entity> entities = new LinkedHashMap<>();
    final Map<Integer, Device> devices = new LinkedHashMap<>();
    final Map<String, String> accounts = new LinkedHashMap<>();
    final Map<Integer, Transaction> transactions = new LinkedHashMap<>();
    final List<Movement> movements = new ArrayList<>();
    final List<Map<String, String>> tickets = new ArrayList<>();
    final List<Map<String, String>> exceptions = new ArrayList<>();
    final Map<String, List<Map<String, String>>> pushes = new LinkedHashMap<>();
    int nextTransaction, nextTicket;
    private Path db;

    @SuppressWarnings("unchecked")
    synchronized void load(Map<String, Object> data) {
        config = (Map<String, Object>) data.get("config");
        catalogs = (Map<String, Object>) data.get("catalogos");
        fares = (Map<String, Object>) data.get("tarifas");
        zone = ZoneId.of(remoteConfig().get("ID_TIME_ZONE"));
        versionDb = num(config.get("VersionDB")).longValue();
        persons.clear(); cards.clear(); entities.clear(); devices.clear(); accounts.clear();
        transactions.clear(); movements.clear(); tickets.clear(); exceptions.clear(); pushes.clear();
        nextTransaction = 1;
        nextTicket = 1;
        db = null;
        for (Map.Entry<String, Object> a : ((Map<String, Object>) data.get("cuentasGoogle")).entrySet())
            accounts.put(a.getKey().toLowerCase(), (String) a.getValue());
        for (Map<String, Object> m : (List<Map<String, Object>>) data.get("personas")) {
            Person p = new Person();
            p.codigo = num(m.get("codigoPersona")).intValue();
            p.estado = num(m.get("estado")).intValue();
            p.apellido = (String) m.get("apellido");
            p.nombre = (String) m.get("nombre");
            p.sexo = num(m.get("codigoSexo")).intValue();
            p.tipoDoc = num(m.get("codigoTipoDocumento")).intValue();
            p.documento = (String) m.get("numeroDocumento");
            p.fechaNacimiento = (String) m.get("fechaNacimiento");
            p.email = (String) m.get("email");
            p.codigoArea = (String) m.get("codigoArea");
            p.telefono = (String) m.get("numeroSmartphone");
            p.direccion = (String) m.get("direccion");
            p.imei = num(m.get("imei")).longValue();
            p.uid = (String) m.get("uid");
            p.idPush = (String) m.get("idPush");
            p.saldo = money(m.get("saldo").toString());
            for (Map<String, Object> t : (List<Map<String, Object>>) m.get("tiposTarjeta")) {
                FareCounters f = new FareCounters();
                f.codigoTipoTarjeta = num(t.get("codigoTipoTarjeta")).intValue();
                f.vencimiento = (String) t.get("fechaVencimiento");
                p.tipos.add(f);
            }
            persons.put(p.codigo, p);
        }
        for (Map<String, Object> m : (List<Map<String, Object>>) data.get("tarjetasFisicas")) {
            Card c = new Card();
            c.numero = (String) m.get("numero");
            c.owner = num(m.get("codigoPersona")).intValue();
            c.activa = (Boolean) m.get("activa");
            c.saldo = money(m.get("saldo").toString());
            cards.put(c.numero, c);
        }
        for (Map<String, Object> m : (List<Map<String, Object>>) data.get("entidades")) {
            Entity e = new Entity();
            e.codigo = num(m.get("codigoEntidad")).intValue();
            e.tipo = num(m.get("codigoTipoEntidad")).intValue();
            e.activa = (Boolean) m.get("activa");
            e.identificador = (String) m.get("identificador");
            e.propietario = (String) m.get("propietario");
            e.direccion = (String) m.get("direccion");
            e.latitud = num(m.get("latitud")).doubleValue();
            e.longitud = num(m.get("longitud")).doubleValue();
            e.credito = money(m.get("creditoRecarga").toString());
            e.limite = money(m.get("limiteRecarga").toString());
            for (Map<String, Object> dm : (List<Map<String, Object>>) m.get("dispositivos")) {
                Device d = new Device();
                d.codigo = num(dm.get("codigoDispositivo")).intValue();
                d.mac = (String) dm.get("mac");
                d.identificador = (String) dm.get("identificador");
                d.comportamientos = (List<Object>) dm.get("comportamientos");
                d.activo = (Boolean) dm.get("activo");
                d.bus = (Map<String, Object>) dm.get("estadoColectivo");
                d.entity = e;
                e.devices.add(d);
                devices.put(d.codigo, d);
            }
            entities.put(e.codigo, e);
        }
    }

    // ------------------------------------------------------------------ SOAP

    /** Does one SOAP operation; the reply element is named &lt;method&gt;Result. */
    synchronized Soap.El call(String method, Map<String, String> p) {
        String name = method + "Result";
        boolean credentialsOk = config.get("usuario").equals(p.get("usuario"))
                && config.get("clave").equals(p.get("clave"))
                && config.get("codigoEnteRecaudador").equals(p.get("codigoEnteRecaudador"));
        try {
            switch (method) {
                case "RecuperarDatosUsuario":
                    return credentialsOk ? userData(name, p) : new Soap.El(name, null).add("Apellido", BAD_CREDENTIALS);
                case "RecuperarDatosDispositivoParaUsuarioTarjetaVirtual":
                    return credentialsOk ? deviceData(name, p) : new Soap.El(name, null).add("EstadoOperacion", BAD_CREDENTIALS);
                case "RecuperarMovimientosPorPersona":
                    return credentialsOk ? movementList(name, p) : movementError(name, BAD_CREDENTIALS);
                case "GestionDeExcepciones":
                    return credentialsOk ? logException(name, p) : new Soap.El(name, null).add("CodigoEstado", BAD_CREDENTIALS);
                default:
                    return new Soap.El(name, credentialsOk ? text(method, p) : BAD_CREDENTIALS);
            }
        } catch (NumberFormatException | NullPointerException | IndexOutOfBoundsException | java.time.DateTimeException e) {
            switch (method) {
                case "RecuperarDatosUsuario": return new Soap.El(name, null).add("Apellido", BAD_PARAMS);
                case "RecuperarDatosDispositivoParaUsuarioTarjetaVirtual": return new Soap.El(name, null).add("EstadoOperacion", BAD_PARAMS);
                case "RecuperarMovimientosPorPersona": return movementError(name, BAD_PARAMS);
                case "GestionDeExcepciones": return new Soap.El(name, null).add("CodigoEstado", BAD_PARAMS);
                default: return new Soap.El(name, BAD_PARAMS);
            }
        }
    }

    private String text(String method, Map<String, String> p) {
        switch (method) {
            case "RecuperarSaldoActualPorPersona": {
                Person person = persons.get(integer(p, "codigoPersona"));
                return person == null ? "-1|Persona inexistente" : "0|" + plain(person.saldo);
            }
            case "RecuperarEstadoActualDePersona": {
                Person person = persons.get(integer(p, "codigoPersona"));
                return person == null ? "-1|Persona inexistente" : "0|" + person.estado;
            }
            case "ActualizarIdPushPersona": {
                Person person = persons.get(integer(p, "codigoPersona"));
                if (person == null) return "-1|Persona inexistente";
                String idPush = p.get("idPush");
                if (idPush == null || idPush.isEmpty()) return BAD_PARAMS;
                person.idPush = idPush;
                return "0|Id push actualizado";
            }
            case "GestionarRegistracionAlSistemaMobile": return register(p);
            case "AsociarTarjetaFisicaAPersona": return associateCard(p);
            case "GestionarTransaccionConTarjetaVirtual": return startTransaction(p);
            case "RecuperarEstadoTransaccionConTarjetaVirtual": {
                Transaction t = transactions.get(integer(p, "codigoTransaccion"));
                if (t == null) return "-1|Transacci\u00f3n inexistente";
                return t.estado + "|" + stateName(t.estado);
            }
            case "GestionarTransferenciaATarjetaVirtual": return transfer(p);
            case "GestionarCargasTarjetasFisica": return loadCard(p);
            case "GestionarPagoBoleto": return payTicket(p);
            default: throw new IllegalArgumentException(method);
        }
    }

    private String register(Map<String, String> p) {
        int tipoDoc = integer(p, "codigoTipoDocumento");
        String documento = p.get("numeroDocumento").trim();
        String email = p.get("email").trim();
        String uid = p.get("UID");
        long imei = Long.parseLong(p.get("IMEI").trim());
        String codigoArea = p.get("codigoArea").trim(), telefono = p.get("numeroSmartphone").trim();
        Person byDoc = null, byEmail = null;
        for (Person o : persons.values()) {
            if (o.tipoDoc == tipoDoc && o.documento.equals(documento)) byDoc = o;
            if (o.email.equalsIgnoreCase(email)) byEmail = o;
        }
        if (byDoc != null && byDoc == byEmail) {
            if (p.get("idPush") != null && !p.get("idPush").isEmpty()) byDoc.idPush = p.get("idPush");
            return "1|" + byDoc.estado + "|" + byDoc.codigo;
        }
        if (byDoc != null) return "-1|El documento est\u00e1 registrado con otro email";
        if (byEmail != null) return "-2|El email est\u00e1 registrado con otro documento";
        if (uid != null && persons.values().stream().anyMatch(o -> uid.equals(o.uid)))
            return "-3|La cuenta ya est\u00e1 en uso";
        if (persons.values().stream().anyMatch(o -> (o.codigoArea + o.telefono).equals(codigoArea + telefono)))
            return "-4|El tel\u00e9fono ya est\u00e1 registrado";
        if (imei != 0 && persons.values().stream().anyMatch(o -> o.imei == imei))
            return "-5|El IMEI ya est\u00e1 registrado";
        String[] fotos = {p.get("rutaFotoFrenteDoc"), p.get("rutaFotoDorsoDoc"), p.get("rutaFotoCara")};
        File ftpRoot = new File(System.getProperty("collector.ftp.root", "stubs/collector/ftp"));
        for (String foto : fotos) {
            if (foto == null || foto.isEmpty() || !new File(ftpRoot, foto.replaceFirst("^/+", "")).isFile())
                return "-8|Fotos faltantes";
        }
        Person n = new Person();
        n.codigo = persons.keySet().stream().mapToInt(Integer::intValue).max().orElse(100) + 1;
        n.estado = 1;
        n.apellido = p.get("apellidoPersona").trim();
        n.nombre = p.get("nombrePersona").trim();
        n.sexo = integer(p, "codigoSexo");
        n.tipoDoc = tipoDoc;
        n.documento = documento;
        n.fechaNacimiento = p.get("fechaNacimiento").trim();
        n.email = email;
        n.codigoArea = codigoArea;
        n.telefono = telefono;
        n.direccion = p.get("direccion").trim();
        n.imei = imei;
        n.uid = uid;
        n.idPush = p.get("idPush");
        n.fotos = fotos;
        String vencimiento = DAY.format(LocalDate.now(zone).plusYears(num(config.get("aniosVencimientoTarjetaVirtual")).longValue()));
        for (Object code : (List<?>) config.get("tiposTarjetaAlRegistrar")) {
            FareCounters f = new FareCounters();
            f.codigoTipoTarjeta = num(code).intValue();
            f.vencimiento = vencimiento;
            n.tipos.add(f);
        }
        persons.put(n.codigo, n);
        if (uid != null && !uid.isEmpty()) accounts.putIfAbsent(email.toLowerCase(), uid);
        return "0|" + n.codigo;
    }

    private String associateCard(Map<String, String> p) {
        Person person = persons.get(integer(p, "codigoPersona"));
        if (person == null) return "-8|Persona inexistente";
        String numero = p.get("numeroTarjetaExterno").trim();
        if (!validCard(numero)) return "-7|N\u00famero de tarjeta incorrecto";
        Card card = cards.get(numero);
        if (card == null) return "-10|Tarjeta inexistente";
        if (!card.activa) return "-6|Tarjeta inactiva";
        if (card.owner == person.codigo) return "1|La tarjeta ya est\u00e1 asociada a su cuenta";
        if (card.owner != 0) return "-1|La tarjeta pertenece a otra persona";
        for (Card other : cards.values()) if (other.owner == person.codigo) other.owner = 0;
        card.owner = person.codigo;
        return "0|Tarjeta asociada";
    }

    private String startTransaction(Map<String, String> p) {
        int concepto = integer(p, "codigoConcepto");
        if (concepto != 1 && concepto != 4) return "-11|Concepto no admitido";
        BigDecimal importe = money(p.get("importe"));
        Person person = persons.get(integer(p, "codigoPersona"));
        if (person == null) return "-1|Persona inexistente";
        if (person.estado != 2) return "-3|Usuario inactivo";
        Device device = devices.get(integer(p, "codigoDispositivo"));
        if (device == null) return "-2|Dispositivo inexistente";
        if (!device.activo) return "-4|Dispositivo inactivo";
        if (!device.entity.activa) return "-7|Entidad inactiva";
        if (importe.signum() <= 0) return "-10|El importe debe ser mayor a cero";
        if (concepto == 1) {
            if (!device.comportamientos.contains("Recarga")) return "-5|Dispositivo no habilitado para recargas";
            if (device.entity.credito.compareTo(importe) < 0) return "-6|La entidad no tiene cr\u00e9dito";
            if (importe.compareTo(device.entity.limite) > 0) return "-14|Supera el l\u00edmite de recarga de la entidad";
        } else {
            if (!device.comportamientos.contains("Cobro")) return "-13|Dispositivo no habilitado para cobros";
            if (person.saldo.compareTo(importe) < 0) return "-12|Saldo insuficiente";
        }
        Transaction t = transaction(person.codigo, device.codigo, concepto, importe, 2);
        t.movements.add(movement(person.codigo, concepto, 2, concepto == 1 ? importe : importe.negate(), device.entity.identificador, null));
        return "0|" + t.id;
    }

    private String transfer(Map<String, String> p) {
        Person from = persons.get(integer(p, "codigoPersonaEmisor"));
        Person to = persons.get(integer(p, "codigoPersonaReceptor"));
        BigDecimal importe = money(p.get("importe"));
        if (from == null || to == null) return "-1|Persona inexistente";
        if (from == to) return "-2|Emisor y receptor son la misma persona";
        if (importe.signum() <= 0) return "-4|El importe debe ser mayor a cero";
        if (from.estado != 2 || to.estado != 2) return "-5|Usuario inactivo";
        if (from.saldo.compareTo(importe) < 0) return "-3|Saldo insuficiente";
        from.saldo = from.saldo.subtract(importe);
        to.saldo = to.saldo.add(importe);
        Transaction t = transaction(from.codigo, 0, 2, importe, 0);
        t.movements.add(movement(from.codigo, 2, 0, importe.negate(), to.nombre + " " + to.apellido, null));
        t.movements.add(movement(to.codigo, 2, 0, importe, from.nombre + " " + from.apellido, null));
        push(to, "1001", t.id + "|2");
        return "0|" + t.id;
    }

    private String loadCard(Map<String, String> p) {
        Person from = persons.get(integer(p, "codigoPersonaEmisor"));
        String numero = p.get("numeroTarjetaExterno").trim();
        BigDecimal importe = money(p.get("importe"));
        if (from == null) return "-1|Persona inexistente";
        if (importe.signum() <= 0) return "-4|El importe debe ser mayor a cero";
        if (from.estado != 2) return "-5|Usuario inactivo";
        if (!validCard(numero)) return "-7|N\u00famero de tarjeta incorrecto";
        Card card = cards.get(numero);
        if (card == null) return "-10|Tarjeta inexistente";
        if (!card.activa) return "-6|Tarjeta inactiva";
        if (from.saldo.compareTo(importe) < 0) return "-3|Saldo insuficiente";
        from.saldo = from.saldo.subtract(importe);
        card.saldo = card.saldo.add(importe);
        Transaction t = transaction(from.codigo, 0, 5, importe, 0);
        t.movements.add(movement(from.codigo, 5, 0, importe.negate(), numero, null));
        return "0|" + t.id;
    }

    private String payTicket(Map<String, String> p) {
        Person person = persons.get(integer(p, "codigoPersona"));
        if (person == null || person.estado != 2) return "-1|Usuario inexistente o inactivo";
        Device device = devices.get(integer(p, "codigoDispositivo"));
        if (device == null || !device.activo || !device.entity.activa) return "-2|Dispositivo desactivado";
        if (device.entity.codigo != integer(p, "codigoEntidadSMP")) return "-8|El dispositivo no pertenece a la entidad";
        int tipo = integer(p, "codigoTipoTarjeta");
        FareCounters counters = null;
        for (FareCounters f : person.tipos) if (f.codigoTipoTarjeta == tipo) counters = f;
        Map<String, Object> fare = fareType(tipo);
        if (counters == null || fare == null) return "-8|Tipo de tarjeta no habilitado";
        BigDecimal importe = money(p.get("importe"));
        if (importe.signum() < 0) return BAD_PARAMS;
        // the balance may go below zero by the fare type's allowance (or the plus trip's, if larger)
        BigDecimal allowance = money(fare.get("saldoNegativo").toString());
        for (Object o : (List<?>) fares.get("TAR_TiposTarjetas")) {
            Map<?, ?> t = (Map<?, ?>) o;
            if (Boolean.parseBoolean(String.valueOf(t.get("usaEnBoletoPlus"))))
                allowance = allowance.max(money(t.get("saldoNegativo").toString()));
        }
        if (person.saldo.subtract(importe).compareTo(allowance.negate()) < 0) return "-1|Saldo insuficiente";
        LocalDateTime gps = LocalDateTime.parse(p.get("fechaHoraGPS").trim());
        int empresa = integer(p, "codigoEmpresa");
        int bandera = integer(p, "codigoBanderaUltimoViaje");
        counters.cantidadDia = integer(p, "cantidadCancelacionesDia");
        counters.montoAcumulable = money(p.get("montoCancelacionesMes"));
        counters.empresa = empresa;
        counters.bandera = bandera;
        counters.transbordos = integer(p, "cantTransbordosDia");
        counters.ultimaUtc = DAY_TIME.format(gps.atZone(zone).withZoneSameInstant(ZoneOffset.UTC));
        person.saldo = person.saldo.subtract(importe);
        int numero = nextTicket++;
        Map<String, String> ticket = new LinkedHashMap<>();
        ticket.put("numeroBoleto", String.valueOf(numero));
        ticket.put("codigoPersona", String.valueOf(person.codigo));
        ticket.put("codigoEntidad", String.valueOf(device.entity.codigo));
        ticket.put("codigoDispositivo", String.valueOf(device.codigo));
        ticket.put("codigoTipoTarjeta", String.valueOf(tipo));
        ticket.put("importe", plain(importe));
        ticket.put("saldo", plain(person.saldo));
        ticket.put("saldoInformado", p.get("saldo"));
        ticket.put("fechaHoraGPS", p.get("fechaHoraGPS"));
        ticket.put("fechaHoraUTC", counters.ultimaUtc);
        for (String k : new String[]{"codigoEmpresa", "codigoLineaGenerada", "codigoBanderaGenerada", "codigoChofer",
                "codigoEquipo", "codigoHorarioGenerado", "codigoMediaVueltaGeneradoTeorica", "codigoServicioGenerado",
                "codigoVehiculo", "latitud", "longitud", "cantidadCancelacionesDia", "montoCancelacionesMes",
                "codigoBanderaUltimoViaje", "cantTransbordosDia"}) ticket.put(k, p.get(k));
        tickets.add(ticket);
        movements.add(movement(person.codigo, 3, 0, importe.negate(), device.entity.identificador, gps));
        return "0|" + numero;
    }

    private Soap.El userData(String name, Map<String, String> p) {
        Soap.El r = new Soap.El(name, null);
        Person person = persons.get(integer(p, "codigoPersona"));
        if (person == null) return r.add("Apellido", "-1|Persona inexistente");
        String card = linkedCard(person.codigo);
        r.add("Apellido", person.apellido).add("Nombre", person.nombre)
                .add("TipoDocumento", docTypeName(person.tipoDoc)).add("NumeroDocumento", person.documento)
                .add("NumeroTelefono", person.codigoArea + person.telefono).add("Email", person.email)
                .add("NumeroTarjetaExterno", card == null ? "0" : card).add("Direccion", person.direccion)
                .add("FechaNacimiento", birthDate(person.fechaNacimiento));
        Soap.El list = new Soap.El("Tarjetas", null);
        for (FareCounters f : person.tipos) {
            list.add(new Soap.El("TipoTarjetaPersona", null)
                    .add("CodigoTipoTarjeta", f.codigoTipoTarjeta)
                    .add("CantidadCancelacionPorDia", f.cantidadDia)
                    .add("MontoCancelacionAcumulable", plain(f.montoAcumulable))
                    .add("CodigoEmpresaUltimoViaje", f.empresa)
                    .add("CodigoBanderaUltimoViaje", f.bandera)
                    .add("CantidadTransbordosDia", f.transbordos)
                    .add("FechaVencimientoTarjetaVirtual", f.vencimiento)
                    .add("UltimaCancelacionTarjetaVirtualUTC", f.ultimaUtc));
        }
        return r.add(list);
    }

    private Soap.El deviceData(String name, Map<String, String> p) {
        Soap.El r = new Soap.El(name, null);
        String mac = p.get("numeroSerieDispositivo");
        Device device = null;
        for (Device d : devices.values()) if (mac != null && d.mac.equalsIgnoreCase(mac.trim())) device = d;
        if (device == null) return r.add("EstadoOperacion", "-1|Dispositivo no registrado");
        Soap.El behaviours = new Soap.El("Comportamientos", null);
        for (Object b : device.comportamientos) behaviours.add("Comportamiento", b);
        String tipo = String.valueOf(device.entity.tipo);
        for (Map<String, Object> t : catalog("TiposEntidad"))
            if (num(t.get("codigoTipoEntidad")).intValue() == device.entity.tipo) tipo = (String) t.get("descripcion");
        return r.add("EstadoOperacion", "0|Operaci\u00f3n exitosa")
                .add("IdentificadorDispositivo", device.identificador)
                .add("IdentificadorEntidad", device.entity.identificador)
                .add(behaviours)
                .add("TipoEntidad", tipo)
                .add("Propietario", device.entity.propietario);
    }

    private Soap.El movementList(String name, Map<String, String> p) {
        Person person = persons.get(integer(p, "codigoPersona"));
        if (person == null) return movementError(name, "-1|Persona inexistente");
        LocalDate from = LocalDate.parse(p.get("fechaDesde").trim().substring(0, 10));
        LocalDate to = LocalDate.parse(p.get("fechaHasta").trim().substring(0, 10));
        List<String> concepts = codes(p.get("listaCodigosConceptos")), states = codes(p.get("listaCodigosEstados"));
        Soap.El r = new Soap.El(name, null);
        for (Movement m : allMovements()) {
            LocalDate day = LocalDate.parse(m.fecha, DAY);
            if (m.persona != person.codigo || day.isBefore(from) || day.isAfter(to)) continue;
            if (!concepts.isEmpty() && !concepts.contains(String.valueOf(m.concepto))) continue;
            if (!states.isEmpty() && !states.contains(String.valueOf(m.estado))) continue;
            r.add(new Soap.El("Movimiento", null)
                    .add("Estado", m.estado + "|" + stateName(m.estado))
                    .add("IdEntidad", m.idEntidad)
                    .add("FechaTransaccion", m.fecha)
                    .add("HoraTransaccion", m.hora)
                    .add("Importe", plain(m.importe))
                    .add("CodigoConcepto", m.concepto));
        }
        return r.children.isEmpty() ? movementError(name, "-1|Sin movimientos") : r;
    }

    private static Soap.El movementError(String name, String estado) {
        return new Soap.El(name, null).add(new Soap.El("Movimiento", null).add("Estado", estado));
    }

    private Soap.El logException(String name, Map<String, String> p) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("codigoExcepcion", String.valueOf(exceptions.size() + 1));
        entry.put("fecha", DAY_TIME.format(ZonedDateTime.now(zone)));
        for (String k : new String[]{"error", "origen", "metodoGeneral", "metodoEspecifico", "tipo", "parametros",
                "detalle", "innerException"}) entry.put(k, p.getOrDefault(k, ""));
        exceptions.add(entry);
        return new Soap.El(name, null).add("CodigoEstado", "0").add("CodigoExcepcion", entry.get("codigoExcepcion"))
                .add("Mensaje", "Excepci\u00f3n registrada");
    }

    // ------------------------------------------------------------------ operator

    /** Approves (2), rejects (3) or deactivates (4) a registration; null when done, else the reason. */
    synchronized String setRegistration(int codigoPersona, int estado) {
        Person person = persons.get(codigoPersona);
        if (person == null) return "persona inexistente";
        if (estado < 2 || estado > 4) return "estado debe ser 2, 3 o 4";
        person.estado = estado;
        push(person, "1000", codigoPersona + "|" + estado);
        return null;
    }

    /** Settles a pending top-up or taxi payment; null when done, else the reason. */
    synchronized String settle(int codigoTransaccion, boolean aprobada) {
        Transaction t = transactions.get(codigoTransaccion);
        if (t == null) return "transacci\u00f3n inexistente";
        if (t.estado != 2) return "la transacci\u00f3n no est\u00e1 pendiente";
        Person person = persons.get(t.persona);
        Entity entity = devices.get(t.dispositivo).entity;
        if (aprobada) {
            if (t.concepto == 1) {
                person.saldo = person.saldo.add(t.importe);
                entity.credito = entity.credito.subtract(t.importe);
            } else {
                person.saldo = person.saldo.subtract(t.importe);
                entity.cobrado = entity.cobrado.add(t.importe);
            }
        }
        t.estado = aprobada ? 0 : 1;
        for (Movement m : t.movements) m.estado = t.estado;
        push(person, aprobada ? "2001" : "2002", t.id + "|" + t.concepto);
        return null;
    }

    synchronized List<Map<String, String>> takePushes(String token) {
        List<Map<String, String>> queued = pushes.remove(token);
        return queued == null ? new ArrayList<>() : queued;
    }

    /** The uid of a Google account; an unknown email gets a new uid, kept from then on. */
    synchronized String signIn(String email) {
        return accounts.computeIfAbsent(email.trim().toLowerCase(),
                e -> "uid-" + UUID.nameUUIDFromBytes(e.getBytes()).toString().replace("-", "").substring(0, 20));
    }

    /** Changes one column of a fare type (e.g. "precioBoleto", "20.00"), rebuilds tarjetaDB.db and bumps VersionDB. */
    @SuppressWarnings("unchecked")
    synchronized void setFare(int codigoTipoTarjeta, String column, String value) {
        Map<String, Object> fare = fareType(codigoTipoTarjeta);
        if (fare == null || !fare.containsKey(column)) throw new IllegalArgumentException(codigoTipoTarjeta + "/" + column);
        fare.put(column, value);
        versionDb++;
        db = null;
    }

    synchronized byte[] tarjetaDb() throws Exception {
        if (db == null) db = TarjetaDbBuilder.build(fares, catalog("TiposDocumento"), zone);
        return Files.readAllBytes(db);
    }

    // ------------------------------------------------------------------ Firebase tree

    /** The tree under virtualcard/, computed from the state. */
    synchronized Map<String, Object> tree() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("VersionDB", versionDb);
        String[][] lists = {{"Conceptos", "codigoConcepto"}, {"Estados", "codigoEstado"}, {"TiposEntidad", "codigoTipoEntidad"}};
        for (String[] l : lists) {
            Map<String, Object> node = new LinkedHashMap<>();
            for (Map<String, Object> item : catalog(l[0])) node.put(item.get(l[1]).toString(), item);
            root.put(l[0], node);
        }
        Map<String, Object> docTypes = new LinkedHashMap<>();
        for (Map<String, Object> item : catalog("TiposDocumento")) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("Abreviatura", item.get("Abreviatura"));
            v.put("descripcion", item.get("descripcion"));
            docTypes.put(item.get("codigoTipoDocumento").toString(), v);
        }
        root.put("TiposDocumento", docTypes);
        Map<String, Object> people = new LinkedHashMap<>();
        for (Person p : persons.values()) {
            if (p.estado != 2 || p.uid == null) continue;
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("codigoPersona", (long) p.codigo);
            v.put("nombre", p.nombre);
            v.put("textoUno", p.apellido);
            v.put("tipoYNumeroDocumento", p.tipoDoc + p.documento);
            Map<String, Object> owned = new LinkedHashMap<>();
            for (Card c : cards.values()) {
                if (c.owner == p.codigo) owned.put(c.numero, Map.of("numeroExternoTarjeta", c.numero));
            }
            if (!owned.isEmpty()) v.put("TarjetasFisica", owned);
            people.put(p.uid, v);
        }
        root.put("Personas", people);
        Map<String, Object> ents = new LinkedHashMap<>();
        Map<String, Object> busStates = new LinkedHashMap<>();
        for (Entity e : entities.values()) {
            Map<String, Object> v = new LinkedHashMap<>();
            Map<String, Object> devs = new LinkedHashMap<>();
            for (Device d : e.devices) {
                Map<String, Object> dv = new LinkedHashMap<>();
                dv.put("numeroSerie", d.mac);
                dv.put("identificador", d.identificador);
                dv.put("codigoDispositivo", (long) d.codigo);
                devs.put(d.mac, dv);
                if (d.bus != null) {
                    busStates.put(d.mac, busState(d));
                    busStates.put(String.valueOf(d.codigo), busState(d));
                }
            }
            v.put("Dispositivos", devs); // first key: the app takes the first child as the device map
            v.put("codigoEntidad", (long) e.codigo);
            v.put("codigoTipoEntidad", (long) e.tipo);
            v.put("identificador", e.identificador);
            v.put("direccion", e.direccion);
            v.put("latitud", e.latitud);
            v.put("longitud", e.longitud);
            ents.put(String.valueOf(e.codigo), v);
        }
        root.put("Entidades", ents);
        root.put("EstadosActualesNuevoEsquema", busStates);
        return root;
    }

    /** The 22-field bus state; GPS time is "now" in the service's time zone. */
    private String busState(Device d) {
        Map<String, Object> b = d.bus;
        ZonedDateTime now = ZonedDateTime.now(zone);
        Object[] fields = {d.codigo, d.entity.codigo, b.get("codigoEmpresa"), b.get("codigoChofer"), b.get("codigoVehiculo"),
                b.get("codigoEquipo"), b.get("codigoLineaGenerada"), b.get("codigoHorarioGenerado"),
                b.get("codigoServicioGenerado"), b.get("codigoBanderaGenerada"), b.get("codigoMediaVueltaGeneradaTeorica"),
                b.get("abreviaturaBandera"), b.get("abreviaturaLinea"), b.get("abreviaturaServicio"),
                b.get("identificadorChofer"), b.get("identificadorVehiculo"), d.identificador,
                DAY_TIME.format(now), DAY_TIME.format(now.withZoneSameInstant(ZoneOffset.UTC)),
                b.get("latitud"), b.get("longitud"), b.get("codigoBandera")};
        StringBuilder s = new StringBuilder();
        for (Object f : fields) s.append(s.length() == 0 ? "" : "|").append(f);
        return s.toString();
    }

    synchronized String namespace() {
        return (String) config.get("namespace");
    }

    @SuppressWarnings("unchecked")
    synchronized Map<String, String> remoteConfig() {
        return (Map<String, String>) config.get("remoteConfig");
    }

    // ------------------------------------------------------------------ helpers

    private Transaction transaction(int persona, int dispositivo, int concepto, BigDecimal importe, int estado) {
        Transaction t = new Transaction();
        t.id = nextTransaction++;
        t.persona = persona;
        t.dispositivo = dispositivo;
        t.concepto = concepto;
        t.importe = importe;
        t.estado = estado;
        transactions.put(t.id, t);
        return t;
    }

    private Movement movement(int persona, int concepto, int estado, BigDecimal importe, String idEntidad, LocalDateTime when) {
        LocalDateTime at = when != null ? when : LocalDateTime.now(zone);
        Movement m = new Movement();
        m.persona = persona;
        m.concepto = concepto;
        m.estado = estado;
        m.importe = importe;
        m.idEntidad = idEntidad;
        m.fecha = DAY.format(at);
        m.hora = TIME.format(at);
        return m;
    }

    private void push(Person person, String comando, String descripcion) {
        if (person.idPush == null || person.idPush.isEmpty()) return;
        Map<String, String> msg = new LinkedHashMap<>();
        msg.put("comando", comando);
        msg.put("descripcion", descripcion);
        pushes.computeIfAbsent(person.idPush, k -> new ArrayList<>()).add(msg);
    }

    /** Every movement (bus trips and those of transactions), oldest first. */
    List<Movement> allMovements() {
        List<Movement> all = new ArrayList<>(movements);
        for (Transaction t : transactions.values()) all.addAll(t.movements);
        all.sort((a, b) -> (LocalDate.parse(a.fecha, DAY) + a.hora).compareTo(LocalDate.parse(b.fecha, DAY) + b.hora));
        return all;
    }

    String linkedCard(int codigoPersona) {
        for (Card c : cards.values()) if (c.owner == codigoPersona) return c.numero;
        return null;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> fareType(int codigo) {
        for (Map<String, Object> t : (List<Map<String, Object>>) fares.get("TAR_TiposTarjetas"))
            if (num(t.get("codigoTipoTarjeta")).intValue() == codigo) return t;
        return null;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> catalog(String name) {
        return (List<Map<String, Object>>) catalogs.get(name);
    }

    private String docTypeName(int code) {
        for (Map<String, Object> t : catalog("TiposDocumento"))
            if (num(t.get("codigoTipoDocumento")).intValue() == code) return (String) t.get("Abreviatura");
        return String.valueOf(code);
    }

    String stateName(int code) {
        for (Map<String, Object> t : catalog("Estados"))
            if (num(t.get("codigoEstado")).intValue() == code) return (String) t.get("descripcion");
        return String.valueOf(code);
    }

    /** 17 digits whose last digit is the last decimal digit of the XOR of the digits at index 8..15. */
    static boolean validCard(String n) {
        if (n == null || !n.matches("\\d{17}")) return false;
        int x = 0;
        for (int k = 8; k <= 15; k++) x ^= n.charAt(k) - '0';
        String check = String.valueOf(x);
        return n.charAt(16) == check.charAt(check.length() - 1);
    }

    /** "yyyy-MM-dd..." as "dd/MM/yyyy"; anything else as given. */
    private static String birthDate(String stored) {
        try {
            return DAY.format(LocalDate.parse(stored.substring(0, 10)));
        } catch (RuntimeException e) {
            return stored;
        }
    }

    private static List<String> codes(String list) {
        List<String> out = new ArrayList<>();
        if (list != null) for (String c : list.split(",")) if (!c.trim().isEmpty()) out.add(c.trim());
        return out;
    }

    private static int integer(Map<String, String> p, String key) {
        return Integer.parseInt(p.get(key).trim());
    }

    static BigDecimal money(String s) {
        return new BigDecimal(s.trim());
    }

    static String plain(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static Number num(Object o) {
        return o instanceof Number ? (Number) o : Double.valueOf(o.toString());
    }
}
