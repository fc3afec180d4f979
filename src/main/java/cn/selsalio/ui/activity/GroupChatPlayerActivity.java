/*
 * Lists the members of a group chat and, for PK groups, lets the user leave. init asks for the
 * member list of the "groupId" extra, or -1 when it is absent, together with the current userId.
 * handler receives 1008 with the list and fills the ListView, and tapping a member opens a player
 * detail dialog. The exit button appears only when a "pkGroup" extra is present. Its request
 * replies with 1006, which leaves the chat room, broadcasts a refresh and closes this screen and
 * the app's temporary activities.
 */
package cn.selsalio.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selsalio.R;
import cn.selsalio.adapter.GroupMemberAdpater;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.Team;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupChatPlayerActivity extends BaseActivity {

	private Dialog loadDialog;
	private int groupId;
	private int userId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_group_chat_player_list);
		super.onCreate(savedInstanceState);
		TitleManager.showTitle(this, null, R.string.title_team_member,
				R.string.title_back, 0);
	}

	@Override
	protected void init() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		userId = app.getUserOrBlank().userId;
		groupId = getIntent().getIntExtra("groupId", -1);
		map.put("groupId", groupId);
		map.put("userId", userId);
		DataService.getCurrGroupChatUserList(map, this, handler);
		if (getIntent().getStringExtra("pkGroup") != null) {
			findViewById(R.id.group_chat_exit_team_bt).setVisibility(
					View.VISIBLE);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UIManager.toggleDialog(loadDialog);
			switch (msg.what) {
			case MHandler.LOAD_FAIL:
				ToastManager.show(GroupChatPlayerActivity.this, (String)msg.obj);
				break;
			case 1006:
				// The room is left by the group id as a string, the same id the member list was
				// loaded for.
				xmppManager.leaveRoom(String.valueOf(groupId));
				Intent i = new Intent("ACTION_REFRESH_MYGOLFER");
				i.putExtra("exitpkgroup", "exitpkgroup");
				sendBroadcast(i);
				finish();
				// The broadcast is sent before finishing, so other screens reload before the stack
				// of temporary screens is closed.
				app.finishTempActivitys();
				break;
			case 1008:
				ArrayList<Team> data = (ArrayList<Team>) msg.obj;
				// The adapter is final so the click listener can read items from it; each item is
				// cast to Player when tapped.
				final GroupMemberAdpater adapter = new GroupMemberAdpater(GroupChatPlayerActivity.this, data);
				ListView mListView = (ListView) findViewById(R.id.listview);
				mListView.setAdapter(adapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						Player p = (Player) adapter.getItem(position);
						map.put("player", p);
						map.put("team", p.team);
						Dialog dialog = UIManager.getPlayerDetaileddialog(
								GroupChatPlayerActivity.this, p);
						dialog.show();
					}
				});
				break;
			default:
				break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_chat_exit_team_bt:
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", userId);
			// The exit request reuses the groupId and userId stored by init with type "2"; a
			// failure arrives as LOAD_FAIL and shows the server's message.
			map.put("type", "2");
			map.put("groupId", groupId);
			DataService.exitPkGroup(map, this, handler);
			break;
		default:
			break;
		}
	}

}
