/*
 * Shows only the title bar, with back and next labels, and then runs the base activity setup
 * without setting a content view of its own.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;

import cn.selsalio.R;
import cn.selsalio.manager.TitleManager;

public class SetContactUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TitleManager.showTitle(this, null, R.string.title_input_pwd, R.string.title_back, R.string.title_next);
		super.onCreate(savedInstanceState);
	}

}
