/*
 * Shows one service order, found by the id in the "os" extra, and lets the user move it through
 * its statuses. onCreate binds the views and fills read-only fields from the order's occurrence.
 * loadButtons then picks the actions and panels that fit the current status, loadMapa and
 * loadHistorico fill the map and history, and two background tasks list the occurrence's audio and
 * image attachments. Concluding needs a solution text and a camera photo; the photo's path is kept
 * in mCurrentPhotoPath, survives recreation through the saved state and is fixed up in
 * onActivityResult before validate accepts it. Each confirmed status change saves the order and
 * closes the screen.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Anexo;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Historico;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Km;
import br.com.cyrorel.TriunfoConcebra.SGO.data.OrdemServico;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Tipo;
import br.com.cyrorel.TriunfoConcebra.SGO.services.OrdemServicoService;
import br.com.cyrorel.TriunfoConcebra.SGO.view.AudioView;
import br.com.cyrorel.TriunfoConcebra.SGO.view.HistoricoView;
import br.com.cyrorel.TriunfoConcebra.SGO.view.ImagemView;
import br.com.cyrorel.lib.DownloadFileTask;
import br.com.cyrorel.lib.DownloadImageTask;
import br.com.cyrorel.lib.util.CachedLoader;
import br.com.cyrorel.lib.util.ISulActivity;
import br.com.cyrorel.lib.util.ImageToolsEx;
import br.com.cyrorel.lib.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class OrdemServicoActivity extends ISulActivity {


	/**
	 * Request code that onActivityResult matches to know the result came from the camera.
	 */
	private final int REQUEST_TAKE_PHOTO = 1;
	private LinearLayout audioContainer;
	private LinearLayout fotoContainer;
	private LinearLayout histContainer;
	private LinearLayout solucaoPanel;
	private LinearLayout fotoSolucaoDetalhe;
	/**
	 * Set once in onCreate; the action dialogs change it in place and then save it.
	 */
	private OrdemServico item;
	private EditText edtPrazo;
	private EditText edtObservacoes;
	private EditText edtLat;
	private EditText edtLong;
	private EditText edtObsOS;
	private ImageView ivMap;
	private RelativeLayout audioPanel;
	private RelativeLayout imagemPanel;
	private TextView txtData;
	private Spinner spTipo;
	private Spinner spKm;
	private EditText edtSolucaoAdotada;
	private TextView txtUsuario;
	/**
	 * Absolute path of the camera's target file: null before any capture and set to the empty
	 * string when a capture is cancelled, which is why validate checks null, empty and existence.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Holds the freshly captured solution photo, or the downloaded stored photo of a concluded
	 * order; the detail panel click opens whichever is set.
	 */
	private File photo;
	private ImageButton btnFechar;
	private ImageButton btnFoto;
	/**
	 * Upload prefix that a concluded order's stored photo name is appended to.
	 */
	private String urlOrdemServico;
	private TextView txtTamanhoFotoSolucao;
	private TextView txtTipoDesc;
	private Button btnExecutando;
	private Button btnConcluir;
	private Button btnInvalidar;
	/**
	 * Upload prefix for attachments that are not device paths.
	 */
	private String urlAnexo;


	/**
	 * Returns a new bitmap turned by angle degrees; createBitmap recomputes the bounds, so turning
	 * a 4000x3000 image by 90 gives 3000x4000.
	 */
	private static Bitmap rotateImage(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
	
	private File createImageFile() throws IOException {
		// Create an image file name

		File image = Utils.createImageFile(null);
		// Kept in the field as well as returned, because the camera result carries only success,
		// and onActivityResult reads the path from here.
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
	
	/**
	 * Starts the camera only when some activity can handle the capture intent and the target file
	 * could be created; otherwise no result comes back, and a file that cannot be created is told
	 * in a toast.
	 */
	private void capturaFotoIntent()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	        // Create the File where the photo should go
	        File photoFile = null;
	        try {
	            photoFile = createImageFile();
	        } catch (IOException ex) {
	        	Toast.makeText(this, "Não foi possível criar o arquivo da foto", Toast.LENGTH_SHORT).show();
	        }
	        // Continue only if the File was successfully created
	        if (photoFile != null){
	            // Makes the camera app write the full-size photo to this file instead of returning
	            // a thumbnail in the result data.
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
	            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
	        }
	    }
		
	}

	private void loadMapa() {
		item.getOcorrencia().getKm();
		
		edtLat.setText(Double.toString(item.getOcorrencia().getLatitude()));
		edtLong.setText(Double.toString(item.getOcorrencia().getLongitude()));
		new DownloadImageTask(ivMap).execute(getUrlMap(item.getOcorrencia().getLatitude(), item.getOcorrencia().getLongitude()));
	}

	/**
	 * Locale.US keeps a dot as the decimal separator on any device, since a comma would break the
	 * coordinate pair; with eight decimals, -23.5 becomes -23.50000000. The same point is used as
	 * the centre and the marker.
	 */
	private String getUrlMap(Double lat, Double lng) {
		return String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap?center=%.8f,%.8f&size=600x300&zoom=18&markers=%.8f,%.8f", lat, lng, lat, lng);
	}

	/**
	 * Stops at the first failing check: an empty solution text gets an error on the field and
	 * takes focus, and only when text is present is the photo checked, reported by a toast.
	 * Returns true only when both pass.
	 */
	private boolean validate() {
		boolean result = true;
		
		if(edtSolucaoAdotada.getText().toString().isEmpty()) {
			edtSolucaoAdotada.setError("Este campo é obrigatório");
			edtSolucaoAdotada.requestFocus();
			result = false;
		} else if(mCurrentPhotoPath == null || mCurrentPhotoPath.isEmpty() || !new File(mCurrentPhotoPath).exists()) {
			Toast.makeText(this, "Você deve anexar uma foto da solução adotada", Toast.LENGTH_SHORT).show();
			result = false;
		}
		
		return result;
	}

	private void loadHistorico() {
		// Adds one view per entry, in list order; it runs once from onCreate, so entries are not
		// doubled.
		for(Historico hist : item.getHistorico()) {
			histContainer.addView(new HistoricoView(this, hist));
		}
	}
	
	/**
	 * Each status check is independent and only ever makes buttons or panels visible. A pending
	 * order gets execute and invalidate, and an executing order whose isLocal is false gets
	 * conclude, invalidate and the solution panel. A concluded order shows its stored solution
	 * read-only, and an invalid one gets nothing.
	 */
	private void loadButtons() {
		
		if(item.getStatus() == OrdemServico.STATUS_PENDENTE) {
			btnExecutando.setVisibility(View.VISIBLE);
			btnExecutando.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final AlertDialog.Builder alert = new AlertDialog.Builder(OrdemServicoActivity.this)
					.setTitle("Salvar Ordem de Serviço")
					.setMessage("Marcar registro como em execução?")
					.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							item.setStatus(OrdemServico.STATUS_EXECUTANDO);
							// Saved only after the user confirms; the "NÃO" button has no listener
							// and just dismisses the dialog.
							item.save();					
							Toast.makeText(OrdemServicoActivity.this, "Alterações salvas com sucesso.", Toast.LENGTH_SHORT).show();
							finish();
						}
					}).setNegativeButton("NÃO", null); 
					alert.show();
				}
			});
		}
		
		if(item.getStatus() == OrdemServico.STATUS_EXECUTANDO && !item.isLocal()) {
			btnConcluir.setVisibility(View.VISIBLE);
			btnConcluir.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Validation runs before the dialog, so missing data is reported without
					// asking for confirmation first.
					if(validate()) {
						final AlertDialog.Builder alert = new AlertDialog.Builder(OrdemServicoActivity.this)
						.setTitle("Salvar Ordem de Serviço")
						.setMessage("Concluir registro?")
						.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								item.setSolucaoAdotada(edtSolucaoAdotada.getText().toString());
								item.setStatus(OrdemServico.STATUS_CONCLUIDA);
								// Stored in whole seconds, so 12,345 ms becomes 12.
								item.setDataConclusao(System.currentTimeMillis()/1000);
								// Stores the local path of the photo, whose file validate has just
								// confirmed exists.
								item.setFoto(mCurrentPhotoPath);

								item.save();
								
								Toast.makeText(OrdemServicoActivity.this, "Alterações salvas com sucesso.", Toast.LENGTH_SHORT).show();
								finish();
							}
						}).setNegativeButton("NÃO", null); 
						alert.show();
					}
				}
			});
			
			solucaoPanel.setVisibility(View.VISIBLE);
		}
	
	
		// Invalidation is offered for every status except concluded and invalid.
		if(item.getStatus() != OrdemServico.STATUS_CONCLUIDA && item.getStatus() != OrdemServico.STATUS_INVALIDA) {
			btnInvalidar.setVisibility(View.VISIBLE);
			btnInvalidar.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					final AlertDialog.Builder alert = new AlertDialog.Builder(OrdemServicoActivity.this)
					.setTitle("Salvar Ordem de Serviço")
					.setMessage("Invalidar registro ")
					.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// Any typed solution text is saved here too, without validate, so it
							// may be empty.
							item.setSolucaoAdotada(edtSolucaoAdotada.getText().toString());
							item.setStatus(OrdemServico.STATUS_INVALIDA);
							item.save();
							Toast.makeText(OrdemServicoActivity.this, "Alterações salvas com sucesso.", Toast.LENGTH_SHORT).show();
							finish();
						}
					}).setNegativeButton("NÃO", null); 
					alert.show();
				}
			});
		}
		
		// For a concluded order, the solution is shown read-only and no new photo can be taken.
		if(item.getStatus() == OrdemServico.STATUS_CONCLUIDA) {
			solucaoPanel.setVisibility(View.VISIBLE);
			btnFoto.setVisibility(View.GONE);
			edtSolucaoAdotada.setText(item.getSolucaoAdotada());
			edtSolucaoAdotada.setEnabled(false);
			fotoSolucaoDetalhe.setVisibility(View.VISIBLE);			
			
			// The order's stored photo name is appended to the order upload prefix.
			String url = urlOrdemServico + item.getFoto();
			
			try {
				// The photo is set when the download ends, off the UI thread; until then, or on
				// failure, photo stays null and the detail panel click does nothing.
				new DownloadFileTask() {
					@Override
					protected void onPostExecute(File f) {
						photo = f;
					}
				}.execute(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ordem_servico);
		// The screen may be recreated while the camera is open; the photo's path is kept.
		if (savedInstanceState != null)
			mCurrentPhotoPath = savedInstanceState.getString("photoPath");
		
		urlAnexo = getString(R.string.tro_url) + "/upload/ocorrencia/";
		urlOrdemServico = getString(R.string.tro_url) + "/upload/ordemservico/";
		

		Bundle extras = getIntent().getExtras();
		// An id that finds no order closes the screen before any view is bound.
		long id = extras.getLong("os");
		item = OrdemServicoService.getOS(id);

		if (item == null) {
			this.finish();
			return;
		}

		btnFechar = (ImageButton)findViewById(R.id.act_os_fechar);
		btnFoto = (ImageButton)findViewById(R.id.act_os_btn_foto);
		btnExecutando = (Button)findViewById(R.id.act_os_executando);
		btnConcluir = (Button)findViewById(R.id.act_os_concluir);
		btnInvalidar = (Button)findViewById(R.id.act_os_invalidar);
		audioContainer = (LinearLayout) findViewById(R.id.act_os_audio_container);
		fotoContainer = (LinearLayout) findViewById(R.id.act_os_foto_container);
		histContainer = (LinearLayout) findViewById(R.id.act_os_historico_list);
		solucaoPanel = (LinearLayout) findViewById(R.id.act_os_solucao_panel);
		fotoSolucaoDetalhe = (LinearLayout) findViewById(R.id.act_os_foto_solucao_info);
		spTipo = (Spinner)findViewById(R.id.act_os_tipo);
		spKm = (Spinner)findViewById(R.id.act_os_kms);
		txtTipoDesc = (TextView)findViewById(R.id.act_os_tipo_desc);
		txtData = (TextView)findViewById(R.id.act_os_data);
		txtUsuario = (TextView)findViewById(R.id.act_os_nome);
		txtTamanhoFotoSolucao = (TextView)findViewById(R.id.act_os_foto_solucao_tamanho);
		edtPrazo = (EditText) findViewById(R.id.act_os_prazo);
		edtLat = (EditText) findViewById(R.id.act_os_lat);
		edtLong = (EditText)findViewById(R.id.act_os_long);
		ivMap = (ImageView)findViewById(R.id.act_os_mapa);
		edtObservacoes = (EditText)findViewById(R.id.act_os_observacoes);
		audioPanel = (RelativeLayout) findViewById(R.id.act_os_audio_panel);
		imagemPanel = (RelativeLayout) findViewById(R.id.act_os_imagem_panel);
		edtSolucaoAdotada = (EditText)findViewById(R.id.act_os_solucao_adotada);
		edtObsOS = (EditText)findViewById(R.id.act_os_obs_os);

		// Each panel is hidden when the occurrence reports no attachments of that kind, the same
		// tests that decide below whether each loading task starts.
		audioPanel.setVisibility(item.getOcorrencia().isTemAudios() ? View.VISIBLE	: View.GONE);
		imagemPanel.setVisibility(item
				.getOcorrencia().isTemImagens() ? View.VISIBLE : View.GONE);

		// Hidden until a photo exists; loadButtons runs later and shows it again for a concluded
		// order.
		fotoSolucaoDetalhe.setVisibility(View.GONE);


		// Single-item adapters make each spinner display the occurrence's value without offering
		// other choices.
		spTipo.setAdapter(new ArrayAdapter<Tipo>(this,
				R.layout.view_layout_con_spinner, new Tipo[] { item
						.getOcorrencia().getTipo() }));

		spKm.setAdapter(new ArrayAdapter<Km>(this,
				R.layout.view_layout_con_spinner, new Km[] { item
						.getOcorrencia().getKm() }));

		TextView tv = (TextView) findViewById(R.id.act_os_metros);
		tv.setText(Integer.toString(item.getOcorrencia().getMetros()));

		txtTipoDesc.setText(item.getOcorrencia().getTipo().getDescricao());
		edtPrazo.setText(Integer.toString(item.getOcorrencia().getPrazo()));

		edtObservacoes.setText(item.getOcorrencia().getDescricao());
		edtObsOS.setText(item.getDescricao());
		txtData.setText(item.getOcorrencia().getDataEmissaoEx());
		txtUsuario.setText(item.getOcorrencia().getEmissor());

		btnFechar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				finish();
				
			}
		});
		
		btnFoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				capturaFotoIntent();				
			}
		});
		
		fotoSolucaoDetalhe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stays null until a capture succeeds or the download of a concluded order's photo
				// finishes.
				if(photo != null) {
					Intent it = new Intent(OrdemServicoActivity.this, PhotoViewerActivity.class);
					it.putExtra("path", photo.getAbsolutePath());
					startActivity(it);
				}
			}
		});
		
		// An exception in any step is only printed, and the steps after it are skipped: if
		// loadMapa throws, neither history nor attachments load.
		try {		
			loadButtons();			
			loadMapa();
			loadHistorico();
			

			if (item.getOcorrencia().isTemAudios())
				new AsyncTaskAudio().execute();

			if (item.getOcorrencia().isTemImagens())
				new AsyncTaskFoto().execute();
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected int[] setupFeatures() {
		return new int[] { FEATURE_ANALYTICS };
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate, so a camera result that arrives after recreation still finds its
		// file.
		outState.putString("photoPath", mCurrentPhotoPath);
	}



	/**
	 * Resolves each audio attachment to a file in the background and publishes its path and label,
	 * so the player views are added on the UI thread as each file becomes ready. The progress bar
	 * and text are looked up when the task is built on the UI thread; the failure text appears if
	 * any attachment throws.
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
			if (!item.getOcorrencia().isTemAudios()) {
				return true;
			}

			try {
				int i = 1;

				for (Anexo anexo : item.getOcorrencia().getAudios()) {
					File file = null;
					// Names containing "/storage/" are used as device files as they stand; all
					// others are fetched through CachedLoader from the attachment prefix.
					if (anexo.getArquivo().contains("/storage/")) {
						file = new File(anexo.getArquivo());
					} else {
						String url = urlAnexo + anexo.getArquivo();
						file = CachedLoader.getInstance().getFile(url);
					}
					// values[0] is the path and values[1] the label, numbered from one with two
					// digits, as in "Áudio 01".
					publishProgress(file.getAbsolutePath(),
							String.format("Áudio %02d", i++));
				}
			} catch (Exception e) {
				// One failing attachment ends the loop, but views already published stay on
				// screen.
				return false;
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(String... values) {

			MediaPlayer mp = MediaPlayer.create(OrdemServicoActivity.this,
					Uri.parse(values[0]));
			// The player is only needed for the duration; a file it cannot open shows "00:00".
			int ms = mp != null ? mp.getDuration() : 0;
			if (mp != null)
				mp.release();
			// 125,000 ms gives 2 minutes and 125 − 120 = 5 seconds, so "02:05"; minutes do not
			// wrap at an hour, so 3,900,000 ms shows "65:00".
			String duracao = String.format(
					"%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(ms),
					TimeUnit.MILLISECONDS.toSeconds(ms)
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
									.toMinutes(ms)));

			audioContainer.addView(new AudioView(OrdemServicoActivity.this,
					values[1], duracao, values[0], true));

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
	 * Same flow as the audio task, but for images, each added as an ImagemView labelled "Imagem
	 * 01", "Imagem 02" and so on.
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
			if (!item.getOcorrencia().isTemImagens()) {
				return true;
			}

			try {

				int i = 1;
				for (Anexo anexo : item.getOcorrencia().getImagens()) {

					File file = null;
					if (anexo.getArquivo().contains("/storage/")) {
						file = new File(anexo.getArquivo());
					} else {
						String url = urlAnexo + anexo.getArquivo();
						file = CachedLoader.getInstance().getFile(url);
					}

					publishProgress(file.getAbsolutePath(),
							String.format("Imagem %02d", i++));
				}

			} catch (Exception e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(String... values) {

			fotoContainer
					.addView(new ImagemView(OrdemServicoActivity.this, values[1],
							new File(values[0]), true));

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


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
			
			photo = new File(mCurrentPhotoPath);
			// Decoded at full size only so it can be turned by the orientation found below.
			Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
			try{
				
				ExifInterface ex = new ExifInterface (mCurrentPhotoPath);
		        // A missing tag reads as 0 and falls to the default branch.
		        int orientation = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		        switch (orientation) {
		            case ExifInterface.ORIENTATION_ROTATE_180:
		                bitmap = rotateImage(bitmap,180);
		                break;
		            case ExifInterface.ORIENTATION_ROTATE_90:
		                bitmap = rotateImage(bitmap, 90);
		                break;
		            case ExifInterface.ORIENTATION_ROTATE_270:
		                bitmap = rotateImage(bitmap, 270);
		                break;
		            default:
		                // Unrotated or unknown orientations leave the file as the camera wrote it.
		                bitmap = null;
		        }
		        // A rotated photo is written back upright, with no orientation tag left.
		        if (bitmap != null) {
		            FileOutputStream out = new FileOutputStream(photo);
		            // Written back as JPEG at quality 95.
		            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		            out.close();
		        }
		        
		        // Resizes the file in place to at most 2048x2048 before its size is shown.
		        ImageToolsEx.prepareImage(photo.getAbsolutePath(), 2048, 2048);
			} catch(Exception e) {
				e.printStackTrace();
			}
			fotoSolucaoDetalhe.setVisibility(View.VISIBLE);
			// Read after the resize, so the size shown is the one that will be saved.
			txtTamanhoFotoSolucao.setText(ImagemView.sizeToString(photo.length()));
			
		} else if (requestCode == REQUEST_TAKE_PHOTO) {
			photo = null;
			mCurrentPhotoPath = "";
		}
	}
	
	

	@Override
	public String getScreenName() {
		return "Ordem de Serviço";
	}
}
