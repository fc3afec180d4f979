// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), for running under Robolectric here.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/** The app's Weibo registration. Only the app key matters to the sign-in stand-in. */
public class WeiboAuth {
	private final String appKey;

	/**
	 * Context, redirect URL and scope are ignored.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}
}
