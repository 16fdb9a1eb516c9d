/*
 * Builds an API request that sends act=tipoocorrencia with useSecurity set to true.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

public class TiposRequest extends TemplateRequest {

	public TiposRequest() {
		super(true);
		param.add("act");
		value.add("tipoocorrencia");
	}

}
