/*
 * Thin static accessors over one private SharedPreferences file named "selsalio". Each call
 * fetches the file from the given context, and each setter saves with commit, which writes
 * synchronously before returning.
 */
package cn.selsalio.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value settings. Absent values read as "", -1 (int), 0 (long) and false.
 */
public class PreferenceManager {

	private static final String NAME = "selsalio";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return sp(context).getString(key, "");
	}

	public static void setString(Context context, String key, String value) {
		// commit blocks the calling thread until the value is on disk. Writing an existing key
		// replaces its earlier value.
		sp(context).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key) {
		// A stored -1 cannot be told apart from a missing key.
		return sp(context).getInt(key, -1);
	}

	public static void setInt(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key) {
		// Likewise, a stored 0 reads the same as a missing key.
		return sp(context).getLong(key, 0L);
	}

	public static void setLong(Context context, String key, long value) {
		sp(context).edit().putLong(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key) {
		return sp(context).getBoolean(key, false);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).commit();
	}
}
