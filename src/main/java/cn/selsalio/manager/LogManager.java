/*
 * Error-level logging gated by isDebug; a null tag becomes "selsalio" and a null msg prints
 * "null".
 */
package cn.selsalio.manager;

import android.util.Log;

/**
 * Log output of the app.
 */
public class LogManager {

	/** When false nothing is logged. */
	public static boolean isDebug = true;

	public static void e(String tag, Object msg) {
		if (isDebug) {
			Log.e(tag == null ? "selsalio" : tag, String.valueOf(msg));
		}
	}
}
