/*
 * Holds the logged-in user parsed from login JSON, accepting either the bare payload or one
 * wrapped under "Retorno". The user type is one of the four TIPO_ codes, and the two access flags
 * control occurrence and service-order access. kill clears the stored preferences through
 * SharedPreferencesHelper.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.data;

import br.com.cyrorel.TriunfoConcebra.SGO.MainActivity;
import br.com.cyrorel.lib.util.SharedPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class User
{
	/**
	 * Exposed through getPreftag as the preference key for this class.
	 */
	private final static String PrefTag = "User";

	public final static int TIPO_ADMIN = 0;
	public final static int TIPO_USUARIO = 1;
	public final static int TIPO_ANTT = 2;
	public final static int TIPO_EXECUTOR = 3;
	
	private final int    id;
	private final String nome;
	private final String email;
	private final int    tipo;
	private final boolean acessoOcorrencia;
	private final boolean acessoOS;

	public User(JSONObject ret)
	        throws JSONException
	{
		// Unwrapping first lets the same constructor accept both the login response and the plain
		// user object.
		if (ret.has("Retorno")) {
			ret = ret.getJSONObject("Retorno");
		}
		this.id = ret.getInt("ID");
		this.nome = ret.getString("Nome");
		this.email = ret.getString("Email");
		this.tipo = ret.getInt("Tipo");
		// The two access flags are optional and default to false, so a payload without them grants
		// neither. ID, Nome, Email and Tipo are required.
		this.acessoOcorrencia = ret.optBoolean("AcessoOcorrencia", false);
		this.acessoOS = ret.optBoolean("AcessoOS", false);
	}

	public static String getPreftag()
	{
		return PrefTag;
	}

	public int getId()
	{
		return this.id;
	}

	public String getNome()
	{
		return this.nome;
	}

	public String getEmail()
	{
		return this.email;
	}

	public int getTipo()
	{
		return this.tipo;
	}
	
	public boolean getAcessoOcorrencias() {
		return acessoOcorrencia;
	}

	public boolean getAcessoOS() {
		return acessoOS;
	}

	/**
	 * Clears every preference through the helper using MainActivity's instance; this object's own
	 * fields are left unchanged.
	 */
	public void kill() {
		SharedPreferencesHelper.removeAll(MainActivity.getInstance());
	}
}
