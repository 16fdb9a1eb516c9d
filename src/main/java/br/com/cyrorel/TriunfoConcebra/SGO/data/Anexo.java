/*
 * Holds one file attached to an occurrence; ActiveAndroid stores it in tcb_anexo_ocorrencia. Only
 * the file name and the occurrence id are columns, so type, original name and order exist only
 * after parsing server JSON. getJsonEnvio wraps the file name as {"nome": ...} for sending.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@Table(name = "tcb_anexo_ocorrencia")
public class Anexo extends Model {
	public final static int TIPO_IMAGEM = 0;
	public final static int TIPO_AUDIO = 1;
	
	/**
	 * This field is not a column, so an attachment read back from the table has tipo 0, which
	 * equals TIPO_IMAGEM.
	 */
	private int tipo;
	@Column(name = "arquivo")
	private String arquivo;
	private String arquivoOriginal;
	@Column(name = "ocorrencia_id")
	private long ocorrenciaId;
	private int ordem;
	
	public Anexo() {}
	
	public Anexo(JSONObject o) throws JSONException {
		tipo = o.getInt("Tipo");
		arquivoOriginal = o.getString("ArquivoOriginal");
		arquivo = o.getString("Arquivo");
		// Ordem is optional and defaults to 0. A missing Tipo, Arquivo or ArquivoOriginal throws
		// JSONException.
		ordem = o.optInt("Ordem", 0);
	}

	public String getArquivoOriginal() {
		return this.arquivoOriginal;
	}

	public int getTipo() {
		return this.tipo;
	}

	public void setTipo(int t) {
		this.tipo = t;
	}

	public String getArquivo() {
		return this.arquivo;
	}

	public void setArquivo(String a) {
		this.arquivo = a;
	}

	public int getOrdem() {
		return this.ordem;
	}

	public void setOrdem(int o) {
		this.ordem = o;
	}
	
	public long getOcorrenciaId() {
		return ocorrenciaId;
	}
	
	public void setOcorrenciaId(long id) {
		ocorrenciaId = id;
	}

	public JSONObject getJsonEnvio() {
		JSONObject jAnexo = new JSONObject();
		try {
			jAnexo.put("nome", this.arquivo);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Callers get null rather than a partly filled object when the put fails.
			jAnexo = null;
		}
		return jAnexo;
	}
}
