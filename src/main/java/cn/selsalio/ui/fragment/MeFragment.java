/*
 * Shows the signed-in user's profile and team on one screen: a list header holds user and team
 * details, the rows list teammates, and a footer holds the leave-team button. setUserBaseInfo and
 * setUserTeamInfo read the user from app each time and redraw from it. They run from init, from a
 * broadcast receiver that init registers and onDestroy unregisters, and (team part only) from the
 * handler on message 1008. Clicks are dispatched by view id to open action sheets, other screens
 * or the exit confirmation, and the exit request reports back through the handler. findViews has
 * to run before init, since init uses the views it looks up.
 */
package cn.selsalio.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.adapter.TeamDetailedPlayerAdapter;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.User;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.AlertMyInfoActivity;
import cn.selsalio.ui.activity.CreateTeamActivity;
import cn.selsalio.ui.activity.InviteBuildTeamByAddActivity;
import cn.selsalio.ui.activity.InviteBuildTeamByPhoneContactsActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *我的界面
 */
@SuppressWarnings("deprecation")
public class MeFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener{

	private ListView mLV;// 球员列表
	private View mLVHeadEr;//我的界面头部view
	private ImageView mUserHead;
	private ImageView mUserCaptionTag;//队员 球队爱才ICON
	private TextView mUserName;
	private TextView mUserPost;
	private ImageView mTeamLogo;
	private TextView mTeamName;//userTeamNameTV
	private TextView mTeamHomeField;//球馆
	private TextView mTeamWin;
	private TextView mTeamFail;
	private LinearLayout mNoTeamWarn;//未建队提示：你还未加入任何一支球队，请加入其他球队 或者(立即创建,附近的球队,)
	private LinearLayout mTeamWinFail;//队的胜利和失败
	private LinearLayout mTeamInfoLL;//队伍信息View
	/**
	 * Inflated on the first team display and kept after removal, so setUserTeamInfo can later tell
	 * that a footer was once added.
	 */
	private View mLVFooter;//退出球队footer

	public static final String ACTION_REFRESH_USER_INFO_RECEIVER = "ACTION_REFRESH_USER_INFO_RECEIVER";
	/**
	 * Created along with the fragment, so the same instance is registered in initReceiver and
	 * unregistered in onDestroy.
	 */
	private RefreshUserInfoReceiver refreshUserInfoReceiver = new RefreshUserInfoReceiver();

	public static final int REFRESH_HEAD = 0;
	public static final int REFRESH_TEAM_INFO = 1;

	private Dialog mLoadDialog;
	private Dialog mDialogActionSheetNoTeam;//没队.未建队dialog  关于创建球队按钮
	private Dialog mDialogActionSheetLackPlayer;//少队员， 关于邀请好友按钮
	
