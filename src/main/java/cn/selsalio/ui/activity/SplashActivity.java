/*
 * Shows the splash layout, starts the push SDK with the application object, and then chooses where
 * to go. When app has no splash target, it opens GuideActivity at once and sets
 * LoginAndRegisterActivity as the next target. Otherwise it waits DELAYMILLIS and switches to the
 * stored target.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.selsalio.R;
import cn.selsalio.manager.UIManager;

import com.igexin.sdk.PushManager;

/**
 * 闪屏界面
 * 
 */
public class SplashActivity extends BaseActivity {

	/**
	 * The delay is in milliseconds, so 3000 keeps the splash on screen for three seconds.
	 */
	private static final int DELAYMILLIS = 3000;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			UIManager.switcher(SplashActivity.this, app.getSplashTo());
			finish();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_splash);
		super.onCreate(savedInstanceState);
		
		PushManager.getInstance().initialize(app);
		
		if (app.getSplashTo() == null) {
			UIManager.switcher(this, GuideActivity.class);
			app.setSplashTo(LoginAndRegisterActivity.class);
			finish();
		} else {
			handler.sendEmptyMessageDelayed(1, DELAYMILLIS);
		}
	}

	/** Leaving the splash early, by back, cancels the pending switch. */
	@Override
	protected void onDestroy() {
		handler.removeMessages(1);
		super.onDestroy();
	}

}
