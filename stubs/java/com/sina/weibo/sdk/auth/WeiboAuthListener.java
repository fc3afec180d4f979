// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), for running under Robolectric here.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/** The answer of a Weibo sign-in: onComplete gets uid, access_token and expires_in. */
public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
