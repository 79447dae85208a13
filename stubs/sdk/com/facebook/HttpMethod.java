/*
 * The SDK's enum also has DELETE.
 */
package com.facebook;

/** Stand-in for the Facebook SDK's HTTP methods (stubs/). */
public enum HttpMethod 
{
	GET, POST
}
