/*
 * Builds the GCM listener service with no activity running and hands it a message bundle. It then
 * checks the notification posted through NotificationManager: its text is the "alert" value, its
 * title is SGO, and tapping it opens SplashScreenActivity with the ISPUSH extra set.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.cyrorel.TriunfoConcebra.SGO.services.MyGcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class PushTest extends SgoTestCase {

    @Test
    public void pushMessageRaisesANotificationThatOpensTheApp() {
        // the app has no task running
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        Bundle data = new Bundle();
        data.putString("alert", "Nova ordem de serviço");

        service.onMessageReceived("100000000000", data);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists every notification posted, and get(0) expects the message to have
        // raised at least one.
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Nova ordem de serviço", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("SGO", n.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads the intent wrapped inside the notification's PendingIntent.
        Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(MyGcmListenerService.ISPUSH, false));
    }
}
