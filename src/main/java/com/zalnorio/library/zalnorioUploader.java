/*
 * Sends one analytics payload as an HTTP POST on its own thread, as the single form field text.
 * Failures are dropped silently, and the response is used only to read its status line.
 */
package com.zalnorio.library;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class zalnorioUploader extends Thread {
	private String _url;
	private String _data;

	public zalnorioUploader(String strURL, String strData) {
		_url = strURL;
		_data = strData;
	}

	public void run() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost method = new HttpPost(_url);
		HttpResponse response;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					1);
			// The form entity URL-encodes the value, so the XML characters in the payload need no
			// escaping here.
			nameValuePairs.add(new BasicNameValuePair("text", _data));
			method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = client.execute(method);
			response.getStatusLine();

		} catch (UnsupportedEncodingException e) {

		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} finally {
			// Shutting down in finally releases this thread's connections even when execute
			// throws.
			client.getConnectionManager().shutdown();
		}
	}

}
