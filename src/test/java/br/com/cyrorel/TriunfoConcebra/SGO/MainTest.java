/*
 * Robolectric tests of the main screen. They cover which menu entries each kind of user sees and
 * which panel opens first, the alerts panel, surviving rotation and recreation, and logout. openAs
 * logs in through the base test case and builds a fresh MainActivity. menu joins the labels of the
 * visible entries in a fixed order with semicolons, so one string comparison checks both which
 * entries show and their order.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.AsyncTask;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class MainTest extends SgoTestCase {

    private MainActivity openAs(String email, String password) {
        loginAs(email, password);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String menu(MainActivity main) {
        StringBuilder shown = new StringBuilder();
        int[] ids = { R.id.act_main_menu_ocorrencia, R.id.act_main_menu_add_tro, R.id.act_main_menu_add_ro,
                R.id.act_main_menu_add_ai, R.id.act_main_menu_os };
        for (int id : ids) {
            if (main.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(((TextView) main.findViewById(id)).getText()).append(';');
            }
        }
        return shown.toString();
    }

    @Test
    public void menuFollowsTheUsersTypeAndAccess() {
        MainActivity admin = openAs("admin@sgo.local", "admin123");
        // An admin sees all five entries and lands on the occurrences panel.
        assertEquals("Ocorrências;Novo TRO;Novo RO;Novo Auto de Infração;Ordens de Serviço;", menu(admin));
        assertEquals(admin.ocorrenciasScreen, ((ViewFlipper) admin.findViewById(R.id.act_main_flipper)).getCurrentView());

        assertEquals("Ocorrências;Novo RO;", menu(openAs("usuario@sgo.local", "usuario123")));
        assertEquals("Ocorrências;Novo TRO;Novo Auto de Infração;", menu(openAs("antt@sgo.local", "antt123")));

        MainActivity executor = openAs("executor@sgo.local", "executor123");
        assertEquals("Ordens de Serviço;", menu(executor));
        // A user whose only entry is service orders lands on that panel instead.
        assertEquals(executor.osScreen, ((ViewFlipper) executor.findViewById(R.id.act_main_flipper)).getCurrentView());
    }

    @Test
    public void alertsScreenListsTheAlerts() {
        MainActivity main = openAs("admin@sgo.local", "admin123");
        main.findViewById(R.id.act_main_ico_alert).performClick();

        assertEquals(main.alertasScreen, ((ViewFlipper) main.findViewById(R.id.act_main_flipper)).getCurrentView());
        assertEquals("Novo registro", ((TextView) main.findViewById(R.id.v_alert_content)).getText().toString());
    }

    @Test
    public void rotationKeepsTheMenuWorking() {
        loginAs("admin@sgo.local", "admin123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller applies the landscape configuration, and get() returns the activity that
        // then holds the screen, so the menu button is tried on that one.
        MainActivity main = controller.configurationChange(landscape).get();
        main.findViewById(R.id.act_main_ico_menu).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.act_main_inc_menu).getVisibility());
    }

    @Test
    public void recreatedMainScreenHandlesBackAndKeepsOneSyncTimer() throws Exception {
        loginAs("admin@sgo.local", "admin123");
        // recreate() destroys the activity and builds it again; the test later requires exactly
        // one timer thread to be alive, so the first instance's sync timer must not outlive it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        main.findViewById(R.id.act_main_ico_menu).performClick();
        // With the menu open, back closes the menu instead of leaving the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, main.findViewById(R.id.act_main_inc_menu).getVisibility());
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so counting the threads
        // with that prefix counts the running timers.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-")).count() == 1);
    }

    @Test
    public void logoutForgetsTheUserAndReturnsToLogin() throws Exception {
        // logged in from the launcher: the login screen opens the main screen
        APIEngine.initialize(app);
        saveLogin("admin@sgo.local", "admin123");
        Robolectric.buildActivity(LoginActivity.class).setup();
        long opened = System.currentTimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.act_main_ico_menu).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.act_main_inc_menu).getVisibility());
        main.findViewById(R.id.act_main_menu_sair).performClick();
        // After the confirmation step there must be no user, no stored user key and no toast, and
        // the screen must go back to login.
        confirm();

        assertFalse(LoginService.getInstance().isLoggedIn());
        assertNull(SharedPreferencesHelper.getString(app, LoginService.UserTag));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // past the time of the sync timer's first run
        waitUntil(() -> System.currentTimeMillis() > opened + 6000);

        // Empties the record of started activities so that only those started by the second login
        // are read below.
        Shadows.shadowOf(main).clearNextStartedActivities();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(again, "admin@sgo.local", "admin123");
        waitUntil(again::isFinishing);
        // the login task has answered every listener
        FutureTask<Void> answered = new FutureTask<>(() -> null);
        // AsyncTask's serial executor runs its tasks one at a time in order, so once this no-op
        // completes, every task queued before it, including the login, has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(answered);
        answered.get(10, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Exactly one main-screen start is expected; a second one would mean the login answered
        // more than one listener.
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
    }
}
