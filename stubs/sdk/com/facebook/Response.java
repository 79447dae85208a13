/*
 * Unlike the SDK's response, it carries no graph object or error, only a connection that reports
 * the code.
 */
package com.facebook;

import java.net.HttpURLConnection;

/** Stand-in for the Facebook SDK's Graph API response (stubs/): the connection's response code. */
public class Response 
{
	private final HttpURLConnection connection;

	Response(final int code) 
	{
		connection = new HttpURLConnection(null) 
		{
			@Override public int getResponseCode() { return code; }
			@Override public void connect() {}
			@Override public void disconnect() {}
			@Override public boolean usingProxy() { return false; }
		};
	}

	public HttpURLConnection getConnection() { return connection; }
}
