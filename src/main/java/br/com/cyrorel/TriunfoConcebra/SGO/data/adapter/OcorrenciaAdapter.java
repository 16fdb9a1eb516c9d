/*
 * Binds a list of Ocorrencia items to rows of a list view, one view_ocorrencia layout per row.
 * getView reuses the row the list hands back when there is one and inflates a new one only when
 * there is none. It then fills date, status, km, type, issuer, priority and number, and toggles
 * the offline banner and the attachment icons. Status and priority codes pick background colors
 * through switch statements. The list passed to the constructor is kept as given, so getCount and
 * getItem read it afresh on each call.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.data.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.cyrorel.TriunfoConcebra.SGO.R;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Ocorrencia;

import java.util.List;

public class OcorrenciaAdapter extends BaseAdapter
{
	private final Activity activity;
	private final List<Ocorrencia> ocorrenciaList;
	/**
	 * Fetched from the activity's system service on the first getView call and reused for every
	 * later row.
	 */
	private LayoutInflater inflater;

	public OcorrenciaAdapter(Activity activity, List<Ocorrencia> ocorrenciaList)
	{
		this.activity = activity;
		this.ocorrenciaList = ocorrenciaList;
	}

	@Override
	public int getCount()
	{
		return ocorrenciaList.size();
	}

	@Override
	public Ocorrencia getItem(int position)
	{
		return ocorrenciaList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every position reports id 0, so rows are told apart only by their position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		String kmEx;
		if (inflater == null){
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		// A non-null convertView is a recycled row, so each field below must be set again or it
		// keeps the previous item's content.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_ocorrencia, null);
		}

		Ocorrencia ocorrencia = getItem(position);
		// Runs on every bind, before any getter below is read, so it repeats whenever a row
		// scrolls back into view.
		ocorrencia.loadExtras();

		TextView txtData 					= (TextView) convertView.findViewById(R.id.v_ocorrencia_data);
		TextView txtStatus 					= (TextView) convertView.findViewById(R.id.v_ocorrencia_status);
		TextView txtKm 						= (TextView) convertView.findViewById(R.id.v_ocorrencia_km);
		TextView txtTipo 					= (TextView) convertView.findViewById(R.id.v_ocorrencia_tipo);
		TextView txtEmissor 				= (TextView) convertView.findViewById(R.id.v_ocorrencia_emissor);
		TextView txtPrioridade 				= (TextView) convertView.findViewById(R.id.v_ocorrencia_prioridade);
		TextView txtNumero 					= (TextView) convertView.findViewById(R.id.v_ocorrencia_numero);

		ImageView ivTemAudio				= (ImageView) convertView.findViewById(R.id.v_ocorrencia_tem_audio);
		ImageView ivTemImagem				= (ImageView) convertView.findViewById(R.id.v_ocorrencia_tem_imagem);

		RelativeLayout bg					= (RelativeLayout) convertView.findViewById(R.id.v_ocorrencia_bg);
		RelativeLayout offline				= (RelativeLayout) convertView.findViewById(R.id.v_ocorrencia_offline);

		txtData.setText(ocorrencia.getDataEmissaoEx());
		txtStatus.setText(ocorrencia.getStatusEx());
		// A positive offset is appended to the km name: name "KM 12" with 350 metros gives "KM 12
		// +350", while zero or negative metros shows the name alone.
		if(ocorrencia.getMetros() > 0){
			kmEx = ocorrencia.getKm().getNome() + " +" + Integer.toString(ocorrencia.getMetros());
		}else {
			kmEx = ocorrencia.getKm().getNome();
		}
		txtKm.setText(kmEx);
		txtTipo.setText(ocorrencia.getTipo().getNome());
		txtEmissor.setText(ocorrencia.getEmissor());
		if(ocorrencia.getPrioridadeEx() == null || ocorrencia.getPrioridadeEx().isEmpty()){
			txtPrioridade.setVisibility(View.GONE);
		}else {
			// recycled views may have been hidden by a previous item
			txtPrioridade.setVisibility(View.VISIBLE);
			txtPrioridade.setText(ocorrencia.getPrioridadeEx().toUpperCase());
		}
		txtNumero.setText("Nº " + ocorrencia.getNumero());

		// Local items show the offline banner and others hide it, which also clears the banner on
		// a recycled row.
		offline.setVisibility(ocorrencia.isLocal() ? View.VISIBLE : View.GONE);

		// Status codes -1 to 4 each map to one color; any other code takes default and leaves the
		// background as it is.
		switch (ocorrencia.getStatus())
		{
			case 3:
				bg.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.status_concluida));
				break;
			case 1:
				bg.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.status_encaminhada));
				break;
			case 0:
				bg.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.status_pendente));
				break;
			case 2:
				bg.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.status_executando));
				break;
			case 4:
				bg.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.status_finalizada));
				break;
			case -1:
				bg.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.status_invalida));
				break;
			default:
				break;
		}
		// Priority 1 uses black, 0 uses black80 and -1 uses black50; other values leave the
		// label's background unchanged.
		switch (ocorrencia.getPrioridade())
		{
			case 0:
				txtPrioridade.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.black80));
				break;
			case 1:
				txtPrioridade.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.black));
			    break;
			case -1:
				txtPrioridade.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.black50));
				break;
			default:
				break;
		}

		// GONE rather than INVISIBLE, so an absent icon takes no space in the row.
		ivTemAudio.setVisibility(ocorrencia.isTemAudios() ? View.VISIBLE : View.GONE);
		ivTemImagem.setVisibility(ocorrencia.isTemImagens() ? View.VISIBLE : View.GONE);

		return convertView;
	}
}
