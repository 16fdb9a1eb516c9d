/*
 * Represents an occurrence in two forms. A local one is created with the no-arg constructor and
 * saved by ActiveAndroid in tcb_ocorrencia. A remote one is parsed from server JSON with its type,
 * marker, issuer and attachments embedded. Local records keep only ids; getTipo, getKm and
 * getEmissor resolve those lazily through TipoService, KmService and LoginService and cache the
 * result. For local records, loadExtras reads attachments from the table by occurrence id and file
 * suffix. toJson calls loadExtras, then serialises the columns plus the attachment file names.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.data;

import android.annotation.SuppressLint;

import br.com.cyrorel.TriunfoConcebra.SGO.services.KmService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.LoginService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.TipoService;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@Table(name = "tcb_ocorrencia")
public class Ocorrencia extends Model {
	public final static int NATUREZA_TRO = 0;
	public final static int NATUREZA_RO  = 1;
	public final static int NATUREZA_AI  = 2;

	@Column(name = "tipo_ocorrencia_id")
	private int tipo_id;
	@Column(name = "numero")
	private String numero;
	@Column(name = "descricao")
	private String descricao;
	@Column(name = "km_id")
	private int km_id;
	@Column(name = "prazo_horas")
	private int prazo;
	@Column(name = "metros")
	private int metros;
	/**
	 * Epoch seconds; getDataEmissaoEx multiplies by 1000 before formatting.
	 */
	@Column(name = "data_emissao")
	private Long data_emissao;
	@Column(name = "usuario_emissor")
	private int usuario_emissor_id;
	@Column(name = "longitude")
	private double longitude;
	@Column(name = "latitude")
	private double latitude;
	private int prioridade;
	@Column(name = "natureza")
	private int natureza;
	private Tipo tipo;
	private Km km;
	private String data_emissao_ex;
	private String emissor;
	private boolean tem_audios;
	private boolean tem_imagens;
	private int status;
	private String status_ex;
	private String nome;
	private List<Anexo> audios;
	private List<Anexo> imagens;
	private List<Historico> historicos;
	private String prioridade_ex;
	private boolean is_local;
	
	/**
	 * Local defaults: status 0 shown as "Pendente", empty lists, and is_local true.
	 */
	public Ocorrencia() {
		status = 0;
		status_ex = "Pendente";
		audios = new ArrayList<>();
		imagens = new ArrayList<>();
		historicos = new ArrayList<>();
		prioridade_ex = "";
		is_local = true;
	}
	
	/**
	 * The JSON form leaves is_local false and sets the Tipo and Km objects rather than tipo_id and
	 * km_id. Every key read with get... is required and throws JSONException when missing.
	 */
	public Ocorrencia(JSONObject o) throws JSONException {
		setTipo(new Tipo(o.getJSONObject("TipoOcorrencia")));
		setNumero(o.getString("Numero"));
		setDescricao(o.getString("Descricao"));
		setKm(new Km(o.getJSONObject("Km")));
		setMetros(o.optInt("Metros", 0));
		setLatitude(o.getDouble("Latitude"));
		setLongitude(o.getDouble("Longitude"));
		setPrazo(o.getInt("PrazoHoras"));
		setPrioridade(o.getInt("Prioridade"));
		setPrioridadeEx(o.getString("PrioridadeEx"));
		setNatureza(o.getInt("Natureza"));
		setTemAudios(o.getBoolean("TemAudio"));
		setTemImagens(o.getBoolean("TemImagem"));
		// optLong yields 0 when DataEmissao is absent.
		setDataEmissao(o.optLong("DataEmissao"));
		setDataEmissaoEx(o.getString("DataEmissaoEx"));
		// Only the issuer's name is kept, and usuario_emissor_id stays 0.
		setEmissor(new User(o.getJSONObject("UsuarioEmissor")).getNome());
		setStatus(o.getInt("Status"));
		setStatusEx(o.getString("StatusEx"));
		setNome(o.getString("Nome"));
		
		audios = new ArrayList<>();
		imagens = new ArrayList<>();
		historicos = new ArrayList<>();
		
		JSONArray anexos = o.getJSONArray("Anexos");
		
		for (int i = 0; i < anexos.length(); i++) {
			JSONObject a = anexos.getJSONObject(i);

			// Any Tipo other than TIPO_IMAGEM lands in audios, for example 1 or 5.
			if (a.getInt("Tipo") == Anexo.TIPO_IMAGEM) {
				imagens.add(new Anexo(a));
			} else {
				audios.add(new Anexo(a));
			}
		}

		// Historico is optional; without it the history list stays empty.
		JSONArray hist = o.optJSONArray("Historico");
		if (hist != null) {
			for (int i = 0; i < hist.length(); i++) {
				JSONObject h = hist.getJSONObject(i);
				historicos.add(new Historico(h));
			}
		}
	}

	public int getTipoId() {
		return tipo_id;
	}
	
	public void setTipoId(int tipo_id) {
		this.tipo_id = tipo_id;
	}
	
	public Tipo getTipo() {
		// The lookup is cached once it succeeds. With tipo_id 0 or below and no object set, this
		// returns null, and a null lookup result is retried on the next call.
		if (tipo == null && tipo_id > 0) {
			tipo = TipoService.getTipo(tipo_id);
		}
		return tipo;
	}

	public void setTipo(Tipo tipo) {
		this.tipo = tipo;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Km getKm() {
		// Resolves the same way as getTipo, keyed by km_id through KmService.
		if (km == null && km_id > 0) {
			km = KmService.getKm(km_id);
		}
		return km;
	}

	public void setKm(Km km) {
		this.km = km;
	}

	public void setKmId(int id) {
		this.km_id = id;
	}

	public int getMetros() {
		return metros;
	}

	public void setMetros(int metros) {
		this.metros = metros;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getPrazo() {
		return prazo;
	}

	public void setPrazo(int prazo) {
		this.prazo = prazo;
	}

	public int getPrioridade() {
		return prioridade;
	}

	public void setPrioridade(int prioridade) {
		this.prioridade = prioridade;
	}
	
	public String getPrioridadeEx() {
		return prioridade_ex;
	}
	
	public void setPrioridadeEx(String prioridadeEx) {
		this.prioridade_ex = prioridadeEx;
	}

	public int getNatureza() {
		return natureza;
	}

	public void setNatureza(int natureza) {
		this.natureza = natureza;
	}

	public boolean isTemAudios() {
		return tem_audios;
	}

	public void setTemAudios(boolean temAudios) {
		this.tem_audios = temAudios;
	}

	public boolean isTemImagens() {
		return tem_imagens;
	}

	public void setTemImagens(boolean temImagens) {
		this.tem_imagens = temImagens;
	}

	@SuppressLint("SimpleDateFormat")
	public String getDataEmissaoEx() {
		// Converts seconds to milliseconds, formats as dd/MM/yyyy in the default time zone and
		// caches the text. For example, 86400 becomes 86400000 ms.
		if ((data_emissao_ex == null || data_emissao_ex.isEmpty()) && data_emissao > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			data_emissao_ex = sdf.format(new Date(data_emissao * 1000));
		}
		return data_emissao_ex;
	}

	public void setDataEmissaoEx(String dataEmissaoEx) {
		this.data_emissao_ex = dataEmissaoEx;
	}

	public Long getDataEmissao() {
		return data_emissao;
	}

	public void setDataEmissao(Long dataEmissao) {
		this.data_emissao = dataEmissao;
	}

	public int getEmissorId() {
		return usuario_emissor_id;
	}
	
	public void setEmissorId(int id) {
		this.usuario_emissor_id = id;
	}
	
	public String getEmissor() {
		// The name resolves only when the issuer id equals the logged-in user's id. For any other
		// id this returns null until setEmissor is called.
		if (emissor == null && usuario_emissor_id == LoginService.getInstance().getCurrentUser().getId()) {
			emissor = LoginService.getInstance().getCurrentUser().getNome(); 
		}
		return emissor;
	}

	public void setEmissor(String emissor) {
		this.emissor = emissor;
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getStatusEx() {
		return status_ex;
	}
	
	public void setStatusEx(String statusEx) {
		this.status_ex = statusEx;
	}
	
	public String getNome() {
		return nome;
	}
	
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	/**
	 * Returns the live list, so callers adding to it change this object.
	 */
	public List<Anexo> getAudios() {
		return audios;
	}
	
	public void addAudio(Anexo a) {
		audios.add(a);
	}
	
	public List<Anexo> getImagens() {
		return imagens;
	}
	
	public void addImagem(Anexo a) {
		imagens.add(a);
	}
	
	public List<Historico> getHistoricos() {
		return historicos;
	}
	
	public boolean isLocal() {
		return is_local;
	}
	
	public void setIsLocal(boolean is_local) {
		this.is_local = is_local;
	}

	/**
	 * Only local records run these queries; remote ones keep what was parsed. Attachments are
	 * matched by the ".jpg" or ".mp3" suffix, so files with other suffixes are left out. Lists
	 * filled through addAudio or addImagem are replaced by the table contents. The single history
	 * entry uses data_emissao_ex as stored, not getDataEmissaoEx.
	 */
	public void loadExtras() {
		if (is_local) {
			tem_imagens = new Select().from(Anexo.class).where("arquivo LIKE '%.jpg' AND ocorrencia_id = ?", getId()).execute().size() > 0;
            tem_audios = new Select().from(Anexo.class).where("arquivo LIKE '%.mp3'  AND ocorrencia_id = ?", getId()).execute().size() > 0;
			imagens = new Select().from(Anexo.class).where("arquivo LIKE '%.jpg' AND ocorrencia_id = ?", getId()).execute();
			audios = new Select().from(Anexo.class).where("arquivo LIKE '%.mp3'  AND ocorrencia_id = ?", getId()).execute();
			historicos = new ArrayList<>();
			historicos.add(new Historico(data_emissao_ex, "Criação do registro", LoginService.getInstance().getCurrentUser().getNome()));
		}
	}
	
	/**
	 * Attachments are reduced to base names, images first and then audios. For example,
	 * "/storage/x/ab12.mp3" becomes "ab12.mp3". On JSONException the partly filled object is
	 * returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		try {
			loadExtras();
			json.put("Numero", numero);
			json.put("PrazoHoras", prazo);
			json.put("Descricao", descricao);
			json.put("KmID", km_id);
			json.put("Metros", metros);
			json.put("Latitude", latitude);
			json.put("Longitude", longitude);
			json.put("Natureza", natureza);
			// org.json drops the key when the value is null, so an unset emission time is left
			// out.
			json.put("DataEmissaoEpoch", data_emissao);
			json.put("UsuarioEmissorID", usuario_emissor_id);
			json.put("Tipo", tipo_id);

			ArrayList<String> anexos = new ArrayList<>();
			for (Anexo a : imagens) {
				anexos.add(new File(a.getArquivo()).getName());
			}
			for (Anexo a : audios) {
				anexos.add(new File(a.getArquivo()).getName());
			}

			json.put("Anexos", new JSONArray(anexos));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
		
}
