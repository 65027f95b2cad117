/*
 * Downloads one URL on a background thread, keeps the body as text and hands it to the subclass's
 * parseResponse there, then returns SUCCESS or FAILURE to onPostExecute. A non-200 status, an I/O
 * error or a parse exception each become FAILURE.
 */
package com.elvator.hurricanes;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * An abstract class to asynchronously load a JSON file from the web and hand it to
 * parseResponse() in the background.
 */
public abstract class JSONLoader extends AsyncTask<String, String, Integer> {
	/**
	 * Subclasses compare results to these with ==, which holds because doInBackground returns
	 * these very objects.
	 */
	public final static Integer SUCCESS = 0;
	public final static Integer FAILURE = 1;

	/**
	 * Null until a body has been read in full; it is set before parsing, so it holds the body even
	 * when parsing fails.
	 */
	protected String json;
	
	public JSONLoader() { }

	/**
	 *	Getter for the last downloaded JSON.
	 */
	public String getJSON() {
		return json;
	}
	
	@Override
	protected Integer doInBackground(String... parms) {
	    HttpClient client = new DefaultHttpClient();
	    try {
	        // Only the first argument given to execute is used.
	        HttpGet get = new HttpGet(parms[0]);
	        HttpResponse response = client.execute(get);
	        int responseCode = response.getStatusLine().getStatusCode();
	                        
	        if(responseCode != HttpStatus.SC_OK) {
	        	throw new Exception("Request returned bad response code " + responseCode);
	        }
	        
	        final HttpEntity entity = response.getEntity();
	        InputStream is = null;
	        
	        try  {
	        	is = entity.getContent();
	        	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	        	final byte[] buffer = new byte[4096];
	        	
	        	// Reads in 4 KB chunks until read returns -1; an empty body yields an empty
	        	// string.
	        	while (true) {
	        		final int ret = is.read(buffer, 0, buffer.length);
	        		if (ret < 0) {
	        			break;
	        		}
	                out.write(buffer, 0, ret);
	        	}
	        	
	        	// Decoded with the platform default charset.
	        	json = new String(out.toByteArray());
	        	// Called on the background thread, so a subclass may parse here but not touch
	        	// views; a thrown JSONException falls to the catch below.
	        	parseResponse(json);
	        	return SUCCESS;
	        } finally {
	        	if(is != null) {
	        		is.close();
	        	}
	        	
	        	if(entity != null) {
	        		entity.consumeContent();
	        	}
	        }
	    } catch (Exception e){
	        e.printStackTrace();
	        return FAILURE;
	    } finally {
	        // Releases the connection on every path, the error ones included.
	        client.getConnectionManager().shutdown();
	    }
	}

	abstract protected void parseResponse(String rawjson) throws JSONException;
}
