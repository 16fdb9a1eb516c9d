package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

public class UnregRequest extends TemplateRequest {

	/**
	 * t is sent as the "t" parameter alongside act=unreg-dispositivo.
	 */
	public UnregRequest(String t) {
		super(true);
		param.add("act");
		value.add("unreg-dispositivo");
		param.add("t");
		value.add(t);
	}

}
