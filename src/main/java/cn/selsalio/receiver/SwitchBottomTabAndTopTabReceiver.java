/*
 * Switches the bottom tab of the main screen held in App.main, then forwards a top-tab change as a
 * broadcast. Codes 10 to 12 become action_change_top_tab with index 0 to 2, and 20 to 22 become
 * action_change_contact_top_tab with index 0 to 2. A missing bottom tab, or any other top value,
 * sends nothing further.
 */
package cn.selsalio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.selsalio.App;
import cn.selsalio.manager.LogManager;

public class SwitchBottomTabAndTopTabReceiver extends BroadcastReceiver {
	public boolean FIRSTTONOTIFICATION = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		App app = (App) context.getApplicationContext();
		LogManager.e("push", "my  test----" + intent.getIntExtra("test", -1));
		int bottomTab = intent.getIntExtra(
				"bottom_tab_index", -1);
		int topTab = intent.getIntExtra("top_tab_index", -1);

		if (bottomTab != -1) {
			// Calls the main screen's checked-change handler directly and checks the matching
			// RadioButton; this needs app.main set and bottomTab present as a key in rbMap.
			app.main.onCheckedChanged(app.main.mTabRG, bottomTab);
			app.main.rbMap.get(bottomTab).setChecked(true);
			if (topTab != -1) {
				Intent topTabIntent = null;
				int tabIndex = 0;
				// For example, a top value of 22 sends action_change_contact_top_tab with
				// top_tab_index 2.
				switch (topTab) {
				case 10:
					topTabIntent = new Intent(
							"action_change_top_tab");
					tabIndex = 0;
					break;
				case 11:
					topTabIntent = new Intent(
							"action_change_top_tab");
					tabIndex = 1;
					break;
				case 12:
					topTabIntent = new Intent(
							"action_change_top_tab");
					tabIndex = 2;
					break;
				case 20:
					topTabIntent = new Intent(
							"action_change_contact_top_tab");
					tabIndex = 0;
					LogManager.e("push",
							"是主页发送的刷新广播" + intent.getIntExtra("cc", -1));
					break;
				case 21:
					topTabIntent = new Intent(
							"action_change_contact_top_tab");
					tabIndex = 1;
					break;
				case 22:
					topTabIntent = new Intent(
							"action_change_contact_top_tab");
					tabIndex = 2;
					break;
				}

				if (topTabIntent != null) {
					topTabIntent.putExtra("top_tab_index", tabIndex);
					context.sendBroadcast(topTabIntent);
				}
			}
		}

	}

}
