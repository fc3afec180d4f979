/*
 * Holds the context and the action sheet for the create-team button of the build-team sheet; a
 * click opens CreateTeamActivity and closes the sheet.
 */
package cn.selsalio.engine;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.CreateTeamActivity;

class CreateTeamListener implements View.OnClickListener {
	private final Context context;
	private final Dialog dialogAS;

	CreateTeamListener(Context context, Dialog dialogAS) {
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
