package br.com.cyrorel.TriunfoConcebra.SGO.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import br.com.cyrorel.TriunfoConcebra.SGO.R;
import br.com.cyrorel.TriunfoConcebra.SGO.SplashScreenActivity;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;
import java.util.Random;

public class MyGcmListenerService extends GcmListenerService
{
	public static final int NOTIFICATION_ID = 1;
	public static final String ISPUSH = "ISPUSH";

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		// Only the "alert" key is shown; it is null if the key is absent.
		String message = data.getString("alert");

		sendNotification(message);
	}

	/**
	 * Create and show a simple notification containing the received GCM message.
	 *
	 * @param msg GCM message received.
	 */
	private void sendNotification(String msg)
	{
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// The first in the list of RunningTasks is always the foreground task; the list is empty
		// when the app has no task running.
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);

		if (!taskInfo.isEmpty()) {
			Log.d("current task :", "CURRENT Activity ::"
					+ taskInfo.get(0).topActivity.getClass().getSimpleName());
		}

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(msg);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Intent splashIntent = new Intent(this, SplashScreenActivity.class);
		splashIntent.putExtra(ISPUSH, true);

		// Every notification opens the splash screen with ISPUSH set to true.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, splashIntent, 0);
		// The result of this build() is not used. The settings stay on the builder, and the final
		// build below includes them.
		builder.setContentTitle(getResources().getString(R.string.app_name)).setContentText(msg)
				.setSmallIcon(R.drawable.icon).setContentIntent(pIntent).build();
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		// A random id gives each message its own notification instead of replacing the last one.
		// NOTIFICATION_ID is not used here.
		nm.notify(new Random().nextInt(), builder.setStyle(bigTextStyle).build());

	}
}
