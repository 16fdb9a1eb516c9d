/*
 * Request with act set to ocorrencia, which OcorrenciaService parses as an array.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

public class OcorrenciasRequest extends TemplateRequest {

	public OcorrenciasRequest() {
		super(true);
		
		param.add ("act");
		value.add ("ocorrencia");
	}

}
