/*
 * executeAndWait makes no network call; its answer depends only on whether the session is open.
 */
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import java.net.HttpURLConnection;

/**
 * Stand-in for the Facebook SDK's Graph API request (stubs/, no Graph API behind it): a request
 * of an open session is answered 200, any other 401; with REQUESTS logging on, each request is
 * logged with its graph path and parameters.
 */
public class Request 
{
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;

	public Request(Session session, String graphPath) 
	{
		this(session, graphPath, new Bundle(), HttpMethod.GET);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) 
	{
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
	}

	public Response executeAndWait() 
	{
		int responseCode = session != null && session.isOpened() ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_UNAUTHORIZED;
		if (Settings.isLoggingBehaviorEnabled(LoggingBehavior.REQUESTS))
			Log.d("Request", httpMethod + " " + graphPath + " " + parameters + ": " + responseCode);
		return new Response(responseCode);
	}
}
