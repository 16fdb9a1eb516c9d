/*
 * Request with act set to km; the parent constructor gets true.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

public class KmsRequest extends TemplateRequest {

	public KmsRequest() {
		super(true);
		
		param.add ("act");
		value.add ("km");
	}
}
