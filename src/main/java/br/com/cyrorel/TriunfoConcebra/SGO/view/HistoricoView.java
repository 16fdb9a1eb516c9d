package br.com.cyrorel.TriunfoConcebra.SGO.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.cyrorel.TriunfoConcebra.SGO.R;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Historico;

public class HistoricoView extends LinearLayout {

	private final TextView desc, data, nome;

	/**
	 * Esta classe representa a visualização de um item de histórico na tela de
	 * "detalhes de um histórico em uma ocorrencia"
	 * 
	 * @param context
	 * @param h
	 *            Histórico a ser representado
	 */
	public HistoricoView(Context context, Historico h) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_historico, this);

		desc = (TextView) findViewById(R.id.v_historico_desc);
		data = (TextView) findViewById(R.id.v_historico_data);
		nome = (TextView) findViewById(R.id.v_historico_nome);

		// h must not be null; its date, description and user are shown as returned, with no
		// formatting here.
		data.setText(h.getDataEx());
		desc.setText(h.getDescricao());
		nome.setText(h.getUsuario());
	}

}
