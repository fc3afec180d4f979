/*
 * MHandler is a UI Handler that shows a loading dialog on LOADING and a toast with the message
 * text on LOAD_FAIL. It hands the previous dialog to UIManager.toggleDialog on every message it
 * receives.
 */
package cn.selsalio.entity;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

public class MHandler extends Handler {

	public static final int LOAD_FAIL = 1002;

	public static final int LOADING = 1003;

	private Context context;

	private Dialog dialog;

	public MHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		// Runs before the switch for every message, so the dialog kept from an earlier LOADING is
		// passed along (null before the first one) before a new dialog or a toast.
		UIManager.toggleDialog(dialog);
		switch (msg.what) {
		case LOADING:
			dialog = UIManager.getLoadingDialog(context);
			dialog.show();
			break;
		case LOAD_FAIL:
			// msg.obj must be a String here, otherwise the cast throws ClassCastException.
			ToastManager.show(context, (String) msg.obj);
			break;
		default:

		}
	}

	/**
	 * Sends a message whose what is msgTag and whose obj is o, to be handled on h's thread.
	 */
	public static void sendSuccessMsg(int msgTag, Object o, Handler h) {
		Message msg = h.obtainMessage(msgTag, o);
		h.sendMessage(msg);
	}

	public static void sendFailMsg(Handler onLoadingFailHandler, Object c) {

	}

}
