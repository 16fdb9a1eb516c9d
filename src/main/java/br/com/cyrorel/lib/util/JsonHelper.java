/*
 * Groups blocking I/O helpers that turn text into org.json values: a UTF-8 stream reader used by
 * all of them, readers that parse a local file, readers that parse the content of a URL as fetched
 * into a File by CachedLoader, and three HTTP POST helpers. Each POST helper builds a fresh
 * DefaultHttpClient with 30-second connect and read timeouts and sends either a multipart or a
 * URL-encoded form. It then parses the response body as a JSONObject and shuts the client's
 * connection manager down before returning. The static readers and the instance POST methods share
 * no state.
 */
package br.com.cyrorel.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Used for both the connection timeout and the socket read timeout, so a request can wait up
     * to this long to connect and again this long between pieces of received data.
     */
    public static final int TIMEOUT = 30000;//ms

    /**
     * Metodo fácil para ler stream de texto usando o
     * {@link IOUtils#copy(InputStream, java.io.Writer, String)}
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        StringWriter writer = new StringWriter();
        // Reads the whole stream into memory, decoding as UTF-8 regardless of any charset the
        // source declares; the caller keeps ownership of the stream and closes it.
        IOUtils.copy(is, writer, "UTF-8");
        String theString = writer.toString();
        writer.close();
        return theString;
    }

    /**
     * Metodo para usar em uma AsyncTask; le a URL e interpreta como JSONArray.
     */
    public static JSONArray requestJsonArray(String url) throws IOException, JSONException {
        String jsonData = requestJsonData(url);
        // Throws JSONException when the content is not a JSON array, for example when the server
        // answers with an object.
        return new JSONArray(jsonData);
    }

    /**
     * Metodo para usar em uma AsyncTask; le a URL e interpreta como JSONObject.
     */
    public static JSONObject requestJsonObject(String url) throws IOException, JSONException {
        String jsonData = requestJsonData(url);
        return new JSONObject(jsonData);
    }

    /**
     * Metodo para le e interpretar arquivo
     */
    public static JSONObject readJSONObject(File file) throws IOException, JSONException {
        FileInputStream fis = new FileInputStream(file);
        String ret = convertStreamToString(fis);
        fis.close();
        return new JSONObject(ret);
    }

    /**
     * Metodo para le e interpretar arquivo
     */
    public static JSONArray readJSONArray(File file) throws IOException, JSONException {
        FileInputStream fis = new FileInputStream(file);
        String ret = convertStreamToString(fis);
        fis.close();
        return new JSONArray(ret);
    }

    /**
     * Metodo privado que le o conteudo da URL e devolve no formato String. Usa o
     * {@link CachedLoader}
     */
    private static String requestJsonData(String url) throws IOException {

        // The URL itself is never opened here; the text comes from whatever local File
        // CachedLoader returns for it.
        File file = CachedLoader.getInstance().getFile(url);
        FileInputStream fis = new FileInputStream(file);
        String ret = convertStreamToString(fis);
        fis.close();
        return ret;
    }

    /**
     * Metodo para enviar imagens para servidor
     */
    @Deprecated
    public JSONObject sendImageData(String url, int usuario, File file) throws IOException,
            JSONException {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httpPostRequest = new HttpPost(url);
        MultipartEntity mpEntity = new MultipartEntity();
        // The action field is fixed to setimg and the user id is sent as its decimal string,
        // alongside the file part named file.
        mpEntity.addPart("a", new StringBody("setimg"));
        mpEntity.addPart("uid", new StringBody(String.valueOf(usuario)));
        mpEntity.addPart("file", new FileBody(file));
        httpPostRequest.setEntity(mpEntity);
        HttpResponse response = httpClient.execute(httpPostRequest);
        HttpEntity entity = response.getEntity();
        JSONObject object = null;
        // With no response body the method returns null rather than throwing, so callers must
        // check for it.
        if (entity != null) {
            InputStream instream = entity.getContent();
            String resultString = convertStreamToString(instream);
            instream.close();
            object = new JSONObject(resultString);
        }
        // Shutting the connection manager releases this client's connections; each call creates
        // and discards its own client.
        httpClient.getConnectionManager().shutdown();
        return object;
    }

    /**
     * Metodo para enviar imagens para servidor
     */
    public JSONObject postImageData(String url, HashMap<String, String> params, File f)
            throws IOException,
            JSONException {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httpPostRequest = new HttpPost(url);
        MultipartEntity mpEntity = new MultipartEntity();
        // Each map entry becomes one text part, in the map's iteration order, before the file
        // part; an empty map sends only the file, and a key named file would add a second part
        // with that same name.
        for (Map.Entry<String, String> p : params.entrySet()) {
            mpEntity.addPart(p.getKey(), new StringBody(p.getValue()));
        }
        mpEntity.addPart("file", new FileBody(f));
        httpPostRequest.setEntity(mpEntity);
        HttpResponse response = httpClient.execute(httpPostRequest);
        HttpEntity entity = response.getEntity();
        JSONObject object = null;
        if (entity != null) {
            InputStream instream = entity.getContent();
            String resultString = convertStreamToString(instream);
            instream.close();
            object = new JSONObject(resultString);
        }
        httpClient.getConnectionManager().shutdown();
        return object;
    }

    /**
     * Metodo para enviar dados JSON para servidor
     */
    public JSONObject sendJsonData(String url,
                                   String act,
                                   int usuario,
                                   String versao,
                                   JSONObject jsonObject)
            throws IOException,
            JSONException {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httpPostRequest = new HttpPost(url);
        // Sends four form fields: a for the action, json with the object's compact toString()
        // text, uid as a decimal string, and v for the version, all URL-encoded by
        // UrlEncodedFormEntity.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("a", act));
        list.add(new BasicNameValuePair("json", jsonObject.toString()));
        list.add(new BasicNameValuePair("uid", String.valueOf(usuario)));
        list.add(new BasicNameValuePair("v", versao));
        httpPostRequest.setEntity(new UrlEncodedFormEntity(list));
        HttpResponse response = httpClient.execute(httpPostRequest);
        HttpEntity entity = response.getEntity();
        JSONObject object = null;
        if (entity != null) {
            InputStream instream = entity.getContent();
            String resultString = convertStreamToString(instream);
            instream.close();
            // Parsing as JSONObject means a response that is an array or plain text ends in
            // JSONException.
            object = new JSONObject(resultString);
        }
        httpClient.getConnectionManager().shutdown();
        return object;
    }
}
