/*
 * Shows the settings list and the app version, and sends each row to its screen. The phone row
 * shows the number held by the app's user. It is redrawn in onResume and again after a "bind"
 * broadcast: BindReceiver asks DataService for the user info with this screen's handler, and the
 * handler's 1006 case redraws the row. Logging out clears the user, marks the team info for
 * reloading, closes every other tracked screen and then opens login.
 */
package cn.selsalio.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.User;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;

/**
 * Settings, opened from the Me tab title's settings icon: bind phone, open contacts, feedback,
 * about us, contact us, rating, update check, and logging out.
 */
public class SetActivity extends BaseActivity {

	private TextView mPhoneStatus;
	private TextView mVersion;
	private Dialog loadDialog;
	/**
	 * Created with the screen but registered only in init and unregistered in onDestroy, so those
	 * two calls must stay paired.
	 */
	private BindReceiver bindReceiver = new BindReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_set);
		TitleManager.showTitle(this, null, R.string.title_set, R.string.title_back, 0);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		mPhoneStatus = (TextView) findViewById(R.id.item_set_phone_status_tv);
		mVersion = (TextView) findViewById(R.id.item_set_update_tv);
		super.findViews();
	}

	@Override
	protected void init() {
		mVersion.setText("V" + StringManager.getVersionName(this));
		// SetBindPhoneActivity sends "bind" once a phone is bound.
		registerReceiver(bindReceiver, new IntentFilter("bind"));
		super.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the row follows a number that was changed on a
		// screen opened from here.
		showPhoneStatus();
	}

	/** The bound phone number, or the bind prompt when there is none. */
	private void showPhoneStatus() {
		User user = app.getUserOrBlank();
		// TextUtils.isEmpty treats null and "" alike, so a user with no number in either form gets
		// the bind prompt.
		if (!TextUtils.isEmpty(user.userPhone)) {
			mPhoneStatus.setText(user.userPhone);
		} else {
			mPhoneStatus.setText(R.string.bind);
		}
	}

	@Override
	public void onClick(View v) {
		// One map is made for every click, but only the about-us case fills it.
		HashMap<String, Object> map = new HashMap<String, Object>();
		switch (v.getId()) {
		case R.id.item_set_phone_rl:
			// A bound phone is changed; otherwise one is bound.
			UIManager.switcher(this, TextUtils.isEmpty(app.getUserOrBlank().userPhone) ? SetBindPhoneActivity.class
					: RInputCellphoneActivity.class);
			break;
		case R.id.item_set0_phone_open_iv:
			UIManager.switcher(this, SetOpenContactActivity.class);
			break;
		case R.id.item_set_suggest_rl:
			UIManager.switcher(this, SuggestActivity.class);
			break;
		case R.id.item_set_aboutus_rl:
			map.put("aboutUsWapUrl", app.getUserOrBlank().aboutUsWapUrl);
			UIManager.switcher(this, SetAboutUsActivity.class, map);
			break;
		case R.id.item_set_mm_rl:
			UIManager.switcher(this, SetContactUsActivity.class);
			break;
		case R.id.item_set_good_rl:
			try {
				// Opens the store page for this package. The catch turns a missing market app, or
				// any other failure to start, into a toast.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				ToastManager.show(this, "没有找到应用市场");
			}
			break;
		case R.id.item_set_update_rl:
			UmengUpdateAgent.update(this);
			break;
		case R.id.set_exit_login_bt:
			// logout runs only from the confirm button of this warning dialog.
			UIManager.getCommWarnDialog(this, R.string.dialog_action_sheet_sure_exit, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logout();
				}
			}).show();
			break;
		}
	}

	/**
	 * Leaves the chat server, forgets the user, closes the main screen and opens the login/register
	 * screen, which is also where the next start goes.
	 */
	private void logout() {
		// The chat logout runs on a worker thread and a failure there is only logged. The rest of
		// logout goes on at once without waiting for it.
		ThreadManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				try {
					xmppManager.logout();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		app.setUser(null);
		app.setSplashTo(LoginAndRegisterActivity.class);
		// The next login loads the team info again, as after an exit.
		PreferenceManager.setBoolean(this, MainActivity.isLoadTeamInfo, true);
		// This screen is skipped here so it can still start the login screen before finishing
		// itself last.
		for (Activity ac : app.activitys) {
			if (ac != this)
				ac.finish();
		}
		UIManager.switcher(this, LoginAndRegisterActivity.class);
		finish();
	}

	/** Reloads the user after a phone was bound, then shows the new number. */
	class BindReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			User user = app.getUserOrBlank();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", user.userId);
			map.put("loginType", user.loginType);
			// Sends the current userId and loginType. The reply comes to handler, whose LOADING,
			// LOAD_FAIL and 1006 cases deal with it.
			DataService.getUserInfo(map, SetActivity.this, handler);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			UIManager.toggleDialog(loadDialog);
			switch (msg.what) {
			case MHandler.LOAD_FAIL:
				ToastManager.show(SetActivity.this, (String) msg.obj);
				break;
			case MHandler.LOADING:
				loadDialog = UIManager.getLoadingDialog(SetActivity.this);
				loadDialog.show();
				break;
			// Rereads the app's user only, so the row changes once that user holds the new number.
			case 1006:
				showPhoneStatus();
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver in init; without it the receiver would leak along with
		// this screen.
		unregisterReceiver(bindReceiver);
		super.onDestroy();
	}
}
