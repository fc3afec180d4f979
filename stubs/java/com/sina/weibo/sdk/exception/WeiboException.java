// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), for running under Robolectric here.
package com.sina.weibo.sdk.exception;

/** A failed Weibo sign-in, as handed to WeiboAuthListener.onWeiboException. */
public class WeiboException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
