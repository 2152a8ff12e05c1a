// Part of the stand-in for the collection company's back end (SOAP web service, Firebase tree,
// storage, Remote Config, auth accounts, push queue and operator console): builds the fare database
// tarjetaDB.db that its storage serves, from the fare tables of data.json, with sqlite-jdbc.
package collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class TarjetaDbBuilder {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private TarjetaDbBuilder() {
    }

    /**
     * The app's column cipher: AES/CBC/PKCS5Padding, key = IV = ASCII "e675f725e675f725", Base64
     * without line breaks (the app strips them before comparing).
     */
    static String cipher(String plain) {
        try {
            byte[] key = "e675f725e675f725".getBytes(StandardCharsets.US_ASCII);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a new SQLite file with the seven tables the app reads. Transfer-calendar rows cover
     * the days around today (in the service's time zone); holidays given as "dd/MM" repeat over
     * last, this and next year.
     */
    @SuppressWarnings("unchecked")
    static Path build(Map<String, Object> fares, List<Map<String, Object>> docTypes, ZoneId zone) throws Exception {
        Path file = Files.createTempFile("tarjetaDB", ".db");
        file.toFile().deleteOnExit();
        // org.sqlite.JDBC is used directly: DriverManager refuses drivers from another class loader.
        try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties())) {
            db.setAutoCommit(false);
            try (Statement st = db.createStatement()) {
                st.execute("CREATE TABLE TAR_TiposTarjetas (codigoTipoTarjeta TEXT, posicion INTEGER, descripcion TEXT,"
                        + " precioBoleto TEXT, saldoNegativo TEXT, montoMaximoMensual TEXT, activo TEXT,"
                        + " habilitadoFeriado TEXT, usaEnTrasbordo TEXT, sinViajePlus TEXT, usaEnBoletoPlus TEXT)");
                st.execute("CREATE TABLE TAR_DiasUsoTiposTarjeta (codigoTipoTarjeta TEXT, diaSemana INTEGER,"
                        + " horaDesde TEXT, horaHasta TEXT, cantidadUsos TEXT)");
                st.execute("CREATE TABLE TAR_CalendarioTrasbordo (fecha TEXT, comienzoHorarioTrasbordo TEXT,"
                        + " finalizacionHorarioTrasbordo TEXT, minutosTrasbordoMinimo TEXT, minutosTrasbordoMaximo TEXT,"
                        + " porcentajeADescontar TEXT)");
                st.execute("CREATE TABLE TAR_BanderasTrasbordos (codigoEmpresaOrigen INTEGER, codigoBanderaOrigen INTEGER,"
                        + " codigoEmpresaDestino INTEGER, codigoBanderaDestino INTEGER)");
                st.execute("CREATE TABLE TAR_Feriados (fecha TEXT)");
                st.execute("CREATE TABLE TAR_CargasPreseteadas (importe TEXT)");
                st.execute("CREATE TABLE PER_TiposDocumento (codigoTipoDocumento TEXT, abreviatura TEXT, descripcion TEXT)");
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO TAR_TiposTarjetas VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
                for (Map<String, Object> t : (List<Map<String, Object>>) fares.get("TAR_TiposTarjetas")) {
                    ps.setString(1, cipher(text(t.get("codigoTipoTarjeta"))));
                    ps.setLong(2, ((Number) t.get("posicion")).longValue());
                    ps.setString(3, text(t.get("descripcion")));
                    String[] ciphered = {"precioBoleto", "saldoNegativo", "montoMaximoMensual", "activo",
                            "habilitadoFeriado", "usaEnTrasbordo", "sinViajePlus", "usaEnBoletoPlus"};
                    for (int k = 0; k < ciphered.length; k++) ps.setString(4 + k, cipher(text(t.get(ciphered[k]))));
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO TAR_DiasUsoTiposTarjeta VALUES (?,?,?,?,?)")) {
                for (Map<String, Object> d : (List<Map<String, Object>>) fares.get("TAR_DiasUsoTiposTarjeta")) {
                    for (Object day : (List<Object>) d.get("diasSemana")) {
                        ps.setString(1, cipher(text(d.get("codigoTipoTarjeta"))));
                        ps.setLong(2, ((Number) day).longValue());
                        ps.setString(3, text(d.get("horaDesde")));
                        ps.setString(4, text(d.get("horaHasta")));
                        ps.setString(5, cipher(text(d.get("cantidadUsos"))));
                        ps.executeUpdate();
                    }
                }
            }
            LocalDate today = LocalDate.now(zone);
            Map<String, Object> cal = (Map<String, Object>) fares.get("TAR_CalendarioTrasbordo");
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO TAR_CalendarioTrasbordo VALUES (?,?,?,?,?,?)")) {
                long before = ((Number) cal.get("diasAntes")).longValue(), after = ((Number) cal.get("diasDespues")).longValue();
                for (LocalDate d = today.minusDays(before); !d.isAfter(today.plusDays(after)); d = d.plusDays(1)) {
                    ps.setString(1, DAY.format(d));
                    ps.setString(2, text(cal.get("comienzoHorarioTrasbordo")));
                    ps.setString(3, text(cal.get("finalizacionHorarioTrasbordo")));
                    ps.setString(4, cipher(text(cal.get("minutosTrasbordoMinimo"))));
                    ps.setString(5, cipher(text(cal.get("minutosTrasbordoMaximo"))));
                    ps.setString(6, cipher(text(cal.get("porcentajeADescontar"))));
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO TAR_BanderasTrasbordos VALUES (?,?,?,?)")) {
                for (List<Object> row : (List<List<Object>>) fares.get("TAR_BanderasTrasbordos")) {
                    for (int k = 0; k < 4; k++) ps.setLong(k + 1, ((Number) row.get(k)).longValue());
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO TAR_Feriados VALUES (?)")) {
                for (Object dayMonth : (List<Object>) fares.get("TAR_Feriados")) {
                    for (int year = today.getYear() - 1; year <= today.getYear() + 1; year++) {
                        ps.setString(1, dayMonth + "/" + year);
                        ps.executeUpdate();
                    }
                }
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO TAR_CargasPreseteadas VALUES (?)")) {
                for (Object amount : (List<Object>) fares.get("TAR_CargasPreseteadas")) {
                    ps.setString(1, cipher(text(amount)));
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO PER_TiposDocumento VALUES (?,?,?)")) {
                for (Map<String, Object> t : docTypes) {
                    ps.setString(1, text(t.get("codigoTipoDocumento")));
                    ps.setString(2, text(t.get("Abreviatura")));
                    ps.setString(3, text(t.get("descripcion")));
                    ps.executeUpdate();
                }
            }
            db.commit();
        }
        return file;
    }

    /** Data-file values as the text the app parses: numbers and booleans as written. */
    static String text(Object v) {
        return v == null ? "" : v.toString();
    }
}
