package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.cyrorel.TriunfoConcebra.SGO.services.KmService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.LoginService;

import org.junit.Test;

import sgoserver.SgoServer;

public class SessionTest extends SgoTestCase {

    @Test
    public void lostSessionIsRenewedByANewHandshake() throws Exception {
        loginAs("antt@sgo.local", "antt123");
        server.stop();
        server = SgoServer.start(SgoServer.DEFAULT_PORT);

        // the server no longer knows the session: the app shakes hands again and logs in anew
        assertTrue(LoginService.getInstance().syncRequestLogin(app));
        assertEquals("Carla ANTT", LoginService.getInstance().getCurrentUser().getNome());
        assertEquals(3, KmService.getAllKms().size());
    }
}
