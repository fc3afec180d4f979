/*
 * checkedPhone validates the phone field once, then the phone is passed as "phone" either to the
 * password screen for login or to the account creation screen. The weibo entry starts SSO
 * authorization through SinaWeiBoManager. The result comes back through onActivityResult to the
 * SsoHandler and on to AuthListener, which keeps the auth bundle and logs in with the uid and
 * token. A successful login reply (1004) opens MainActivity. For a weibo login it first stores the
 * token lifetime and registers the chat account on a background thread.
 */
package cn.selsalio.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.User;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.SinaWeiBoManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.HashMap;

/**
 * Entry screen for logged-out users: a phone number leads to login or to registration, and the
 * weibo entry signs in with the weibo account.
 */
public class LoginAndRegisterActivity extends BaseActivity {

	private EditText mPhone;
	/**
	 * Set only when the weibo entry is tapped; while it is null, onActivityResult skips the SSO
	 * callback.
	 */
	private SsoHandler mSsoHandler;
	/** The weibo auth answer, kept until the login succeeds. */
	private Bundle weiboValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_login_and_register);
		super.onCreate(savedInstanceState);
		// Closed by app.exit() with the main screen that a login opens.
		app.activitys.add(this);
	}

	@Override
	protected void findViews() {
		mPhone = (EditText) findViewById(R.id.lr_phone_et);
		super.findViews();
	}

	/** Returns the typed phone, or null after showing the toast for an empty or bad one. */
	private String checkedPhone() {
		String phone = StringManager.getStringByET(mPhone);
		if (TextUtils.isEmpty(phone)) {
			ToastManager.show(this, R.string.toast_cellphone_empty);
			return null;
		}
		if (StringManager.isBadCellphone(phone)) {
			ToastManager.show(this, R.string.toast_cellphone_bad);
			return null;
		}
		return phone;
	}

	@Override
	public void onClick(View v) {
		String phone;
		// One map serves both phone branches; it is filled only after the phone passes the check.
		HashMap<String, Object> map = new HashMap<String, Object>();
		switch (v.getId()) {
		case R.id.lr_login_bt:
			phone = checkedPhone();
			if (phone == null)
				break;
			map.put("phone", phone);
			UIManager.switcher(this, LoginInputPwdActivity.class, map);
			break;
		case R.id.lr_next_bt:
			phone = checkedPhone();
			if (phone == null)
				break;
			map.put("phone", phone);
			UIManager.switcher(this, CreateAccountActivity.class, map);
			break;
		case R.id.login_and_register_sina_ll:
			mSsoHandler = SinaWeiBoManager.authorize(this, new AuthListener());
			break;
		}
	}

	/** Logs in with login type 2 and the weibo uid, as the password screen does with type 1. */
	private void weiboLogin(String uid, String accessToken) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// No phone or password is sent for this login type.
		map.put("mob", null);
		map.put("pwd", null);
		map.put("type", 2);
		map.put("lng", PreferenceManager.getString(this, "longitude"));
		map.put("lat", PreferenceManager.getString(this, "latitude"));
		map.put("uid", uid);
		map.put("accessToken", accessToken);
		DataService.login(map, this, handler);
	}

	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// A missing bundle or an empty uid counts as a failed authorization, and no login is
			// attempted.
			String uid = values == null ? null : values.getString("uid");
			if (TextUtils.isEmpty(uid)) {
				ToastManager.show(LoginAndRegisterActivity.this, R.string.toast_authorize_fail);
				return;
			}
			// The handler reads expires_in from this bundle when the login reply arrives later.
			weiboValues = values;
			weiboLogin(uid, values.getString("access_token"));
		}

		@Override
		public void onCancel() {
			ToastManager.show(LoginAndRegisterActivity.this, R.string.toast_authorize_canle);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			ToastManager.show(LoginAndRegisterActivity.this, R.string.toast_authorize_fail);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SSO sign-in answers through this activity's result.
		if (mSsoHandler != null) {
			// Called before super so the SDK receives the result of the authorization it started.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Handler handler = new MHandler(this) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1004:
				// Login keeps uid and token on the user (SinaWeiBoManager.isAuthorize reads the
				// token); the token's lifetime is added here.
				User user = app.getUserOrBlank();
				// Phone logins leave weiboValues null, so only a weibo login with a user id set
				// takes this branch.
				if (user.userId != 0 && weiboValues != null) {
					try {
						// A missing or non-numeric expires_in makes parseLong throw, and the
						// lifetime falls back to 0.
						user.expiresIn = Long.parseLong(weiboValues.getString("expires_in"));
					} catch (Exception e) {
						user.expiresIn = 0;
					}
					app.setUser(user);
					// The first weibo sign-in creates the account: its chat account (userId/userId,
					// as XMPPManager logs in) is registered; for a known one the server refuses it.
					final String account = String.valueOf(user.userId);
					// Registration runs on the thread pool, not the UI thread; the screen switches
					// without waiting for it.
					ThreadManager.getInstance().addTask(new Runnable() {
						public void run() {
							xmppManager.register(account, account);
						}
					});
				}
				UIManager.switcher(LoginAndRegisterActivity.this, MainActivity.class);
				finish();
				break;
			}
		};
	};
}
