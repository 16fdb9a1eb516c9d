/*
 * Main screen that holds the occurrences, service-order and alert screens in a ViewFlipper and
 * shows menu buttons according to the logged-in user's access flags and type. A background Timer
 * runs SyncPoller, which uploads every locally stored Ocorrencia and OrdemServico with its
 * attachments and deletes each record once the server answers with Cod 200. onCreate binds the
 * views before the login policy and listeners use them, and it builds the screens before the sync
 * starts, because the poller refreshes ocorrenciasScreen and osScreen. The listeners and the
 * poller reach the activity through the static instance, which onCreate sets.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Anexo;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Ocorrencia;
import br.com.cyrorel.TriunfoConcebra.SGO.data.OrdemServico;
import br.com.cyrorel.TriunfoConcebra.SGO.data.User;
import br.com.cyrorel.TriunfoConcebra.SGO.services.AnexoService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.LoginService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.SaveOcorrenciaRequest;
import br.com.cyrorel.TriunfoConcebra.SGO.services.api.SaveOrdemServicoRequest;
import br.com.cyrorel.TriunfoConcebra.SGO.view.screen.AbstractScreen;
import br.com.cyrorel.TriunfoConcebra.SGO.view.screen.MainAlertasScreen;
import br.com.cyrorel.TriunfoConcebra.SGO.view.screen.MainOcorrenciasScreen;
import br.com.cyrorel.TriunfoConcebra.SGO.view.screen.MainOrdensServicoScreen;
import br.com.cyrorel.lib.util.ISulActivity;
import br.com.cyrorel.lib.util.ISulAnalyticsTracker;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends ISulActivity {

	/**
	 * Set in every onCreate, so it points at the most recently created MainActivity. Intents and
	 * the poller reach the activity through it.
	 */
	private static MainActivity instance;

	private FrameLayout incMenu;
	private ViewFlipper flipper;
	private ImageButton btnMenu;
	private ImageButton btnAlert;

	// Alertas
	public MainAlertasScreen alertasScreen;

	// Ocorrencia
	public MainOcorrenciasScreen ocorrenciasScreen;
	private Button btnOcorrencias;
	private Button btnNovoAI;
	private Button btnNovoTRO;
	private Button btnNovoRO;

	// Ordens de Servico
	public MainOrdensServicoScreen osScreen;
	private Button btnOS;

	// Outros
	private Button btnSair;
	/**
	 * Created in initializeSync. Logout and onDestroy both cancel it.
	 */
	private Timer timer;

	/**
	 * Returns null until onCreate has run at least once.
	 */
	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	public String getScreenName() {
		return "Home";
	}

	/* LifeCycle */

	@Override
	protected int[] setupFeatures() {
		return new int[] { FEATURE_ANALYTICS, FEATURE_PUSH_SETUP };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;

		flipper = (ViewFlipper) findViewById(R.id.act_main_flipper);
		btnMenu = (ImageButton) findViewById(R.id.act_main_ico_menu);
		btnAlert = (ImageButton) findViewById(R.id.act_main_ico_alert);
		incMenu = (FrameLayout) findViewById(R.id.act_main_inc_menu);
		btnOcorrencias = (Button) findViewById(R.id.act_main_menu_ocorrencia);
		btnOS = (Button) findViewById(R.id.act_main_menu_os);
		btnSair = (Button) findViewById(R.id.act_main_menu_sair);
		btnNovoAI = (Button) findViewById(R.id.act_main_menu_add_ai);
		btnNovoTRO = (Button) findViewById(R.id.act_main_menu_add_tro);
		btnNovoRO = (Button) findViewById(R.id.act_main_menu_add_ro);

		// The buttons must be looked up before this call, because loadLoginPolicy and
		// loadListeners call methods on them.
		loadLoginPolicy();
		loadListeners();
		initializeScreens();
		initializeSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the screen on display is refreshed.
		if (flipper.getCurrentView() == ocorrenciasScreen)
			ocorrenciasScreen.refresh();
		else if (flipper.getCurrentView() == osScreen) {
			osScreen.refresh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The sync timer lives only as long as this activity, however it is closed.
		timer.cancel();
	}

	private void loadLoginPolicy() {
		// Requires LoginService to hold a current user before this activity is created, since each
		// flag is read from it.
		int tipo = LoginService.getInstance().getCurrentUser().getTipo();
		boolean acessoOcorrencias = LoginService.getInstance()
				.getCurrentUser().getAcessoOcorrencias();
		boolean acessoOS = LoginService.getInstance().getCurrentUser()
				.getAcessoOS();

		btnOcorrencias.setVisibility(acessoOcorrencias ? View.VISIBLE
				: View.GONE);
		btnOS.setVisibility(acessoOS ? View.VISIBLE : View.GONE);
		// Example: a user with acessoOcorrencias true and tipo TIPO_ANTT sees Ocorrencias, AI and
		// TRO, but not RO.
		btnNovoAI.setVisibility(acessoOcorrencias
				&& (tipo == User.TIPO_ADMIN || tipo == User.TIPO_ANTT) ? View.VISIBLE : View.GONE);
		btnNovoTRO.setVisibility(acessoOcorrencias
				&& (tipo == User.TIPO_ADMIN || tipo == User.TIPO_ANTT) ? View.VISIBLE : View.GONE);
		// The RO button accepts admins and plain users, while AI and TRO accept admins and ANTT.
		btnNovoRO.setVisibility(acessoOcorrencias && (tipo == User.TIPO_ADMIN || tipo == User.TIPO_USUARIO) ? View.VISIBLE
				: View.GONE);
	}

	private void loadListeners() {
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the menu overlay: a visible menu becomes GONE, and any other state
				// becomes VISIBLE.
				incMenu.setVisibility(incMenu.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
			}
		});

		btnAlert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToView(alertasScreen);
				incMenu.setVisibility(View.GONE);
			}
		});
		
		// A tap on the overlay itself, outside its buttons, closes the menu.
		incMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				incMenu.setVisibility(View.GONE);
			}
		});

		btnOcorrencias.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToView(ocorrenciasScreen);
				incMenu.setVisibility(View.GONE);
			}
		});

		btnNovoAI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.getInstance(),
						NovaOcorrenciaActivity.class);
				// Each new-record button opens the same activity and differs only in the
				// "natureza" extra.
				i.putExtra("natureza", Ocorrencia.NATUREZA_AI);
				// When the user comes back from the new-record activity, onResume refreshes the
				// occurrences screen if it is the one on display.
				startActivityForResult(i, 1);

				incMenu.setVisibility(View.GONE);
			}
		});

		btnNovoTRO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.getInstance(),
						NovaOcorrenciaActivity.class);
				i.putExtra("natureza", Ocorrencia.NATUREZA_TRO);
				startActivityForResult(i, 1);

				incMenu.setVisibility(View.GONE);
			}
		});

		btnNovoRO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.getInstance(),
						NovaOcorrenciaActivity.class);
				i.putExtra("natureza", Ocorrencia.NATUREZA_RO);
				startActivityForResult(i, 1);

				incMenu.setVisibility(View.GONE);
			}
		});

		btnOS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToView(osScreen);
				incMenu.setVisibility(View.GONE);
			}
		});

		btnSair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("Sair")
						.setMessage("Deseja sair da aplicação?")
						.setPositiveButton("SIM",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										timer.cancel();
										LoginService.getInstance()
												.requestLogout(
														MainActivity.this);
										// The sync timer is stopped, the session is ended and
										// this activity is finished before the login screen is
										// opened.
										finish();
										startActivity(new Intent(MainActivity
												.getInstance(),
												LoginActivity.class));
									}
								}).setNegativeButton("NÃO", null).show();
			}
		});
	}

	/**
	 * Each screen is added to the flipper exactly once. goToView finds a screen by its child
	 * index, so the order in which they are added does not affect navigation.
	 */
	private void initializeScreens() {
		ocorrenciasScreen = new MainOcorrenciasScreen(this);
		osScreen = new MainOrdensServicoScreen(this);
		alertasScreen = new MainAlertasScreen(this);

		flipper.addView(ocorrenciasScreen);
		flipper.addView(osScreen);
		flipper.addView(alertasScreen);

		// finish() only schedules the close, so onCreate still goes on to initializeSync, and
		// onDestroy later cancels that timer.
		if (LoginService.getInstance().getCurrentUser().getAcessoOcorrencias())
			goToView(ocorrenciasScreen);
		else if (LoginService.getInstance().getCurrentUser().getAcessoOS())
			goToView(osScreen);
		else
			finish();
	}

	private void initializeSync() {
		// Inicia o processo de sicronização num intervalo de 2 minutos
		timer = new Timer();
		// The first run comes after 5000 ms, then a run every 120000 ms. Timer runs its tasks one
		// at a time on a single background thread, so two sync passes never overlap.
		timer.schedule(new SyncPoller(this), TimeUnit.MILLISECONDS.convert(5,
				TimeUnit.SECONDS), TimeUnit.MILLISECONDS.convert(2,
				TimeUnit.MINUTES));
	}

	/**
	 * Each pass reads every stored record. Records that were sent are deleted, so whatever is
	 * still in the tables is what remains to be sent.
	 */
	private class SyncPoller extends TimerTask {

		/**
		 * Used as the attempt limit and also as a factor in the wait before each attempt: n × n ×
		 * 3 × 1000 ms. For n = 0, 1 and 2 that gives 0, 3000 and 12000 ms.
		 */
		private static final int RETRY = 3;
		private final Context ctx;

		public SyncPoller(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public void run() {
			// Procurar ocorrencias nao enviadas
			List<Ocorrencia> listOcorrencia = new Select().from(
					Ocorrencia.class).execute();
			List<OrdemServico> listOS = new Select().from(OrdemServico.class)
					.execute();

			// Enviar Ocorrencias
			sendOcorrencia(listOcorrencia);

			// Enviar Ordens de Serviço
			sendOrdemServico(listOS);

			// These refreshes are called on the timer thread once both send passes have finished.
			MainActivity.getInstance().ocorrenciasScreen.refresh();
			MainActivity.getInstance().osScreen.refresh();
		}

		/**
		 * For each order, the photo (if there is one) is sent first with up to RETRY attempts. The
		 * JSON is posted only when the photo went through or there was no photo, and the local row
		 * is deleted only on Cod 200.
		 */
		private void sendOrdemServico(List<OrdemServico> listOS) {
			for (OrdemServico os : listOS) {

				boolean success = true;
				JSONObject ret = null;

				try {

					// The literal string "null" is treated the same as having no photo.
					if (os.getFoto() != null && !os.getFoto().equals("null")) {
						Anexo a = new Anexo();
						a.setArquivo(os.getFoto());

						int tentativasAnexo = 0;
						do {
							// Espera um tempo antes de Continuar
							Thread.sleep((tentativasAnexo * tentativasAnexo)
									* RETRY * 1000);
							success = AnexoService.enviarAnexo(ctx, a);

							tentativasAnexo++;
						} while (!success && tentativasAnexo < RETRY);
					}

					// Enviar JSON
					if (success)
						ret = new SaveOrdemServicoRequest(os.toJSON())
								.executeRoot();

				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						// The finally block also runs after an exception. ret is still null in
						// that case, so the order is kept.
						if (ret != null && ret.getInt("Cod") == 200) {
							// Remover Ordem de Serviço
							os.delete();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		/**
		 * The attachments are looked up by ocorrencia_id, and the record's JSON is posted only
		 * once all of them have been sent.
		 */
		private void sendOcorrencia(List<Ocorrencia> listOcorrencia) {
			for (Ocorrencia o : listOcorrencia) {

				// Procurar anexos ainda nao enviados
				List<Anexo> listAnexos = new Select().from(Anexo.class)
						.where("ocorrencia_id = ?", o.getId()).execute();

				// Each pass retries only the attachments still pending, with waits of 0, 3 and 12
				// s. A pass that throws counts as an attempt too.
				int tentativasAnexo = 0;
				// With no attachments the loop runs once, with a 0 ms wait and nothing to send,
				// and then exits.
				do {
					try {
						// Espera um tempo antes de Continuar
						Thread.sleep((tentativasAnexo * tentativasAnexo)
								* RETRY * 1000);

						// Enviar Arquivos
						ArrayList<Anexo> listAnexosRemover = new ArrayList<Anexo>();
						for (int i = 0; i < listAnexos.size(); i++) {
							Anexo a = listAnexos.get(i);

							boolean enviado = AnexoService.enviarAnexo(ctx, a);
							if (enviado) {
								// Successes are collected and removed after the loop, so the list
								// does not change while it is being indexed.
								listAnexosRemover.add(a);
							}
						}

						// Removendo anexos enviados com sucesso
						listAnexos.removeAll(listAnexosRemover);
					} catch (Exception e) {
						e.printStackTrace();
					}
					tentativasAnexo++;
				} while (listAnexos.size() > 0 && tentativasAnexo < RETRY);

				JSONObject ret = null;
				try {

					// Enviar JSON
					if (listAnexos.size() == 0) {
						ret = new SaveOcorrenciaRequest(o.toJson())
								.executeRoot();
					}

				} catch (Exception e) {
					// Falha no envio; a ocorrencia fica para a proxima sincronizacao
				} finally {
					try {
						if (ret != null && ret.getInt("Cod") == 200) {
							// On Cod 200, the audio and image attachments returned by the record
							// are deleted before the record itself.
							for (Anexo a : o.getAudios())
								a.delete();
							for (Anexo a : o.getImagens())
								a.delete();

							// Remover Ocorrencia
							o.delete();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			}
		}
	}

	/**
	 * If the screen is not a child of the flipper, the display stays as it is, but the analytics
	 * screen name is still sent.
	 */
	public void goToView(AbstractScreen s) {
		int idx = flipper.indexOfChild(s);
		if (idx > -1) {
			flipper.setDisplayedChild(idx);
		}
		ISulAnalyticsTracker.sendScreen(s.getName());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open menu and still passes the event to the base class, so the default
		// back handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (incMenu.getVisibility() == View.VISIBLE)
				incMenu.setVisibility(View.GONE);
		}
		return super.onKeyDown(keyCode, event);
	}
}
