/*
 * Shows nearby wars in a paged pull-to-refresh list, loading cached rows first and then the
 * network. init registers FreshReceiver and reads the cache on a ThreadManager worker; that result
 * (1006) builds the adapter and starts getNetData for the current page. A network result (1004)
 * either rebuilds the adapter or appends to it, moves page forward and saves the rows to WarDao. A
 * pull-down resets page and adapter, and a pull-up asks for the next page. Every result reaches
 * the list through handler.
 */
package cn.selsalio.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selsalio.R;
import cn.selsalio.adapter.WarAdapter;
import cn.selsalio.db.WarDao;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.CreateTeamActivity;
import cn.selsalio.ui.activity.WarDetailedActivity;
import cn.selsalio.view.BaseListView;
import cn.selsalio.view.pullrefresh.PullToRefreshBase;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DiscoverFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<BaseListView>,
		AdapterView.OnItemClickListener, View.OnClickListener {

	/** 下拉刷新ListView **/
	private PullToRefreshListView disCoverPullListView;
	/** 发现列表 **/
	private ListView discoverListView;
	/** 球局列表适配器 **/
	private WarAdapter adapter;
	/** 空视图布局 **/
	private View empty;
	/** 页码 **/
	private int page = 1;
	/**
	 * Registered in init and unregistered in onDestroy; senders use ACTION_FRESH and put the war
	 * under the "war" extra.
	 */
	private FreshReceiver freshReceiver = new FreshReceiver();
	public final static String ACTION_FRESH = "discover_fragment_fresh";

	@SuppressLint("HandlerLeak")
	private Handler handler = new MHandler(fa) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Both refresh indicators are stopped for every message, failures and 1012 included,
			// whichever gesture started the load.
			disCoverPullListView.onPullDownRefreshComplete();
			disCoverPullListView.onPullUpRefreshComplete();
			switch (msg.what) {
			case MHandler.LOAD_FAIL: // 请求失败
				ToastManager.show(fa, (String) msg.obj);
				break;

			// 获取球局列表
			case 1004:
				ArrayList<War> list = (ArrayList<War>) msg.obj;
				// page is still 1 after the cache load, so the first network result replaces the
				// cached rows instead of appending to them; a pull-down sets adapter to null and
				// takes this branch too.
				if (adapter == null || page == 1) { // 第一次加载
					adapter = new WarAdapter(fa);
					adapter.setList(list);
					adapter.setHandler(handler);
					app.setEmptyView(discoverListView, empty, R.string.lv_empty_no_war);
					discoverListView.setAdapter(adapter);
				} else {
					if (list.size() != 0) {
						// a later page goes below the rows shown (setList would put it on top)
						adapter.getList().addAll(list);
						adapter.notifyDataSetChanged();
						ViewGroup vg = (ViewGroup) discoverListView.getParent();
						// Once rows have been appended, the placeholder view is taken out of the
						// list's parent.
						if (discoverListView.getEmptyView() != null) {
							vg.removeView(empty);
						}
					}
				}
				// page moves only on a non-empty result: if page 1 returns 10 rows, page becomes
				// 2; if page 2 then returns none, page stays 2 and the next pull-up asks for page
				// 2 again.
				if (list.size() != 0) {
					page++;
					WarDao.save(fa, list);// 缓存数据库
				}
				break;
			// 本地缓存
			case 1006:
				list = (ArrayList<War>) msg.obj;
				adapter = new WarAdapter(fa);
				adapter.setList(list);
				adapter.setHandler(handler);
				app.setEmptyView(discoverListView, empty, R.string.lv_empty_no_war);
				discoverListView.setAdapter(adapter);
				// Requests the network list right after the cache is shown; its 1004 result then
				// replaces these rows.
				getNetData();
				break;
			// 接受球局成功
			case 1012:
				// 接受成功
				UIManager.successAcceptWar(fa, msg);
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_discover, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void findViews() {
		disCoverPullListView = app.initPullRefresh(R.id.discover_prlv, fa, this);
		discoverListView = app.getCardListView(disCoverPullListView, fa);
		empty = View.inflate(fa, R.layout.layout_lv_empty_view, null);
		super.findViews();
	}

	@Override
	protected void init() {
		fa.registerReceiver(freshReceiver, new IntentFilter(ACTION_FRESH));
		getCacheData();
		super.init();
	}

	/**
	 * 获取本地缓存数据
	 */
	private void getCacheData() {
		ThreadManager.getInstance().addTask(new Thread() {
			@Override
			public void run() {
				// Runs on a worker; the rows go back through handler, so the list is only changed
				// in handleMessage.
				User user = app.getUserOrBlank();
				MHandler.sendSuccessMsg(1006, WarDao.queryAll(fa, user), handler);
				super.run();
			}
		});
	}

	/**
	 * 获取发现界面球局数据
	 */
	private void getNetData() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Coordinates are sent as the strings stored in preferences, and page is the next page to
		// request.
		map.put("userId", app.getUserOrBlank().userId);
		map.put("lng", PreferenceManager.getString(fa, "longitude"));
		map.put("lat", PreferenceManager.getString(fa, "latitude"));
		map.put("page", page);
		DataService.getDiscoverList(map, fa, handler);
	}

	@Override
	protected void setListener() {
		discoverListView.setOnItemClickListener(this);
		super.setListener();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_sheet_create_team_bt: // 创建球队
			UIManager.switcher(fa, CreateTeamActivity.class);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		page = 1;
		// Clearing adapter makes the next 1004 result build a new adapter instead of appending.
		adapter = null;
		getNetData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		getNetData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		War war = (War) adapter.getItem(position);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("war", war);
		UIManager.switcher(fa, WarDetailedActivity.class, map);
	}

	/** 刷新数据广播 **/
	private class FreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the first item whose id matches is marked successful; the list is redrawn even
			// when the intent carries no war.
			if (adapter != null) {
				War war = (War) intent.getSerializableExtra("war");
				if (war != null) {
					List<War> list = adapter.getList();
					for (War item : list) {
						if (item.getWarFightId() == war.getWarFightId()) {
							item.setWarStatus(War.WAR_STATUS_SUCCESS);
							break;
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in init, so the receiver is released when the fragment is
		// destroyed.
		fa.unregisterReceiver(freshReceiver);
		super.onDestroy();
	}

}
