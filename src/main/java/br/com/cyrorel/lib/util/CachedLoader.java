/*
 * Downloads a URL into the app's cache directory and reuses that copy through conditional
 * requests. The cache file name is the hex hash of the URL's path and query, cut before "&sid=";
 * the Last-Modified value of each download is kept per file name in cacheDate, saved as JSON in
 * the default shared preferences, and sent back as If-Modified-Since while the file exists. One
 * process-wide instance is created by Initialize and fetched with getInstance. When a request
 * fails, getFile returns the cached copy if one existed.
 */
package br.com.cyrorel.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CachedLoader {

	/**
	 * Directory from Context.getCacheDir(); every cached file sits directly in it.
	 */
	private final File cacheFolder;

	private final SharedPreferences sharedPrefs;

	/**
	 * Preference key holding the JSON form of cacheDate.
	 */
	private static final String CacheDate_TAG = "CacheDate_TAG";
	/**
	 * Shared loader, set once by Initialize.
	 */
	private static CachedLoader instance;

	private ConcurrentHashMap<String, String> cacheDate;
	/**
	 * Restores cacheDate from the default preferences; a missing, empty or unreadable entry leaves
	 * an empty map.
	 */
	public CachedLoader(Context context) {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		Gson gson = new Gson();
		cacheFolder = context.getCacheDir();
		try{
			Type type = new TypeToken<ConcurrentHashMap<String, String>>(){}.getType();
			cacheDate = gson.fromJson(sharedPrefs.getString(CacheDate_TAG, ""), type);
		}catch (Exception e){
			Log.e("Cache", "Failed to load cache from preferences");
		}
		
		if(cacheDate == null)
			cacheDate = new ConcurrentHashMap<String, String>();
	}

	/**
	 * Writes the whole map as JSON; apply() stores it asynchronously.
	 */
	public void saveCache(){
		Gson gson = new Gson();
		String json = gson.toJson(cacheDate);
		sharedPrefs.edit().putString(CacheDate_TAG, json).apply();
	}

	/**
	 * Must be called once before any getInstance call; a second call throws.
	 */
	public static void Initialize(Context context){
		if(instance != null)throw new RuntimeException("Already initialized.");

		instance = new CachedLoader(context);
	}

	public static CachedLoader getInstance(){
		if(instance == null)throw new RuntimeException("Not initialized.");

		return instance;
	}
	
	/**
	 * Deletes the cached copy named by the getFile rule; a missing file is ignored. Its cacheDate
	 * entry stays but is only sent while the file exists.
	 */
	public void killFile(String urlString) throws IOException{
		String file = new URL(urlString).getFile();
		// Name rule: /a.php?x=1&sid=9 and /a.php?x=1&sid=7 both become /a.php?x=1, so they share
		// one cache file.
		if(file.contains("&sid="))
			file=file.substring(0, file.indexOf("&sid="));
		
		String simpleFileName = Integer.toHexString(file.hashCode());
		File ret = new File(cacheFolder, simpleFileName);
		ret.delete();
	}
	
	/**
	 * Returns where the cached copy would be, without checking that it exists or contacting the
	 * server.
	 */
	public File getDirectCacheFileAccess(String urlString) throws IOException{
		String file = new URL(urlString).getFile();
		if(file.contains("&sid="))
			file=file.substring(0, file.indexOf("&sid="));
		
		String simpleFileName = Integer.toHexString(file.hashCode());
		return new File(cacheFolder, simpleFileName);
	}
	
	/**
	 * Downloads urlString into its cache file and returns it. If the request fails and a copy
	 * existed beforehand, that copy is returned; otherwise the IOException propagates. The result
	 * is null when execute gets no response.
	 */
	public File getFile(String urlString) throws IOException {
		String file = new URL(urlString).getFile();
		if(file.contains("&sid="))
			file=file.substring(0, file.indexOf("&sid="));
		
		String simpleFileName = Integer.toHexString(file.hashCode());
		File ret = new File(cacheFolder, simpleFileName);
		// Only spaces are escaped for the request; the cache name comes from the unescaped URL.
		String url = urlString.replace(" ","%20");
		HttpGet request = new HttpGet(url);
		request.setHeader("Accept", "application/json,text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		request.setHeader("Accept-Encoding", "gzip");
		// Paths containing .aspx, .php or .json also get a JSON Content-type header.
		if(file.contains(".aspx")|| file.contains(".php") || file.contains(".json"))
			request.setHeader("Content-type", "application/json; charset=utf-8");
		// Checked before the request, so the fallback below reflects the state before downloading.
		boolean existsInCache = ret.exists();
		if(existsInCache){
		    if(cacheDate.containsKey(simpleFileName)){
		    	request.setHeader("If-Modified-Since", cacheDate.get(simpleFileName));
		    }
		}
		try{
			ret = execute(request, ret);
		}catch(IOException exception){
			if(existsInCache){
				ret = new File(cacheFolder, simpleFileName);
			}else{
				throw exception;
			}
		}
		return ret;
	}

	/**
	 * A 304 response leaves the file untouched and returns it as is; an error status (400 and up)
	 * throws, so getFile falls back on the cached copy; any other response overwrites it.
	 */
	private File execute(HttpGet request, File file) throws IOException {
		// Connect and read timeouts of 30000 ms each, on a new client per request.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpResponse response = httpClient.execute(request);
		if(response != null){
			if (response.getStatusLine().getStatusCode() >= 400) {
				httpClient.getConnectionManager().shutdown();
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
			}
			// The body is written beside the cached file and replaces it only once complete, so a
			// failure mid-stream keeps the earlier copy.
			if (response.getStatusLine().getStatusCode() != 304) {
				File part = new File(file.getPath() + ".part");
				FileOutputStream out = new FileOutputStream(part);
				InputStream instream = response.getEntity().getContent();

				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				// The body is unzipped only when the response declares Content-Encoding gzip.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				int len = 0;
				try {
					while ((len = instream.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					instream.close();
					out.close();
				}
				// A failed rename throws, so getFile falls back on the earlier copy if it existed.
				if (!part.renameTo(file))
					throw new IOException("Unable to replace " + file);

				if(response.getFirstHeader("Last-Modified") != null){
					// Keyed by file.getName(), which is the hex name getFile looks up; without a
					// Last-Modified header any earlier date is kept.
					cacheDate.put(file.getName(), response.getFirstHeader("Last-Modified").getValue());
					saveCache();
				}
			}
		}else{
		    // No response: null is returned instead of the file.
		    file = null;
		}
		httpClient.getConnectionManager().shutdown();
		return file;
	}
}
