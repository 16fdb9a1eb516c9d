/*
 * Lazily created singleton that reads the device's last known position from the Android
 * LocationManager, preferring GPS and falling back to the network provider. Construction also
 * warns the user with a toast when GPS is off. kill() drops the singleton so that the next
 * getInstance builds a fresh one.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import br.com.cyrorel.TriunfoConcebra.SGO.MainActivity;
import br.com.cyrorel.lib.ISulApplication;

import java.util.Calendar;

public class LocationService
{
	private static final String TAG = "Location Reporting Service";
	private static LocationService instance;
	private final LocationManager locationManager;
	private Location location;
	private Calendar lastUpdate;

	public void kill()
	{
		instance = null;
	}

	public static synchronized LocationService getInstance()
	{
		if (instance == null)
		{
			instance = new LocationService();
		}
		return instance;
	}

	private LocationService()
	{
		locationManager = (LocationManager) ISulApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);

		// Without a LocationManager the constructor stops early, and getLocation then returns null
		// on every call.
		if (locationManager == null)
			return;
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		boolean enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enable)
		{
			new Toast("Porfavor habilite seu GPS");
		}
	}

	public Location getLocation()
	{
		if (locationManager == null)
			return null;
		// Reads the providers again on every call rather than returning the cached field; when
		// both providers give null, the result is null.
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		lastUpdate = Calendar.getInstance();
		return location;
	}

	/**
	 * Posts itself to MainActivity's UI thread from its constructor, so creating one is enough to
	 * show the message; MainActivity.getInstance() must be non-null at that moment.
	 */
	public class Toast implements Runnable
	{
		private final String val;

		public Toast(String val)
		{
			this.val = val;
			MainActivity.getInstance().runOnUiThread(this);
		}

		@Override
		public void run()
		{
			android.widget.Toast.makeText(MainActivity.getInstance(), val, android.widget.Toast.LENGTH_SHORT).show();
		}
	}
}
