package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's session (stubs/, no Facebook behind it). A new session is
 * created and not open; opening it stands for the user logging in. Each change of state is told
 * to the session's callbacks through the main thread's message queue, as the SDK does.
 */
public class Session implements Serializable 
{
	private static final String SAVED_SESSION = "com.facebook.Session";
	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private transient List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback 
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest 
	{
		private StatusCallback callback;

		public OpenRequest(Activity activity) 
		{
		}

		public OpenRequest setCallback(StatusCallback callback) 
		{
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest 
	{
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) 
		{
			this.permissions = permissions;
		}
	}

	/**
	 * The context is ignored and no cached token is read, so a new session always starts CREATED,
	 * unlike the Facebook SDK, whose constructor can load a saved token and start in
	 * CREATED_TOKEN_LOADED.
	 */
	public Session(Context context) 
	{
	}

	public static Session getActiveSession() { return activeSession; }

	public static void setActiveSession(Session session) { activeSession = session; }

	/** Makes a new active session and, when a login may be shown, logs the user in. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) 
	{
		Session session = new Session(activity);
		setActiveSession(session);
		session.addCallback(callback);
		// Without login UI this stub still returns the new, unopened session and keeps it active,
		// whereas the SDK opens a session only when a cached token was loaded and otherwise
		// returns null.
		if (allowLoginUI)
			session.setState(SessionState.OPENED);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) 
	{
		bundle.putSerializable(SAVED_SESSION, session);
	}

	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) 
	{
		Session session = (Session) bundle.getSerializable(SAVED_SESSION);
		if (session != null) 
		{
			session.callbacks = new ArrayList<StatusCallback>();
			session.addCallback(callback);
		}
		return session;
	}

	public SessionState getState() { return state; }
	public boolean isOpened() { return state.isOpened(); }
	public boolean isClosed() { return state.isClosed(); }
	public List<String> getPermissions() { return new ArrayList<String>(permissions); }

	public void addCallback(StatusCallback callback) 
	{
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) { callbacks.remove(callback); }

	/** The user logs in at once. */
	public void openForRead(OpenRequest request) 
	{
		if (isOpened() || isClosed())
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is open or closed.");
		addCallback(request.callback);
		setState(SessionState.OPENED);
	}

	/** The user grants them at once. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) 
	{
		if (!isOpened())
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		permissions.addAll(request.permissions);
		setState(SessionState.OPENED_TOKEN_UPDATED);
	}

	public void closeAndClearTokenInformation() 
	{
		permissions.clear();
		setState(SessionState.CLOSED);
	}

	/** No login screen is ever shown, so no result belongs to the session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) 
	{
		return false;
	}

	private void setState(final SessionState newState) 
	{
		state = newState;
		Handler mainThread = new Handler(Looper.getMainLooper());
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			mainThread.post(() -> callback.call(this, newState, null));
	}
}
