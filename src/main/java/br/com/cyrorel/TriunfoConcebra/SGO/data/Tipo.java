/*
 * Holds an immutable occurrence type parsed from server JSON: name, deadline in hours, description
 * and regulatory reference.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Tipo {
	private final int id;
	private final String nome;
	private final int prazo;
	private final String descricao;
	private final String dispositivoRegulamentar;

	public Tipo(JSONObject o) throws JSONException {
		this.id = o.getInt("ID");
		this.nome = o.getString("Nome");
		this.prazo = o.getInt("PrazoHoras");
		// isNull is true for both an explicit JSON null and a missing key, so Descricao alone may
		// be absent and yields null. Every other key is required.
		this.descricao = o.isNull("Descricao") ? null : o.getString("Descricao");
		this.dispositivoRegulamentar = o.getString("DispositivoRegulamentar");
	}

	public int getId() {
		return this.id;
	}

	public String getNome() {
		return this.nome;
	}

	public int getPrazo() {
		return this.prazo;
	}

	public String getDescricao() {
		return this.descricao;
	}

	public String getDispositivoRegulamentar() {
		return this.dispositivoRegulamentar;
	}

	/**
	 * Returning the name lets lists that render items through toString show it directly.
	 */
	public String toString() {
		return nome;
	}
}
