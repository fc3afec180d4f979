/*
 * Lists the current user's wars, first from the local database and then from the server, and lets
 * the user edit, cancel or delete them. init reads the stored wars on a worker task and posts them
 * as message 1008. The handler shows them and then calls getData, whose server reply arrives as
 * message 1004 and is merged into the list and saved. A long press on a waiting war asks the
 * server to cancel it, and the reply 1006 marks it cancelled. A long press on any other war
 * deletes it from the list and the database without a server call. Pull-down refresh reruns
 * getData.
 */
package cn.selsalio.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selsalio.R;
import cn.selsalio.adapter.WarAdapter;
import cn.selsalio.db.WarDao;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.view.BaseListView;
import cn.selsalio.view.pullrefresh.PullToRefreshBase;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WarManageActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<BaseListView>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	private PullToRefreshListView mPullListView;
	/**
	 * adapter is only created when the stored wars arrive as message 1008, so it is null before
	 * that.
	 */
	private ListView mListView;
	private WarAdapter adapter;
	
	public static final int REQUESTCODE_ADD_RESERVATION = 1;
	public static final int REQUESTCODE_UPDATE_WAR = 1001;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_reservation_manage);
		TitleManager.showTitle(this, null, R.string.title_war_manage, R.string.title_back, 0);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void findViews() {
		// Only pull-down refresh is used: pull-up loading is turned off and its footer is hidden.
		this.mPullListView = app.initPullRefresh(R.id.reservation_manage_prlv, this, this);
		this.mPullListView.setPullLoadEnabled(false);
		this.mPullListView.getFooterLoadingLayout().setVisibility(View.GONE);
		this.mListView = app.getCardListView(mPullListView, this);  
		super.findViews();
	}
	
	@Override
	protected void init() {
		// The database read runs off the UI thread and returns its result through handler as
		// message 1008. When there is no current user, no message is sent and the list never gets
		// an adapter.
		ThreadManager.getInstance().addTask(new Thread(){
			@Override
			public void run() {
				User user = app.getCurrentUser();
				if (user != null) {
					List<War> list = WarDao.queryAll(WarManageActivity.this, user);
					List<War> warsWithoutTeam = new ArrayList<War>();
					Team team = user.team;
					// warsWithoutTeam stays empty when the user has no team; otherwise it holds only the
					// wars that carry no team.
					if (team != null) {
						for (War wa : list) {
							Team t = wa.getTeam();
							if (t == null) {
								warsWithoutTeam.add(wa);
							}
						}
					}
					MHandler.sendSuccessMsg(1008, warsWithoutTeam, handler);
				}
				super.run();
			}
	  	});
		super.init();
	}
	
	/**
	 * Asks the server for the wars of the user's team. It passes the timestamp stored under
	 * "TIMESTAMP_WAR_MANAGE" plus the user id, so each user keeps a separate sync point. The reply
	 * arrives as message 1004. Without a user or a team it only shows a toast.
	 */
	private void getData() {
		User user = app.getCurrentUser();
		if (user != null) {
			Team team = user.team;
			if (team != null) {
				final HashMap <String, Object> map = new HashMap<String, Object>();
				map.put("userId", user.userId);
				map.put("teamId", team.teamId);
				map.put("timestamp", PreferenceManager.getLong(this, "TIMESTAMP_WAR_MANAGE"+user.userId));
				DataService.getMyWarList(map, this, handler);
			} else {
				ToastManager.show(this, "获取球队信息失败");
			}
		} else {
			ToastManager.show(this, "获取用户信息失败");
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new MHandler(this) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Both refresh indicators are reset for every message, whichever request it answers.
			mPullListView.onPullDownRefreshComplete();
			mPullListView.onPullUpRefreshComplete();
			List<War> list;
			switch (msg.what) {
			// wars loaded from the local database
			case 1008:
				// A fresh adapter is built for the stored list before the server fetch starts. If
				// 1004 arrived without an adapter, its list would only be saved, not shown.
				adapter = new WarAdapter(WarManageActivity.this);
				list = (List<War>) msg.obj;
				adapter.setList(list);
				app.setEmptyView(mListView, View.inflate(WarManageActivity.this, R.layout.layout_lv_empty_view, null), R.string.lv_empty_no_war);
				mListView.setAdapter(adapter);
				getData();
				break;
			// wars loaded from the server
			case 1004:
				List<War> newList = (List<War>) msg.obj;
				if (adapter != null) {
					List<War> oldList = adapter.getList();
					// removeAll drops old rows that equal any incoming war, so a changed war is
					// not listed twice.
					oldList.removeAll(newList);
					// The server sends only the wars changed since the last sync: their old rows are
					// removed and setList puts the new ones ahead of the rest.
					adapter.setList(newList);
					adapter.notifyDataSetChanged();
				}
				// The server list is saved even when there is no adapter to show it.
				WarDao.save(WarManageActivity.this, newList);
				break;
			// war cancelled
			case 1006:
				War war = (War) msg.obj;
				// Only the status changes: the war stays in the list and in the database, now
				// shown as cancelled.
				war.setWarStatus(War.WAR_STATUS_CANCLE);
				adapter.notifyDataSetChanged();
				WarDao.updateStatus(war);
				break;
			}
		}

	};
	
	@Override
	protected void setListener() {
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		super.setListener();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		getData();
	}

	/**
	 * Left empty because pull-up loading is turned off in findViews.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<BaseListView> refreshView) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The tapped war is passed to WarCreateActivity for editing, under request code
		// REQUESTCODE_UPDATE_WAR.
		War war = (War) adapter.getItem(position);
		final HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("war", war);
		UIManager.switcherFor(WarManageActivity.this, WarCreateActivity.class, REQUESTCODE_UPDATE_WAR, map);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUESTCODE_UPDATE_WAR == resultCode) {
			mPullListView.doPullRefreshing(true, 0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final War war = (War) adapter.getItem(position);
		final int status = war.getWarStatus();
		int titleRes;
		// Only a waiting war can be cancelled; a war in any other status can only be deleted, and
		// the dialog title says which.
		if (status == War.WAR_STATUS_WAITING) {
			titleRes = R.string.cancle;
		} else {
			titleRes = R.string.delete;
		}
		UIManager.getDelDialog(this, titleRes, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// status was captured when the dialog opened, so the action always matches the
				// title that was shown.
				if (status == War.WAR_STATUS_WAITING) {
					User user = app.getCurrentUser();
					if (user != null) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userId", user.userId);
						map.put("fightId", war.getWarFightId());
						// Cancelling goes through the server, and the list only changes when the
						// reply arrives as message 1006.
						DataService.cancleWar(map, WarManageActivity.this, handler, war);
					} else {
						ToastManager.show(WarManageActivity.this, "用户信息获取失败");
					}
				} else {
					// Deleting is local only: the war leaves the adapter's list and the database,
					// with no server request.
					adapter.getList().remove(war);
					adapter.notifyDataSetChanged();
					WarDao.delete(WarManageActivity.this, war);
				}
			}
		}).show();
		// The long press is consumed, so the release does not also open the editor.
		return true;
	}
}
