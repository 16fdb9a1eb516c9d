/*
 * Talks to the server's api.ashx endpoint through one engine that initialize creates and
 * getInstance returns. Each call first runs checkHandshake, which obtains a session id, token and
 * seed when none is held, then sends its parameters as a GET query, a form POST or an image
 * upload, adding the session id as sid where required. Repeated lost sessions make checkHandshake
 * pause with a growing delay.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.services.api;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import br.com.cyrorel.TriunfoConcebra.SGO.R;
import br.com.cyrorel.lib.util.CachedLoader;
import br.com.cyrorel.lib.util.ISulRandom;
import br.com.cyrorel.lib.util.JsonHelper;
import br.com.cyrorel.lib.util.MD5Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class APIEngine {
	private static final String logTag = "API";

	private static APIEngine instance;
	private static final int TRY_LIMIT = 1;

	private String url;
	private Context ctx;
	private String baseToken;
	private long seed;
	private String sessionID;
	/**
	 * Copy of the session id from the latest handshake, checked on a 401 answer.
	 */
	private static String staticSessionID;
	/**
	 * Null means the next checkHandshake performs a new handshake; kill clears it.
	 */
	private volatile ISulRandom internalRandom;
	private final Random random;
	private int lostSessions = 0;
	private int recovery = 0;
	/**
	 * True while checkHandshake sleeps, making other calls fail at once with IOException.
	 */
	private boolean recovering = false;

	private APIEngine(Context ctx) {
		this.ctx = ctx;
		
		// The query string starts here, so getUrl appends every parameter with an ampersand.
		url = ctx.getString(R.string.tro_url)
				+ "api.ashx?os=Android";

		random = new Random();
	}

	public static void initialize(Context ctx) {
		if (instance == null) {
			instance = new APIEngine(ctx);
		}
	}

	public static APIEngine getInstance() {
		return instance;
	}

	public JSONObject apiCall(ArrayList<String> param, ArrayList<String> value, boolean useSecurity) throws IOException, JSONException {
		return apiCall (param, value, useSecurity, 0);
	}

	private JSONObject apiCall(ArrayList<String> param, ArrayList<String> value, boolean useSecurity, int tries) throws IOException, JSONException {
		if (recovering) throw new IOException("Unable to connect.");
		checkHandshake();
		JSONObject ret;

		// Copied before addSecurity, so a retry adds sid afresh, with any refreshed session id,
		// instead of a second pair.
		@SuppressWarnings("unchecked")
		ArrayList<String> bkpparm = (ArrayList<String>) param.clone();
		@SuppressWarnings("unchecked")
		ArrayList<String> bkpvalue = (ArrayList<String>) value.clone();
		
		if (useSecurity)
			addSecurity (param, value);

		// Only parameter names are logged; values may hold credentials or the session id
		Log.d(logTag, "Firing " + param + " call.");

		ret = JsonHelper.requestJsonObject(getUrl(url, param, value));
		int errCode = ret.getInt("Cod");
		// Codes from 300 up are errors: 200 / 300 is 0 and returns, 401 / 300 is 1 and retries
		// while tries is 0; with TRY_LIMIT 1 the retry's answer is returned as it is.
		if (!(errCode / 300 == 0) && tries < TRY_LIMIT) {
			CachedLoader.getInstance().killFile(getUrl(url, param, value));
			Log.wtf(logTag,
					"An error "+errCode+" occurred when querying API. (Try: "+(tries + 1)+" of "+TRY_LIMIT+")");
			switch (errCode) {
			case 401: // SessID Wrong
				Log.d(logTag, "Invalid session.");
				// If this engine still holds the latest id, the session is dead: kill counts it
				// and the retry handshakes again. Otherwise a newer handshake replaced it and its
				// id is adopted.
				if (sessionID.equals(staticSessionID)) {
					Log.wtf(logTag, "Killing session");
					kill(true);
				} else {
					Log.wtf(logTag, "Session token updated!");
					sessionID = staticSessionID;
				}
				break;
			case 418:
				Log.d(logTag, "Handshake needs to be verified.");
				// Repeats the end step with a new interaction number and token.
				doEndHandshake();
				break;
			}

			ret = apiCall(bkpparm, bkpvalue, useSecurity, tries + 1);
		}
		return ret;
	}

	/**
	 * After more than five lost sessions it sleeps 500 * 2^recovery ms, so 500, then 1000, then
	 * 2000, resetting the count each time; an interrupted sleep leaves both counters unchanged.
	 */
	private synchronized void checkHandshake() throws IOException, JSONException {
		if (lostSessions > 5) {
			try {
				recovering = true;
				Thread.sleep((long)(500 * Math.pow(2, recovery)));
				lostSessions = 0;
				recovery++;
				recovering = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
				recovering = false;
			}
		}
		if (internalRandom == null) {
			doHandshake();
		}
	}

	/**
	 * Posts the parameters, plus sid, as a form; every exception is logged and swallowed, so
	 * failure shows only as a null result.
	 */
	public JSONObject apiPost(ArrayList<String> param, ArrayList<String> value) {
		InputStream inputStream = null;
		JSONObject v = null;
		
		try {
			if (recovering) throw new IOException("Unable to connect.");
			checkHandshake();
			// Appends to the caller's lists in place.
			addSecurity(param, value);
			// create HttpClient
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// make POST request to the given URL
			HttpPost httpPost = new HttpPost(url);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			for (int i=0; i<param.size(); i++) {
				params.add(new BasicNameValuePair(param.get(i), value.get(i)));
			}
			
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			httpPost.setHeader("Accept", "application/json");
	 
			
			// Execute POST request to the given URL
			HttpResponse httpResponse = httpclient.execute(httpPost);
			
			// receive response as inputStream
			inputStream = httpResponse.getEntity().getContent();
			
			// convert inputstream to string
			if(inputStream != null) {
				
				v = new JSONObject(JsonHelper.convertStreamToString(inputStream));
				
			} else {
				
				v = new JSONObject();
				
			}
			
			
		} catch (Exception e) {
			Log.d("InputStream", String.valueOf(e));
		}
		
		return v;
	}
	
	/**
	 * Uploads f with the parameters and sid through JsonHelper; like apiPost it returns null on
	 * any failure.
	 */
	public JSONObject apiSendImage(File f, ArrayList<String> param, ArrayList<String> value){
		
		JSONObject v = null;
		
		try {
			if (recovering) throw new IOException("Unable to connect.");
			checkHandshake();
			addSecurity(param, value);
			
			// Set parameters
			HashMap<String,String> params = new HashMap<String,String>();
			
			for (int i=0; i<param.size(); i++) {
				params.put(param.get(i), value.get(i));
			}
			
			// Do the send
			v = new JsonHelper().postImageData(url, params, f);
			
		} catch (Exception e) {
			Log.d("InputStream", String.valueOf(e));
		}
		
		return v;
		
	}
	

	private void addSecurity (ArrayList<String> parm, ArrayList<String> values) {		
		parm.add("sid");
		values.add(sessionID);
	}

	/**
	 * MD5 of the value internalRandom gives for the interaction number, in decimal, followed by
	 * baseToken.
	 */
	private String getToken(int interaction) {
		return MD5Util.hash(Long.toString(internalRandom.get(interaction))
				+ baseToken);
	}

	/**
	 * Sends startHandshake with the device's ANDROID_ID, keeps SessionID, Token and Seed from
	 * Retorno, then confirms through doEndHandshake.
	 */
	private void doHandshake() throws IOException, JSONException {		
		Log.d(logTag, "Doing Handshake");

		ArrayList<String> aparm = new ArrayList<String>();
		ArrayList<String> avalue = new ArrayList<String>();

		aparm.add("act");
		avalue.add("startHandshake");
		
		
		
		/*
		 * Aqui deve ser acrescentado o UUID do dispositivo
		 */
		aparm.add("uuid");
		avalue.add (Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
		JSONObject  ret = JsonHelper.requestJsonObject(getUrl(url, aparm, avalue));
		ret = ret.getJSONObject("Retorno");
		sessionID = ret.getString("SessionID");
		staticSessionID = sessionID;
		baseToken = ret.getString("Token");
		seed = ret.getInt("Seed");
		internalRandom = new ISulRandom (seed);
		doEndHandshake();
	}

	/**
	 * Sends sid, a token for a random interaction number from 0 to 998, and that number; the
	 * answer is not inspected.
	 */
	private void doEndHandshake() throws IOException, JSONException {
		Log.d(logTag, "Concluding Handshake");
		ArrayList<String> aparm = new ArrayList<String>();
		ArrayList<String> avalue = new ArrayList<String>();

		aparm.add("act");
		avalue.add("endHandshake");

		int interaction = random.nextInt(999);
		String[] sparm = { "sid", "tkn", "int" };

		String[] svalues = { sessionID, getToken(interaction),
				Integer.toString(interaction) };
		aparm.addAll(Arrays.asList(sparm));
		avalue.addAll(Arrays.asList(svalues));

		JsonHelper.requestJsonObject(getUrl(url, aparm, avalue));
		Log.d(logTag, "Handshake complete!");
	}

	/**
	 * The url argument shadows the field: sid, tkn and int are appended to the given address.
	 */
	public String getExternalFunctionAddress(String url) throws IOException,
			JSONException {
		checkHandshake();
		int interaction = random.nextInt(999);
		String[] sparm = { "sid", "tkn", "int" };
		String[] svalues = { sessionID, getToken(interaction),
				Integer.toString(interaction) };

		ArrayList<String> aparm = new ArrayList<String>();
		ArrayList<String> avalue = new ArrayList<String>();
		aparm.addAll(Arrays.asList(sparm));
		avalue.addAll(Arrays.asList(svalues));

		return getUrl(url, aparm, avalue);
	}

	/**
	 * Pairs are appended as &name=value, both URL-encoded, up to the shorter list.
	 */
	private String getUrl(String url, ArrayList<String> aparm,
			ArrayList<String> avalue) {
		String ret = url;
		for (int x = 0; x < Math.min(aparm.size(), avalue.size()); x++) {
			ret += "&" + encodeQueryComponent(aparm.get(x)) + "=" + encodeQueryComponent(avalue.get(x));
		}
		return ret;
	}

	private static String encodeQueryComponent(String s) {
		try {
			// String.valueOf turns null into the text null; UTF-8 is always supported, so the
			// catch is not expected to run.
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A lost session also counts toward the pause in checkHandshake.
	 */
	public void kill(boolean lost) {
		Log.wtf(logTag, "Killing session. Lost Sessions: " + lostSessions
				+ ", Recoveries: " + recovery + ".");
		if (lost)
			this.lostSessions++;
		this.internalRandom = null;
	}
}
