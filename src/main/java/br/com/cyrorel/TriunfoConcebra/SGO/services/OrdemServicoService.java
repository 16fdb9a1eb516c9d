/*
 * Downloads service orders from the API, merges each with its locally stored copy and keeps the
 * result in a static list. getOS searches only that list, so it returns null before
 * getAllOrdensServico has run or when the id is absent.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services;

import br.com.cyrorel.TriunfoConcebra.SGO.data.OrdemServico;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.OrdensServicoRequest;

import com.activeandroid.query.Select;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdemServicoService {

	private static ArrayList<OrdemServico> list;

	public static ArrayList<OrdemServico> getAllOrdensServico() {
		// Filled apart and put in place at the end, as getOS may read the list meanwhile.
		ArrayList<OrdemServico> lidas = new ArrayList<OrdemServico>();
		try {
			JSONArray data = new OrdensServicoRequest().executeArray();
			
			for (int x = 0; x < data.length(); x++) {
				JSONObject o = data.getJSONObject(x);
				OrdemServico os = getLocalOS(new OrdemServico(o));
				lidas.add(os);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Assigned even after a failed request, so the partly filled list replaces the old one.
		list = lidas;
		return list;
	}

	public static OrdemServico getOS(long id) {
		if (list != null) {
			for (OrdemServico os : list) {
				if (os.getID() == id) {
					return os;
				}			
			}
		}

		return null;
	}

	private static OrdemServico getLocalOS(OrdemServico os) {
		OrdemServico localOS = new Select()
				.from(OrdemServico.class)
				.where("id = ?", os.getID())
				.executeSingle();

		// A stored order keeps its local fields and takes only these four from the server; the
		// merged object is not saved here.
		if (localOS != null) {
			localOS.setOcorrencia(os.getOcorrencia());
			localOS.setDescricao(os.getDescricao());
			localOS.setDataConclusaoEx(os.getDataConclusaoEx());
			localOS.setDataCriacaoEx(os.getDataCriacaoEx());
		} else {
			localOS = os;
		}

		return localOS;
	}
}
