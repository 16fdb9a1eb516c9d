/*
 * Posts a service order as act save-ordemservico, with the object serialized into the json
 * parameter.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

import org.json.JSONObject;

public class SaveOrdemServicoRequest extends TemplatePostRequest {

	public SaveOrdemServicoRequest(JSONObject obj) {
		
		param.add ("act");
		value.add ("save-ordemservico");
		
		param.add ("json");
		value.add (obj.toString());
		
	} 
}
