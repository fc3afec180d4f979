/*
 * Shows one war passed in as the serializable "war" intent extra and lets the user accept it. It
 * fills in the time, the optional address, the shirt colour, home or away, and the war's team with
 * its players. Tapping a player opens a detail dialog, and tapping the team row opens that team's
 * detail screen by its id. The accept button sends the war to DataService along with the
 * activity's handler. A reply with what 1012 puts the button into its accepted state through
 * success(), the same method init uses when the war already arrives with WAR_STATUS_SUCCESS.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.adapter.WarDetailedTeamPlayerAdapter;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.War;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;

import java.util.HashMap;

public class WarDetailedActivity extends BaseActivity implements View.OnClickListener{
	
	private Button sure;
	
	/**
	 * Read from the intent in init; when the extra is missing it stays null and the views keep
	 * their layout defaults.
	 */
	private War war;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_reservation_detailed);
		TitleManager.showTitle(this, null, R.string.title_war_detailed, R.string.title_back, 0);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void init() {
		Intent from = getIntent();
		war = (War) from.getSerializableExtra("war");
		
		ImageView teamHead = (ImageView) findViewById(R.id.rese_detailed_team_head_iv);
		TextView teamName = (TextView) findViewById(R.id.rese_detailed_team_name_tv);
		TextView teamWainng = (TextView) findViewById(R.id.rese_detailed_team_winning_tv);
		TextView teamDistance = (TextView) findViewById(R.id.rese_detailed_team_distance_tv);
		TextView teamHeight = (TextView) findViewById(R.id.rese_detailed_team_height_tv);
		
		TextView warTime = (TextView) findViewById(R.id.rese_detailed_time_tv);
		TextView warAddress = (TextView) findViewById(R.id.rese_detailed_address_tv);
		TextView warQiufu = (TextView) findViewById(R.id.rese_detailed_qiufu_tv);
		TextView hostOrV = (TextView) findViewById(R.id.war_detailed_host_or_v_tv);
		
		sure = (Button) findViewById(R.id.reservation_detailed_bt);
		
		ListView listview = (ListView) findViewById(R.id.rese_detailed_lv);
		
		if (war != null) {
			warTime.setText(War.formatDateAndTime(war.getWarDate(), war.getWarTime()));
			String address = war.getWarAddress();
			// The address row and its divider are only made visible for a non-empty address;
			// otherwise they keep whatever visibility the layout gives them.
			if (!TextUtils.isEmpty(address)) {
				warAddress.setText(address);
					findViewById(R.id.rese_detailed_address_ll).setVisibility(View.VISIBLE);
					findViewById(R.id.rese_detailed_address_line).setVisibility(View.VISIBLE);
			}
			
			warQiufu.setText(War.parseShirtColor(null, war.getWarColor()));
			
			int status = war.getWarStatus();
			// A war that is already accepted gets the locked accepted look at once, so the button
			// cannot send a second accept.
			if (status == War.WAR_STATUS_SUCCESS) {
				success();
			}
			
			int siteType = war.getWarSiteType();
			// Any site type other than War.HOST is shown as an away game.
			if (siteType == War.HOST) {
				hostOrV.setText("主场作战");
			}else {
				hostOrV.setText("客场作战");
			}
			
			Team team = war.getTeam();
			if (team != null) {
				ImageManager.getInstance().displayImage(team.teamLogo, teamHead, ImageManager.getTeamHeadOptions());
				teamName.setText(team.teamName);
				teamWainng.setText(team.teamWinning);
				teamDistance.setText(team.teamDistance);
				// For example, an int averageHeight of 182 is shown as "平均身高：182cm".
				teamHeight.setText("平均身高：" + String.valueOf(team.averageHeight)+"cm");
				// Declared final so the click listener below can fetch the player at the tapped
				// position from it.
				final WarDetailedTeamPlayerAdapter adapter = new WarDetailedTeamPlayerAdapter(this, team.players);
				listview.setAdapter(adapter);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Player p = (Player) adapter.getItem(position);
						Dialog d = UIManager.getPlayerDetaileddialog(WarDetailedActivity.this, p);
						d.show();
					}
				});
			}
		}
		super.init();
	}
	
	/**
	 * Puts the button into a final accepted state: disabled, not clickable, with no background,
	 * the common text colour and the accepted text. Nothing in this class switches it back.
	 */
	private void success() {
		sure.setEnabled(false);
		sure.setClickable(false);
		sure.setBackgroundDrawable(null);
		sure.setTextColor(getResources().getColor(R.color.common));
		sure.setText("应战成功");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rese_detailed_team_ll:
			
			// Opening the team screen needs only the team id; a war without a team shows a toast
			// instead.
			Team team = war.getTeam();
			if (team != null) {
				final HashMap <String, Object> map = new HashMap<String, Object>();
				map.put("teamId", team.teamId);
				UIManager.switcher(WarDetailedActivity.this, TeamDetailedActivity.class, map);
			}else {
				ToastManager.show(WarDetailedActivity.this, "获取球队信息失败");
			}
			break;
		case R.id.reservation_detailed_bt:
			// The accept request reports back through handler, and its success reply is message
			// 1012.
			DataService.commAcceptWar(WarDetailedActivity.this, war, handler);
			break;
		default:
			break;
		}
	}

	
	
	private Handler handler = new MHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// war accepted successfully
			case 1012:
				// Locks the button the same way init does for a war that is already accepted, then
				// hands the reply message to UIManager.
				success();
				UIManager.successAcceptWar(WarDetailedActivity.this, msg);
				break;
			}
		}

	};
}
