package cn.selsalio.engine;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.selsalio.manager.UIManager;

class DataService$8$2 implements View.OnClickListener {
	final DataService$8 outer;
	private final Context context;
	private final Dialog dialogAS;

	DataService$8$2(DataService$8 outer, Context context, Dialog dialogAS) {
		this.outer = outer;
		this.context = context;
		this.dialogAS = dialogAS;
	}

	/**
	 * Goes to the nearby screen through UIManager.skipNear, then closes the shared sheet.
	 */
	@Override
	public void onClick(View v) {
		context.getClass().getSimpleName();
		UIManager.skipNear(context);
		dialogAS.dismiss();
	}
}
