/*
 * Shows a pull-to-refresh list of teams, first from the local cache and then from paged network
 * requests, either by location (the default) or by a chosen city. Every result comes back through
 * the single handler, which switches on msg.what to build or update teamAdapter, save teams, show
 * a header banner or mark a war as won. The default and city modes each keep their own page
 * counter, and a counter moves forward only when its page returned rows. Two broadcast receivers
 * switch the city and refresh war state on the adapter's teams; init registers them and onDestroy
 * unregisters them.
 */
package cn.selsalio.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.selsalio.R;
import cn.selsalio.adapter.TeamListAdapter;
import cn.selsalio.db.DBHelper;
import cn.selsalio.db.TeamDao;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.City;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.SearchTeamResultActivity;
import cn.selsalio.ui.activity.TeamDetailedActivity;
import cn.selsalio.view.BaseListView;
import cn.selsalio.view.pullrefresh.PullToRefreshBase;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SeekTeamFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<BaseListView>, View.OnClickListener {
	/**
	 * Stays null in default mode; once ChangeCityReceiver sets it, pull-down and pull-up use the
	 * city requests.
	 */
	private City city;
	private DBHelper dbHelper;
	private Dao<Team,Integer> teamDao;
	private User user;
	/**
	 * Senders must use these exact action strings, because init registers the receivers with
	 * filters on them.
	 */
	public static final String ACTION_CHANGE_CITY = "seek_team_fragment_change_city_receiver";
	public static final String ACTION_FRESH = "seek_team_fragment_fresh_receiver";
	/**
	 * Created with the fragment, registered in init and unregistered in onDestroy, so onDestroy
	 * expects init to have run.
	 */
	private ChangeCityReceiver changeCityReceiver = new ChangeCityReceiver();
	private FreshReceiver freshReceiver = new FreshReceiver();
	private View headerSearchRoot;
	private ImageView headerBanner;
	private ImageView headerClosed;
	private View headerBannerRoot;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_nearby_f_team, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void findViews() {
		mTeamPullRefresh = app.initPullRefresh(R.id.nearby_team_prlv, fa, this);
		mTeamListView = app.getCardListView(mTeamPullRefresh, fa);
		headerClosed = (ImageView)fa.findViewById(R.id.teamlist_header_closed_iv);
		headerBanner = (ImageView)fa.findViewById(R.id.teamlist_header_iv);
		headerBannerRoot = fa.findViewById(R.id.teamlist_header_banner_root);
		headerSearchRoot = fa.findViewById(R.id.search_root);
	}

	@Override
	public void init() {
		user = app.getUserOrBlank();
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("userId", user.userId);
		DataService.getRecentlyPkInfo(map, fa, handler);
		dbHelper = new DBHelper(fa);
		// The page key is left out here because initData and onPullUpToRefresh set it before each
		// request.
		teamMap.put("userId", user.userId);
		// Location is read once at init, so default requests keep these coordinates, while city
		// requests read them again on every call.
		teamMap.put("lng", PreferenceManager.getString(fa, "longitude"));
		teamMap.put("lat", PreferenceManager.getString(fa, "latitude"));
		// Registration follows, so city and refresh broadcasts are only received after the cached
		// load has been queued.
		getCacheOrNew();
		fa.registerReceiver(changeCityReceiver,new IntentFilter(ACTION_CHANGE_CITY));
		fa.registerReceiver(freshReceiver,new IntentFilter(ACTION_FRESH));
	}
	
	/**头部横幅图，显示指定时长后隐藏*/
	private void initHeaderBanner(long delayMillis,String url){
		// The timer hides the banner after delayMillis even if the close button already hid it,
		// which only sets GONE again.
		headerBannerRoot.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				headerBannerRoot.setVisibility(View.GONE);
			}
		}, delayMillis);
		ImageManager.getInstance().displayImage(url,headerBanner,ImageManager.getNorOptions());
		headerClosed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headerBannerRoot.setVisibility(View.GONE);
			}
		});
	}

	private void getCacheOrNew(){
		// The cached teams are sent as message 1006 before initData is posted, so the handler
		// shows the cache first and the network page 1 (1004) then replaces that adapter.
		ThreadManager.getInstance().addTask(new Thread(){
			@Override
			public void run() {			
				MHandler.sendSuccessMsg(1006, TeamDao.queryAll(user), handler);	
				// initData resets the adapter and page that the handler uses, so it runs there too
				handler.post(new Runnable() {
					@Override
					public void run() {
						initData();
					}
				});
			}
		});
	}
	
	@Override
	protected void setListener() {
		mTeamListView.setOnItemClickListener(this);
		headerSearchRoot.setOnClickListener(this);
		// The base class listeners are added after this fragment's own.
		super.setListener();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.search_root:
				UIManager.switcher(fa, SearchTeamResultActivity.class);
				break;
		}
	}
	
	/**跳转到球队页面*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// teamAdapter is null until the first result arrives, and teams without players are
		// rejected, so both cases show the retry toast instead of opening the detail page.
		if(teamAdapter != null) {
			Team team = (Team)teamAdapter.getItem(position);
			if(team != null && team.players != null) {
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("team", team);
				UIManager.switcher(fa, TeamDetailedActivity.class,map);
			} else {
				ToastManager.show(fa, "数据异常，请稍后重试");
			}
		} else {
			ToastManager.show(fa, "数据异常，请稍后重试");
		}
	}
	
	/**下拉请求数据*/
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		// With no city the default list restarts; otherwise cityPage 1 and a null adapter make the
		// 1010 case build a fresh adapter.
		if(city == null) {
			initData();
		}else {
			cityPage = 1;
			teamAdapter = null;
			map.put("page", cityPage);
			map.put("userId", app.getUserOrBlank().userId);
			map.put("cityId", city.cId);
			map.put("lng", PreferenceManager.getString(fa, "longitude"));
			map.put("lat", PreferenceManager.getString(fa, "latitude"));
			DataService.getTeamListByCity(map, fa, handler);
		}
	}
	
	/**获取默认数据*/
	private void initData(){
		// Setting teamPage to 1 makes the 1004 case replace the adapter rather than update it.
		teamAdapter = null;
		teamPage = 1;
		teamMap.put("page", teamPage);
		DataService.getTeamList(teamMap, fa, handler);
	}
	
	/**上拉请求数据*/
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		if(city == null) {
			// teamPage has already been moved past the last non-empty page, e.g. after page 1
			// returned rows it is 2, so this asks for page 2.
			teamMap.put("page", teamPage);
			DataService.getTeamList(teamMap, fa, handler);
		}else {
			getTeamDataByCityId(city);
		}
	}
	
	/**切换城市接收广播*/
	class ChangeCityReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Resetting cityPage and the adapter makes the first city result replace whatever list
			// was shown.
			city = (City)intent.getSerializableExtra("city");
			cityPage = 1;
			teamAdapter = null;
			getTeamDataByCityId(city);
		}
	}
	
	/**更新附近球队数据*/
	class FreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Team team = (Team)intent.getSerializableExtra("team");
			War war = (War)intent.getSerializableExtra("war");
			// When no team extra is sent, the team is taken from the war extra.
			if(team == null){
				team = war.getTeam();
			}
			if(team != null && teamAdapter != null){
				List<Team> list = teamAdapter.getList();
				// Matches by teamId and then by warFightId; the inner break stops after the first
				// matching war, but the outer loop still checks every team.
				for(Team t : list){
					if(team.teamId == t.teamId){
						List<War> wars = t.wars;
						if(wars != null && wars.size() != 0){
							for(War w : wars){
								if(w.getWarFightId() == war.getWarFightId()){
									w.setWarStatus(War.WAR_STATUS_SUCCESS);
									teamAdapter.notifyDataSetChanged();
									break;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**根据市ID获取数据球队*/
	private void getTeamDataByCityId(City city){
		// map is used only for city requests and teamMap for the default list, so the two modes
		// never overwrite each other's page.
		map.put("page", cityPage);
		map.put("userId", app.getUserOrBlank().userId);
		map.put("cityId", city.cId);
		map.put("lng", PreferenceManager.getString(fa, "longitude"));
		map.put("lat", PreferenceManager.getString(fa, "latitude")); 
		DataService.getTeamListByCity(map, fa, handler);
	}
	
	@Override
	public void onDestroy() {
		fa.unregisterReceiver(changeCityReceiver);
		fa.unregisterReceiver(freshReceiver);
		dbHelper.close();
		super.onDestroy();
	}
	
	private HashMap<String,Object> map = new HashMap<String,Object>();
	/**
	 * Starts at 0, but every path that makes a city request sets it to 1 first.
	 */
	private int cityPage = 0;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Both refresh indicators are stopped for every message, including the cache result
			// and failures.
			mTeamPullRefresh.onPullDownRefreshComplete();
			mTeamPullRefresh.onPullUpRefreshComplete();
			switch (msg.what) {
				default:
					break;
				case 1006:
					// Cached teams always replace the adapter, whatever page state exists.
					listTeams = (ArrayList<Team>)msg.obj;
					teamAdapter = new TeamListAdapter(fa);
					teamAdapter.setHandler(handler);
					teamAdapter.setList(listTeams);
					app.setEmptyView(mTeamListView, nearByLvEmptyView, R.string.lv_empty_no_team);
					mTeamListView.setAdapter(teamAdapter);
					break;
				case 1004: 
					listTeams = (ArrayList<Team>)msg.obj;
					// The adapter is rebuilt for page 1 or when none exists; later pages go
					// through setList on the current adapter, and an empty later page shows the
					// no-more-teams toast.
					if(teamAdapter == null || teamPage == 1){
						teamAdapter = new TeamListAdapter(fa);
						teamAdapter.setHandler(handler);
						teamAdapter.setList(listTeams);
						app.setEmptyView(mTeamListView, nearByLvEmptyView, R.string.lv_empty_no_team);
						mTeamListView.setAdapter(teamAdapter);
					}else {
						if(listTeams != null && listTeams.size() == 0){
							ToastManager.show(fa, R.string.toast_load_finish_no_more_team);
						}
						teamAdapter.setList(listTeams);
						teamAdapter.notifyDataSetChanged();
					}
					// Only a non-empty page is saved and advances teamPage, so after an empty page
					// the next pull-up asks for the same page again.
					if(listTeams != null && listTeams.size() > 0){
						try {
							if(teamDao == null){
								teamDao = dbHelper.getDao(Team.class);
							}
							TeamDao.batchCreateOrUpdate(listTeams);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						teamPage++;
					}
					break;
				case 1010: 
					listTeams = (ArrayList<Team>)msg.obj;
					// City results follow the same pattern as 1004, but the adapter gets no
					// handler and the teams are not saved.
					if(teamAdapter == null || cityPage == 1){
						teamAdapter = new TeamListAdapter(fa);
						teamAdapter.setList(listTeams);
						app.setEmptyView(mTeamListView, nearByLvEmptyView, R.string.lv_empty_no_team);
						mTeamListView.setAdapter(teamAdapter);
					}else {
						if(listTeams != null && listTeams.size() == 0){
							ToastManager.show(fa, R.string.toast_load_finish_no_more_team);
						}
						teamAdapter.setList(listTeams);
						teamAdapter.notifyDataSetChanged();
					}
					
					// cityPage moves forward only when the page returned teams.
					if(listTeams.size() > 0)cityPage++;
					
					break;
				case 1008:
					@SuppressWarnings("unchecked")
					HashMap<String,Object> banner = (HashMap<String,Object>)msg.obj;
					// stayTime is used as the delay in milliseconds, e.g. 3000 hides the banner
					// after 3 seconds; a zero time or an empty url shows nothing.
					Integer stayTime = (Integer)banner.get("stayTime");
					String url = (String)banner.get("url");
					if(stayTime != 0 && !TextUtils.isEmpty(url)){
						initHeaderBanner(stayTime,url);
					}
					break;
				case 1012:
					ToastManager.show(fa, "成功");
					Team t = (Team)msg.obj;
					if(t != null){
						// An empty or missing war list ends handling here with a toast, before the
						// adapter or database is touched.
						List<War> wars =  t.wars;
						if(wars == null || wars.size() == 0){
							ToastManager.show(fa, "信息获取失败，请手动刷新");
							return;
						}
						// Only the first war of the returned team is marked a success, and it is
						// broadcast so the discover screen can update.
						final War war = wars.get(0);
						war.setWarStatus(War.WAR_STATUS_SUCCESS);
						teamAdapter.notifyDataSetChanged();
						Intent intent = new Intent("discover_fragment_fresh");
						intent.putExtra("war", war);
						fa.sendBroadcast(intent);
						//场地类型为2时弹出提示
						if(war.getWarSiteType() == War.VISITOR){
							UIManager.getCommWarnDialog(fa,R.string.dialog_now_war,
									new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									War.skipChatting(fa, war);
								}
							}).show();
						}
						// Saves the new war status so the cached list shows it on the next load.
						TeamDao.updateWarStatusOfTeam(t);
					}else {
						ToastManager.show(fa, "信息获取失败，请手动刷新");
					}
					break;
				case MHandler.LOAD_FAIL:
					// For load failures msg.obj holds the message text that is shown.
					ToastManager.show(fa,(String)msg.obj);	
					break;
			}
		};
	};
}
