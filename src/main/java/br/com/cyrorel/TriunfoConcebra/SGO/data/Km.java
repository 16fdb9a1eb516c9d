/*
 * Holds an immutable kilometre marker parsed from server JSON, with road, number, direction and
 * coordinates. All seven keys are required, and a missing or wrongly typed one throws
 * JSONException.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Km {

	private final int id;
	private final String nome;
	private final int rodovia;
	private final int numero;
	private final int sentido;
	private final double lat;
	private final double lng;
	
	public Km(JSONObject o) throws JSONException {
		this.id 		= o.getInt("ID");
		this.nome 		= o.getString("Nome");
		this.rodovia 	= o.getInt("Rodovia");
		this.numero 	= o.getInt("Numero");
		this.sentido 	= o.getInt("Sentido");
		this.lat 		= o.getDouble("Latitude");
		this.lng 		= o.getDouble("Longitude");
	}

	public int getId() {
		return this.id;
	}

	public String getNome() {
		return this.nome;
	}

	public int getRodovia() {
		return this.rodovia;
	}

	public int getNumero() {
		return this.numero;
	}

	public int getSentido() {
		return this.sentido;
	}

	public double getLat() {
		return this.lat;
	}

	public double getLng() {
		return this.lng;
	}
	
	/**
	 * Returning the name lets lists that render items through toString show it directly.
	 */
	public String toString() {
		return nome;
	}
}
