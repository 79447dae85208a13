package com.jirbo.adcolony;

/** Stand-in for an AdColony video ad (stubs/): the placeholder video has no length, so it starts and finishes at once. */
public class AdColonyVideoAd 
{
	public void show(AdColonyVideoListener listener) 
	{
		listener.onAdColonyVideoStarted();
		listener.onAdColonyVideoFinished();
	}
}
