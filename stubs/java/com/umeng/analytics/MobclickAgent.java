// Stand-in for the Umeng analytics SDK (com.umeng.analytics), for running under Robolectric here.
package com.umeng.analytics;

import android.content.Context;

/** Analytics: nothing is collected here, so the page hooks do nothing. */
public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
