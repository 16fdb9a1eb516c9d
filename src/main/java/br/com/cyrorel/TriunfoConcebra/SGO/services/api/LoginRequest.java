/*
 * Builds an act=login request in one of two forms: email and password sent as e and s, or a single
 * fuid value.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

public class LoginRequest extends TemplateRequest {

	public LoginRequest(String email, String password) {
		super(true);
		
		param.add ("act");
		value.add("login");
		
		param.add("e");
        value.add (email);
        
        param.add ("s");
        value.add (password);
	}
	
	/**
	 * 
	 * @param fuid - A identificacao do usuario.
	 */
	
	public LoginRequest(String fuid) {
		super(true);
		
		param.add ("act");
		value.add("login");
		
		param.add("fuid");
        value.add(fuid);

	}

}
