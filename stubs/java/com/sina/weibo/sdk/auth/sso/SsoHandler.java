// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), for running under Robolectric here.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.security.MessageDigest;

/**
 * The Weibo sign-in service. authorize() answers the listener on the main looper as the sign-in
 * would. The signed-in user is stub.weibo.uid (default 5001000001); stub.weibo.answer =
 * cancel | error makes the user cancel or the sign-in fail.
 */
public class SsoHandler {
	/** Tokens live five years, as Weibo hands them to mobile apps. */
	private static final String EXPIRES_IN = "157679999";
	/** Request code of the Weibo app's sign-in screen, whose result authorizeCallBack takes. */
	public static final int REQUEST_CODE_SSO_AUTH = 32973;
	private final WeiboAuth auth;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, WeiboAuth auth) {
		this.auth = auth;
	}

	public void authorize(final WeiboAuthListener listener) {
		this.listener = listener;
		final String answer = System.getProperty("stub.weibo.answer", "complete");
		final String uid = System.getProperty("stub.weibo.uid", "5001000001");
		// No Weibo client or web page is opened: the answer is posted straight from system
		// properties, whereas the SDK starts the Weibo app's sign-in or a web dialog.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ("cancel".equals(answer)) {
					listener.onCancel();
				} else if ("error".equals(answer)) {
					listener.onWeiboException(new WeiboException("sso auth failed for " + auth.getAppKey()));
				} else {
					Bundle values = new Bundle();
					values.putString("uid", uid);
					values.putString("access_token", token(uid));
					values.putString("expires_in", EXPIRES_IN);
					listener.onComplete(values);
				}
			}
		});
	}

	/**
	 * Hands a result of the Weibo app's sign-in screen to the listener; results of other requests
	 * are not the sign-in's and are left alone. (This stand-in answers authorize() directly.)
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null)
			return;
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("error") == null)
			listener.onComplete(data.getExtras());
		else if (resultCode == Activity.RESULT_OK && data != null)
			listener.onWeiboException(new WeiboException(data.getStringExtra("error")));
		else
			listener.onCancel();
	}

	/** The same user and app always get the same token. */
	private String token(String uid) {
		try {
			// The token is derived locally from the app key and uid, not issued by Weibo.
			byte[] d = MessageDigest.getInstance("SHA-1").digest((auth.getAppKey() + ":" + uid).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder("2.00");
			for (int i = 0; i < 16; i++)
				sb.append(String.format("%02x", d[i] & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
