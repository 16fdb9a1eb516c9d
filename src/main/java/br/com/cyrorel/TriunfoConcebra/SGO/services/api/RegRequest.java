/*
 * Request with act set to reg-dispositivo that sends the given token as parameter t.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

public class RegRequest extends TemplateRequest {
	
	public RegRequest(String token ) {
		super(true);
		
		param.add("act");
		value.add("reg-dispositivo");
		
		param.add("t");
		value.add(token);
	}

}