	private TeamDetailedPlayerAdapter adapter;

	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Every message first passes mLoadDialog to toggleDialog, so a LOADING message hands
			// it the previous dialog (null the first time) before a new one is made.
			UIManager.toggleDialog(mLoadDialog);
			switch (msg.what) {
			//刷新队员个人信息
			case 1008:
				setUserTeamInfo();
				break;
			//网络错误
			case MHandler.LOAD_FAIL:
				// Whoever sends LOAD_FAIL must put a String in obj, or this cast throws
				// ClassCastException.
				ToastManager.show(fa, (String)msg.obj);
				break;

			case 1004://退出球队
				// Only the stored user loses its team here; the screen is redrawn from it when a
				// refresh broadcast or message 1008 arrives.
				User user = app.getUserOrBlank();
				user.team = null;
				app.setUser(user);

				break;

			case MHandler.LOADING://操作中，进入加载状态
				// Replaces mLoadDialog, so the next message's toggleDialog call acts on this
				// loading dialog.
				mLoadDialog = UIManager.getLoadingDialog(fa, R.string.dialog_loading_login);
				mLoadDialog.show();
				break;
			default:
				break;
			}
		};
	};

	//广播接收器，刷新个人及球队信息
	class RefreshUserInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			setUserBaseInfo();
			setUserTeamInfo();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_me, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void findViews() {
		mLV = (ListView) fa.findViewById(R.id.me_lv);
		//从 xml文件中读取
		mLVHeadEr = View.inflate(fa, R.layout.layout_me_lv_header, null);
		mUserHead = (ImageView) mLVHeadEr.findViewById(R.id.user_head_iv);
		//队长标识
		mUserCaptionTag = (ImageView) mLVHeadEr.findViewById(R.id.user_start_iv);
		mUserName = (TextView) mLVHeadEr.findViewById(R.id.user_name_tv);
		mUserPost = (TextView) mLVHeadEr.findViewById(R.id.user_post_tv);
		mTeamLogo = (ImageView) mLVHeadEr.findViewById(R.id.team_logo_iv);
		mTeamName = (TextView) mLVHeadEr.findViewById(R.id.team_name_tv);
		mTeamHomeField = (TextView) mLVHeadEr.findViewById(R.id.user_team_home_field_tv);
		mTeamWin = (TextView) mLVHeadEr.findViewById(R.id.user_team_win_tv);
		mTeamFail = (TextView) mLVHeadEr.findViewById(R.id.user_team_fail_tv);
		mNoTeamWarn = (LinearLayout) mLVHeadEr.findViewById(R.id.noteam_warn_ll);
		mTeamWinFail = (LinearLayout) mLVHeadEr.findViewById(R.id.user_team_win_fail_ll);  //胜利和失败
		mTeamInfoLL = (LinearLayout) mLVHeadEr.findViewById(R.id.me_team_root_rl);

	}

	@SuppressLint("NewApi") 
	@Override
	public void init() {//进行初始化
		//headEr里面包括全部个人及球队信息
		mLV.addHeaderView(mLVHeadEr);
		setUserBaseInfo();
		setUserTeamInfo();
		initReceiver();
	}

	@Override
	protected void setListener() {
		mLV.setOnItemClickListener(this);
		mTeamLogo.setOnClickListener(this);
		super.setListener();
	}

	private void setUserBaseInfo() {
		User user =  app.getUserOrBlank();
		ImageManager.getInstance().displayImage(user.userHead, mUserHead, ImageManager.getUserHeadOptions());
		mUserName.setText(user.userName);
		mUserPost.setText(user.post);
		// The captain icon needs both a team and the captain flag; for example, isCaptain true
		// with team null keeps it hidden.
		if (user.team != null && user.isCaptain) {
			mUserCaptionTag.setVisibility(View.VISIBLE);
		} else {
			mUserCaptionTag.setVisibility(View.GONE);
		}
	}

	public void setUserTeamInfo(){//显示个人的队伍信息
		//添加footer
		User user = app.getUserOrBlank();
		Team team = user.team;

		if(team != null){//已经加入球队
			mTeamLogo.setVisibility(View.VISIBLE);
			mTeamName.setVisibility(View.VISIBLE);
			mTeamHomeField.setVisibility(View.VISIBLE);

			ImageManager.getInstance().displayImage(team.teamLogo, mTeamLogo, ImageManager.getTeamHeadOptions());
			mTeamName.setText(team.teamName);//teamName
			mTeamHomeField.setText(team.teamHomeField);//球馆
			mTeamWin.setText(String.valueOf(team.teamWin));
			mTeamFail.setText(String.valueOf(team.teamFail));

			// If team.players were null, the loop below would throw a NullPointerException.
			ArrayList<Player> players = team.players;
			ArrayList<Player> list = new ArrayList<Player>();
			if(user != null){
				for(Player p : players){
					// Leaves the current user out, so only teammates are listed; for example,
					// players with ids 3, 7 and 9 and userId 7 leave 3 and 9.
					if(p.playerId != user.userId){
						list.add(p);
					}
				}
			}

			// A new adapter is built on each refresh, and onItemClick reads rows through this
			// field.
			adapter = new TeamDetailedPlayerAdapter(fa, list);
			mLV.setAdapter(adapter);

			//显示底部的 退出球队
			if(mLV.getFooterViewsCount() == 0){//footer 没有
				mLVFooter = View.inflate(fa, R.layout.layout_me_lv_footer, null);
				mLV.addFooterView(mLVFooter);//由footer bt控制显示

			}


			mNoTeamWarn.setVisibility(View.GONE);//未加入球队提示 隐藏
			mTeamInfoLL.setVisibility(View.VISIBLE);
			mTeamWinFail.setVisibility(View.VISIBLE);//只有在建立队伍后
		} else{//未建立球队
			mTeamWinFail.setVisibility(View.GONE);//隐藏
			// INVISIBLE keeps the team block's space in the header, unlike the GONE used for the
			// win/fail row.
			mTeamInfoLL.setVisibility(View.INVISIBLE);
			mNoTeamWarn.setVisibility(View.VISIBLE);//根据建立所在球队起作用
			mLV.setAdapter(null);
			//隐藏底部的 退出球队
			if(mLV.getFooterViewsCount() == 0 && mLVFooter == null){//没有添加过 footer
			}else{
				// Reached when a footer is attached or was inflated before; removing the exit
				// button means it can't be tapped without a team.
				mLV.removeFooterView(mLVFooter);

			}
		}

	}


	private void initReceiver() {
		IntentFilter filter = new IntentFilter(ACTION_REFRESH_USER_INFO_RECEIVER);
		// Registered on the host activity with the refresh action, so a broadcast with
		// ACTION_REFRESH_USER_INFO_RECEIVER redraws both user and team parts.
		fa.registerReceiver(refreshUserInfoReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.me_build_team_bt://建立球队  
			View view = View.inflate(fa, R.layout.layout_actionsheet_build_team, null);//自定义创建对话框
			mDialogActionSheetNoTeam = UIManager.getActionSheet(fa, view);
			mDialogActionSheetNoTeam.show();
			break;
		case R.id.team_logo_iv://修改球队
			User user = app.getUserOrBlank();
			if(user != null){//球员信息获取成功
				Team team = user.team;
				if (team != null) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("team", team);
					UIManager.switcher(fa, CreateTeamActivity.class, map);
				}
			} else{//网络有问题或者球员信息获取失败
				ToastManager.show(fa, "球队信息获取失败");
			}
			break;
		case R.id.invite_friend_bt:
			inviteFriend();
			break;
		case R.id.action_sheet_phone_contact_bt://通过手机通讯录邀请队员id(对应的id为通用)
			UIManager.switcher(fa, InviteBuildTeamByPhoneContactsActivity.class);
			// mDialogActionSheetLackPlayer is assigned only in inviteFriend, so these invite
			// buttons expect that sheet to have been shown first, otherwise the field is null.
			mDialogActionSheetLackPlayer.dismiss();
			break;
		case R.id.action_sheet_my_player_bt://从我的球友邀请
			UIManager.switcher(fa, InviteBuildTeamByAddActivity.class);
			mDialogActionSheetLackPlayer.dismiss();
			break;
		case R.id.action_sheet_wechat_bt://通过微信邀请好友
			// Entry 0 of the share list is used for WeChat and entry 1 for QQ; an empty package
			// name is treated as the app not being installed, and a toast is shown instead.
			String packName = StringManager.getShareInfoList(fa).get(0).packName;
			if(TextUtils.isEmpty(packName)){//没有安装微信
				ToastManager.show(fa, "没有安装微信");
			} else {//分享操作
				StringManager.share(fa, packName);
			}
			mDialogActionSheetLackPlayer.dismiss();
			break;
		case R.id.action_sheet_qq_bt://通过QQ分享
			packName = StringManager.getShareInfoList(fa).get(1).packName;
			if(TextUtils.isEmpty(packName)){
				ToastManager.show(fa, "没有安装QQ");
			} else{
				StringManager.share(fa, packName);
			}
			mDialogActionSheetLackPlayer.dismiss();
			break;
		case R.id.action_sheet_near_team_bt://附近的球队
			UIManager.skipNear(fa);
			// mDialogActionSheetNoTeam is assigned only in the me_build_team_bt case, so this
			// dismiss relies on that sheet having been opened.
			mDialogActionSheetNoTeam.dismiss();
			break;
		case R.id.action_sheet_create_team_bt://创建球队
			UIManager.switcher(fa, CreateTeamActivity.class);
			mDialogActionSheetNoTeam.dismiss();
			break;
		case R.id.exit_team_bt://退出球队
			exitTeam();
			break;
		case R.id.user_head_iv:
			UIManager.switcher(fa, AlertMyInfoActivity.class);
			break;
		default:
			break;
		}


	}

	/**
	 * Shows a confirmation first; the exit request is sent only when the dialog's confirm listener
	 * runs.
	 */
	public void exitTeam() {
		Dialog dialog = UIManager.getCommWarnDialog(fa, R.string.dialog_exit_team, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				User user = app.getUserOrBlank();
				map.put("userId", user.userId);
				// user.team must be non-null here; the exit button sits in the footer, which
				// setUserTeamInfo attaches only when the user has a team.
				map.put("teamId", user.team.teamId);
				// Sends userId and teamId; progress, failure and the 1004 result come back through
				// handler.
				DataService.exitTeam(map, fa, handler);
			}
		});
		dialog.show();

	}

	private void inviteFriend() {//邀请好友操作
		View view = View.inflate(fa, R.layout.layout_actionsheet_invite_friend, null);
		mDialogActionSheetLackPlayer = UIManager.getActionSheet(fa, view);
		mDialogActionSheetLackPlayer.show();
	}

	@Override//切记onItemClick中 position要从头开始算起
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header view, so it is ignored, as is any tap before an adapter has
		// been set.
		if (position == 0 || adapter == null) {// 点击headerView不做处理
			return;
		}

		// Moves from list position to adapter index past the single header; for example, tapping
		// the first teammate gives position 1, which becomes index 0.
		position -= 1;//...... adapterview的item数目不算headview 及footerview

		Player p = (Player) adapter.getItem(position);
		// A player with id 0 is treated as unset and opens no detail dialog.
		if (p.playerId != 0) {//playerId 是int 类型，默认未赋值 就为 0
			Dialog dialog = UIManager.getPlayerDetaileddialog(fa, p);
			dialog.show();
		}

	}


	//生命周期——销毁界面
	public void onDestroy() {
		// Pairs with initReceiver; if init never ran, unregisterReceiver throws
		// IllegalArgumentException.
		fa.unregisterReceiver(refreshUserInfoReceiver);
		LogManager.e("xx", "销毁了me  界面。。。。。");
		super.onDestroy();
	}



}
