/*
 * Loads occurrences from the API into a static list that the lookup methods share, and reads the
 * current user's occurrences from the local ActiveAndroid database. getOcorrenciaPos needs
 * getAllOcorrencias to have run, while getOcorrencia falls back to a database query by id.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Ocorrencia;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.OcorrenciasRequest;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OcorrenciaService {

	private static ArrayList<Ocorrencia> ocorrencias;
	
	public static ArrayList<Ocorrencia> getAllOcorrencias() {
		// Replaced before the request, so a failure leaves only the entries parsed before it,
		// possibly none.
		ocorrencias = new ArrayList<Ocorrencia>();
		try {
			JSONArray data = new OcorrenciasRequest().executeArray();
			
			for (int x = 0; x < data.length(); x++) {
				JSONObject o = data.getJSONObject(x);
				ocorrencias.add(new Ocorrencia(o));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ocorrencias;
	}
	
	public static List<Ocorrencia> getOcorrenciasLocal() {
		return new Select()
		.from(Ocorrencia.class)
		.where("usuario_emissor = ?", LoginService.getInstance().getCurrentUser().getId())
		.execute();
	}
	
	public static Ocorrencia getOcorrencia(long id) {
		if (ocorrencias != null) {
			for (Ocorrencia ocorrencia : ocorrencias) {
				if (ocorrencia.getId() == id) {
					return ocorrencia;
				}
			}
		}
		
		Ocorrencia ocorrencia = new Select()
		.from(Ocorrencia.class)
		.where("id = ?", id)
		.executeSingle();
		
		return ocorrencia;
	}
	
	public static Ocorrencia getOcorrenciaPos(int id) {
		if (ocorrencias != null) {
			// The argument is an index into the cached list; out of range, ArrayList.get throws
			// IndexOutOfBoundsException.
			return ocorrencias.get(id);
		}
		return null;
	}
}
