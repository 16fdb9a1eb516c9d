/*
 * Uploads the file of an attachment with act set to save-anexo through APIEngine.apiSendImage,
 * which adds the session id; execute reports success only when the answer's Cod is 200.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

import android.content.Context;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Anexo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveAnexoRequest {
	private final ArrayList<String> param = new ArrayList<String>();
    private final ArrayList<String> value = new ArrayList<String>();
    private final Context ctx;
    private final Anexo anexo;

    public SaveAnexoRequest(Context ctx, Anexo anexo) throws IOException, JSONException {
        super ();
        this.ctx = ctx;
        this.anexo = anexo;
        
        param.add("act");
        value.add("save-anexo");

    }

    public boolean execute() throws IOException, JSONException{
    	String path = anexo.getArquivo();
		File f = new File(path);
    	
        // apiSendImage returns null on failure, and getInt on that null throws
        // NullPointerException.
        JSONObject r = APIEngine.getInstance().apiSendImage(f, param, value);
        int cod = r.getInt("Cod");

        return (cod == 200);
    }
}
