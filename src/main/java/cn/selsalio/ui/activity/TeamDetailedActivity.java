/*
 * Shows one team's details: a list header with logo, name, distance, home field, wins, losses and
 * win rate, above a list of the team's players and wars. The team comes either from the server,
 * when a "teamId" extra is given, or from a serialized "team" extra. DataService calls report back
 * through the shared handler by message code, and each code triggers the next step: showing the
 * team, confirming a join, joining after leaving the old team, opening the duel page, or marking a
 * war as successful. The duel and join buttons are shown only when the team is not the user's own.
 */
package cn.selsalio.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.adapter.TeamDetailedPlayerAdapter;
import cn.selsalio.db.TeamDao;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.util.HashMap;
import java.util.List;

/**
 * 球队页面
 */
public class TeamDetailedActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Refreshed from app.getUserOrBlank() in setTeamInfo; the join-team exit dialog and joinTeam read
	 * it, so both rely on a team having been shown first.
	 */
	private User currLoginUser; // 当前登陆用户
	private Team myTeam; // 我所登陆用户的球队
	private Team otherTeam; // 去查询的球队

	private ListView listview;
	private View lvHeader;

	private TeamDetailedPlayerAdapter adapter;

	private ImageView mTeamHead; // 球队logo
	private TextView mTeamName; // 球队名
	private TextView mTeamDistance; // 距离
	private TextView mTeamHomeField; // 主场
	private TextView mTeamWin; // 胜多少场
	private TextView mTeamFail; // 负多少场
	private TextView mTeamWinning; // 胜率
	private TextView mDuel; // 约战
	private TextView mJoinTeam; // 加入球队

	/**
	 * Set whenever an action sheet is shown, and dismissed by the action sheet cases of onClick,
	 * so those cases rely on a sheet having been opened first.
	 */
	private Dialog actionSheetDialog; // 操作表
	private Dialog loadDialog; // 加载动画弹框

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout and title are set before super.onCreate, so both are in place before the base
		// class continues.
		setContentView(R.layout.layout_team_detailed);
		TitleManager.showTitle(this, null,
				R.string.title_team_detailed_info, R.string.title_back, 0);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews()
	{
		listview = (ListView) findViewById(R.id.team_detailed_lv);
		lvHeader = View.inflate(this, R.layout.layout_team_detailed_lv_header,
				null);

		mTeamHead = (ImageView) lvHeader
				.findViewById(R.id.team_detailed_team_head_iv);
		mTeamName = (TextView) lvHeader
				.findViewById(R.id.team_detailed_team_name_tv);
		mTeamDistance = (TextView) lvHeader
				.findViewById(R.id.team_detailed_team_distance_tv);
		mTeamHomeField = (TextView) lvHeader
				.findViewById(R.id.team_detailed_team_home_field_tv);
		mTeamWin = (TextView) lvHeader
				.findViewById(R.id.team_detailed_team_win_tv);
		mTeamFail = (TextView) lvHeader
				.findViewById(R.id.team_detailed_team_fail_tv);
		mTeamWinning = (TextView) lvHeader
				.findViewById(R.id.team_detailed_team_winning_tv);

		mDuel = (TextView) lvHeader.findViewById(R.id.team_detailed_duel_tv);
		mJoinTeam = (TextView) lvHeader
				.findViewById(R.id.team_detailed_join_team_tv);

		super.findViews();
	}

	@Override
	protected void init()
	{
		// The guard keeps a repeated init from adding the header twice, which would shift every
		// list position by one more.
		if (listview.getHeaderViewsCount() == 0)
		{
			listview.addHeaderView(lvHeader);
		}
		// 获取跳转过来的球队id
		Intent i = getIntent();
		// -1 means no id was passed, so the team must come serialized in the "team" extra.
		int teamId = i.getIntExtra("teamId", -1);
		if (teamId != -1)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", app.getUserOrBlank().userId);
			map.put("teamId", teamId);
			// The reply arrives in the handler as code 1004, with the Team in msg.obj.
			DataService.getTeamInfo(map, this, handler);
		} else
		{
			otherTeam = (Team) i.getSerializableExtra("team");
			setTeamInfo();
		}
		super.init();
	}

	@Override
	protected void setListener()
	{
		listview.setOnItemClickListener(this);
		mDuel.setOnClickListener(this);
		mJoinTeam.setOnClickListener(this);
		super.setListener();
	}

	/** 设置球队信息 */
	private void setTeamInfo()
	{
		// Re-read on every call so myTeam reflects the current login, for example after leaving a
		// team.
		currLoginUser = app.getUserOrBlank();
		myTeam = currLoginUser.team;
		if (otherTeam != null)
		{
			ImageManager.getInstance().displayImage(otherTeam.teamLogo,
					mTeamHead, ImageManager.getTeamHeadOptions());
			mTeamName.setText(otherTeam.teamName);
			mTeamDistance.setText(otherTeam.teamDistance);
			mTeamHomeField.setText(otherTeam.teamHomeField);
			mTeamWin.setText("胜：" + otherTeam.teamWin);
			mTeamFail.setText("负：" + otherTeam.teamFail);
			mTeamWinning.setText(otherTeam.teamWinning);
			// The adapter gets the handler so its rows can post results, such as code 1012, back
			// to this activity.
			adapter = new TeamDetailedPlayerAdapter(this, otherTeam.players,
					otherTeam.wars);
			adapter.setHandler(handler);
			listview.setAdapter(adapter);

			// 不是自己的球队时才可约战或加入
			if ((myTeam == null) || (otherTeam.teamId != myTeam.teamId))
			{
				mDuel.setVisibility(View.VISIBLE);
				mJoinTeam.setVisibility(View.VISIBLE);
			}
		}
	}

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Runs for every message before the switch, so a result closes the loading dialog
			// opened by MHandler.LOADING.
			UIManager.toggleDialog(loadDialog);
			switch (msg.what)
			{
				// 打开动画弹框
				case MHandler.LOADING:
					loadDialog = UIManager.getLoadingDialog(TeamDetailedActivity.this);
					loadDialog.show();
					break;
				// 得到球队信息
				case 1004:
					otherTeam = (Team) msg.obj;
					System.out.println("得到了=========" + otherTeam.toString());
					setTeamInfo();
					break;
				// 显示错误提示
				case MHandler.LOAD_FAIL:
					ToastManager.show(TeamDetailedActivity.this,
							(String) msg.obj);
					break;
				// 准备加入球队
				case 1005:
					ToastManager.show(TeamDetailedActivity.this,
							R.string.toast_appley_join_team_ing);
					break;
				// 加入球队成功
				case 1006:
					ToastManager.show(TeamDetailedActivity.this,
							R.string.toast_appley_join_team_success);
					break;
				// 退出球队成功，准备加入球队
				case 1008:
					// Code 1008 means leaving the old team succeeded. The join request goes out
					// first, then the local user loses its team, and the broadcast with REFRESH_ME
					// asks the "me" views to reload.
					joinTeam();
					// 移除球员与 球队联系
					User user = app.getUserOrBlank();
					user.team = null;
					app.setUser(user);

					// 发送通知修改（我）
					Intent i = new Intent("ACTION_REFRESH_USER_INFO_RECEIVER");
					i.putExtra("REFRESH_ME", 1);
					sendBroadcast(i);

					ToastManager.show(TeamDetailedActivity.this,
							R.string.toast_exit_team_success);
					break;
				// 可以发起挑战
				case 1010:
					// Code 1010 means the duel check passed, so the PK page opens with the viewed
					// team's id.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("teamId", otherTeam.teamId);
					UIManager.switcher(TeamDetailedActivity.this,
							PKInfoActivity.class, map);
					break;
				// 比赛状态更新成功
				case 1012:
					ToastManager.show(TeamDetailedActivity.this, "成功");
					Player p = (Player) msg.obj;
					if (p != null)
					{
						// The row's Player is marked successful in place, so notifyDataSetChanged
						// redraws it. For a visitor-side war the user is also offered to go
						// straight to the chat.
						p.warStatus = War.WAR_STATUS_SUCCESS;
						adapter.notifyDataSetChanged();
						if (p.warSiteType == War.VISITOR)
						{
							Dialog dialog = UIManager.getCommWarnDialog(TeamDetailedActivity.this,
									R.string.dialog_now_war, new View.OnClickListener()
									{
										public void onClick(View v)
										{
											// the war of the row carries no team: its captain is in otherTeam
											War war = War.playerToWar(p);
											war.setTeam(otherTeam);
											War.skipChatting(TeamDetailedActivity.this, war);
										}
									});
							dialog.show();
						}

						if (otherTeam != null)
						{
							List<War> wars = otherTeam.wars;
							int length = wars == null ? 0 : wars.size();
							if (wars != null && (length != 0))
							{
								Intent intentNear = new Intent(
										"seek_team_fragment_fresh_receiver");
								Intent intentDiscover = new Intent(
										"discover_fragment_fresh");
								// Looks up the war with the same fight id. On a match it is marked
								// successful and put into both intents. The team is saved and both
								// broadcasts are sent even when nothing matches, and then they go
								// without extras.
								for (int j = 0; j < length; j++)
								{
									War war = wars.get(j);
									if (war.getWarFightId() == p.warFightId)
									{
										war.setWarStatus(War.WAR_STATUS_SUCCESS);
										intentNear.putExtra("team", otherTeam);
										intentNear.putExtra("war", war);
										intentDiscover.putExtra("war", war);
										break;
									}
								}
								// 更新本地赛事数据
								TeamDao.updateWarStatusOfTeam(otherTeam);
								sendBroadcast(intentNear);
								sendBroadcast(intentDiscover);
							} else
							{
								ToastManager.show(TeamDetailedActivity.this,
										"数据获取异常");
							}
						} else
						{
							ToastManager.show(TeamDetailedActivity.this,
									"数据获取异常");
						}
					} else
					{
						ToastManager.show(TeamDetailedActivity.this,
								"信息获取失败 ");
					}
					break;
			}
		}
	};

	public void onClick(View v)
	{
		switch (v.getId())
		{
			// 单挑
			case R.id.team_detailed_duel_tv:
				// A user with no team is offered to build one. A user whose team lacks players can
				// launch only as captain, and otherwise gets the invite dialog. Any other user
				// launches the duel.
				User user = app.getUserOrBlank();
				myTeam = user.team;
				if (myTeam == null)
				{
					Dialog dialog = UIManager.getCommWarnDialog(TeamDetailedActivity.this,
							R.string.dialog_team_no, R.string.build_team,
							new View.OnClickListener()
							{
								public void onClick(View v)
								{
									View view = View.inflate(
											TeamDetailedActivity.this,
											R.layout.layout_actionsheet_build_team,
											null);
									actionSheetDialog = UIManager.getActionSheet(
											TeamDetailedActivity.this, view);
									actionSheetDialog.show();
								}
							});
					dialog.show();
				} else
				{
					if (myTeam.teamLackPlayers)
					{
						if (user.isCaptain)
						{
							launchDuel();
						} else
						{
							Dialog dialog = createInviteFriendDialog();
							dialog.show();
						}
					} else
					{
						launchDuel();
					}
				}
				break;
			// 加入球队
			case R.id.team_detailed_join_team_tv:
				myTeam = app.getUserOrBlank().team;
				if (myTeam == null) // 用户没有加入球队，直接加入球队
				{
					joinTeam();
				} else
				// 需先退出自己当前加入的球队
				{
					Dialog dialog = UIManager.getCommWarnDialog(TeamDetailedActivity.this,
							R.string.dialog_need_exit_team,
							new View.OnClickListener()
							{
								public void onClick(View v)
								{
									HashMap<String, Object> map = new HashMap<String, Object>();
									// Uses currLoginUser and myTeam from the time of the click.
									// Success comes back as code 1008, which then starts the join.
									map.put("userId", currLoginUser.userId);
									map.put("teamId", myTeam.teamId);
									DataService.exitTeam(map,
											TeamDetailedActivity.this, handler);
								}
							});
					dialog.show();
				}
				break;
			// 创建球队
			case R.id.action_sheet_create_team_bt:
				UIManager.switcher(this, CreateTeamActivity.class);
				actionSheetDialog.cancel();
				break;
			// 查看周围球队
			case R.id.action_sheet_near_team_bt:
				finish();
				actionSheetDialog.dismiss();
				break;
			// 类似通讯录邀请加入球队
			case R.id.action_sheet_phone_contact_bt:
				UIManager.switcher(TeamDetailedActivity.this,
						InviteBuildTeamByPhoneContactsActivity.class);
				actionSheetDialog.dismiss();
				break;
			case R.id.action_sheet_my_player_bt:
				UIManager.switcher(this, InviteBuildTeamByAddActivity.class);
				actionSheetDialog.dismiss();
				break;
		}
	}

	/**
	 * Requires setTeamInfo to have run, since it reads currLoginUser and otherTeam. Replies arrive
	 * as codes 1005 and 1006.
	 */
	private void joinTeam()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", currLoginUser.userId);
		map.put("teamId", otherTeam.teamId);
		DataService.joinTeam(map, this, handler);
	}

	/** 创建邀请加入球队的弹框 */
	private Dialog createInviteFriendDialog()
	{
		return UIManager.getCommWarnDialog(TeamDetailedActivity.this,
				R.string.dialog_team_lack, R.string.dialog_invite,
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						View view = View.inflate(TeamDetailedActivity.this,
								R.layout.layout_actionsheet_invite_friend, null);
						actionSheetDialog = UIManager.getActionSheet(
								TeamDetailedActivity.this, view);
						actionSheetDialog.show();
					}
				});
	}

	/**
	 * The server's answer arrives as code 1010, or as LOAD_FAIL with a message.
	 */
	private void launchDuel()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", app.getUserOrBlank().userId);
		map.put("teamId", otherTeam.teamId);
		DataService.CheckDuel(map, this, handler);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Position 0 is the header, so the adapter index is position - 1. Rows hold Player objects
		// for both players and wars: a non-zero playerId marks a player, and otherwise a non-zero
		// warFightId marks a war.
		if (position != 0 && adapter != null)
		{
			Player p = (Player) adapter.getItem(position - 1);
			if (p.playerId != 0) // 点击的是球员
			{
				Dialog dialog = UIManager.getPlayerDetaileddialog(
						TeamDetailedActivity.this, p);
				dialog.show();
			} else
			{
				if (p.warFightId != 0) // 比赛
				{
					HashMap<String, Object> map = new HashMap<String, Object>();
					War war = War.playerToWar(p);
					war.setTeam(otherTeam);
					map.put("war", war);
					UIManager.switcher(this, WarDetailedActivity.class, map);
				}

			}
		}
	}

}
