package br.com.cyrorel.TriunfoConcebra.SGO;

import android.app.Application;

import br.com.cyrorel.TriunfoConcebra.SGO.services.LoginService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.APIEngine;
import br.com.cyrorel.lib.util.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import sgoserver.SgoServer;

/**
 * Each test gets the server stand-in afresh, in-process on tro_url's port. Afterwards the app's
 * singletons are reset, as Robolectric keeps statics between tests, and the sync timers that
 * MainActivity starts are stopped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SgoTestCase {

    protected SgoServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = SgoServer.start(SgoServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void reset() throws Exception {
        server.stop();
        stopTimers();
        String lib = "br.com.cyrorel.lib.";
        String sgo = "br.com.cyrorel.TriunfoConcebra.SGO.";
        setStatic(lib + "util.CachedLoader", "instance", null);
        setStatic(sgo + "services.api.APIEngine", "instance", null);
        setStatic(sgo + "services.LoginService", "instance", null);
        setStatic(sgo + "services.NotificationService", "instance", null);
        setStatic(sgo + "services.PlayerService", "instance", null);
        setStatic(sgo + "services.KmService", "kms", null);
        setStatic(sgo + "services.TipoService", "tipos", null);
        setStatic(sgo + "services.OcorrenciaService", "ocorrencias", null);
        setStatic(sgo + "services.OrdemServicoService", "list", null);
        setStatic(sgo + "LoginActivity", "instance", null);
        setStatic(sgo + "MainActivity", "instance", null);
    }

    protected static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** What the launcher does first, then a login saved as the login form saves it. */
    protected void loginAs(String email, String password) {
        APIEngine.initialize(app);
        SharedPreferencesHelper.setString(app, LoginService.UserTag, email);
        SharedPreferencesHelper.setString(app, LoginService.PassTag, LoginService.hashNSalt(password));
        if (!LoginService.getInstance().syncRequestLogin(app)) {
            throw new AssertionError("login failed for " + email);
        }
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting");
        }
    }

    private static void stopTimers() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals("java.util.TimerThread")) {
                Field queueField = t.getClass().getDeclaredField("queue");
                queueField.setAccessible(true);
                Object queue = queueField.get(t);
                Field flag = t.getClass().getDeclaredField("newTasksMayBeScheduled");
                flag.setAccessible(true);
                Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                synchronized (queue) {
                    flag.set(t, false);
                    clear.invoke(queue);
                    queue.notify();
                }
            }
        }
    }
}
