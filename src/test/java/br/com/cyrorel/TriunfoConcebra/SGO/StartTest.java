/*
 * Checks start-up under Robolectric: once set up, the splash activity leaves an APIEngine instance
 * available, finishes itself and starts LoginActivity. That login activity, built from the
 * splash's intent, shows its home screen in the view flipper.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ViewFlipper;

import br.com.cyrorel.TriunfoConcebra.SGO.services.api.APIEngine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class StartTest extends SgoTestCase {

    @Test
    public void launcherOpensLoginHome() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNotNull(APIEngine.getInstance());
        assertTrue(splash.isFinishing());
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Building LoginActivity from the captured intent gives it whatever extras the splash put
        // there.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ViewFlipper flipper = login.findViewById(R.id.act_info_switcher);
        assertEquals(login.homeScreen, flipper.getCurrentView());
    }
}
