package com.sytalia.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides simple HTTP GET+POST connection and param storage.
 *
 */
public class HttpUtils {
	
	/**
	 * Log tag for every message written by this class.
	 */
	private static final String TAG = "UTILS_HTTP";
	
	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String COOKIE = "COOKIE";
	
	/**
	 * COOKIE is a parameter bucket, not a method, so methodExists returns false for it. PUT is
	 * listed here but has no parameter map.
	 */
	public static final String[] validMethods = { GET, POST, PUT};
	
	// params are stored in a map for each method type (GET, POST, COOKIE)
	private HashMap<String, HashMap<String, String>> params;
	
	/**
	 * This charset is used both for URL-encoding parameters and in the Accept-Charset and
	 * Content-type headers.
	 */
	private String charset = "UTF-8";
	
	private HttpURLConnection connection;
	
	protected HttpUtils() {
		this.params = new HashMap<String, HashMap<String,String>>();
        this.params.put(GET, new HashMap<String, String>());
        this.params.put(POST, new HashMap<String, String>());
        this.params.put(COOKIE, new HashMap<String, String>());
	}
	
	/**
	 * Sets all params to default (empty)
	 */
	public void setDefaultParams() {
		// Replaces all three maps with empty ones. Parameters otherwise persist across requests
		// made with the same instance.
		this.params = new HashMap<String, HashMap<String,String>>();
        this.params.put(GET, new HashMap<String, String>());
        this.params.put(POST, new HashMap<String, String>());
        this.params.put(COOKIE, new HashMap<String, String>());
	}
	
	/**
	 * Add a POST parameter to the list of POST parameters
	 * Provides a cleaner syntax for addParam
	 * @param name
	 * @param value
	 */
	public void addPostParam(String name, String value) {
		this.addParam(POST, name, value);
	}
	
	/**
	 * Add a GET parameter to the list of GET parameters
	 * Provides a cleaner syntax for addParam
	 * @param name
	 * @param value
	 */
	public void addGetParam(String name, String value) {
		this.addParam(GET, name, value);
	}
	
	/**
	 * Add a COOKIE parameter to the list of COOKIE parameters
	 * Provides a cleaner syntax for addParam
	 * @param name
	 * @param value
	 */
	public void addCookieParam(String name, String value) {
		this.addParam(COOKIE, name, value);
	}
	
	/**
	 * Adds a param to the map of params, for the specified method
	 * ! If a param with the same name already exists, it will be overwritten !
	 * @param method Method for which to store param (GET, POST or COOKIE)
	 * @param name Name of param
	 * @param value Value of param
	 */
	public void addParam(String method, String name, String value) {
		// method must be GET, POST or COOKIE. Any other key has no map, so get returns null and
		// put throws NullPointerException.
		this.params.get(method).put(name, value);
	}
	
	/**
	 * Do a get on given url and return response
	 * @param url
	 * @return String
	 * @throws IOException
	 */
	public String doGet(String url) throws IOException {
		return this.doRequest(url, GET);
	}
	
	/**
	 * Do a post on given url and return response
	 * @param url
	 * @return String
	 * @throws IOException
	 */
	public String doPost(String url) throws IOException {
		return this.doRequest(url, POST);
	}
	
	/**
	 * Do a GET on given url and return response
	 * @param url
	 * @return String
	 * @throws IOException
	 */
	public String doRequest(String url) throws IOException {
		return this.doRequest(url, GET);
	}
	
	/**
	 * Init Http URL connection for given url url with given method (post/get)
	 * @param url
	 * @param method
	 * @throws IOException
	 */
	public void init(String url, String method) throws IOException {
		try {
			mzLog.i(TAG, "<"+method+"> " + url);
			// GET parameters are always appended after "?". With no GET parameters, the URL simply
			// ends in "?".
			connection = (HttpURLConnection)(new URL(url + "?" + buildParams(GET))).openConnection();
			connection.addRequestProperty("Accept-Charset", this.charset);
			if(!this.params.get(COOKIE).isEmpty()) {
				connection.setRequestProperty("Cookie", buildParams(COOKIE));
			}
			// The POST body is written here, before doRequest asks for the response code.
			// setDoOutput must precede getOutputStream.
			if(method.compareTo(POST) == 0) {
				connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=" + this.charset);
				connection.setDoOutput(true);
				String post = buildParams(POST);
				OutputStreamWriter sender = new OutputStreamWriter(connection.getOutputStream());
				sender.write(post);
				sender.flush();
				sender.close();
			}
		}
		catch (MalformedURLException e) {
			mzLog.e(TAG, "Malformed url: " + url);
			throw e;
		}
	}
	
	/**
	 * Do a request on given url, using given method and return response
	 * @param url
	 * @param method
	 * @return String
	 * @throws IOException
	 */
	public String doRequest(String url, String method) throws IOException {
		String ret = "";
		
		// Parameters added earlier are sent again on this request. Call setDefaultParams first to
		// send a clean set.
		init(url, method);

		try {
			// if response code is not 200 - OK, throw exception
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line = ""; 
				while((line = reader.readLine()) != null) {
					// Lines are joined without their line breaks, so the response comes back as one
					// line of text.
					ret += line;
				}
				reader.close();
			}
			else {
				mzLog.e(TAG, "RESPONSE CODE: "+Integer.toString(connection.getResponseCode()));
				throw new IOException("Request failed with error code " + connection.getResponseCode());
			}
		} finally {
			connection.disconnect();
		}
		
		mzLog.d(TAG, "RESPONSE: " + ret);
		return ret;
	}
	
	/**
	 * Join the list of param for given method in a string of format
	 * key=val&key=val (key=val; key=val for cookies)
	 * @return String
	 */
	private String buildParams(String method) {
		ArrayList<String> kv_pairs = new ArrayList<String>();
		if(!this.params.get(method).isEmpty()) {
			HashMap<String, String> _params = this.params.get(method);
			Iterator<Map.Entry<String, String>> i = _params.entrySet().iterator();
			
			while(i.hasNext()) {
				Map.Entry pairs = (Map.Entry)i.next(); 
				try {
					kv_pairs.add(URLEncoder.encode(pairs.getKey().toString(), this.charset) + "=" + 
			                 URLEncoder.encode(pairs.getValue().toString(), this.charset));
				}
				catch(UnsupportedEncodingException e) {
					mzLog.e(TAG, "Could not build params. Invalid encoding: " + this.charset);
				}
			}
		}
		// For example, {a:"1", b:"x y"} gives "a=1&b=x+y", or "a=1; b=x+y" for cookies. Pair order
		// follows HashMap iteration and is not guaranteed.
		String ret = ArrayUtils.implode(kv_pairs, method.equals(COOKIE)?"; ":"&");
		// cookie values are not logged
		mzLog.i(TAG, method + ": " + (method.equals(COOKIE) ? "<hidden>" : ret));
		return ret;
	}
	
	public static boolean methodExists(String method) {
		// The comparison is exact and case-sensitive, so "get" is rejected.
		return Arrays.asList(validMethods).contains(method);
	}
	
	/**
	 * Download an image from url and return it as Bitmap
	 * @param bitmapUrl
	 * @return Bitmap
	 */
	public static Bitmap getImage(String bitmapUrl) {
		try {
			URL url = new URL(bitmapUrl);
			try {
				// Returns null when the stream cannot be decoded, and after any exception caught
				// below.
				InputStream in = url.openConnection().getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return null;	
	}
}
