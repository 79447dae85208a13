package com.facebook;

/** Stand-in for the Facebook SDK's session states (stubs/). */
public enum SessionState 
{
	/**
	 * Unlike the SDK, there is no OPENING or CLOSED_LOGIN_FAILED state.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isOpened() { return this == OPENED || this == OPENED_TOKEN_UPDATED; }
	public boolean isClosed() { return this == CLOSED; }
}
