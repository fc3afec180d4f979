/*
 * Second registration step: shows a captcha image fetched for the phone number in the intent's
 * "phone" extra, checks the typed captcha and password locally, then asks DataService to verify
 * the captcha with type 1. The verification reply comes back to the MHandler. On code 1004 the
 * phone, the password and type 1 are passed on to RPerfectDataActivity. Tapping the captcha image
 * loads a fresh one, and the lock icon toggles password visibility.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.util.HashMap;

public class CreateAccountActivity extends BaseActivity {

	private EditText mCodeEt;
	private EditText mPwdEt;
	private ImageView mCodeIv;
	private ImageView lock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate so the views exist if the base class looks them
		// up while it creates the screen.
		setContentView(R.layout.layout_create_account);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void findViews() {
		mCodeEt = (EditText) findViewById(R.id.lr_phone_code_et);
		mPwdEt = (EditText) findViewById(R.id.create_account_pwd_et);
		mCodeIv = (ImageView) findViewById(R.id.create_account_code_iv);
		lock = (ImageView) findViewById(R.id.create_account_pwd_lock_iv);
	}

	@Override
	protected void init() {
		getCode();
	}

	private void getCode() {
		// The captcha address is built from the "phone" extra with type=1, and each call reloads
		// mCodeIv; this is how a tap on the image refreshes the captcha.
		ImageManager.getInstance().displayImage(
				"http://api.example/blueball/visitor/get_captcha.do?mob="
						+ this.getIntent().getStringExtra("phone")
						+ "&type=1", mCodeIv,
				ImageManager.getNorOptions());
	}

	private Handler handler = new MHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Code 1004 marks a passed verification. The password is read from mPwdEt again at
			// this point, so the forwarded value is whatever the field holds when the reply
			// arrives.
			case 1004:// 验证成功
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("type", 1);
				map.put("mob", CreateAccountActivity.this.getIntent()
						.getStringExtra("phone"));
				map.put("pwd", StringManager.getStringByET(mPwdEt));
				UIManager.switcher(CreateAccountActivity.this,
						RPerfectDataActivity.class, map);
				break;

			default:
				break;
			}
		}

	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_tp_back_tv:
			finish();
			break;
		case R.id.create_account_code_iv:
			getCode();
			break;
		case R.id.create_account_pwd_lock_iv:
			StringManager.togglePwd2(mPwdEt, lock);
			break;
		case R.id.create_account_bt:
			String code = StringManager.getStringByET(mCodeEt);
			String pwd = StringManager.getStringByET(mPwdEt);
			// Each failed check shows its toast and breaks out of the switch, so no request is
			// sent. The code is checked before the password, so only the first problem is
			// reported.
			if (StringManager.isBadVerificationCode(code)) {
				ToastManager.show(this, R.string.toast_verificationcode_error);
				break;
			}
			if (StringManager.isBadPwd(pwd)) {
				ToastManager.show(this, R.string.toast_pwd_bad);
				break;
			}

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("mob",
					CreateAccountActivity.this.getIntent().getStringExtra(
							"phone"));
			map.put("captcha", code);
			map.put("type", 1);
			DataService.verification(map, this, handler);
			break;
		default:
			break;
		}
	}
}
