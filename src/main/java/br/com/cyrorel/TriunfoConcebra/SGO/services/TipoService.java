/*
 * Fetches the list of types from the API into a static list; getTipo repeats that fetch on every
 * call and scans the fresh list by id, returning null when nothing matches.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Tipo;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.TiposRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipoService {

	private static ArrayList<Tipo> tipos;
	
	public static ArrayList<Tipo> getAllTipos() {
		// On failure, returns whatever was parsed before the error.
		tipos = new ArrayList<Tipo>();
		try {
			JSONArray data = new TiposRequest().executeArray();
			
			for (int x = 0; x < data.length(); x++) {
				JSONObject t = data.getJSONObject(x);
				tipos.add(new Tipo(t));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tipos;
	}
	
public static Tipo getTipo(long id) {
		
		tipos = getAllTipos();	
		
		if (tipos != null) {
			for (Tipo tipo : tipos) {
				if (tipo.getId() == id) {
					return tipo;
				}
			}
		}
		
		return null;
	}
}
