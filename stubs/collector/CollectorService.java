// Stands in for the collection company's back end, which does not exist here: its SOAP web service
// (swtarjetas/swpersonas/swseguridad .asmx), its Firebase back end (Realtime Database tree under
// virtualcard/, Storage with tarjetaDB.db, Remote Config, Google sign-in accounts, push queue) and
// its operator console (approving registrations and pending transactions). One HTTP server on
// 127.0.0.1:18080; the Firebase and ksoap stand-ins inside the app talk to it. Its FTP server for the
// registration photos (FtpStandIn, 127.0.0.1:21) starts with it.
package collector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The collector service. Starting data comes from the readable file stubs/collector/data.json
 * (relative to the working directory; -Dcollector.data=... overrides), registration photos are
 * looked up under -Dcollector.ftp.root (default stubs/collector/ftp), the home of the FTP stand-in
 * ({@link FtpStandIn}, 127.0.0.1:21) that starts with the HTTP server; reset() empties it.
 *
 * <p>Java API for tests (same JVM; every value is plain text, decimals with '.'):
 * <ul>
 * <li>{@link #startShared()}, {@link #reset()}, {@link #stop()}, {@link #baseUrl()}</li>
 * <li>{@link #takePushes(String)}: queued push data messages ({comando, descripcion}) for a token, removed</li>
 * <li>{@link #saldo(int)}, {@link #setSaldo(int, String)}: a person's balance</li>
 * <li>{@link #persona(int)}, {@link #personas()}: person data (codigoPersona, estado, apellido, nombre,
 *     codigoTipoDocumento, numeroDocumento, email, uid, idPush, imei, codigoArea, numeroSmartphone,
 *     direccion, fechaNacimiento, saldo, tarjeta, fotos)</li>
 * <li>{@link #tipoTarjetaPersona(int, int)}: a person's counters for a fare type</li>
 * <li>{@link #transacciones()}, {@link #boletos()}, {@link #movimientos(int)}, {@link #excepciones()}</li>
 * <li>{@link #tarjetaFisica(String)}, {@link #entidad(int)}</li>
 * <li>{@link #cambiarEstadoRegistracion(int, int)}, {@link #resolverTransaccion(int, boolean)}: the operator actions</li>
 * <li>{@link #setTipoTarjeta(int, String, String)}, {@link #versionDB()}: change a fare (bumps VersionDB)</li>
 * <li>{@link #ftpFiles()}: the files uploaded to the FTP stand-in</li>
 * </ul>
 */
public final class CollectorService {

    public static final int PORT = 18080;
    private static final String SHARED_KEY = "collector.shared.instance";
    private static CollectorService shared;

    private final State state;
    private final HttpServer server;
    private FtpStandIn ftp;
    /** The instance that owns the port when it was started from another class loader (e.g. another Robolectric sandbox). */
    private final Object peer;

    private CollectorService(int port) throws IOException {
        state = new State();
        peer = null;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "collector-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        try {
            ftp = new FtpStandIn(FtpStandIn.PORT);
        } catch (BindException e) {
            System.err.println("FTP port " + FtpStandIn.PORT + " is taken; the program there answers");
        }
    }

    private CollectorService(Object peer) {
        this.state = null;
        this.server = null;
        this.peer = peer;
    }

    /** Starts the service on 127.0.0.1:18080 once; later calls return the running one. */
    public static synchronized CollectorService startShared() {
        if (shared != null) return shared;
        try {
            shared = new CollectorService(PORT);
            System.getProperties().put(SHARED_KEY, shared);
        } catch (BindException e) {
            Object other = System.getProperties().get(SHARED_KEY);
            if (other == null) throw new IllegalStateException("127.0.0.1:" + PORT + " is taken by another program", e);
            shared = new CollectorService(other);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        CollectorService service = startShared();
        System.out.println("collector service listening on " + service.baseUrl());
        Thread.currentThread().join();
    }

    /** Reloads the starting state from the data file. */
    public void reset() {
        if (peer != null) { delegate("reset"); return; }
        String path = System.getProperty("collector.data", "stubs/collector/data.json");
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            state.load(data);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        synchronized (state) {
            FtpStandIn.clear((String) state.config.get("codigoEnteRecaudador"));
        }
    }

    public void stop() {
        if (peer != null) { delegate("stop"); return; }
        server.stop(0);
        if (ftp != null) ftp.stop();
        synchronized (CollectorService.class) {
            System.getProperties().remove(SHARED_KEY);
            if (shared == this) shared = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    // ------------------------------------------------------------------ test API

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> takePushes(String token) {
        if (peer != null) return (List<Map<String, String>>) delegate("takePushes", token);
        return state.takePushes(token);
    }

    public String saldo(int codigoPersona) {
        if (peer != null) return (String) delegate("saldo", codigoPersona);
        synchronized (state) {
            State.Person p = state.persons.get(codigoPersona);
            return p == null ? null : State.plain(p.saldo);
        }
    }

    public void setSaldo(int codigoPersona, String saldo) {
        if (peer != null) { delegate("setSaldo", codigoPersona, saldo); return; }
        synchronized (state) {
            state.persons.get(codigoPersona).saldo = State.money(saldo);
        }
    }

    /** A person's data, or null when the code is unknown. */
    @SuppressWarnings("unchecked")
    public Map<String, String> persona(int codigoPersona) {
        if (peer != null) return (Map<String, String>) delegate("persona", codigoPersona);
        synchronized (state) {
            State.Person p = state.persons.get(codigoPersona);
            return p == null ? null : person(p);
        }
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> personas() {
        if (peer != null) return (List<Map<String, String>>) delegate("personas");
        synchronized (state) {
            List<Map<String, String>> out = new ArrayList<>();
            for (State.Person p : state.persons.values()) out.add(person(p));
            return out;
        }
    }

    /** Counters of a person's fare type, as RecuperarDatosUsuario returns them; null when absent. */
    @SuppressWarnings("unchecked")
    public Map<String, String> tipoTarjetaPersona(int codigoPersona, int codigoTipoTarjeta) {
        if (peer != null) return (Map<String, String>) delegate("tipoTarjetaPersona", codigoPersona, codigoTipoTarjeta);
        synchronized (state) {
            State.Person p = state.persons.get(codigoPersona);
            if (p == null) return null;
            for (State.FareCounters f : p.tipos) {
                if (f.codigoTipoTarjeta != codigoTipoTarjeta) continue;
                return map("CodigoTipoTarjeta", f.codigoTipoTarjeta, "CantidadCancelacionPorDia", f.cantidadDia,
                        "MontoCancelacionAcumulable", State.plain(f.montoAcumulable), "CodigoEmpresaUltimoViaje", f.empresa,
                        "CodigoBanderaUltimoViaje", f.bandera, "CantidadTransbordosDia", f.transbordos,
                        "FechaVencimientoTarjetaVirtual", f.vencimiento, "UltimaCancelacionTarjetaVirtualUTC", f.ultimaUtc);
            }
            return null;
        }
    }

    /** Every transaction: codigoTransaccion, codigoPersona, codigoDispositivo (0 for transfers), concepto, importe, estado (0/1/2). */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> transacciones() {
        if (peer != null) return (List<Map<String, String>>) delegate("transacciones");
        synchronized (state) {
            List<Map<String, String>> out = new ArrayList<>();
            for (State.Transaction t : state.transactions.values()) {
                out.add(map("codigoTransaccion", t.id, "codigoPersona", t.persona, "codigoDispositivo", t.dispositivo,
                        "concepto", t.concepto, "importe", State.plain(t.importe), "estado", t.estado));
            }
            return out;
        }
    }

    /** Bus tickets, in order: numeroBoleto, codigoPersona, codigoEntidad, codigoDispositivo, codigoTipoTarjeta, importe, saldo, the request's fields. */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> boletos() {
        if (peer != null) return (List<Map<String, String>>) delegate("boletos");
        synchronized (state) {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> t : state.tickets) out.add(new LinkedHashMap<>(t));
            return out;
        }
    }

    /** A person's movements, oldest first: concepto, estado, importe (negative = debit), idEntidad, fecha, hora. */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> movimientos(int codigoPersona) {
        if (peer != null) return (List<Map<String, String>>) delegate("movimientos", codigoPersona);
        synchronized (state) {
            List<Map<String, String>> out = new ArrayList<>();
            for (State.Movement m : state.allMovements()) {
                if (m.persona != codigoPersona) continue;
                out.add(map("concepto", m.concepto, "estado", m.estado, "importe", State.plain(m.importe),
                        "idEntidad", m.idEntidad, "fecha", m.fecha, "hora", m.hora));
            }
            return out;
        }
    }

    /** The exception log (GestionDeExcepciones): codigoExcepcion, fecha, error, origen, metodoGeneral, metodoEspecifico, tipo, parametros, detalle, innerException. */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> excepciones() {
        if (peer != null) return (List<Map<String, String>>) delegate("excepciones");
        synchronized (state) {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> e : state.exceptions) out.add(new LinkedHashMap<>(e));
            return out;
        }
    }

    /** A physical card: numero, codigoPersona (0 = none), activa, saldo; null when unknown. */
    @SuppressWarnings("unchecked")
    public Map<String, String> tarjetaFisica(String numero) {
        if (peer != null) return (Map<String, String>) delegate("tarjetaFisica", numero);
        synchronized (state) {
            State.Card c = state.cards.get(numero);
            return c == null ? null : map("numero", c.numero, "codigoPersona", c.owner, "activa", c.activa, "saldo", State.plain(c.saldo));
        }
    }

    /** An entity: codigoEntidad, activa, creditoRecarga, limiteRecarga, cobrado (taxi payments received); null when unknown. */
    @SuppressWarnings("unchecked")
    public Map<String, String> entidad(int codigoEntidad) {
        if (peer != null) return (Map<String, String>) delegate("entidad", codigoEntidad);
        synchronized (state) {
            State.Entity e = state.entities.get(codigoEntidad);
            return e == null ? null : map("codigoEntidad", e.codigo, "activa", e.activa, "creditoRecarga", State.plain(e.credito),
                    "limiteRecarga", State.plain(e.limite), "cobrado", State.plain(e.cobrado));
        }
    }

    /** Operator: approve (2), reject (3) or deactivate (4) a registration, queuing push 1000. Null when done, else the reason. */
    public String cambiarEstadoRegistracion(int codigoPersona, int estado) {
        if (peer != null) return (String) delegate("cambiarEstadoRegistracion", codigoPersona, estado);
        return state.setRegistration(codigoPersona, estado);
    }

    /** Operator: settle a pending top-up/taxi payment, queuing push 2001/2002. Null when done, else the reason. */
    public String resolverTransaccion(int codigoTransaccion, boolean aprobada) {
        if (peer != null) return (String) delegate("resolverTransaccion", codigoTransaccion, aprobada);
        return state.settle(codigoTransaccion, aprobada);
    }

    /** Changes a TAR_TiposTarjetas column of a fare type (e.g. 1, "precioBoleto", "25.00"); rebuilds tarjetaDB.db and bumps VersionDB. reset() undoes it. */
    public void setTipoTarjeta(int codigoTipoTarjeta, String columna, String valor) {
        if (peer != null) { delegate("setTipoTarjeta", codigoTipoTarjeta, columna, valor); return; }
        state.setFare(codigoTipoTarjeta, columna, valor);
    }

    public long versionDB() {
        if (peer != null) return (Long) delegate("versionDB");
        synchronized (state) {
            return state.versionDb;
        }
    }

    /** Paths (with '/') under the FTP folder of the files uploaded since the last reset, sorted. */
    @SuppressWarnings("unchecked")
    public List<String> ftpFiles() {
        if (peer != null) return (List<String>) delegate("ftpFiles");
        java.nio.file.Path root = FtpStandIn.root().toPath();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root)) {
            List<String> out = new ArrayList<>();
            files.filter(Files::isRegularFile).sorted().forEach(f -> out.add(root.relativize(f).toString().replace('\\', '/')));
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, String> person(State.Person p) {
        return map("codigoPersona", p.codigo, "estado", p.estado, "apellido", p.apellido, "nombre", p.nombre,
                "codigoTipoDocumento", p.tipoDoc, "numeroDocumento", p.documento, "email", p.email, "uid", p.uid,
                "idPush", p.idPush, "imei", p.imei, "codigoArea", p.codigoArea, "numeroSmartphone", p.telefono,
                "direccion", p.direccion, "fechaNacimiento", p.fechaNacimiento, "saldo", State.plain(p.saldo),
                "tarjeta", state.linkedCard(p.codigo), "fotos", String.join(",", p.fotos));
    }

    private static Map<String, String> map(Object... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1] == null ? null : String.valueOf(kv[k + 1]));
        return m;
    }

    private Object delegate(String name, Object... args) {
        try {
            for (Method m : peer.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(peer, args);
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException("collector service call " + name + " failed", e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.endsWith(".asmx") && "POST".equals(ex.getRequestMethod())) {
                soap(ex, path.substring(1, path.length() - 5));
            } else if (path.startsWith("/firebase/") || path.equals("/firebase")) {
                json(ex, 200, firebase(path.substring("/firebase".length()), q));
            } else if (path.startsWith("/storage/")) {
                String name = URLDecoder.decode(path.substring("/storage/".length()), StandardCharsets.UTF_8);
                if (name.equals("tarjetaDB.db")) send(ex, 200, "application/octet-stream", state.tarjetaDb());
                else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/remoteconfig")) {
                json(ex, 200, state.remoteConfig());
            } else if (path.equals("/auth/signin")) {
                String email = q.get("email");
                if (email == null || email.isBlank()) json(ex, 400, Map.of("error", "email requerido"));
                else json(ex, 200, Map.of("uid", state.signIn(email), "email", email.trim()));
            } else if (path.equals("/operator/registration")) {
                operator(ex, state.setRegistration(Integer.parseInt(q.get("codigoPersona")), Integer.parseInt(q.get("estado"))));
            } else if (path.equals("/operator/transaction")) {
                operator(ex, state.settle(Integer.parseInt(q.get("codigoTransaccion")), Boolean.parseBoolean(q.get("aprobada"))));
            } else if (path.equals("/push/take")) {
                String token = q.get("token");
                json(ex, 200, token == null ? new ArrayList<>() : state.takePushes(token));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException | NullPointerException e) {
            json(ex, 400, Map.of("error", "par\u00e1metros inv\u00e1lidos"));
        } catch (Exception | Error e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void soap(HttpExchange ex, String service) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        Soap.Call call;
        try {
            call = Soap.parse(body);
        } catch (Exception e) {
            xml(ex, 500, Soap.fault("Solicitud SOAP ilegible: " + e.getMessage()));
            return;
        }
        String namespace = state.namespace();
        if (!service.equals(State.SERVICE.get(call.method)) || !namespace.equals(call.namespace)) {
            xml(ex, 500, Soap.fault("El servicio " + service + " no reconoce " + call.namespace + call.method));
            return;
        }
        xml(ex, 200, Soap.reply(call.method, namespace, state.call(call.method, call.params)));
    }

    /**
     * Only orderBy combined with equalTo is honoured here; limitToFirst, startAt and the other
     * filters are ignored, and equalTo without orderBy returns the whole node. The Firebase
     * Realtime Database REST API instead answers 400 when filter parameters come without orderBy.
     */
    private Object firebase(String rawPath, Map<String, String> q) {
        if (rawPath.endsWith(".json")) rawPath = rawPath.substring(0, rawPath.length() - 5);
        Object node = Map.of("virtualcard", state.tree());
        for (String seg : rawPath.split("/")) {
            if (seg.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(URLDecoder.decode(seg, StandardCharsets.UTF_8)) : null;
        }
        // orderBy is always read as a child path, so "$key", "$value" and "$priority" match
        // nothing in this stub, whereas Firebase orders by key, value or priority for them.
        String orderBy = unquote(q.get("orderBy"));
        String equalTo = q.get("equalTo");
        if (orderBy == null || equalTo == null || !(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            Object v = child.getValue();
            for (String seg : orderBy.split("/")) v = v instanceof Map ? ((Map<?, ?>) v).get(seg) : null;
            if (matches(v, equalTo)) out.put(child.getKey().toString(), child.getValue());
        }
        return out;
    }

    /** Firebase equalTo: a quoted value is a string; otherwise numbers compare numerically when both sides are numeric. */
    private static boolean matches(Object v, String equalTo) {
        if (v == null || v instanceof Map) return false;
        boolean quoted = equalTo.length() >= 2 && equalTo.startsWith("\"") && equalTo.endsWith("\"");
        String want = quoted ? equalTo.substring(1, equalTo.length() - 1) : equalTo;
        String have = v.toString();
        // An unquoted number here also matches a child stored as a numeric string ("5" equals 5),
        // and an unquoted true matches the string "true". Firebase keeps numbers, booleans and
        // strings apart, so none of these would match there.
        if (!quoted && numeric(want) && numeric(have)) return new BigDecimal(want).compareTo(new BigDecimal(have)) == 0;
        return have.equals(want);
    }

    private static boolean numeric(String s) {
        return s.matches("-?\\d+(\\.\\d+)?");
    }

    private static String unquote(String s) {
        return s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private void operator(HttpExchange ex, String refusal) throws IOException {
        if (refusal == null) json(ex, 200, Map.of("ok", true));
        else json(ex, refusal.contains("inexistente") ? 404 : refusal.startsWith("estado") ? 400 : 409, Map.of("error", refusal));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void xml(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
