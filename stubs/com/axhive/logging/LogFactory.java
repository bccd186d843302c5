// Stand-in for the axhive logging library, which no registry serves: writes to android.util.Log.
package com.axhive.logging;

import android.util.Log;

public class LogFactory {
	private static final LogFactory INSTANCE = new LogFactory();

	public static LogFactory get() {
		return INSTANCE;
	}

	public void i(Class<?> source, String message) {
		Log.i(source.getSimpleName(), message);
	}
}
