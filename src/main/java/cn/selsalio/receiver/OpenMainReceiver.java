/*
 * Starts MainActivity in a new task and chooses the tab state from the PUSH_NOTIFY_CODE extra,
 * which defaults to -1 when absent.
 */
package cn.selsalio.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.selsalio.R;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.ui.activity.MainActivity;

/**
 * 描述: 自定义receiver类，用于开启Mainactivity
 */
public class OpenMainReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent mainintent = new Intent();
		int notifyCode = intent.getIntExtra(PushReceiver.PUSH_NOTIFY_TO_CODE, -1);
		mainintent.setComponent(new ComponentName(context, MainActivity.class));
		// A receiver context has no activity task, so the new-task flag is needed for
		// startActivity.
		mainintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no code, top_tab_index is stored as 20, a value SwitchBottomTabAndTopTabReceiver
		// maps to contact top tab 0.
		if (notifyCode == -1) {
			PreferenceManager.setInt(context,
					"top_tab_index", 20);
			LogManager.e("push", "不在在主界面的。-- -在主界面左右切换 切换到。。-通知界面。。。。");
		} else {
			switch (notifyCode) {

			case PushReceiver.PUSH_NOTIFY_TO_CODE_MYGOLER:
				// The same intent is first broadcast with this action and the tab extras, then
				// still used to start the activity below.
				mainintent.setAction("action_change_bottom_tab");
				mainintent.putExtra("bottom_tab_index",
						R.id.main_tab_message);
				mainintent.putExtra("top_tab_index", 22);
				PreferenceManager.setInt(context,
						"top_tab_index", 22);
				context.sendBroadcast(mainintent);
				LogManager.e("push", "不在在主界面的。。。- -   刷新球友列表。。。。。。");
				break;

			// Only logs; the activity is started without tab extras.
			case PushReceiver.PUSH_NOTIFY_TO_CODE_ME:
				LogManager.e("push", "不在在主界面的。。。- -   刷新me界面球队信息。。。。。。。");
				break;
			}
		}
		context.startActivity(mainintent);
	}

}
