/*
 * Request with act set to logout; the parent constructor gets true.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

public class LogoutRequest extends TemplateRequest {

	public LogoutRequest() {
		super(true);
		
		param.add ("act");
		value.add("logout");
	}

}
