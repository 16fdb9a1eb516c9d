package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe base para os requests da API, permitindo fazer diversos
 * requests para o servidor a partir dos parâmetros informados
 * 
 */
public abstract class TemplateRequest {

	/**
	 * Cached result of executeRoot; once set, later calls return it without contacting the server
	 * again.
	 */
	private JSONObject object;
	/**
	 * Parallel lists: param.get(i) is sent with value.get(i), so subclasses must add to both in
	 * the same order.
	 */
	protected ArrayList<String> param = new ArrayList<String>(), value = new ArrayList<String>();
	private final boolean useSecurity;

	protected TemplateRequest(boolean sec) {
		useSecurity = sec;
	}

	/**
	 * 
	 * @return Objeto JSON completo retornado pelo servidor
	 * @throws JSONException
	 * @throws IOException
	 *             Em caso de alguma falha de conexão
	 */
	@SuppressLint("NewApi")
	public JSONObject executeRoot() throws JSONException, IOException {
		// Se não tiver nenhum objeto calculado ainda...
		if (object == null) {
			try {
				Downloader dl = new Downloader();
				// Baixar dados do servidor de acordo com o parâmetro useSecurity
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					dl.execute((Void[]) null);
				}
				// get() blocks the calling thread until doInBackground finishes, so the request is
				// effectively synchronous despite the AsyncTask.
				JSONObject ret = dl.get();
				// A null result means doInBackground caught an exception; it is rethrown here with
				// its original checked type when possible.
				if (ret == null) {// Ocorrência de alguma falha ao
									// conectar com o servidor
					Exception exception = dl.getException();
					if (exception instanceof IOException)
						throw (IOException) exception;
					else if (exception instanceof JSONException)
						throw (JSONException) exception;
					else
						throw new RuntimeException(exception);
				}
				// Only a non-null response is cached, so a failed call is retried on the next
				// executeRoot.
				object = ret;
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				throw new RuntimeException(e);
			}
		}
		return object;
	}

	/**
	 * Deve ser usado quando se espera um objeto na chave
	 * "Retorno" do JSON
	 * 
	 * @return O conteúdo do retorno convertido para JSONObject
	 * @throws JSONException
	 * @throws IOException
	 */
	public JSONObject executeObject() throws JSONException, IOException {
		JSONObject parent = executeRoot();
		// A missing or JSON-null "Retorno" yields null rather than an exception; a value of the
		// wrong type still throws JSONException.
		return parent.isNull("Retorno") ? null : parent.getJSONObject("Retorno");
	}

	/**
	 * Deve ser usado quando se espera um array na chave
	 * "Retorno" do JSON
	 * 
	 * @return O conteúdo do retorno convertido para JSONArray
	 * @throws JSONException
	 * @throws IOException
	 */
	public JSONArray executeArray() throws JSONException, IOException {
		JSONObject parent = executeRoot();
		return parent.isNull("Retorno") ? null : parent.getJSONArray("Retorno");
	}

	/**
	 * Reads the outer request's param, value and useSecurity, so it must only run after the
	 * subclass constructor has filled them.
	 */
	public class Downloader extends AsyncTask<Void, Void, JSONObject> {

		private Exception exception;

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				object = APIEngine.getInstance().apiCall(TemplateRequest.this.param,
						TemplateRequest.this.value, useSecurity);
			} catch (Exception e) {
				// Any failure is stored instead of thrown so executeRoot can read it after get()
				// returns null.
				setException(e);
			}
			return object;
		}

		public Exception getException() {
			return exception;
		}

		private void setException(Exception exception) {
			this.exception = exception;
		}
	}
}
