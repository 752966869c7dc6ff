/*
 * Process-wide logging singleton that routes each message by scope. USER messages go to a
 * replaceable IAuraLogger, which is DefaultClientLogger by default. DEV messages go to logcat only
 * when Aura.DEBUG is set, prefixed with the thread and the caller. The enabled flag silences both
 * scopes.
 */
package com.ironsource.aura.sdk.log;

import android.util.Log;

import com.ironsource.aura.sdk.api.Aura;

public enum ALog {
	INSTANCE;

	public static final String TAG = "AURA_SDK";

	/**
	 * If set to null, USER messages are dropped without error.
	 */
	private IAuraLogger logger = new DefaultClientLogger();
	private boolean enabled = true;

	public static final boolean LIB_USER_LOGS_ENABLED = true;

	public enum Scope {USER, DEV}

	public IAuraLogger getLogger() {
		return logger;
	}

	public void setLogger(IAuraLogger logger) {
		this.logger = logger;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void v(String msg, Scope scope) {
		logScoped(msg, scope, Log.VERBOSE);
	}

	/**
	 * Each single-argument overload uses DEV scope, so those calls print nothing unless Aura.DEBUG
	 * is set.
	 */
	public void v(String msg) {
		logScoped(msg, Scope.DEV, Log.VERBOSE);
	}

	public void d(String msg) {
		logScoped(msg, Scope.DEV, Log.DEBUG);
	}

	public void d(String msg, Scope scope) {
		logScoped(msg, scope, Log.DEBUG);
	}

	public void i(String msg, Scope scope) {
		logScoped(msg, scope, Log.INFO);
	}

	public void i(String msg) {
		logScoped(msg, Scope.DEV, Log.INFO);
	}

	public void w(String msg, Scope scope) {
		logScoped(msg, scope, Log.WARN);
	}

	public void w(String msg) {
		logScoped(msg, Scope.DEV, Log.WARN);
	}

	public void e(String msg, Scope scope) {
		logScoped(msg, scope, Log.ERROR);
	}

	public void e(String msg) {
		logScoped(msg, Scope.DEV, Log.ERROR);
	}

	public void logException(Throwable e) {
		// This ignores both enabled and scope and always prints to standard error.
		e.printStackTrace();
	}

	public void logPerformance(String msg, long deltaNanos) {
		// The argument is a start time from System.nanoTime, not a delta. A start 15,000,000 ns
		// ago gives 15ms and WARN, while 10ms stays at VERBOSE.
		long deltaMillis = (System.nanoTime() - deltaNanos) / 1000000;
		logScoped(msg + " in " + deltaMillis + "ms", Scope.DEV, deltaMillis > 10 ? Log.WARN: Log.VERBOSE);
	}

	private void logScoped(String msg, Scope scope, int priority) {
		if (!isEnabled()) {
			return;
		}
		switch (scope) {
			case USER:
				logToLogger(msg, priority);
				break;
			case DEV:
				if (Aura.DEBUG) {
					printWithStack(priority, msg);
				}
				break;
		}
	}

	private void logToLogger(String msg, int priority) {
		if (logger != null) {
			// Priorities outside the five handled levels are dropped.
			switch (priority) {
				case Log.VERBOSE:
					logger.v(msg);
					break;
				case Log.DEBUG:
					logger.d(msg);
					break;
				case Log.INFO:
					logger.i(msg);
					break;
				case Log.WARN:
					logger.w(msg);
					break;
				case Log.ERROR:
					logger.e(msg);
					break;
			}
		}
	}

	// Prefixes the message with the thread name and the calling class and method
	private void printWithStack(int priority, String message) {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		// Index 5 assumes a fixed call depth through a public method and logScoped, and stacks
		// that are too short are printed without the prefix. For example, com.a.B gives the simple
		// name B. A name with no dot gives index 0 and is kept whole.
		if (elements != null && elements.length > 5) {
			StackTraceElement caller = elements[5];
			String className = caller.getClassName();
			String simpleClassName = className.substring(className.lastIndexOf(".") + 1);
			message = "T:" + Thread.currentThread().getName() + " " + simpleClassName +
					"->" + caller.getMethodName() + "(): " + message;
		}
		Log.println(priority, TAG, message);
	}
}
