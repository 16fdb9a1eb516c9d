/*
 * Binds a list of OrdemServico items to rows built from the view_os layout, reading most fields
 * through each order's linked Ocorrencia. getView reuses a recycled row when given one and fills
 * date, status, km, type, issuer, priority and a number suffixed with the occurrence's nature
 * label. It colors the row from the order's status and the priority label from the occurrence's
 * priority. Row ids come from each order's own ID.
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
import br.com.cyrorel.TriunfoConcebra.SGO.data.OrdemServico;

import java.util.List;

public class OrdemServicoAdapter extends BaseAdapter
{

	private final Activity activity;
	private final List<OrdemServico> list;
	/**
	 * Created on the first getView call and reused for later rows.
	 */
	private LayoutInflater inflater;

	public OrdemServicoAdapter(Activity activity, List<OrdemServico> list)
	{
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public OrdemServico getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids follow the stored order, so the same order keeps its id when its position in the
		// list changes.
		return list.get(position).getID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (inflater == null)
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_os, null);
		}

		// The texts below are all reassigned, because a recycled row still holds the previous
		// order's values.
		OrdemServico os = getItem(position);

		TextView txtData 					= (TextView) convertView.findViewById(R.id.v_os_data);
		TextView txtStatus 					= (TextView) convertView.findViewById(R.id.v_os_status);
		TextView txtKm 						= (TextView) convertView.findViewById(R.id.v_os_km);
		TextView txtTipo 					= (TextView) convertView.findViewById(R.id.v_os_tipo);
		TextView txtEmissor 				= (TextView) convertView.findViewById(R.id.v_os_emissor);
		TextView txtPrioridade 				= (TextView) convertView.findViewById(R.id.v_os_prioridade);
		TextView txtNumero 					= (TextView) convertView.findViewById(R.id.v_os_numero);

		ImageView ivTemAudio				= (ImageView) convertView.findViewById(R.id.v_os_tem_audio);
		ImageView ivTemImagem				= (ImageView) convertView.findViewById(R.id.v_os_tem_imagem);

		RelativeLayout bg					= (RelativeLayout) convertView.findViewById(R.id.v_os_bg);
		RelativeLayout offline				= (RelativeLayout) convertView.findViewById(R.id.v_os_offline);

		txtData.setText(os.getDataCriacaoEx());
		txtStatus.setText(os.getStatusEx());
		// Km, type, issuer, priority and the attachment flags all come from the linked occurrence,
		// so getOcorrencia() and its km and type must be non-null for every order in the list.
		txtKm.setText(os.getOcorrencia().getKm().getNome());
		txtTipo.setText(os.getOcorrencia().getTipo().getNome());
		txtEmissor.setText(os.getOcorrencia().getEmissor());
		txtPrioridade.setText(os.getOcorrencia().getPrioridadeEx().toUpperCase());
		// The nature picks the suffix: number 57 with NATUREZA_TRO gives "Nº 57 / TRO", with
		// NATUREZA_RO gives "Nº 57 / RO", and with any other nature gives "Nº 57 / AUTO DE
		// INFRAÇÃO".
		txtNumero.setText(String.format("Nº %s / %s", os.getOcorrencia().getNumero(),
				(os.getOcorrencia().getNatureza() == Ocorrencia.NATUREZA_TRO? "TRO" : (os.getOcorrencia().getNatureza() == Ocorrencia.NATUREZA_RO? "RO" : "AUTO DE INFRAÇÃO"))));

		offline.setVisibility(os.isLocal() ? View.VISIBLE : View.GONE);

		// Status 0 takes status_pendente, 1 takes status_executando, 2 takes status_concluida_os
		// and -1 takes status_invalida; other codes leave the background unchanged.
		switch (os.getStatus())
		{
			case 2:
				bg.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.status_concluida_os));
				break;
			case 0:
				bg.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.status_pendente));
				break;
			case 1:
				bg.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.status_executando));
				break;
			case -1:
				bg.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.status_invalida));
			default:
				break;
		}
		// Same priority palette as the occurrence list: 1 is black, 0 is black80 and -1 is
		// black50.
		switch (os.getOcorrencia().getPrioridade())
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

		// The icons follow the occurrence's audio and image flags, not any flag on the order
		// itself.
		ivTemAudio.setVisibility(os.getOcorrencia().isTemAudios() ? View.VISIBLE : View.GONE);
		ivTemImagem.setVisibility(os.getOcorrencia().isTemImagens() ? View.VISIBLE : View.GONE);

		return convertView;
	}

}
