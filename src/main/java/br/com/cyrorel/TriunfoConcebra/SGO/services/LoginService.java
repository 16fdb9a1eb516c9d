/*
 * Holds the logged-in User for the app and drives login and logout against the server.
 * requestLogin runs an AsyncTask that stores the credentials in shared preferences, calls
 * LoginRequest, builds the User on Cod 200 and then notifies the registered listeners.
 * syncRequestLogin replays the stored pair on the calling thread and notifies no one. Logout calls
 * the logout and unregister requests, clears the user and the stored credentials, and fires a
 * logged-out event.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.com.cyrorel.TriunfoConcebra.SGO.MainActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.data.User;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.LoginRequest;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.LogoutRequest;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.UnregRequest;
import br.com.cyrorel.lib.util.MD5Util;
import br.com.cyrorel.lib.util.SharedPreferencesHelper;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class LoginService
{
	public static final String UserTag = "LogInuser";
	public static final String PassTag = "LogInpass";
	private static final String salt = "SALT_PLACEHOLDER";
	private static final String PrefTag = "LogIn";
	private static LoginService instance;
	/**
	 * Copy-on-write list, so listeners may add or remove themselves while an event is being fired
	 * without disturbing the loop.
	 */
	private final CopyOnWriteArrayList<LoginListener> listener = new CopyOnWriteArrayList<>();
	/**
	 * Written by the background login task and by the synchronous path; null means logged out.
	 */
	private User currentUser;

	public static LoginService getInstance()
	{
		if (instance == null)
			instance = new LoginService();
		return instance;
	}

	public void requestLogin(Context ctx, String fkid)
	{
		// A one-element array takes the else branch in ASyncLogin, which clears the stored
		// credentials and fires a logged-out event.
		String[] parm = {fkid};
		requestLogin(ctx, parm, true);
	}

	public void requestLogin(Context ctx, String user, String pass)
	{
		String[] parm = {user, pass};
		requestLogin(ctx, parm, true);
	}

	private void requestLogin(Context ctx, String[] parm, boolean notify)
	{
		new ASyncLogin(ctx, notify).execute(parm);
	}

	public boolean syncRequestLogin(Context ctx)
	{
		boolean result = false;

		String user = SharedPreferencesHelper.getString(ctx, UserTag);
		String pass = SharedPreferencesHelper.getString(ctx, PassTag);

		// With nothing stored, no request is made and false is returned; a stored user with no
		// stored password still sends both values.
		if (user != null)
		{
			String[] parms = new String[]{user, pass};
			result = syncRequestLogin(ctx, parms);
		}

		return result;
	}

	public boolean isLoggedIn()
	{
		return currentUser != null;
	}

	public static String hashNSalt(String pass)
	{
		// The salt is appended to the password before hashing, so the same password always yields
		// the same digest.
		String ret = pass.concat(salt);
		return MD5Util.hash(ret);
	}

	private boolean syncRequestLogin(Context ctx, String[] params)
	{
		boolean result = true;
		// Any length other than two leaves currentUser untouched and returns its current state.
		if (params.length == 2)
		{
			LoginRequest lr = new LoginRequest(params[0], params[1]);

			try
			{
				JSONObject ret = lr.executeRoot();
				// Any code other than 200 logs the user out, but the stored credentials are
				// removed only when the request or the parsing throws.
				switch (ret.getInt("Cod"))
				{
					case 200:
						currentUser = new User(ret);
						break;
					default:
						currentUser = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				SharedPreferencesHelper.remove(ctx, UserTag, PassTag);
				currentUser = null;
			}
		}
		return currentUser != null;
	}

	public User getCurrentUser()
	{
		return currentUser;
	}

	public boolean addLoginEventListener(LoginListener loginListener)
	{
		return listener.add(loginListener);
	}

	public boolean removeLoginEventListener(LoginListener loginListener)
	{
		return listener.remove(loginListener);
	}

	/**
	 * Listeners run on the caller's thread; when called from ASyncLogin that is the background
	 * worker, not the UI thread.
	 */
	public void fireLoginEvent(boolean loggedIn, boolean notify)
	{
		for (LoginListener loginListener : listener)
		{
			loginListener.loginEvent(loggedIn, notify);
		}
	}

	public interface LoginListener
	{
		void loginEvent(boolean loggedIn, boolean notify);
	}

	public void requestLogout(MainActivity main)
	{
		try
		{
			// Server failures are only printed, so the local logout below always proceeds.
			new LogoutRequest().executeObject();
			new UnregRequest(main.getRegistrationId(main.getApplicationContext())).executeObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (currentUser != null)
		{
			currentUser.kill();
		}
		currentUser = null;

		SharedPreferencesHelper.remove(main.getApplicationContext(), UserTag, PassTag);
		fireLoginEvent(false, false);
	}

	/**
	 * Runs one login attempt off the UI thread and reports the result through fireLoginEvent
	 * rather than through onPostExecute.
	 */
	private class ASyncLogin extends AsyncTask<String, Void, Void>
	{
		private final boolean notify;
		private final Context ctx;

		/**
		 * Creates an ASyncLogin task that launches an event in the instance of <code>LoginService</code>.
		 *
		 * @param ctx    The <code>Context</code> in which the application reside.
		 * @param notify A <code>boolean</code> indicating if the login listeners should be notified or not.
		 */
		public ASyncLogin(Context ctx, boolean notify)
		{
			this.ctx = ctx;
			this.notify = notify;
		}

		@Override
		protected Void doInBackground(String... params)
		{
			if (params.length == 2)
			{
				LoginRequest lr = new LoginRequest(params[0], params[1]);
				// The credentials are saved before the request so that syncRequestLogin can replay
				// them later; they are removed again only if the request throws or the parameters
				// are wrong.
				SharedPreferencesHelper.setString(ctx, UserTag, params[0]);
				SharedPreferencesHelper.setString(ctx, PassTag, params[1]);

				try
				{
					JSONObject ret = lr.executeRoot();
					switch (ret.getInt("Cod"))
					{
						case 200:
							currentUser = new User(ret);
							break;
						default:
							currentUser = null;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					SharedPreferencesHelper.remove(ctx, UserTag, PassTag);
					currentUser = null;
				}
				fireLoginEvent(isLoggedIn(), notify);
			}
			else
			{
				SharedPreferencesHelper.remove(ctx, UserTag, PassTag);
				Log.wtf("LoginService", "Invalid parameters");
				fireLoginEvent(false, notify);
			}
			return null;
		}
	}
}
