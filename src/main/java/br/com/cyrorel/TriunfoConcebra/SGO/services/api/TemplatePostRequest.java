/*
 * Base for form-POST API requests: subclass constructors fill param and value, and executeRoot
 * sends them through APIEngine.apiPost on a background AsyncTask while the caller waits. The first
 * successful answer is kept, so later calls return it without a new request; executeObject and
 * executeArray read its Retorno member.
 */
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

public abstract class TemplatePostRequest {

	protected ArrayList<String> param;
	protected ArrayList<String> value;
	private JSONObject object;



	protected TemplatePostRequest() {
		param = new ArrayList<String>();
		value = new ArrayList<String>();
	}

	@SuppressLint("NewApi")
	public JSONObject executeRoot() throws JSONException, IOException {
		if (this.object == null) {
			try {
				Downloader dl = new Downloader();
				
				JSONObject ret;
				// From Honeycomb on, execute runs tasks one after another, so the thread pool lets
				// this request run beside others.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					dl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				} else {
					dl.execute((Void[]) null);
				}
				// Blocks the calling thread until doInBackground returns.
				ret = dl.get();
				
				// A null result rethrows the stored exception with its type. When apiPost returns
				// null without throwing, no exception is stored and a RuntimeException is thrown.
				if (ret == null) {
					Exception exception = dl.getException();
					if (exception instanceof IOException) {
						throw (IOException) exception;
					} else if (exception instanceof JSONException) {
						throw (JSONException) exception;
					} else {
						throw new RuntimeException (exception);
					}
				} else {
					this.object = ret;
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				throw new RuntimeException(e);
			}
		}
		return this.object;

	}

	public JSONObject executeObject(JSONObject object) throws JSONException,
			IOException {
		JSONObject parent = executeRoot();
		// Null when Retorno is missing or JSON null; a Retorno that is not an object makes
		// getJSONObject throw JSONException.
		return parent.isNull("Retorno") ? null : parent
				.getJSONObject("Retorno");
	}

	public JSONArray executeArray(JSONObject object) throws JSONException,
			IOException {
		JSONObject parent = executeRoot();
		return parent.isNull("Retorno") ? null : parent
				.getJSONArray("Retorno");
	}

	/**
	 * Inner class, so it sends the enclosing request's lists; an exception it catches is kept for
	 * executeRoot instead of being lost on the worker thread.
	 */
	public class Downloader extends AsyncTask<Void, Void, JSONObject> {

		private Exception exception;

		@Override
		protected JSONObject doInBackground(Void... params) {

			JSONObject object = null;
			try {
				object = APIEngine.getInstance().apiPost(param, value);
			} catch (Exception e) {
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
