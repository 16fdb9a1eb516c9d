package br.com.cyrorel.TriunfoConcebra.SGO.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.cyrorel.TriunfoConcebra.SGO.R;

public class AlertaView extends LinearLayout {

	private final TextView desc, data;

	/**
	 * Novo AlertaView, representa um alerta na lista dos alertas, mostrando o
	 * que foi alertado (descricao) e a data em que ocorreu o alerta (dataEx)
	 * 
	 * @param context
	 * @param descricao
	 * @param dataEx
	 */
	public AlertaView(Context context, String descricao, String dataEx) {
		// The layout is inflated into this view itself, so the findViewById calls below search
		// that inflated content.
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_alert, this);

		desc = (TextView) findViewById(R.id.v_alert_content);
		data = (TextView) findViewById(R.id.v_alert_data);

		// Both texts are set once here; the view offers no way to update them later.
		desc.setText(descricao);
		data.setText(dataEx);
	}

}
