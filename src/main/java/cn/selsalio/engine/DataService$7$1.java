package cn.selsalio.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.selsalio.App;

/**
 * Given to getGroups as its handler; any message it gets, whatever its content, starts a new
 * login.
 */
class DataService$7$1 extends Handler {
	final DataService$7 outer;
	private final Context context;

	DataService$7$1(DataService$7 outer, Context context) {
		this.outer = outer;
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		App app = (App) context.getApplicationContext();
		app.login();
	}
}
