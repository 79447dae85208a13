/*
 * Only REQUESTS exists here; the SDK has more behaviours.
 */
package com.facebook;

/** Stand-in for the Facebook SDK's logging behaviours (stubs/): REQUESTS logs each Graph request. */
public enum LoggingBehavior 
{
	REQUESTS
}
