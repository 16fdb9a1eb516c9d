/*
 * Represents a service order, either stored by ActiveAndroid in tcb_ordem_servico or parsed from
 * server JSON that embeds its Ocorrencia and history. Only id, status, photo, adopted solution and
 * conclusion time are columns; the rest live only in memory. toJSON sends id and status and, for a
 * concluded order only, the solution, conclusion time and photo file name.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tcb_ordem_servico")
public class OrdemServico extends Model {
    /**
     * These are not final, and toJSON compares against STATUS_CONCLUIDA's value at call time.
     */
    public static int STATUS_INVALIDA = -1;
    public static int STATUS_PENDENTE = 0;
    public static int STATUS_EXECUTANDO = 1;
    public static int STATUS_CONCLUIDA = 2;

    /**
     * This is the order's own id, read through getID; it is separate from the id that Model
     * exposes through getId.
     */
    @Column(name = "Id")
    private long id;
    @Column(name = "status")
    private int status;
    @Column(name = "foto")
    private String foto;
    @Column(name = "solucao_adotada")
    private String solucao_adotada;
    @Column(name = "data_conclusao")
    private Long data_conclusao;

    private Ocorrencia ocorrencia;
    private String descricao;
    private String data_conclusao_ex;
    private String data_criacao_ex;
    private String status_ex;
    private List<Historico> historico;
    private boolean is_local;

    /**
     * There is no setter, so is_local stays true for orders built here and false for orders parsed
     * from JSON.
     */
    public OrdemServico() {
        is_local = true;
    }

    /**
     * Every key except Historico is required. data_conclusao is not read from JSON, so it stays
     * null here.
     */
    public OrdemServico(JSONObject o) throws JSONException {
        id = o.getLong("ID");
        ocorrencia = new Ocorrencia(o.getJSONObject("Ocorrencia"));
        descricao = o.getString("Descricao");
        solucao_adotada = o.getString("SolucaoAdotada");
        foto = o.getString("Foto");
        data_conclusao_ex = o.getString("DataConclusaoEx");
        data_criacao_ex = o.getString("DataCriacaoEx");
        status = o.getInt("Status");
        status_ex = o.getString("StatusEx");

        historico = new ArrayList<>();

        JSONArray hist = o.optJSONArray("Historico");
        if (hist != null) {
            for (int i = 0; i < hist.length(); i++) {
                JSONObject h = hist.getJSONObject(i);
                historico.add(new Historico(h));
            }
        }
    }

    public long getID() {
        return id;
    }

    public Ocorrencia getOcorrencia() {
        return this.ocorrencia;
    }

    public void setOcorrencia(Ocorrencia o) {
        this.ocorrencia = o;
    }

    public String getDescricao() {
        return this.descricao;
    }

    public void setDescricao(String d) {
        this.descricao = d;
    }

    public String getSolucaoAdotada() {
        return this.solucao_adotada;
    }

    public void setSolucaoAdotada(String s) {
        this.solucao_adotada = s;
    }

    public String getFoto() {
        return this.foto;
    }

    public void setFoto(String f) {
        this.foto = f;
    }

    public Long getDataConclusao() {
        return this.data_conclusao;
    }

    public void setDataConclusao(Long data_conclusao) {
        this.data_conclusao = data_conclusao;
    }

    public String getDataConclusaoEx() {
        return this.data_conclusao_ex;
    }

    public void setDataConclusaoEx(String dc) {
        this.data_conclusao_ex = dc;
    }

    public String getDataCriacaoEx() {
        return this.data_criacao_ex;
    }

    public void setDataCriacaoEx(String dc) {
        this.data_criacao_ex = dc;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int s) {
        this.status = s;
    }

    public String getStatusEx() {
        return this.status_ex;
    }

    public void setStatusEx(String s) {
        this.status_ex = s;
    }

    public List<Historico> getHistorico() {
        return this.historico;
    }

    public boolean isLocal() {
    	return is_local;
    }
    
    public JSONObject toJSON() {
    	JSONObject json = new JSONObject();
    	try {
    		json.put("ID", id);
    		json.put("Status", status);

    		// When status is STATUS_CONCLUIDA, foto must be non-null, because new File(null)
    		// throws NullPointerException. A null data_conclusao makes put drop
    		// DataConclusaoEpoch.
    		if (this.status == STATUS_CONCLUIDA) {
                json.put("SolucaoAdotada", solucao_adotada);
                json.put("DataConclusaoEpoch", data_conclusao);
                // Only the base name of the photo path is sent, for example "/sdcard/a/f.jpg"
                // becomes "f.jpg".
                json.put("Foto", new File(foto).getName());
            }
    	} catch (JSONException e) {
    		// The caller still gets whatever keys were put before the failure.
    		e.printStackTrace();
    	}
    	return json;
    }
}
