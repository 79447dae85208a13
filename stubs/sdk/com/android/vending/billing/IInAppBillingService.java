/*
 * Unlike the real interface, it declares no methods, and asInterface gives null where the real one
 * wraps the binder in a proxy.
 */
package com.android.vending.billing;

import android.os.IBinder;

/**
 * Stand-in for Google Play's in-app billing service interface (stubs/, not the real service):
 * only what ShowStations calls.
 */
public interface IInAppBillingService 
{
	class Stub 
	{
		/** The service that the binder carries, or null when it carries none. */
		public static IInAppBillingService asInterface(IBinder service) 
		{
			return service instanceof IInAppBillingService ? (IInAppBillingService) service : null;
		}
	}
}
