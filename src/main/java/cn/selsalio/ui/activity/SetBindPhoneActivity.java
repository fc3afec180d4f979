/*
 * Binds a cell phone number and password to the current user. The confirm button in the title bar
 * validates both fields, then sends the user id, phone and password through DataService.bindPhone.
 * Replies come back to handler, which shows a loading dialog or a failure toast. On success, it
 * broadcasts a bind intent, opens MBContactsActivity and finishes this screen.
 */
package cn.selsalio.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.util.HashMap;

/**
 * 设置绑定手机号码界面
 */
public class SetBindPhoneActivity extends BaseActivity {

	private EditText mPhone, mPwd;
	private ImageView lock;
	private Dialog dialog;

	/**
	 * Every message first passes the current dialog to UIManager.toggleDialog. A LOADING message
	 * then stores and shows a new loading dialog, which the next failure or success message passes
	 * to toggleDialog in turn.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			UIManager.toggleDialog(dialog);
			switch (msg.what) {
			case MHandler.LOADING:
				dialog = UIManager.getLoadingDialog(SetBindPhoneActivity.this);
				dialog.show();
				break;
			case MHandler.LOAD_FAIL:
				ToastManager.show(SetBindPhoneActivity.this, (String) msg.obj);
				break;
			case 1004:
				// Receivers registered for the plain action string bind are told that binding
				// succeeded before this screen moves on.
				Intent i = new Intent("bind");
				sendBroadcast(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("from", 1);
				UIManager.switcher(SetBindPhoneActivity.this, MBContactsActivity.class, map);
				// Finishing after the switch removes this screen, so going back from the contacts
				// screen does not return here.
				finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_set_bind_mobile_phone);
		TitleManager.showTitle(SetBindPhoneActivity.this, null, R.string.title_bindMB, R.string.title_back, R.string.title_sure);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		mPhone = (EditText) findViewById(R.id.bind_mb_input_phone_et);
		mPwd = (EditText) findViewById(R.id.bind_mb_input_pwd_et);
		lock = (ImageView) findViewById(R.id.set_bind_phone_lock_iv);
		super.init();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_bind_phone_lock_rl:
			// The lock row toggles how the password field shows its text, with the lock icon
			// passed along to StringManager.togglePwd.
			StringManager.togglePwd(mPwd, lock);
			break;
		case R.id.title_next_ll:
			String phone = StringManager.getStringByET(mPhone);
			String pwd = StringManager.getStringByET(mPwd);
			// The checks run in order: empty phone, bad phone, empty password, bad password. Only
			// the first one that fails shows its toast, and nothing is sent.
			if (TextUtils.isEmpty(phone)) {
				ToastManager.show(this, R.string.toast_cellphone_empty);
				return;
			} else if (StringManager.isBadCellphone(phone)) {
				ToastManager.show(this, R.string.toast_cellphone_bad);
				return;
			} else if (TextUtils.isEmpty(pwd)) {
				ToastManager.show(this, R.string.toast_pwd_empty);
				return;
			} else if (StringManager.isBadPwd(pwd)) {
				ToastManager.show(this, R.string.toast_pwd_bad);
				return;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", app.getUserOrBlank().userId);
			map.put("mob", phone);
			map.put("pwd", pwd);
			DataService.bindPhone(this, map, handler);
			break;
		}
	}
}
