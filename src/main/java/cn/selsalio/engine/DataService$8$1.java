package cn.selsalio.engine;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.CreateTeamActivity;

class DataService$8$1 implements View.OnClickListener {
	final DataService$8 outer;
	private final Context context;
	private final Dialog dialogAS;

	DataService$8$1(DataService$8 outer, Context context, Dialog dialogAS) {
		this.outer = outer;
		this.context = context;
		this.dialogAS = dialogAS;
	}

	/**
	 * Opens team creation first, then closes the action sheet that offered it.
	 */
	@Override
	public void onClick(View v) {
		UIManager.switcher(context, CreateTeamActivity.class);
		dialogAS.dismiss();
	}
}
