/*
 * Posts an occurrence as act save-ocorrencia, with the object serialized into the json parameter.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

import org.json.JSONObject;

public class SaveOcorrenciaRequest extends TemplatePostRequest {
	
	public SaveOcorrenciaRequest(JSONObject obj) {
		
		param.add ("act");
		value.add ("save-ocorrencia");
		
		param.add ("json");
		value.add (obj.toString());
		
	}

}
