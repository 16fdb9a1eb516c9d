/*
 * Keeps a process-wide cache of Km records fetched from the server and answers lookups by id and
 * by nearest position from that cache.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services;

import android.location.Location;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Km;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.KmsRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KmService
{

	/**
	 * Shared by all callers; null or empty means the list must be fetched again.
	 */
	private static ArrayList<Km> kms;

	public static ArrayList<Km> getAllKms()
	{
		// An empty list counts as not loaded, so a failed fetch is retried on the next call; a
		// parse error midway keeps the items read so far.
		if (kms == null || kms.size() <= 0)
		{
			kms = new ArrayList<>();
			try
			{
				JSONArray data = new KmsRequest().executeArray();
				for (int x = 0; x < data.length(); x++)
				{
					JSONObject km = data.getJSONObject(x);
					kms.add(new Km(km));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return kms;
	}

	public static Km getKm(int id)
	{
		if (kms == null)
			kms = getAllKms();
		if (kms != null)
		{
			for (Km km : kms)
			{
				if (km.getId() == id)
				{
					return km;
				}
			}
		}
		return null;
	}

	public static Km getKmMaisPerto(Location location)
	{
		Km retVal = null;
		float dist = -1;
		// Linear scan in which the -1 sentinel lets the first km set the starting distance. Ties
		// keep the earlier km, so distances 120, 80, 80 return the second one, and an empty list
		// returns null.
		for (Km k : getAllKms())
		{
			Location lKm = new Location("");
			lKm.setLatitude(k.getLat());
			lKm.setLongitude(k.getLng());

			float tmpDist = location.distanceTo(lKm);

			if (dist == -1)
			{
				dist = tmpDist;
				retVal = k;
			}
			if (dist > tmpDist)
			{
				dist = tmpDist;
				retVal = k;
			}
		}

		return retVal;
	}

	// Checks whether point 2 lies within a circle of radius raio/100 around point 1
	private static boolean dentro(double lat1, double lon1, double lat2, double lon2, double raio){
		return (Math.pow((lat2 - lat1), 2))+(Math.pow((lon2-lon1), 2)) < (Math.pow((raio/100), 2));
	}

}
