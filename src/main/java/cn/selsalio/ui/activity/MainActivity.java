/*
 * Hosts the app's four main tab fragments, swapping which container is visible when the bottom
 * radio group changes. Each container view id keys both a view in mConts and a fragment in frMap,
 * and each bottom-tab id keys its button in rbMap. Two broadcast receivers do the rest: one
 * toggles the unread badge, the other drives tab switches and forwards top-tab selections. The
 * handler receives results from DataService calls and keeps the isLoadTeamInfo preference in step,
 * so the "my" tab reloads user info only while that flag is set.
 */
package cn.selsalio.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.User;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.fragment.DiscoverFragment;
import cn.selsalio.ui.fragment.MeFragment;
import cn.selsalio.ui.fragment.MessageFragment;
import cn.selsalio.ui.fragment.NearbyFragment;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	private static final String tag = "MainActivity";
	
	/**
	 * Container view ids mapped to their views, and frMap maps the same ids to fragments; the two
	 * must share keys, since hiddenView walks one and fragmentToggle reads the other.
	 */
	private HashMap<Integer, View> mConts = new HashMap<Integer, View>();
	private HashMap<Integer, Fragment> frMap = new HashMap<Integer, Fragment>();
	/**
	 * Bottom-tab ids mapped to radio buttons, filled by child position 0 to 3, so the layout's
	 * button order must match these ids.
	 */
	public HashMap<Integer,RadioButton> rbMap = new HashMap<Integer,RadioButton>();
	
	private FragmentManager fm;
	public RadioGroup mTabRG;
	private App app;
	private Dialog loadDialog;
	/**
	 * Preference key: true means the "my" fragment must fetch user info again the next time it is
	 * shown.
	 */
	public static final String isLoadTeamInfo = "isLoadTeamInfo";
	
	private MeFragment mMe = new MeFragment();
	private NearbyFragment mNearby = new NearbyFragment();
	private MessageFragment mMessage = new MessageFragment();
	private DiscoverFragment mDiscover = new DiscoverFragment();
	
	private NewsWarnReceiver newsWarnReceiver = new NewsWarnReceiver();
	private SwitchBottomTabAndTopTabReceiver switchTabReceiver = new SwitchBottomTabAndTopTabReceiver();
	
	public TextView mMainTabMessageWarnTV;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.app = (App)getApplication();
		this.app.main = this;

		this.app.isUpload = true;
		// Any earlier MainActivity still tracked by the app is finished before this one registers
		// itself, so only the newest stays alive.
		for(Activity ac : app.activitys){
			if(ac instanceof MainActivity)ac.finish();
		}
		this.app.activitys.add(this);
		this.app.setSplashTo(MainActivity.class);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.layout_main);
		mConts.put(R.id.main_my, findViewById(R.id.main_my));
		mConts.put(R.id.main_discover, findViewById(R.id.main_discover));
		mConts.put(R.id.main_nearby, findViewById(R.id.main_nearby));
		mConts.put(R.id.main_message, findViewById(R.id.main_message));
		
		frMap.put(R.id.main_my, mMe);
		frMap.put(R.id.main_discover, mDiscover);
		frMap.put(R.id.main_nearby, mNearby);
		frMap.put(R.id.main_message, mMessage);
		
		this.fm = this.getSupportFragmentManager(); 
		// The nearby container is shown first, matching the nearby title set below.
		fragmentToggle(R.id.main_nearby);
		mTabRG = (RadioGroup)findViewById(R.id.main_tab_group);
		mTabRG.setOnCheckedChangeListener(this);
		rbMap.put(R.id.main_tab_me, (RadioButton)mTabRG.getChildAt(0));
		rbMap.put(R.id.main_tab_near, (RadioButton)mTabRG.getChildAt(1));
		rbMap.put(R.id.main_tab_message, (RadioButton)mTabRG.getChildAt(2));
		rbMap.put(R.id.main_tab_discover, (RadioButton)mTabRG.getChildAt(3));
		
		mMainTabMessageWarnTV = (TextView)findViewById(R.id.main_tab_message_warn_tv);
		
		TitleManager.showTitle(this, new int[]{TitleManager.OPTION_CHANGE_CITY},R.string.title_nearby);
		
		registerReceiver(newsWarnReceiver, new IntentFilter("ACTION_NEWS_WARN_TO_MESSAGE"));
		registerReceiver(switchTabReceiver, new IntentFilter("action_change_bottom_tab"));
		// A stored top-tab index other than -1 requests a jump to the message tab on start. It is
		// broadcast to the receiver registered just above, then reset to -1 so it fires once.
		int topTabIndex = PreferenceManager.getInt(MainActivity.this, "top_tab_index");
		if(topTabIndex != -1){
			Intent i = new Intent("action_change_bottom_tab");
			i.putExtra("bottom_tab_index", R.id.main_tab_message);
			i.putExtra("top_tab_index", topTabIndex);
			sendBroadcast(i);
			PreferenceManager.setInt(MainActivity.this, "top_tab_index", -1);
		}
		//友盟更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(app);
		
		// Either pending push marker being set shows the message badge at launch.
		if((PreferenceManager.getInt(MainActivity.this, "PUSH_TYPE_CHAT") != -1) ||
				PreferenceManager.getInt(MainActivity.this, "PUSH_TYPE_NOTIFY") != -1){
			mMainTabMessageWarnTV.setVisibility(View.VISIBLE);
		}
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", app.getUserOrBlank().userId);
		map.put("timestamp", 0);
		DataService.getGroups(map, this, handler);
	}
	
	/**
	 * Makes conId's container the only visible one, then attaches its fragment on first use with
	 * replace. When an already-added "my" fragment is shown again, user info is reloaded only
	 * while isLoadTeamInfo is true; an id with no fragment stops after the visibility change.
	 */
	public void fragmentToggle(int conId){
		hiddenView(conId);
		Fragment fragment = frMap.get(conId);	
		if(fragment == null)return;
		if(!fragment.isAdded()){
			fm.beginTransaction().replace(conId, fragment).commit();
		}else if(conId == R.id.main_my){
			if(PreferenceManager.getBoolean(MainActivity.this, isLoadTeamInfo)){
				HashMap<String, Object> map = new HashMap<String, Object>();
				User user = app.getUserOrBlank();
				map.put("userId", user.userId);
				map.put("loginType", user.loginType);
				DataService.getUserInfo(map, MainActivity.this, handler);
			}
		}
	}
	/**
	 * Exactly one container stays VISIBLE; every other key is set to GONE.
	 */
	private void hiddenView(int conId){
		Set<Integer> keys = mConts.keySet();
		for(int key : keys){
			if(key == conId) mConts.get(key).setVisibility(View.VISIBLE);
			else mConts.get(key).setVisibility(View.GONE);
		}
	}
	
	public void onClick(View v){
		this.mMe.onClick(v);
	}
	
	/**
	 * Maps a bottom-tab id to its container id and sets the matching title. An id that matches no
	 * case keeps the default main_my container and leaves the title unchanged. For example,
	 * main_tab_discover becomes main_discover.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int index = R.id.main_my;
		switch (checkedId) {
		case R.id.main_tab_near:
			TitleManager.showTitle(this, new int[]{TitleManager.OPTION_CHANGE_CITY},R.string.title_nearby);
			index = R.id.main_nearby;
			break;
		case R.id.main_tab_discover:
			TitleManager.showTitle(this, new int[]{TitleManager.OPTION_CREATE_WAR},R.string.title_discover,0,0);
			index = R.id.main_discover;
			break;
		case R.id.main_tab_message:
			// The message title's right-hand label depends on the app's default message sub-tab. A
			// value outside 0 to 2 sets no title.
			switch (app.getDefaultSelMessage()) {
			case 0:
				TitleManager.showTitle(this,null,R.string.title_contacts,0,R.string.title_war_manage);
				break;
			case 1:
				TitleManager.showTitle(this,null,R.string.title_contacts,0,0);
				break;
			case 2:
				TitleManager.showTitle(this,null,R.string.title_contacts,0,R.string.title_add_golfer);
				break;
			}
			index = R.id.main_message;
			break;
		case R.id.main_tab_me:
			TitleManager.showTitle(this, new int[]{TitleManager.OPTION_SET},R.string.title_my);
			index = R.id.main_my;
			break;
		}
		fragmentToggle(index);
	}
	
	/**
	 * Paints every label grey, then repaints the one at index orange. An index outside the list
	 * leaves all labels grey.
	 */
	public void changeNavText(ArrayList<TextView> tvList,int index){
		int len = tvList.size();
		for(int i=0;i<len;i++){
			TextView tv = tvList.get(i);
			tv.setTextColor(Color.rgb(146, 148, 151));
			if(i==index){
				tv.setTextColor(Color.rgb(232, 129, 59));
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(newsWarnReceiver);
		unregisterReceiver(switchTabReceiver);
		super.onDestroy();
	}
	/**
	 * firstTime starts at 0, so the first press always lands in the else branch. A second press
	 * within 4000 ms exits; for example, presses at t and t+3000 exit, but t and t+5000 only show
	 * the toast again.
	 */
	private  long firstTime;								//在4秒内再按返回键才退出
	public void onBackPressed(){
	    if( System.currentTimeMillis()-firstTime<4000 ){
	        app.exit();
	        PreferenceManager.setBoolean(this, isLoadTeamInfo, true);//退出后再次进入需要加载队伍信息
	    }else{
	        firstTime=System.currentTimeMillis();
	        ToastManager.show(MainActivity.this, R.string.toast_press_again_backrun);
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	class NewsWarnReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The badge follows the isShowPoint extra, and the push type is passed on unchanged,
			// or as -1 when absent.
			boolean isShowPoint = intent.getBooleanExtra("isShowPoint", false);
			if(isShowPoint)mMainTabMessageWarnTV.setVisibility(View.VISIBLE);
			else mMainTabMessageWarnTV.setVisibility(View.GONE);
			Intent intent2 = new Intent("ACTION_NEW_WARN_TO_NOTIFY_CHAT");
			intent2.putExtra("ACTION_IN_APP_PUSH_TYPE", intent.getIntExtra("ACTION_IN_APP_PUSH_TYPE", -1));
			sendBroadcast(intent2);
		}
		
	}
	/**
	 * Static, so the one-second window is shared by every receiver instance and survives
	 * recreation of the activity.
	 */
	static long time = 0;
	class SwitchBottomTabAndTopTabReceiver extends BroadcastReceiver{

		public boolean FIRSTTONOTIFICATION = true;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any switch broadcast within 1000 ms of the last accepted one is dropped, whatever it
			// carries. A second broadcast at +600 ms is ignored.
			if((System.currentTimeMillis() - time) < 1000L){
				//一秒内只处理一次切换广播
				LogManager.e("push", "\u6211\u7684\u560e\u560e\u554a----------\u6211\u4e0d\u6703\u8b93\u4f60\u518d\u6b21\u4f86\u7684");
				return;
			}
			time = System.currentTimeMillis();
			LogManager.e("push", "my  test----"+intent.getIntExtra("test", -1));
			
			int bottomTab = intent.getIntExtra("bottom_tab_index", -1);
			int topTab = intent.getIntExtra("top_tab_index", -1);
			if(bottomTab == -1)return;
			// Runs the same path as a user tap, and checking the radio button below keeps the
			// bottom bar in sync.
			onCheckedChanged(mTabRG,bottomTab);
			fm.executePendingTransactions();// the tab's fragment is made now, before its top tab is sent
			rbMap.get(bottomTab).setChecked(true);
			
			if(topTab == -1)return;
			Intent intent2 = null;
			int topTabIndex = 0;
			// Codes 10 to 12 select top tab 0 to 2 through action_change_top_tab, and codes 20 to
			// 22 select it through action_change_contact_top_tab. Code 20 also sends
			// notify_refresh. Any other code leaves intent2 null and sends nothing.
			switch (topTab) {
			case 10:
				intent2 = new Intent("action_change_top_tab");
				topTabIndex = 0;
				break;
			case 11:
				intent2 = new Intent("action_change_top_tab");
				topTabIndex = 1;
				break;
			case 12:
				intent2 = new Intent("action_change_top_tab");
				topTabIndex = 2;
				break;
			case 20:
				intent2 = new Intent("action_change_contact_top_tab");
				topTabIndex = 0;
				Intent intentNotify = new Intent("notify_refresh");
				LogManager.e("push", "是主页发送的刷新广播"+intent.getIntExtra("cc", -1));
				sendBroadcast(intentNotify);
				break;
			case 21:
				intent2 = new Intent("action_change_contact_top_tab");
				topTabIndex = 1;
				break;
			case 22:
				intent2 = new Intent("action_change_contact_top_tab");
				topTabIndex = 2;
				break;
			}
			if(intent2 == null)return;
			intent2.putExtra("top_tab_index", topTabIndex);
			sendBroadcast(intent2);
		}
		
	}
	
	/**
	 * Receives results from the DataService calls made in onCreate and fragmentToggle. Every
	 * message toggles loadDialog before it is dispatched.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			UIManager.toggleDialog(MainActivity.this.loadDialog);
			switch (msg.what) {
				case 1004:
					app.login();
					break;
				case 1006:
					// Clearing the flag stops fragmentToggle from refetching user info on later
					// visits to the "my" tab until the next exit sets it again.
					PreferenceManager.setBoolean(MainActivity.this, isLoadTeamInfo, false);
					mMe.setUserTeamInfo();
					break;
			}
		}
		
	};
}
