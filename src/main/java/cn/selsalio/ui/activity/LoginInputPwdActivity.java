/*
 * Password step of phone login, for the number passed in the "phone" extra. Login runs only when
 * the password passes the format check. The forgot-password link opens the verification-code
 * screen with type 2 and the new-user link opens it with type 1; both pass the same number. The
 * back title closes the screen. A successful login reply (1004) opens MainActivity and finishes
 * this screen.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.util.HashMap;

public class LoginInputPwdActivity extends BaseActivity {

	private TextView mWarnPhone;
	private EditText mPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_login_input_pwd);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		mWarnPhone = (TextView) findViewById(R.id.login_input_pwd_warnphone_tv);
		mPwd = (EditText) findViewById(R.id.lr_pwd_et);
	}

	@Override
	protected void init() {
		String phone = getIntent().getStringExtra("phone");
		mWarnPhone.setText("您正在以" + phone + "登录篮球社");
		super.init();
	}

	/**
	 * Dispatches by view id. This class sets no listener itself.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lr_login_bt:
			String pwd = StringManager.getStringByET(mPwd);
			// A password that fails the format check only shows a toast, and no request is sent.
			if (StringManager.isBadPwd(pwd)) {
				ToastManager.show(this, "你的密码格式有误，请检查");
			}else{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("mob", getIntent().getStringExtra("phone"));
				map.put("pwd", pwd);
				map.put("type", 1);
				// Coordinates are read from saved preferences as strings, not from a fresh
				// location fix.
				map.put("lng", PreferenceManager.getString(this, "longitude"));
				map.put("lat", PreferenceManager.getString(this, "latitude"));
				// The uid key is put explicitly with a null value, so the key is present in the
				// request map.
				map.put("uid", null);
				DataService.login(map, this, handler);
			}
			break;
		case R.id.lr_froget_pwd_bt:
			// This declaration is scoped to the whole switch block, which is why the later case
			// can assign map without declaring it.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("type", 2);
			map.put("cellphone", getIntent().getStringExtra("phone"));
			UIManager.switcher(this, RInputVerificationCodeActivity.class,map);
			break;
		case R.id.login_newuser_tv:
			// A new user registers this number: captcha (type 1), password, then the profile.
			map = new HashMap<String, Object>();
			map.put("type", 1);
			map.put("cellphone", getIntent().getStringExtra("phone"));
			UIManager.switcher(this, RInputVerificationCodeActivity.class, map);
			break;
		case R.id.title_tp_back_tv:
			finish();
			break;
		}
	}
	
	/**
	 * The base handler runs first. Only 1004 is handled here: it opens the main screen and closes
	 * this one.
	 */
	private Handler handler = new MHandler(this) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1004:
				UIManager.switcher(LoginInputPwdActivity.this, MainActivity.class);
				finish();
				break;
			}
		};
	};
	
}
