/*
 * Request with act set to ordemservico, read by OrdemServicoService as an array.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

public class OrdensServicoRequest extends TemplateRequest {

	public OrdensServicoRequest() {
		super(true);
		
		param.add("act");
		value.add("ordemservico");
	}
}
