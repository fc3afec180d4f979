/*
 * Template for the app's screens: onCreate caches the application object and its XMPPManager, then
 * runs the subclass hooks, so every hook and handler in a subclass can use app and xmppManager.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.selsalio.App;
import cn.selsalio.manager.XMPPManager;

/**
 * Base of the app's screens. Subclasses set their content view before calling super.onCreate,
 * which then runs findViews(), setListener() and init() in that order.
 */
public class BaseActivity extends FragmentActivity {

	protected App app;

	protected XMPPManager xmppManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned first, so app and xmppManager are already set when super.onCreate and the hooks
		// below run.
		app = (App) getApplication();
		xmppManager = app.getXmppManager();
		super.onCreate(savedInstanceState);
		// The hooks run after super.onCreate, so the content view the subclass set is in place for
		// findViewById.
		findViews();
		setListener();
		init();
	}

	/** Looks up the views of the content view. */
	protected void findViews() {
	}

	/** Sets the view listeners. */
	protected void setListener() {
	}

	/** Fills the screen. */
	protected void init() {
	}

	/**
	 * Target of android:onClick="onClick" in layouts and of the title bar buttons. Declared
	 * with throws Exception because some screens' onClick throw.
	 */
	public void onClick(View v) throws Exception {
	}
}
