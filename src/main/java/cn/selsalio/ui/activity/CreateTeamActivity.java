/*
 * Screen for creating a team or, when a Team arrives in the "team" intent extra, editing it. The
 * form collects a name, a logo, a type, a home city and district and a detail address. City and
 * district come from saved preferences or from a RefreshAddressReceiver broadcast after
 * ProvinceActivity. Submitting runs createTeam or updateTeam on a ThreadManager worker; each posts
 * a multipart request and reports progress and failure through handler. On success the task
 * fetches the user info again and deletes the cropped photo's folder, and a new team also
 * refreshes group membership. Captain handover and photo crop results return through
 * onActivityResult.
 */
package cn.selsalio.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.City;
import cn.selsalio.entity.County;
import cn.selsalio.entity.Group;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.Province;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.User;
import cn.selsalio.manager.HttpPostUtil;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.MediaManager;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.util.HashMap;

public class CreateTeamActivity extends BaseActivity {

	private Button mExitTeam;
	private ImageView mHeadIV, mTypeOpen;
	private EditText mTeamName, mTeamHomeFiledDetailed;
	private TextView mType, mCaptainTV;
	private RelativeLayout mCapLL;
	private TextView mTeamHomeFiledCity, mTeamHomeFiledDistrict;
	/**
	 * Registered in init and unregistered in onDestroy; it replaces province, which both submit
	 * tasks use to look up the home county id.
	 */
	private RefreshAddressReceiver refreshAddressReceiver = new RefreshAddressReceiver();

	private Dialog dialog, loadDialog;
	/**
	 * Sent as the request code when opening CapActivity, and also the result code that
	 * onActivityResult checks to detect a captain handover.
	 */
	public static final int caprequestcode = 1123;

