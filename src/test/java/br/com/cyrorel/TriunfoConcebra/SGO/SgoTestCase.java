package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Anexo;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Ocorrencia;
import br.com.cyrorel.TriunfoConcebra.SGO.services.LoginService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.APIEngine;
import br.com.cyrorel.lib.util.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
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
        // the device's player reads every audio file as 65 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @After
    public void reset() throws Exception {
        // Timers are stopped before the singletons are cleared, so no queued sync task runs
        // against a cleared instance.
        server.stop();
        stopTimers();
        String lib = "br.com.cyrorel.lib.";
        String sgo = "br.com.cyrorel.TriunfoConcebra.SGO.";
        // Each name must match a declared static field. A rename makes every test fail here with
        // NoSuchFieldException.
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

    /**
     * Only fields declared on that class itself are found. The null target works because the field
     * is static.
     */
    protected static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A login saved as the login form saves it. */
    protected void saveLogin(String email, String password) {
        SharedPreferencesHelper.setString(app, LoginService.UserTag, email);
        // The password is kept hashed, never as typed.
        SharedPreferencesHelper.setString(app, LoginService.PassTag, LoginService.hashNSalt(password));
    }

    /** What the launcher does first, then the saved login. */
    protected void loginAs(String email, String password) {
        APIEngine.initialize(app);
        saveLogin(email, password);
        // Fails at once, so a test never goes on without a session.
        if (!LoginService.getInstance().syncRequestLogin(app)) {
            throw new AssertionError("login failed for " + email);
        }
    }

    /** Logs in through the login form. */
    protected static void submit(LoginActivity login, String email, String password) {
        // The form is opened from the info menu before its fields are filled.
        login.findViewById(R.id.act_info_menu_login).performClick();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** An occurrence kept on the device, as the new-occurrence screen saves it. */
    protected static Ocorrencia localOcorrencia(int tipo, String numero, File... anexos) {
        Ocorrencia o = new Ocorrencia();
        o.setTipoId(tipo);
        o.setKmId(2);
        o.setNumero(numero);
        o.setDescricao("Óleo na pista");
        o.setPrazo(24);
        o.setLatitude(-16.61);
        o.setLongitude(-49.2);
        // The emission date is in seconds.
        o.setDataEmissao(System.currentTimeMillis() / 1000);
        o.setEmissorId(1);
        // Saved first, because the attachments need the occurrence's id.
        o.save();
        for (File f : anexos) {
            Anexo a = new Anexo();
            // Files ending in ".jpg" become type 0; every other file becomes type 1.
            a.setTipo(f.getName().endsWith(".jpg") ? 0 : 1);
            a.setArquivo(f.getAbsolutePath());
            a.setOcorrenciaId(o.getId());
            a.save();
        }
        return o;
    }

    /** Answers SIM in the dialog on screen. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog's handler run before the test checks its effect.
        ShadowLooper.idleMainLooper();
    }

    /** A camera app on the device, for the screens that take photos. */
    protected void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Without a match for ACTION_IMAGE_CAPTURE, the capture intent resolves to no activity.
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The device's media store, asked to index the camera's file before the camera starts. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes a plain JPEG of the given size and colour, as a camera would. */
    protected static File jpeg(File file, int width, int height, int color) throws Exception {
        // The camera's target folder may not exist yet.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Runs the action while the server's port takes connections and never answers, as on a
     * stalled network, and checks that the main looper is not held up by it.
     */
    protected void assertScreenFreeWhileServerStalls(Runnable action) throws Exception {
        // The server is stopped to free the port.
        server.stop();
        // The port is bound but connections are never accepted. The system queues them, so
        // requests wait without an answer.
        try (ServerSocket stalled = new ServerSocket(SgoServer.DEFAULT_PORT)) {
            long start = System.currentTimeMillis();
            action.run();
            // Gives background requests time to get stuck before the looper runs. The whole step
            // must finish within 5 s.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        // the requests still under way are answered again
        server = SgoServer.start(SgoServer.DEFAULT_PORT);
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s. The condition is checked once more after the
        // last round.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting");
        }
    }

    /**
     * Stops every java.util.Timer thread in the process through TimerThread's private fields, as
     * Timer.cancel does, without needing the Timer. On JDKs with strong encapsulation, java.util
     * must be opened to reflection.
     */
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
                // Holds the queue's lock, as the timer thread does. notify wakes a waiting thread
                // so it sees the flag and exits its loop.
                synchronized (queue) {
                    flag.set(t, false);
                    clear.invoke(queue);
                    queue.notify();
                }
            }
        }
    }
}
