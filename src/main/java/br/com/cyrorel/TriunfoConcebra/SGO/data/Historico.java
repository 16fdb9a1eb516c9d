/*
 * Holds one immutable history entry (date text, description, user), built either from plain values
 * or from server JSON.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Historico {

	private final String data;
	private final String desc;
	private final String usuario;
	
	public Historico(String data, String desc, String usuario) {
		this.data = data;
		this.desc = desc;
		this.usuario = usuario;
	}

	public Historico(JSONObject o) throws JSONException {
		data 	= o.getString("AuditData");
		desc 	= o.getString("Descricao");
		// optString gives an empty string when Usuario is absent, whereas a missing AuditData or
		// Descricao throws.
		usuario = o.optString("Usuario");
	}
	
	public String getDataEx() {
		return data;
	}

	public String getDescricao() {
		return desc;
	}

	public String getUsuario() {
		return usuario;
	}
	
}
