/*
 * Robolectric tests of WebServiceClient's static calls against the shared CollectorService, which
 * StandIns.start() hands to every test in setUp. Most calls answer with a "code|data" string in
 * which 0 means success and a negative code a refusal or failure; the tests split on "|" and then
 * check the effect through the service's own API (balances, persons, pushes, exception log).
 * Balances in the starting data are 500.00 for ANA and 150.00 for BRUNO, as the transfer tests
 * show. Failures and refusals also file an exception report from a background task, which
 * awaitException waits for.
 */
package com.lorverio.pagobeacontaxi.webservice;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.lorverio.pagobeacontaxi.R;
import com.lorverio.pagobeacontaxi.StandIns;
import com.lorverio.pagobeacontaxi.clases.ElementoEstado;
import com.lorverio.pagobeacontaxi.clases.EstadoActual;
import com.lorverio.pagobeacontaxi.clases.Persona;
import com.lorverio.pagobeacontaxi.clases.RegistroCampos;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import collector.CollectorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {

    /**
     * Person codes present in the service's starting data: ANA starts with 500.00 and BRUNO with
     * 150.00.
     */
    private static final int ANA = 101, BRUNO = 102;

    /**
     * Serves as the registration photo folder: the registration test points collector.ftp.root at
     * it, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder ftp = new TemporaryFolder();

    private CollectorService service;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        service = StandIns.start();
    }

    @Test
    public void readsTheBalance() {
        // A successful balance reply is "0|" followed by exactly the text service.saldo gives for
        // the same person.
        assertEquals("0|" + service.saldo(ANA), WebServiceClient.getCurrentBalance(ANA, 1, context));
    }

    @Test
    public void transferMovesMoney() {
        // Moving 100.00 from ANA (500.00) to BRUNO (150.00) leaves 400.00 and 250.00.
        assertTrue(WebServiceClient.transferToVirtualCard(ANA, BRUNO, "100.00", context).startsWith("0|"));
        assertEquals("400.00", service.saldo(ANA));
        assertEquals("250.00", service.saldo(BRUNO));
    }

    @Test
    public void transferAboveTheBalanceIsRefused() {
        // 150.01 is one cent more than BRUNO's 150.00, so the transfer is refused with -3 and
        // neither balance moves.
        assertTrue(WebServiceClient.transferToVirtualCard(BRUNO, ANA, "150.01", context).startsWith("-3|"));
        assertEquals("150.00", service.saldo(BRUNO));
        assertEquals("500.00", service.saldo(ANA));
    }

    @Test
    public void taxiPaymentStaysPendingUntilTheTaxiApprovesIt() {
        // The amount is sent with a comma decimal; the reply's second field is the transaction
        // code used for the state lookups and the operator's approval.
        String reply = WebServiceClient.makeTransaction(ANA, 200101, "50,00", 4, context);
        assertTrue(reply, reply.startsWith("0|"));
        int id = Integer.parseInt(reply.split("\\|")[1]);
        // State 2 means pending: the balance stays at 500.00 until the operator settles it.
        assertEquals("2", WebServiceClient.getTransactionState(id, context).split("\\|")[0]);
        assertEquals("500.00", service.saldo(ANA));

        // Operator approval; null means it was applied rather than refused.
        assertNull(service.resolverTransaccion(id, true));

        // Approval queues exactly one push for ANA's token, command 2001, whose description is the
        // transaction code and the 4 passed to makeTransaction, e.g. "7|4" for transaction 7.
        List<Map<String, String>> pushes = service.takePushes("push-ana");
        assertEquals(1, pushes.size());
        assertEquals("2001", pushes.get(0).get("comando"));
        assertEquals(id + "|4", pushes.get(0).get("descripcion"));
        // Once approved, the state is 0 and 50.00 has been taken: 500.00 becomes 450.00.
        assertEquals("0", WebServiceClient.getTransactionState(id, context).split("\\|")[0]);
        assertEquals("450.00", service.saldo(ANA));
    }

    @Test
    public void registersAndRefusesASecondAccountWithTheSameImeiReportingIt() throws Exception {
        // The photos are created as empty files in a folder named after the collector code under
        // the temporary root, which becomes collector.ftp.root so the service finds them.
        String folder = WebServiceClient.getCollectorCode();
        String[] fotos = {folder + "/a1docFrente.jpg", folder + "/a1docDorso.jpg", folder + "/a1perfil.jpg"};
        for (String foto : fotos) {
            File file = new File(ftp.getRoot(), foto);
            assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
            assertTrue(file.createNewFile());
        }
        // The previous value is restored in the finally block so later tests see the root they had
        // before.
        String previous = System.getProperty("collector.ftp.root");
        System.setProperty("collector.ftp.root", ftp.getRoot().getPath());
        try {
            String reply = WebServiceClient.registerUser("Nuevo", "Usuario", 1, 1, "40111222", 1,
                    "1990-05-01T00:00:00", "nuevo.usuario@example.com", "11", "48889999",
                    fotos[0], fotos[1], fotos[2], "Mitre 10", 490154203237518L, "uid-nuevo-0004", "push-nuevo", context);
            assertTrue(reply, reply.startsWith("0|"));
            Map<String, String> persona = service.persona(Integer.parseInt(reply.split("\\|")[1]));
            // A new registration starts with estado "1".
            assertEquals("1", persona.get("estado"));
            assertEquals("nuevo.usuario@example.com", persona.get("email"));

            // Same IMEI as the first registration but different names, document, email and uid:
            // the refusal must come from the IMEI alone.
            reply = WebServiceClient.registerUser("Otro", "Usuario", 1, 1, "40111333", 1,
                    "1991-05-01T00:00:00", "otro.usuario@example.com", "11", "48880000",
                    fotos[0], fotos[1], fotos[2], "Mitre 20", 490154203237518L, "uid-otro-0005", "push-otro", context);
            // The second account is refused with -5 and no person is added: 4 persons means the
            // starting data plus only the first new one.
            assertTrue(reply, reply.startsWith("-5|"));
            assertEquals(4, service.personas().size());
            // The refusal also files a single exception report with this error text.
            assertEquals("Validaci\u00f3n en registraci\u00f3n", awaitException().get("error"));
        } finally {
            if (previous == null) System.clearProperty("collector.ftp.root");
            else System.setProperty("collector.ftp.root", previous);
        }
    }

    @Test
    public void busPaymentCountersComeBackInTheUserData() {
        // Bus state passed to payTicket; 12 and 21 among its values come back later as the
        // counters of the person's fare type.
        EstadoActual bus = new EstadoActual(3001, 12, 501, 300101, "Validador Interno 77", "", "", 3, 1, 21, 21, 1,
                345, 77, 9077, "IDA", "L501", "COM", "Juan P\u00e9rez", "Interno 77", -34.6037, -58.3816);
        // A 20.0 ticket on fare type "1" against a balance of "500,00" leaves 480.00 at the
        // service.
        String reply = WebServiceClient.payTicket(ANA, 300101, 1, "1", 20.0, "15/03/2024 10:30:00", 0, 20.0,
                "500,00", bus, context);
        assertTrue(reply, reply.startsWith("0|"));
        assertEquals("480.00", service.saldo(ANA));

        Persona persona = WebServiceClient.getUserData(ANA, context);
        RegistroCampos comun = null;
        // Looks for the record of fare type 1, whose code is held in campoUno; if several matched,
        // the last would be kept.
        for (RegistroCampos r : persona.getRegistros()) {
            if (r.getCampoUno().equals("1")) comun = r;
        }
        assertNotNull(comun);
        // After one trip the record shows a count of 1, an accumulated 20.00, and 12 and 21 taken
        // from the bus state.
        assertEquals("1", comun.getCampoDos());
        assertEquals("20.00", comun.getCampoTres());
        assertEquals("12", comun.getCampoCuatro());
        assertEquals("21", comun.getCampoCinco());
    }

    @Test
    public void movementsAreFilteredByDate() {
        WebServiceClient.transferToVirtualCard(ANA, BRUNO, "100.00", context);
        // "Today" is taken in the Remote Config time zone so the query window lines up with the
        // dates the service stamps on movements.
        LocalDate today = LocalDate.now(ZoneId.of(FirebaseRemoteConfig.getInstance().getString("ID_TIME_ZONE")));

        // The window from yesterday to tomorrow holds just the transfer: state 0 and -100.00,
        // negative because it is a debit for ANA.
        List<ElementoEstado> list = WebServiceClient.getMovements(String.valueOf(ANA), today.minusDays(1) + "T00:00:00",
                today.plusDays(1) + "T23:59:59", "", "", false, context);
        assertEquals(1, list.size());
        assertEquals(0, list.get(0).getEstado().getCodigoEstado());
        assertEquals("-100.00", list.get(0).getImporte());

        // A window ending two days ago holds no movement, yet the list still has one element,
        // whose negative state code marks the empty result.
        list = WebServiceClient.getMovements(String.valueOf(ANA), today.minusDays(30) + "T00:00:00",
                today.minusDays(2) + "T23:59:59", "", "", false, context);
        assertEquals(1, list.size());
        assertTrue(list.get(0).getEstado().getCodigoEstado() < 0);
    }

    @Test
    public void aFailedCallFilesItsExceptionReport() {
        // the personas service is down (nothing listens on its address); the security service is up
        Resources resources = context.getResources();
        // Only the personas URL is redirected, to port 1 on loopback where nothing listens, so the
        // balance call fails to connect while every other string, including the security service
        // URL, is unchanged.
        Resources personasDown = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.soap_url_swpersonas ? "http://127.0.0.1:1/swpersonas.asmx" : super.getString(id);
            }
        };
        // Wraps the application so WebServiceClient reads the redirected Resources while
        // everything else comes from the real context.
        Context app = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return personasDown;
            }
        };
        // A call that fails this way answers "-10|Excepción" instead of throwing.
        assertEquals("-10|Excepci\u00f3n", WebServiceClient.getCurrentBalance(ANA, 1, app));

        // The report names the error, the service method that failed and the URL it tried to
        // reach.
        Map<String, String> report = awaitException();
        assertEquals("Error al recuperar saldo", report.get("error"));
        assertEquals("RecuperarSaldoActualPorPersona", report.get("metodoGeneral"));
        assertEquals("http://127.0.0.1:1/swpersonas.asmx", report.get("metodoEspecifico"));
    }

    // ErrorReportTask runs on an AsyncTask thread: wait for the service's exception log
    private Map<String, String> awaitException() {
        // Exactly one report is expected, so a call that filed twice fails here.
        StandIns.idleUntil("the exception report", () -> !service.excepciones().isEmpty());
        List<Map<String, String>> log = service.excepciones();
        assertEquals(1, log.size());
        return log.get(0);
    }
}
