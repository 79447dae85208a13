package com.facebook;

import java.util.EnumSet;
import java.util.Set;

/** Stand-in for the Facebook SDK's settings (stubs/): which logging behaviours are on. */
public final class Settings 
{
	private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	public static synchronized void addLoggingBehavior(LoggingBehavior behavior) { loggingBehaviors.add(behavior); }

	static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) { return loggingBehaviors.contains(behavior); }
}
