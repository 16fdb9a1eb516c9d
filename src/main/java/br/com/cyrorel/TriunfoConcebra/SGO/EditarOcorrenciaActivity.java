/*
 * Shows one occurrence record read-only: the record is taken by index from the main activity's
 * list adapter, and its fields fill text boxes and single-item spinners. The same screen lists the
 * record's history, loads a static map image for its coordinates and loads its audio and image
 * attachments in two background tasks. An attachment path containing "/storage/" is opened as a
 * local file; any other path is appended to urlAnexo and fetched through CachedLoader. Each task
 * hides its container and shows a progress bar first, then adds one view per attachment on the UI
 * thread through publishProgress. When a task ends it shows the container again, plus a failure
 * label if loading threw.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Anexo;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Historico;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Km;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Ocorrencia;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Tipo;
import br.com.cyrorel.TriunfoConcebra.SGO.view.AudioView;
import br.com.cyrorel.TriunfoConcebra.SGO.view.HistoricoView;
import br.com.cyrorel.TriunfoConcebra.SGO.view.ImagemView;
import br.com.cyrorel.lib.DownloadImageTask;
import br.com.cyrorel.lib.util.CachedLoader;
import br.com.cyrorel.lib.util.ISulActivity;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class EditarOcorrenciaActivity extends ISulActivity {

	private LinearLayout histContainer;
	private LinearLayout audioContainer;
	private LinearLayout fotoContainer;

	private Spinner spTipo;
	private Spinner spDispRegu;
	private Spinner spKm;
	private EditText edtPrazo;
	private EditText edtMetros;

	private EditText edtLat;
	private EditText edtLong;

	private EditText edtObservacoes;

	private ImageView ivMap;

	private Ocorrencia o;

	private String urlAnexo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_editar_ocorrencia);

		// Attachment file names that are not local paths are appended to this base to form their
		// download URL.
		urlAnexo = getString(R.string.tro_url) + "/upload/ocorrencia/";

		Bundle extras = getIntent().getExtras();

		// The "ocorrencia" extra is a position in the occurrence list adapter of the running
		// MainActivity, so that activity must still be alive when this screen opens.
		o = MainActivity.getInstance().ocorrenciasScreen.adapter.getItem(extras.getInt("ocorrencia"));

		if (o == null) {
			finish();
			return;
		}

		// Called before any of the record's values are read below.
		o.loadExtras();

		audioContainer = (LinearLayout) findViewById(R.id.act_editar_ocorrencia_audio_container);
		fotoContainer = (LinearLayout) findViewById(R.id.act_editar_ocorrencia_foto_container);

		histContainer = (LinearLayout) findViewById(R.id.act_editar_ocorrencia_historico_list);

		spTipo = (Spinner) findViewById(R.id.act_editar_ocorrencia_tipo);
		spDispRegu = (Spinner) findViewById(R.id.act_editar_ocorrencia_dispositivo_regulamentar);
		spKm = (Spinner) findViewById(R.id.act_editar_ocorrencia_km);

		edtPrazo = (EditText) findViewById(R.id.act_editar_ocorrencia_prazo);
		edtMetros = (EditText) findViewById(R.id.act_editar_ocorrencia_metros);

		edtLat = (EditText) findViewById(R.id.act_editar_ocorrencia_lat);
		edtLong = (EditText) findViewById(R.id.act_editar_ocorrencia_long);
		ivMap = (ImageView) findViewById(R.id.act_editar_ocorrencia_map);

		edtObservacoes = (EditText) findViewById(R.id.act_editar_ocorrencia_observacoes);

		// A panel is hidden when the record has no attachments of that kind; the matching task is
		// started under the same condition.
		findViewById(R.id.act_editar_ocorrencia_audio_panel).setVisibility((o.isTemAudios() ? View.VISIBLE : View.GONE));
		findViewById(R.id.act_editar_ocorrencia_imagem_panel).setVisibility((o.isTemImagens() ? View.VISIBLE : View.GONE));

		((TextView) findViewById(R.id.act_editar_ocorrencia_title)).setText(o.getNatureza() == Ocorrencia.NATUREZA_TRO ? "TRO" : o.getNatureza() == Ocorrencia.NATUREZA_RO ? "RO" : "AUTO DE INFRAÇÃO");
		((TextView) findViewById(R.id.act_editar_ocorrencia_numero)).setText("Nº " + o.getNumero());

		// Each spinner gets a one-element adapter holding only the record's current value, so it
		// shows that value and offers no other choice.
		spTipo.setAdapter(new ArrayAdapter<Tipo>(this, R.layout.view_layout_con_spinner, new Tipo[] { o.getTipo() }));
		spDispRegu.setAdapter(new ArrayAdapter<String>(this, R.layout.view_layout_con_spinner, new String[] { o.getTipo().getDispositivoRegulamentar() }));
		spKm.setAdapter(new ArrayAdapter<Km>(this, R.layout.view_layout_con_spinner, new Km[] { o.getKm() }));

		edtMetros.setText(Integer.toString(o.getMetros()));
		((TextView) findViewById(R.id.act_editar_ocorrencia_tipo_desc)).setText(o.getTipo().getDescricao());
		edtPrazo.setText(Integer.toString(o.getPrazo()));
		edtObservacoes.setText(o.getDescricao());

		((TextView) findViewById(R.id.act_editar_ocorrencia_data)).setText(o.getDataEmissaoEx());
		((TextView) findViewById(R.id.act_editar_ocorrencia_nome)).setText(o.getEmissor());

		findViewById(R.id.act_editar_ocorrencia_fechar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loadHistorico();

		// An exception from the map request or from starting the tasks is only logged; the screen
		// stays open with whatever was already filled in.
		try {
			loadMapa();

			if (o.isTemAudios()) {
				new AsyncTaskAudio().execute();
			}

			if (o.isTemImagens()) {
				new AsyncTaskFoto().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadMapa() {
		edtLat.setText(Double.toString(o.getLatitude()));
		edtLong.setText(Double.toString(o.getLongitude()));

		// The map image is downloaded asynchronously by DownloadImageTask straight into ivMap.
		new DownloadImageTask(ivMap).execute(getUrlMap(o.getLatitude(), o.getLongitude()));
	}

	private void loadHistorico() {
		for (Historico h : o.getHistoricos()) {
			histContainer.addView(new HistoricoView(this, h));
		}
	}

	/**
	 * Uses %.8f with Locale.US, so the decimal separator is a dot on any default locale.
	 */
	private String getUrlMap(Double lat, Double lng) {
		// Example: latitude -25.4284 is written as -25.42840000, and the same coordinates are used
		// for both the map center and the marker.
		return String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap?center=%.8f,%.8f&size=600x300&zoom=18&markers=%.8f,%.8f", lat, lng, lat, lng);
	}

	@Override
	protected int[] setupFeatures() {
		return new int[] { FEATURE_ANALYTICS };
	}

	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * The progress bar and failure label are looked up when the task is constructed, which happens
	 * in onCreate after setContentView.
	 */
	private class AsyncTaskAudio extends AsyncTask<Void, String, Boolean> {
		ProgressBar pb = (ProgressBar) findViewById(R.id.bar_audio);
		TextView tv = (TextView) findViewById(R.id.tv_audio_failed);

		private void showLoad() {
			audioContainer.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		}

		private void hideLoad() {
			audioContainer.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			showLoad();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!o.isTemAudios()) {
				return true;
			}

			try {
				// Labels are numbered from 1 with two digits, so the first attachment is "Áudio
				// 01".
				int pos = 1;
				for (Anexo a : o.getAudios()) {
					File dest;
					// A path containing "/storage/" is read from the device; any other name is
					// resolved to a local file by CachedLoader from the upload URL.
					if (a.getArquivo().contains("/storage/")) {
						dest = new File(a.getArquivo());
					} else {
						final String path = urlAnexo + a.getArquivo();
						dest = CachedLoader.getInstance().getFile(path);
					}

					// values[0] carries the file path and values[1] the label; onProgressUpdate
					// reads them in that order on the UI thread.
					publishProgress(dest.getAbsolutePath(), String.format("Áudio %02d", pos++));
				}

				return true;
			} catch (Exception e) {
				// A failure stops the loop, but views for attachments published before it stay on
				// screen; onPostExecute then shows the failure label.
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			MediaPlayer mp = MediaPlayer.create(EditarOcorrenciaActivity.this, Uri.parse(values[0]));
			// The player is only needed for the duration; a file it cannot open shows "00:00".
			int ms = mp != null ? mp.getDuration() : 0;
			if (mp != null)
				mp.release();
			// Example: 125000 ms is 2 minutes, and 125 - 120 = 5 seconds remain, giving "02:05".
			String duration = String.format("%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(ms),
					TimeUnit.MILLISECONDS.toSeconds(ms) -
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms)));

			audioContainer.addView(new AudioView(EditarOcorrenciaActivity.this, values[1], duration, values[0], true));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			hideLoad();

			if (!result) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Follows the same steps as the audio task, but for the record's images, and adds an
	 * ImagemView for each file.
	 */
	private class AsyncTaskFoto extends AsyncTask<Void, String, Boolean> {
		ProgressBar pb = (ProgressBar) findViewById(R.id.bar_foto);
		TextView tv = (TextView) findViewById(R.id.tv_foto_failed);

		private void showLoad() {
			fotoContainer.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		}

		private void hideLoad() {
			fotoContainer.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			showLoad();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!o.isTemImagens()) {
				return true;
			}

			try {
				int pos = 1;
				for (Anexo a : o.getImagens()) {
					File dest;
					if (a.getArquivo().contains("/storage/")) {
						dest = new File(a.getArquivo());
					} else {
						final String path = urlAnexo + a.getArquivo();
						dest = CachedLoader.getInstance().getFile(path);
					}

					publishProgress(dest.getAbsolutePath(), String.format("Imagem %02d", pos++));
				}

				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			fotoContainer.addView(new ImagemView(EditarOcorrenciaActivity.this, values[1], new File(values[0]), true));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			hideLoad();

			if (!result) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
	}
}
