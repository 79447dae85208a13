package com.jirbo.adcolony;

/** Stand-in for AdColony's video listener (stubs/). */
public interface AdColonyVideoListener 
{
	void onAdColonyVideoStarted();
	void onAdColonyVideoFinished();
}
