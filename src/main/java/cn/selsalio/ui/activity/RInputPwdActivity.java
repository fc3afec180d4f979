/*
 * Takes the password after the captcha step, with the phone number and a flow type read from the
 * intent extras. A click on the lock row toggles whether the field shows its text. The title's
 * next button checks that the password is present and well formed. For type 2 it then posts the
 * password to the reset endpoint on a worker thread; otherwise it passes the number and password
 * on to the profile screen. The worker reports back through handler, whose success case ends the
 * flow.
 */
package cn.selsalio.ui.activity;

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
import cn.selsalio.manager.HttpPostUtil;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.util.HashMap;

/**
 * Password entry after the captcha check. Type 1 (register) goes on to the profile screen, type 2
 * (forgotten password) sets the new password on the server and returns to login.
 */
public class RInputPwdActivity extends BaseActivity {

	/**
	 * Handler code that resetPwd posts once the server accepts the new password; every other
	 * outcome goes out as a failure message through DataService.
	 */
	private static final int RESET_SUCCESS = 1004;

	private EditText mPwd;
	private ImageView mLock;
	private String cellphone;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_register_input_pwd);
		TitleManager.showTitle(this, null, R.string.title_input_pwd, R.string.title_back, R.string.title_next);
		super.onCreate(savedInstanceState);
		// Closed together with the captcha screen once the flow ends.
		app.teamActivitys.add(this);
	}

	@Override
	protected void findViews() {
		mPwd = (EditText) findViewById(R.id.register_input_pwd_et);
		mLock = (ImageView) findViewById(R.id.register_input_pwd_lock_iv);
		super.findViews();
	}

	@Override
	protected void init() {
		cellphone = getIntent().getStringExtra("cellphone");
		// With no type extra the value is -1. Since only 2 takes the reset path, onClick treats -1
		// like registration.
		type = getIntent().getIntExtra("type", -1);
		super.init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_input_pwd_lock_rl:
			StringManager.togglePwd(mPwd, mLock);
			break;
		case R.id.title_next_ll:
			String pwd = StringManager.getStringByET(mPwd);
			if (TextUtils.isEmpty(pwd)) {
				ToastManager.show(this, R.string.toast_pwd_empty);
				// break leaves the switch, so a failed check sends nothing and the user stays on
				// this screen.
				break;
			}
			if (StringManager.isBadPwd(pwd)) {
				ToastManager.show(this, R.string.toast_pwd_bad);
				break;
			}
			if (type == 2) {
				resetPwd(pwd);
			} else {
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The profile screen always gets type 1 here, whatever type reached this screen,
				// and its extras are named mob and pwd rather than cellphone.
				map.put("type", 1);
				map.put("mob", cellphone);
				map.put("pwd", pwd);
				UIManager.switcher(this, RPerfectDataActivity.class, map);
			}
			break;
		}
	}

	/** Sends the new password for the phone number to the server. */
	private void resetPwd(final String pwd) {
		ThreadManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				// After LOADING the handler gets exactly one more message: RESET_SUCCESS, the
				// server's failure answer, or one generic failure text when sending or decoding
				// throws.
				try {
					handler.sendEmptyMessage(MHandler.LOADING);
					HttpPostUtil post = new HttpPostUtil("http://server.example/blueball/visitor/reset_pwd.do");
					post.addTextParameter("mob", cellphone);
					post.addTextParameter("pwd", pwd);
					String result = new String(post.send(), "UTF-8");
					if (DataService.isSuccessStatus(result)) {
						handler.sendEmptyMessage(RESET_SUCCESS);
						return;
					}
					DataService.sendFailMsg(handler, result);
				} catch (Exception e) {
					DataService.sendFailMsg(handler, "网络不给力，请稍后重试");
					e.printStackTrace();
				}
			}
		});
	}

	private Handler handler = new MHandler(this) {
		public void handleMessage(Message msg) {
			// MHandler's own handling runs first; this switch adds only the reset-success case.
			super.handleMessage(msg);
			switch (msg.what) {
			case RESET_SUCCESS:
				ToastManager.show(RInputPwdActivity.this, "密码已重置，请用新密码登录");
				// Closes the captcha screen and this one; the password login screen is below.
				app.finishTempActivitys();
				finish();
				break;
			}
		};
	};
}
