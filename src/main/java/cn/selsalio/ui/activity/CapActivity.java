/*
 * Hands a team's captain role to another player. The player list arrives as the serializable
 * "data" extra, the current captain's id is recorded, and tapping a row makes that player the only
 * one flagged as captain. Confirming calls DataService.transferCaptain unless no player was chosen
 * or the choice is the current captain. The handler chains the results: 1004 re-fetches the user
 * info, and 1006 broadcasts a refresh, returns the new captain's name to the caller and finishes.
 */
package cn.selsalio.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selsalio.R;
import cn.selsalio.adapter.CaptainTransferAdapter;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.User;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CapActivity extends BaseActivity {

	/**
	 * Taken from the captain flag in the list; if several players carry it, the last one in the
	 * list wins.
	 */
	private String currCaptainId; // 当前id
	private String transferId; // 转让id
	private Player newCaptain;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_cap);
		TitleManager.showTitle(this, null, R.string.title_captain_transfer,
				R.string.title_back, R.string.title_sure);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		ListView lv = (ListView) findViewById(R.id.cap_lv);
		// 拿到数据
		final ArrayList<Player> list = (ArrayList<Player>) getIntent()
				.getSerializableExtra("data");
		for (Player p : list) {
			if (p.captain)
				currCaptainId = String.valueOf(p.playerId);
		}
		final CaptainTransferAdapter adapter = new CaptainTransferAdapter(list,
				this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 点击将该队员id置位
				for (Player p : list)
					p.captain = false;
				// This sets the field newCaptain; case 1006 reads its name after the
				// transfer.
				newCaptain = (Player) adapter.getItem(position);
				newCaptain.captain = true;
				// transferId stays null until a row is tapped, which onClick treats as no change.
				transferId = String.valueOf(newCaptain.playerId);
				adapter.notifyDataSetChanged();
			}
		});
		super.findViews();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_next_ll:
			// Tapping the current captain makes transferId equal currCaptainId, so confirming just
			// closes the screen without a request.
			if(TextUtils.isEmpty(transferId) || currCaptainId.equals(transferId)){
				finish();
				return;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", app.getUserOrBlank().userId);
			// teamId falls back to -1 when the extra is missing.
			map.put("teamId", getIntent().getIntExtra("teamId", -1));
			map.put("transferId", transferId);
			DataService.transferCaptain(map, this, handler);
			break;
		}
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message first toggles dialog, so the result that follows LOADING closes the
			// loading dialog.
			UIManager.toggleDialog(dialog);
			switch (msg.what) {
			case MHandler.LOAD_FAIL:
				ToastManager.show(CapActivity.this, (String) msg.obj);
				break;
			case MHandler.LOADING:
				dialog = UIManager.getLoadingDialog(CapActivity.this);
				dialog.show();
				break;
			case 1004:
				// 刷新用户信息
				HashMap<String, Object> map = new HashMap<String, Object>();
				User user = app.getUserOrBlank();
				map.put("userId", user.userId);
				map.put("loginType", user.loginType);
				// The same handler is passed, so the user-info result also arrives in this switch.
				DataService.getUserInfo(map, CapActivity.this, handler);
				break;
			case 1006:
				// 通知刷新用户信息
				Intent i = new Intent(
						"ACTION_REFRESH_USER_INFO_RECEIVER");
				i.putExtra("REFRESH_ME", 0);
				sendBroadcast(i);

				Intent data = new Intent();
				data.putExtra("playerName", newCaptain.playerName);
				// CreateTeamActivity.caprequestcode is used as the result code, and the new
				// captain's name goes back as the playerName extra.
				setResult(CreateTeamActivity.caprequestcode, data);
				finish();
				break;
			}
		}
	};
}
