package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

public class UnregRequest extends TemplateRequest {

	/**
	 * The token is sent as the "t" parameter alongside act=unreg-dispositivo.
	 */
	public UnregRequest(String token) {
		super(true);
		param.add("act");
		value.add("unreg-dispositivo");
		param.add("t");
		value.add(token);
	}

}
