/*
 * Lazily created singleton that registers this device's push registration id with the server.
 * register runs RegRequest on the calling thread. On any exception it shows a short toast saying
 * the service is unavailable and prints the stack trace.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services;

import android.widget.Toast;

import br.com.cyrorel.TriunfoConcebra.SGO.services.api.RegRequest;
import br.com.cyrorel.lib.util.ISulActivity;

public class NotificationService
{
	public static final String AtivoTag = "Notificationativo";
	private static final String PrefTag = "Notification";
	private static NotificationService instance = null;

	public static NotificationService getInstance()
	{
		if (instance == null)
			instance = new NotificationService();

		return instance;
	}

	public void register(ISulActivity act)
	{
		String registration = act.getRegistrationId(act.getApplicationContext());

		try
		{
			new RegRequest(registration).executeRoot();
		}
		catch (Exception e)
		{
			Toast.makeText(act.getApplicationContext(), "Serviço indisponível no momento.\nTente novamente mais tarde.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

}
