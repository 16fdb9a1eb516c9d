/*
 * Robolectric tests of the login screen: form login with a good and a bad password, a login stored
 * in preferences that either skips the form or keeps it, and the info panel with its back key.
 * Each test initializes the API engine before building the activity, as the launcher does. It then
 * reads the next started activity to tell whether the main screen was opened.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import br.com.cyrorel.TriunfoConcebra.SGO.services.LoginService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.APIEngine;
import br.com.cyrorel.lib.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SgoTestCase {

    private LoginActivity open() {
        APIEngine.initialize(app);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Returns the class name of the activity the login screen started, or null if it started none;
     * each call takes that intent off the shadow's queue.
     */
    private static String startedActivity(LoginActivity login) {
        android.content.Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void goodPasswordOpensMainScreenAndSavesTheLogin() throws Exception {
        LoginActivity login = open();
        submit(login, "admin@sgo.local", "admin123");
        // The answer arrives after submit returns, so the test polls until the screen finishes.
        waitUntil(login::isFinishing);

        assertEquals(MainActivity.class.getName(), startedActivity(login));
        assertEquals("Ana Admin", LoginService.getInstance().getCurrentUser().getNome());
        // The password is stored in the form LoginService.hashNSalt gives, not as it was typed.
        assertEquals(LoginService.hashNSalt("admin123"), SharedPreferencesHelper.getString(app, LoginService.PassTag));
        // the push set-up stored this install's token
        assertFalse(login.getRegistrationId(app).isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheToast() throws Exception {
        LoginActivity login = open();
        submit(login, "admin@sgo.local", "errada");
        // Waits for any toast to appear, then checks that it is the failure message.
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Não foi possivel efetuar login.\nTente novamente mais tarde.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(startedActivity(login));
        assertFalse(LoginService.getInstance().isLoggedIn());
    }

    @Test
    public void savedLoginSkipsTheForm() {
        saveLogin("usuario@sgo.local", "usuario123");
        LoginActivity login = open();

        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), startedActivity(login));
        assertEquals("Bruno Usuario", LoginService.getInstance().getCurrentUser().getNome());
    }

    @Test
    public void refusedSavedLoginKeepsTheLoginScreen() {
        // When the server refuses a stored password, the form stays up and nobody is logged in.
        saveLogin("usuario@sgo.local", "antiga");
        LoginActivity login = open();

        assertFalse(login.isFinishing());
        assertNull(startedActivity(login));
        assertFalse(LoginService.getInstance().isLoggedIn());
    }

    @Test
    public void infoScreenShowsTheVersionAndBackReturnsHome() {
        LoginActivity login = open();
        ViewFlipper flipper = login.findViewById(R.id.act_info_switcher);
        login.findViewById(R.id.act_info_menu_info).performClick();

        assertEquals(login.infoScreen, flipper.getCurrentView());
        assertEquals("v1.0.8", ((TextView) login.findViewById(R.id.v_s_login_info_version)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.act_info_menu_voltar).getVisibility());

        // Back on the info panel flips to the home panel instead of closing the screen.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(login.homeScreen, flipper.getCurrentView());
        assertFalse(login.isFinishing());
    }
}
