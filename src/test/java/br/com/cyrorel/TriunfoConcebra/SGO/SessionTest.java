/*
 * Tests how APIEngine and LoginService regain a session in three cases. The server restarts and
 * forgets it; a back-off is cut short by an interrupt; or a handshake was started and never ended.
 * The last case writes APIEngine's private fields by reflection to build that half-finished state
 * directly.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.cyrorel.TriunfoConcebra.SGO.services.KmService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.LoginService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.APIEngine;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.LoginRequest;
import br.com.cyrorel.lib.util.ISulRandom;
import br.com.cyrorel.lib.util.JsonHelper;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sgoserver.SgoServer;

public class SessionTest extends SgoTestCase {

    @Test
    public void lostSessionIsRenewedByANewHandshake() throws Exception {
        loginAs("antt@sgo.local", "antt123");
        // A fresh server on the same port knows no sessions, while the app still holds its old
        // session id.
        server.stop();
        server = SgoServer.start(SgoServer.DEFAULT_PORT);

        // the server no longer knows the session: the app shakes hands again and logs in anew
        assertTrue(LoginService.getInstance().syncRequestLogin(app));
        assertEquals("Carla ANTT", LoginService.getInstance().getCurrentUser().getNome());
        // Three km rows show that data loads again after the renewed login.
        assertEquals(3, KmService.getAllKms().size());
    }

    @Test
    public void interruptedBackOffLetsLaterCallsThrough() throws Exception {
        loginAs("antt@sgo.local", "antt123");
        // Six kill calls in a row lead into the back-off that the next call meets.
        for (int i = 0; i < 6; i++) {
            APIEngine.getInstance().kill(true);
        }
        // the thread that makes the next call is interrupted during the back-off
        Thread.currentThread().interrupt();
        // Mutable copies are passed because List.of gives lists that cannot change.
        APIEngine.getInstance().apiCall(new ArrayList<>(List.of("act")), new ArrayList<>(List.of("tipoocorrencia")), true);
        // The interrupted call must not leave the engine blocking a later login.
        assertTrue(LoginService.getInstance().syncRequestLogin(app));
    }

    @Test
    public void unverifiedSessionIsVerifiedAgain() throws Exception {
        APIEngine.initialize(app);
        // a session whose endHandshake never reached the server
        JSONObject started = JsonHelper.requestJsonObject(app.getString(R.string.tro_url)
                + "api.ashx?os=Android&act=startHandshake&uuid=test").getJSONObject("Retorno");
        APIEngine api = APIEngine.getInstance();
        set(api, "sessionID", started.getString("SessionID"));
        // The session id is kept in an instance field and a static one, so both are set.
        setStatic(APIEngine.class.getName(), "staticSessionID", started.getString("SessionID"));
        set(api, "baseToken", started.getString("Token"));
        set(api, "internalRandom", new ISulRandom(started.getInt("Seed")));

        JSONObject reply = new LoginRequest("antt@sgo.local", LoginService.hashNSalt("antt123")).executeRoot();
        // Cod 200 means the server accepted the login on the unfinished session.
        assertEquals(200, reply.getInt("Cod"));
    }

    private static void set(Object target, String field, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not inherited.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
