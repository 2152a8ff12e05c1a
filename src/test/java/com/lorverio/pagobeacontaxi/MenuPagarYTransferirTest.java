package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The payment and transfer menus of Ana (101, balance 500.00). */
@RunWith(RobolectricTestRunner.class)
public class MenuPagarYTransferirTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        MoneyHost.signedIn(app);
    }

    private static void showsTheBalance(Activity menu) {
        TextView saldo = menu.findViewById(R.id.activity_cargar_transferir_tv_saldo);
        StandIns.idleUntil("the balance", () -> "$ 500,00".equals(saldo.getText().toString()));
    }

    private static String next(Activity menu, int button) {
        menu.findViewById(button).performClick();
        // Takes the started intent off the list, so the next click's intent is the one read
        // afterwards.
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void paymentMenu() {
        MenuPagar menu = Robolectric.buildActivity(MenuPagar.class).setup().get();
        showsTheBalance(menu);

        assertEquals(PagarColectivo.class.getName(), next(menu, R.id.btn_pagar_colectivo));
        assertEquals(PagarTaxi.class.getName(), next(menu, R.id.btn_pagar_taxi));
        String notAvailable = app.getString(R.string.toast_no_disponible_por_el_momento);
        menu.findViewById(R.id.btn_pagar_bici).performClick();
        // The bike and parking meter buttons start no screen and show the same not-available
        // toast.
        assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees the toast from the second click, not the first.
        ShadowToast.reset();
        menu.findViewById(R.id.btn_pagar_parquimetro).performClick();
        assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transferMenu() {
        MenuTransferir menu = Robolectric.buildActivity(MenuTransferir.class).setup().get();
        showsTheBalance(menu);

        assertEquals(TransferenciaAOtroUsuario.class.getName(), next(menu, R.id.btn_transferencia_a_otra_movi_virtual));
        assertEquals(TransferenciaATarjetaActivity.class.getName(), next(menu, R.id.btn_transferir_a_otra_movi_tsc));
    }
}
