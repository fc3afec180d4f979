/*
 * Shows the guide layout; its start button opens LoginAndRegisterActivity and closes the guide.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;
import android.view.View;

import cn.selsalio.R;
import cn.selsalio.manager.UIManager;

/**
 * First-run guide: one page whose start button opens the login/register screen.
 */
public class GuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_guide);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_now_start_bt:
			UIManager.switcher(this, LoginAndRegisterActivity.class);
			// finish() takes the guide off the back stack, so Back from the login screen does not
			// return here.
			finish();
			break;
		}
	}
}
