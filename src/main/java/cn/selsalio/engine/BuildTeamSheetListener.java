/*
 * Answers the build-team button of the no-team dialog shown by DataService.commAcceptWar. It
 * inflates the build-team sheet, shows it as an action sheet, and binds the sheet's two buttons to
 * CreateTeamListener and NearTeamListener.
 */
package cn.selsalio.engine;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import cn.selsalio.R;
import cn.selsalio.manager.UIManager;

class BuildTeamSheetListener implements View.OnClickListener {
	private final Context context;

	BuildTeamSheetListener(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// 组队
		// 创建一个actionSheet
		View view = View.inflate(context, R.layout.layout_actionsheet_build_team, null);

		// Both buttons get this same dialog, so either choice closes the sheet.
		Dialog dialogAS = UIManager.getActionSheet(context, view);
		// A new sheet and dialog are built on every click. The dialog is shown before its buttons
		// are bound.
		dialogAS.show();
		// The buttons are looked up in the inflated sheet layout, not in the activity.
		Button createTeam = (Button) view.findViewById(R.id.action_sheet_create_team_bt);
		Button joinTeam = (Button) view.findViewById(R.id.action_sheet_near_team_bt);
		createTeam.setOnClickListener(new CreateTeamListener(context, dialogAS));
		joinTeam.setOnClickListener(new NearTeamListener(context, dialogAS));
	}
}
