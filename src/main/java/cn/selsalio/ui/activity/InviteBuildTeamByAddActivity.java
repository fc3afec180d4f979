/*
 * Loads my golfers into a list and toggles each golfer's sel flag on tap, rebuilding a row of head
 * images for the selected ones after every tap. The add button sends one invite request per
 * selected golfer and counts them in waiting. The shared handler attaches the adapter once the
 * golfer list arrives (1006). When the last invite reply (1008) brings the count to zero, it shows
 * a toast and closes the screen.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.selsalio.R;
import cn.selsalio.adapter.AddGolferAdapter;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Golfer;
import cn.selsalio.entity.MHandler;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The picker of my golfers (invite sheet, action_sheet_my_player_bt): taps pick golfers, whose heads
 * line up at the bottom; the button invites each picked one to my team.
 */
public class InviteBuildTeamByAddActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView mLV;
	private LinearLayout mPicked;
	private AddGolferAdapter adapter = new AddGolferAdapter(this);
	/**
	 * Number of invite requests sent and not yet answered with 1008.
	 */
	private int waiting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_invite_build_team_by_add);
		TitleManager.showTitle(this, null, R.string.title_invite_build_team, R.string.title_back, 0);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		PullToRefreshListView pull = (PullToRefreshListView) findViewById(R.id.build_team_add_prlv);
		pull.setPullRefreshEnabled(false);
		// The pull-to-refresh wrapper is used with pulling switched off, and item taps go to its
		// inner list.
		mLV = app.getListView(pull);
		mLV.setOnItemClickListener(this);
		mPicked = (LinearLayout) findViewById(R.id.add_goler_horizontalsv_ll);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", app.getUserOrBlank().userId);
		map.put("timestamp", 0);
		DataService.getMyGolfersList(map, this, handler);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Golfer g = adapter.getList().get(position);
		g.sel = !g.sel;
		adapter.notifyDataSetChanged();
		// The strip is rebuilt from scratch on each tap, so heads follow list order, not tap
		// order: picking the third golfer and then the first puts the first one's head on the
		// left.
		mPicked.removeAllViews();
		// 44 dp converted to pixels; at density 2.0 each head is 88 px square.
		int side = (int) (44 * getResources().getDisplayMetrics().density);
		for (Golfer p : adapter.getList()) {
			if (p.sel) {
				ImageView iv = new ImageView(this);
				mPicked.addView(iv, new LinearLayout.LayoutParams(side, side));
				ImageManager.getInstance().displayImage(p.golferHead, iv, ImageManager.getUserHeadOptions());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Also returns when the adapter has no list yet, before the golfers have loaded.
		if (v.getId() != R.id.add_build_team_bt || adapter.getList() == null) {
			return;
		}
		for (Golfer g : adapter.getList()) {
			if (g.sel) {
				waiting++;
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("userId", app.getUserOrBlank().userId);
				map.put("friendId", g.golferId);
				DataService.inviteGolfer(map, this, handler);
			}
		}
	}

	private Handler handler = new MHandler(this) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1006) {
				adapter.setList((ArrayList<Golfer>) ((HashMap<String, Object>) msg.obj).get("golfers"));
				mLV.setAdapter(adapter);
			} else if (msg.what == 1008 && --waiting == 0) {
				ToastManager.show(InviteBuildTeamByAddActivity.this, R.string.status_yiyaoqing);
				finish();
			}
		}
	};
}
