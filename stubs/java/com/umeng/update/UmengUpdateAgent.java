// Stand-in for the Umeng update SDK (com.umeng.update), for running under Robolectric here.
package com.umeng.update;

import android.content.Context;

/** Update check: there is no update service here, so nothing is checked or offered. */
public class UmengUpdateAgent {
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}
}
