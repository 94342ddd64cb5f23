/*
 * Forwards each debug message unchanged to android.util.Log.d under the caller's tag.
 */
package com.android.iscan.auto.utility;

public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
