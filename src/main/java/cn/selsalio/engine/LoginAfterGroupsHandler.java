/*
 * Handler that ignores what each message holds and, for every message, calls App.login through the
 * application context, so each delivery starts one login.
 */
package cn.selsalio.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.selsalio.App;

/**
 * Given to getGroups as its handler; any message it gets, whatever its content, starts a new
 * login.
 */
class LoginAfterGroupsHandler extends Handler {
	private final Context context;

	LoginAfterGroupsHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		// The cast assumes the application object is App; any other Application class throws
		// ClassCastException here.
		App app = (App) context.getApplicationContext();
		app.login();
	}
}
