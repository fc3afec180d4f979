/*
 * Click listener that keeps the context and the dialog given at construction and uses both
 * unchanged on every click.
 */
package cn.selsalio.engine;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.selsalio.manager.UIManager;

class NearTeamListener implements View.OnClickListener {
	private final Context context;
	private final Dialog dialogAS;

	NearTeamListener(Context context, Dialog dialogAS) {
		this.context = context;
		this.dialogAS = dialogAS;
	}

	/**
	 * Goes to the nearby screen through UIManager.skipNear, then closes the shared sheet.
	 */
	@Override
	public void onClick(View v) {
		UIManager.skipNear(context);
		// Dismissal comes after navigation, so the sheet stays open if skipNear throws.
		dialogAS.dismiss();
	}
}