	private Team team; // 如果是修改球队信息的，则team不为null
	public static final String ACTION = "RefreshAddressReceiver";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_createteam);
		TitleManager.showTitle(this, null, R.string.title_teaminfo_add,
				R.string.title_back, R.string.title_finish);
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void findViews() {
		mHeadIV = (ImageView) findViewById(R.id.create_team_head_iv);

		mTeamName = (EditText) findViewById(R.id.createam_teamname_et);

		mTeamHomeFiledCity = (TextView) findViewById(R.id.createam_home_field_city_tv);
		mTeamHomeFiledDistrict = (TextView) findViewById(R.id.createam_home_field_district_tv);
		mTeamHomeFiledDetailed = (EditText) findViewById(R.id.createam_home_field_et);

		mType = (TextView) findViewById(R.id.team_type_tv);

		mCapLL = (RelativeLayout) findViewById(R.id.team_cap_rl);
		mCaptainTV = (TextView) findViewById(R.id.team_cap_tv);
		mExitTeam = (Button) findViewById(R.id.exit_team_bt);
		mTypeOpen = (ImageView) findViewById(R.id.team_type_iv);
		super.findViews();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init() {
		team = (Team) getIntent().getSerializableExtra("team");
		System.out.println("传递过来的team===" + team);
		if (team != null) {
			ImageManager.getInstance().displayImage(team.teamLogo, mHeadIV,
					ImageManager.getTeamHeadOptions());
			mTeamName.setText(team.teamName);

			// Precondition: the stored value holds city and county joined by "-", so "A-B" gives
			// city "A" and district "B"; with no dash, cityCounty has one element and reading [1]
			// throws ArrayIndexOutOfBoundsException.
			String[] cityCounty = team.teamHomeFiledCityAndCounty.split("-");

			mTeamHomeFiledCity.setText(cityCounty[0]);
			mTeamHomeFiledDistrict.setText(cityCounty[1]);

			mTeamHomeFiledDetailed.setText(team.teamHomeFieldAddress);

			// Every player is scanned; the name shown belongs to the one whose playerId equals
			// teamCaptainId, and if none matches the label keeps its layout text.
			for (Player p : team.players) {
				if (p.playerId == team.teamCaptainId) {
					mCaptainTV.setText(p.playerName);
				}
			}
			mType.setText(DataService.unParseTeamType(getResources(),
					team.teamType));
			// In edit mode the captain row and exit button appear and the type arrow is hidden;
			// this matches onClick, where team_type_rl opens the picker only while team is null.
			mCapLL.setVisibility(View.VISIBLE);
			mExitTeam.setVisibility(View.VISIBLE);
			mTypeOpen.setVisibility(View.GONE);

			// Only a captain can tap the captain row to hand the role over; for other users the
			// row is inert and its arrow icon is hidden.
			if (app.getUserOrBlank().isCaptain) {
				mCapLL.setClickable(true);
			} else {
				mCapLL.setClickable(false);
				findViewById(R.id.create_open_cap_iv).setVisibility(View.GONE);
			}
		} else {
			// A new team starts with the saved city and district; an empty preference leaves the
			// layout's default text in place.
			String homeFiledCity = PreferenceManager.getString(this, "city");
			String homeFiledDistrict = PreferenceManager.getString(this,
					"district");

			if (!TextUtils.isEmpty(homeFiledCity)) {
				mTeamHomeFiledCity.setText(homeFiledCity);
			}

			if (!TextUtils.isEmpty(homeFiledDistrict)) {
				mTeamHomeFiledDistrict.setText(homeFiledDistrict);
			}
		}
		// Registration happens on every init and must stay paired with unregisterReceiver in
		// onDestroy.
		IntentFilter filter = new IntentFilter(ACTION);
		registerReceiver(refreshAddressReceiver, filter);
		super.init();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_sheet_photo_camera_bt:
			MediaManager.getPhotoFromCamera(this);
			// These two buttons live in the action sheet shown from create_team_head_iv, so the
			// dialog field has been assigned before either can be tapped.
			dialog.dismiss();
			break;
		case R.id.action_sheet_photo_album_bt:
			MediaManager.getPhotoFromAlbum(this);
			dialog.dismiss();
			break;
		case R.id.create_team_head_iv:
			View view = View.inflate(this, R.layout.layout_actionsheet_up_head,
					null);
			dialog = UIManager.getActionSheet(this, view);
			dialog.show();
			break;
		case R.id.team_type_rl:
			// The team type can only be chosen when creating; the picker offers the two labels
			// that parseTeamType later turns back into a code.
			if (team == null) {
				Resources rs = getResources();
				String[] data = {
						rs.getString(R.string.team_type_vs3),
						rs.getString(R.string.team_type_vs5)
				};

				UIManager.getPicker(this, data, mType,
						mType.getText().toString().trim()).show();
			}
			break;
		case R.id.createam_home_field_city_rl:
			UIManager.switcher(this, ProvinceActivity.class);
			break;
		case R.id.team_cap_rl:
			// Only in edit mode does the row open CapActivity, with the player list and teamId;
			// the chosen name comes back through onActivityResult.
			if (team != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("data", team.players);
				map.put("teamId", team.teamId);
				UIManager.switcherFor(this, CapActivity.class,
						caprequestcode, map);
			}

			break;
		case R.id.exit_team_bt:
			User user = app.getUserOrBlank();
			int res;
			// A captain whose team still has other members (teamCurrPlayerNumber not 1) sees a
			// different warning; a lone captain or a plain member sees the standard one.
			if (user.isCaptain && user.team.teamCurrPlayerNumber != 1) {
				res = R.string.dialog_exit_team_your_are_cap;
			} else {
				res = R.string.dialog_exit_team;
			}

			// This local dialog shadows the field, so the photo action sheet reference stays
			// unchanged.
			Dialog dialog = UIManager.getCommWarnDialog(this, res,
					new View.OnClickListener() {

						public void onClick(View v) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							User user = app.getUserOrBlank();
							map.put("userId", user.userId);
							map.put("teamId", user.team.teamId);
							DataService.exitTeam(map, CreateTeamActivity.this,
									handler);
						}
					});
			dialog.show();
			break;
		case R.id.title_next_ll:
			// cropPhotoFile is static state in MediaManager that a finished crop sets. A new team
			// requires the file to exist, while an edit uploads it only when present.
			File file = MediaManager.cropPhotoFile;
			System.out.println("team=======" + team + "=====file=======" + file);
			String teamName = StringManager.getStringByET(mTeamName);
			String homeFiled = StringManager
					.getStringByET(mTeamHomeFiledDetailed);
			// The name is checked first; then an edit is chosen whenever team is set, regardless
			// of the photo.
			if (TextUtils.isEmpty(teamName)) {
				ToastManager.show(this, R.string.please_input_teamname);
			} else if (team != null) { // 更新球队信息
				updateTeam(teamName, homeFiled);
			} else if (file != null && file.exists()) {
				createTeam(teamName, homeFiled, file); // 球队信息的文本和头像
			} else {
				ToastManager.show(this, R.string.toast_head_no_up);
			}
			break;
		default:
			break;
		}
	}

	private void updateTeam(final String teamName, final String homeFiled) {
		ThreadManager.getInstance().addTask(new Runnable() {
			public void run() {
				try {
					// LOADING makes handler show a loading dialog; every later message from this
					// task passes through handler and reaches that dialog.
					handler.sendEmptyMessage(MHandler.LOADING);
					User user = app.getUserOrBlank();
					// 1.0 上传球队信息
					HttpPostUtil post = new HttpPostUtil(
							"http://api.example/blueball/user/player/alter_team_info.do");
					post.addTextParameter("userId", user.userId + "");
					post.addTextParameter("teamId", team.teamId + "");
					post.addTextParameter("teamName", teamName);
					// home is always sent empty; the detail address travels in homeDetailAddress.
					post.addTextParameter("home", "");
					post.addTextParameter("os", "android");
					post.addTextParameter("version", "1.2.0");
					post.addTextParameter("api", "3");

					File file = MediaManager.cropPhotoFile;

					if (file != null && file.exists()) {
						post.addFileParameter("logo", file);

					}
					String city = mTeamHomeFiledCity.getText().toString()
							.trim();
					String coun = mTeamHomeFiledDistrict.getText().toString()
							.trim();

					// The county id is resolved from the province set by the last address
					// broadcast plus the current city and district labels.
					post.addTextParameter("homeCountyId",
							County.getCountyBy(CreateTeamActivity.this,
									province.pName, city, coun).cId + "");
					post.addTextParameter("homeDetailAddress", homeFiled);
					String result = new String(post.send());
					if (DataService.isSuccessStatus(result)) {
						// handler has no case for 1004, so this message only passes through the
						// toggleDialog call at the top of handleMessage before getUserInfo starts.
						handler.sendEmptyMessage(1004);
						// 2.0 重新拉取用户信息
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userId", user.userId);
						map.put("loginType", user.loginType);
						DataService.getUserInfo(map, CreateTeamActivity.this,
								handler);
						if (file != null) {
							// Every file in the cropped photo's folder is deleted, not just the
							// logo, so cropPhotoFile no longer exists and the next create needs a
							// new crop.
							File[] files = file.getParentFile().listFiles();
							for (File f : files) {
								f.delete();
							}
						}
					} else {
						DataService.sendFailMsg(handler, result);
					}
				} catch (Exception e) {
					DataService.sendFailMsg(handler, "网络不给力，请稍后重试");
					e.printStackTrace();
				}
			}
		});

	}

	private void createTeam(final String teamName, final String homeFiled,
			final File file) {
		ThreadManager.getInstance().addTask(new Runnable() {

			public void run() {
				try {
					handler.sendEmptyMessage(MHandler.LOADING);
					User user = app.getUserOrBlank();
					// 1.0 上传球队信息
					HttpPostUtil post = new HttpPostUtil(
							"http://api.example/blueball/user/member/create_team.do");
					post.addTextParameter("userId", String.valueOf(user.userId));
					post.addTextParameter("name", teamName);
					post.addTextParameter("home", "");
					post.addTextParameter("os", "android");
					post.addTextParameter("version", "1.2.0");
					post.addTextParameter("api", "3");
					// The shown type label is converted back to its numeric code, so it must be
					// one of the picker's labels.
					String type = mType.getText().toString().trim();
					post.addTextParameter("type", DataService.parseTeamType(
							getResources(), type)
							+ "");
					post.addFileParameter("logo", file);

					// The team's own county comes from the one-argument lookup and its detail
					// address from the saved preference; both are separate from the home fields
					// below.
					post.addTextParameter("teamCountyId",
							County.getCountyBy(CreateTeamActivity.this).cId + "");
					post.addTextParameter("teamDetailAddress",
							PreferenceManager.getString(
									CreateTeamActivity.this, "detailedAddrsss"));

					String city = mTeamHomeFiledCity.getText().toString()
							.trim();
					String coun = mTeamHomeFiledDistrict.getText().toString()
							.trim();
					post.addTextParameter("homeCountyId",
							County.getCountyBy(CreateTeamActivity.this,
									province.pName, city, coun).cId + "");
					post.addTextParameter("homeDetailAddress", homeFiled);
					String result = new String(post.send());
					if (DataService.isSuccessStatus(result)) {
						handler.sendEmptyMessage(1004);
						// 2.0 重新拉取用户信息
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userId", user.userId);
						map.put("loginType", user.loginType);
						DataService.getUserInfo(map, CreateTeamActivity.this,
								handler);
						// 3.0加入球队同时要加入球队群
						Group.freshenGroup(CreateTeamActivity.this, groupHandler);
						if (file != null) {
							File[] files = file.getParentFile().listFiles();
							for (File f : files) {
								f.delete();
							}
						}

						// Tells other screens listening for this action that the user's team data
						// changed.
						Intent i = new Intent("ACTION_REFRESH_MYGOLFER");
						sendBroadcast(i);

					} else {
						DataService.sendFailMsg(handler, result);
					}
				} catch (Exception e) {
					DataService.sendFailMsg(handler, "网络不给力，请稍后重试");
					e.printStackTrace();
				}
			}
		});

	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// toggleDialog receives the current loadDialog before any case runs; LOADING then
			// replaces loadDialog with a newly shown dialog.
			UIManager.toggleDialog(loadDialog);
			switch (msg.what) {
			case MHandler.LOADING:
				loadDialog = UIManager.getLoadingDialog(CreateTeamActivity.this);
				loadDialog.show();
				break;
			case MHandler.LOAD_FAIL:
				ToastManager.show(CreateTeamActivity.this, (String) msg.obj);
				break;
			// A cropped bitmap is drawn into mHeadIV with a corner radius of 10 through the image
			// loader's displayer, then recycled if it is not recycled already.
			case MediaManager.MSG_CROPPED:
				Bitmap bm = (Bitmap) msg.obj;
				if (bm != null) {
					RoundedBitmapDisplayer rbd = new RoundedBitmapDisplayer(10);
					rbd.display(bm, new ImageViewAware(mHeadIV), null);
				}
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
				break;
			// Either code broadcasts a user-info refresh with REFRESH_ME set to 1, then closes the
			// screen.
			case 1006:
			case 1008:
				// 广播更新我的信息
				Intent i = new Intent("ACTION_REFRESH_USER_INFO_RECEIVER");
				i.putExtra("REFRESH_ME", 1);
				sendBroadcast(i);
				finish();
				break;
			}
		}
	};

	/**
	 * Called back by Group.freshenGroup; on 1004 the current user joins the chat rooms of their
	 * groups through the XMPP manager.
	 */
	private Handler groupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1004:
				app.getXmppManager().userJoinRooms(app.getUserOrBlank());
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshAddressReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code equal to caprequestcode marks a captain handover: the returned playerName
		// is shown and the row stops being clickable. Any other result goes to MediaManager for
		// the camera, album and crop flow.
		if (caprequestcode == resultCode) {
			String name = data.getStringExtra("playerName");
			mCaptainTV.setText(name);
			mCapLL.setClickable(false);
		} else {
			MediaManager.onActivityResult(this, handler, requestCode,
					resultCode, data);
		}
	}

	/**
	 * Starts as a freshly constructed Province until RefreshAddressReceiver replaces it.
	 */
	private Province province = new Province();

	// 自定义广播接受者
	private class RefreshAddressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// province is overwritten on every broadcast, while the labels change only when both
			// City and County are present.
			province = (Province) intent.getSerializableExtra("Province");
			City city = (City) intent.getSerializableExtra("City");
			County county = (County) intent.getSerializableExtra("County");
			if (city != null && county != null) {
				mTeamHomeFiledCity.setText(city.cName);
				mTeamHomeFiledDistrict.setText(county.cName);
			}

		}
	}
}
