package br.com.cyrorel.TriunfoConcebra.SGO.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.cyrorel.TriunfoConcebra.SGO.R;
import br.com.cyrorel.TriunfoConcebra.SGO.services.PlayerService;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Esta é a view usada para a representação de um audio na tela de nova
 * ocorrência A view possui ícones para excluir um audio ou tocar o audio
 * 
 */
public class AudioView extends RelativeLayout {

	private final TextView txtNome, txtDuracao;
	private final ImageView btnExcluir, btnAudio;

	// Evento para quando o audio for removido
	private final CopyOnWriteArrayList<RemoveSoundListener> listener = new CopyOnWriteArrayList<RemoveSoundListener>();

	/**
	 * @param context
	 * @param nome
	 *            Nome do audio
	 * @param duracao
	 *            Duração do audio
	 * @param filename
	 *            Path do audio
	 * @param readOnly
	 *            Caso seja true, a opçao para excluir o arquivo não aparecerá
	 */
	public AudioView(Context context, String nome, String duracao, final String filename, boolean readOnly) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_ocorrencia_audio, this);

		txtNome = (TextView) findViewById(R.id.v_s_audio_nome);
		txtDuracao = (TextView) findViewById(R.id.v_s_audio_duracao);

		btnExcluir = (ImageView) findViewById(R.id.v_s_audio_button_excluir);
		btnAudio = (ImageView) findViewById(R.id.v_s_audio_button_audio);

		txtNome.setText(nome);
		txtDuracao.setText(duracao);

		btnExcluir.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(getContext()).setTitle("Exluir áudio")
						.setMessage("Deseja excluir este áudio?")
						.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Listeners are notified before the view is detached; this view
								// only removes itself and never deletes the file.
								fireRemoveSoundEvent(filename);
								((ViewGroup) getParent()).removeView(AudioView.this);
							}
						}).setNegativeButton("NÃO", null).show();
			}
		});

		// Quando clicar no play
		btnAudio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// The player and its listeners come from the same shared instance, so
					// registering here replaces whatever listeners another AudioView set earlier.
					PlayerService.getInstance(getContext()).play(filename);
					PlayerService.getInstance(getContext()).setOnCompletionListener(
							new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer arg0) {
									// Restores the play icon when playback ends naturally.
									btnAudio.setImageResource(R.drawable.ico_play);
								}
							});
					PlayerService.getInstance(getContext()).setOnCustomListener(
							new PlayerService.OnCustomListener() {

								@Override
								public void onStop() {
									// Restores the play icon when playback is stopped instead of
									// completing.
									btnAudio.setImageResource(R.drawable.ico_play);
								}

								@Override
								public void onStart() {

								}

							});
					// The icon switches only after play and the listener setup succeed; any
					// exception leaves the play icon as it was.
					btnAudio.setImageResource(R.drawable.ico_audio);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		// Quando a opção readOnly estiver ligada, o ícone para excluir não
		// aparecerá
		btnExcluir.setVisibility(readOnly ? GONE : VISIBLE);
	}

	/**
	 * Será chamado para informar a todos os listeners (que estejam escutando)
	 * que o audio foi apagado
	 * 
	 * @param filename
	 *            Path do arquivo que foi removido
	 */
	public void fireRemoveSoundEvent(String filename) {
		// Listeners run in the order they were added, on the calling thread.
		for (RemoveSoundListener c : listener) {
			c.removeSoundEvent(filename);
		}
	}

	/**
	 * Adiciona um novo listener
	 * 
	 * @param e
	 * @return Se foi possível adicionar a interface
	 * 
	 * @see RemoveSoundListener
	 */
	public boolean addRemoveSoundEventListener(RemoveSoundListener e) {
		// Duplicates are allowed, so adding the same listener twice makes it get notified twice.
		return listener.add(e);
	}

	/**
	 * Esta interface é usada para ser chamada quando o audio for apagado
	 * 
	 */
	public interface RemoveSoundListener {
		/**
		 * Informa que o audio foi removido
		 * 
		 * @param filename
		 *            Path do arquivo que foi removido
		 */
		void removeSoundEvent(String filename);
	}
}
