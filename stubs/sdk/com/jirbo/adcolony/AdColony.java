package com.jirbo.adcolony;

import android.app.Activity;

/** Stand-in for the AdColony SDK (stubs/, no ad network behind it): its videos are AdColonyVideoAd's. */
public class AdColony 
{
	private static Activity activity;

	/**
	 * Options, app id and zones are ignored; AdColony sets itself up with them.
	 */
	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) 
	{
		AdColony.activity = activity;
	}

	/** A tablet's smallest side is at least 600dp. */
	public static boolean isTablet() 
	{
		return activity != null && activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** No video goes on past show, so there is nothing to pause. */
	public static void pause() {}

	public static void resume(Activity activity) 
	{
		AdColony.activity = activity;
	}
}
