/*
 * Robolectric tests that drive the app through a Host (launch, tap, type, settle, find) against
 * the AppServer, checking the server's side by querying it directly with Users.json. captain
 * prepares a party entirely over HTTP and the chat server, with no UI. pick, list, tab, text and
 * longPress wrap repeated UI steps. The first test creates, edits, cancels and deletes one
 * captain's match. The second seeds eleven matches of another team and accepts them from the list,
 * from the match page and from the team page.
 */
package cn.selsalio;

import static cn.selsalio.Users.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Locale;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.selsalio.db.WarDao;
import cn.selsalio.entity.Golfer;
import cn.selsalio.entity.Group;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.ui.activity.ChattingActivity;
import cn.selsalio.ui.activity.MainActivity;
import cn.selsalio.ui.activity.TeamDetailedActivity;
import cn.selsalio.ui.activity.WarDetailedActivity;
import cn.selsalio.ui.activity.WarManageActivity;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;
import stubhost.Host;
import stubserver.AppServer;

/** Post, edit and manage my team's matches; discover and accept other teams' ones. */
@RunWith(RobolectricTestRunner.class)
public class WarTest {

	/**
	 * Starts the server before any test talks to it.
	 */
	@BeforeClass
	public static void server() {
		AppServer.start();
	}

	/** A new captain of a new team, with his chat account, where the device is; returns his phone. */
	static String captain(String team) throws Exception {
		String mob = Users.newMob();
		Users.register(mob, team + "长");
		// The login's lat and lng match the location stub's default fix, so the team sits where
		// the app believes the device is.
		int id = json("visitor/login.do?pwd=123456&lat=22.5553&lng=113.8838&mob=" + mob).getInt("userId");
		json("user/member/create_team.do?userId=" + id + "&name=" + URLEncoder.encode(team, "UTF-8"));
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("chat-server.example", 5222));
		c.connect();
		// The chat account's name and password are both the user id.
		c.getAccountManager().createAccount("" + id, "" + id);
		c.disconnect();
		return mob;
	}

	/** Chooses entry n of the open picker's wheel w (1..3) and confirms. */
	static void pick(int w, int n) {
		// Works on the newest dialog, so the tap that opens the picker must come just before this
		// call.
		Dialog d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(w == 1 ? R.id.picker_wv_item1 : R.id.picker_wv_item2)).setValue(n);
		d.findViewById(R.id.picker_sure_bt).performClick();
	}

	static ListView list(Host h, String id) {
		// The inner ListView; its count includes footer views, which callers subtract.
		return ((PullToRefreshListView) h.find(id)).getRefreshableView();
	}

	static void tab(Host h, String id) {
		h.tap(id);
		h.settle(300);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-presses row n of my matches and takes the one choice offered; the editor does not open. */
	static void longPress(Host h, int n) {
		h.holdItem("reservation_manage_prlv", n);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
		// The activity settle returns must still be the manage screen, which shows the click did
		// not open the editor.
		assertEquals(WarManageActivity.class, h.settle(1000).getClass());
	}

	@Test
	public void postEditCancelAndDeleteMyMatch() throws Exception {
		Host h = new Host();
		User u = Users.logIn(h, captain("火箭"));
		h.launch(MainActivity.class);
		tab(h, "main_tab_discover");
		// Reset to Locale.US only after the match is created, so every step of the form and its
		// submission runs with the German default.
		Locale.setDefault(Locale.GERMANY); // a phone whose numbers have a decimal comma
		h.tap("title_create_war_iv");
		h.settle(300);
		h.tap("title_next_ll");
		// Next without a colour is refused first; the place is checked only once a colour is
		// chosen.
		assertEquals("请选择球衣颜色", h.lastToast());
		h.tap("add_rese_yanse_rl");
		// Entry 0 of the first wheel is the colour the server later reports as War.COLOR_RED.
		pick(1, 0);
		h.tap("title_next_ll");
		assertEquals("请输入地点", h.lastToast());
		h.type("add_rese_didian_et", "深圳湾体育馆");
		h.tap("add_rese_shijian_rl");
		pick(1, 20); // three weeks on: the month, unpadded below 10, as the picker writes it
		// The day as the form shows it; it is compared below with the server's date converted back
		// into that form.
		String day = ((TextView) h.find("add_rese_shijian_tv")).getText().toString();
		h.tap("title_next_ll");
		h.settle(1000);
		Locale.setDefault(Locale.US);
		assertEquals("创建成功", h.lastToast());
		String mine = "user/war/get_my_war_list.do?userId=" + u.userId;
		// A new captain has only this match, so entry 0 is the one just posted.
		JSONObject w = json(mine).getJSONArray("fightList").getJSONObject(0);
		assertEquals("深圳湾体育馆", w.getString("place"));
		assertEquals(War.COLOR_RED, w.getInt("color"));
		String date = w.getString("date");
		assertEquals(day, War.formatDateFromEnToZnNoWeek(date));

		// my matches, from the Message tab's title: tap to edit colour and time
		tab(h, "main_tab_message");
		h.tap("title_next_ll");
		h.settle(1500);
		ListView lv = list(h, "reservation_manage_prlv");
		// Exactly one row besides the footer.
		assertEquals(1, lv.getCount() - lv.getFooterViewsCount());
		// A tap opens the editor with the stored values, so the colour still reads 红色.
		lv.performItemClick(null, 0, 0);
		h.settle(500);
		assertEquals("红色", ((TextView) h.find("add_rese_yanse_tv")).getText().toString());
		h.tap("add_rese_yanse_rl");
		// Entry 5 of the colour wheel comes back from the server as War.COLOR_BLUE, and entry 20
		// of the second time wheel shows as 20:00 in the row.
		pick(1, 5);
		h.tap("add_rese_shijian_rl");
		pick(2, 20);
		h.tap("title_next_ll");
		h.settle(1500);
		assertEquals("修改成功", h.lastToast());
		View row = list(h, "reservation_manage_prlv").getChildAt(0);
		assertTrue(text(row, R.id.item_discover_content_tv).contains("20:00"));
		w = json(mine).getJSONArray("fightList").getJSONObject(0);
		assertEquals(War.COLOR_BLUE, w.getInt("color"));
		assertEquals(date, w.getString("date")); // a new hour keeps the day

		// long press: an open match is cancelled on the server, kept here; then deleted here
		longPress(h, 0);
		// After the first long press, the server holds state 3 for the match, while the row stays
		// in the list.
		assertEquals(3, json(mine).getJSONArray("fightList").getJSONObject(0).getInt("state"));
		// Going back and tapping the title button again reopens the list, so it shows the status
		// now stored.
		h.back();
		h.settle(300);
		h.tap("title_next_ll");
		h.settle(1500);
		row = list(h, "reservation_manage_prlv").getChildAt(0);
		assertEquals("已取消", text(row, R.id.item_discover_status_bt));
		// The second long press, on a cancelled match, removes it here, which leaves no rows.
		longPress(h, 0);
		h.back();
		h.settle(300);
		h.tap("title_next_ll");
		h.settle(1500);
		lv = list(h, "reservation_manage_prlv");
		assertEquals(0, lv.getCount() - lv.getFooterViewsCount());
	}

	@Test
	public void discoverAndAcceptMatches() throws Exception {
		String a = captain("湖人");
		// Logged in over HTTP only to learn team A's user id.
		int aId = json("visitor/login.do?pwd=123456&mob=" + a).getInt("userId");
		for (int i = 1; i <= 11; i++) {
			// Eleven matches dated 2030-5-1 to 2030-5-11 with unpadded days, all with colour 6 at
			// hour 19.
			json("user/war/create_war.do?siteType=2&color=6&date=2030-5-" + i + "&hour=19&userId=" + aId);
		}
		Host h = new Host();
		User u = Users.logIn(h, captain("勇士"));
		h.launch(MainActivity.class);
		tab(h, "main_tab_discover");
		h.settle(1500);
		ListView lv = list(h, "discover_prlv");
		// The first page holds ten matches, latest date first, and the app shows the date padded
		// as 2030-05-11.
		assertEquals(10, lv.getCount() - lv.getFooterViewsCount());
		assertEquals("2030-05-11", ((War) lv.getItemAtPosition(0)).getWarDate());

		// the next page goes below, when scrolled to the end; the pages are cached
		h.more("discover_prlv");
		h.settle(1500);
		// Position 10 is the eleventh and oldest match, 2030-05-01, and it is also among WarDao's
		// stored matches for this user.
		assertEquals("2030-05-01", ((War) lv.getItemAtPosition(10)).getWarDate());
		assertTrue(WarDao.queryAll(h.app(), u).contains(lv.getItemAtPosition(10)));

		// accepted from the list
		lv.scrollListBy(-100000);
		h.settle(300);
		// After scrolling back to the top, child 0 is the first match, 2030-05-11; its status
		// button accepts it directly.
		lv.getChildAt(0).findViewById(R.id.item_discover_status_bt).performClick();
		h.settle(2000);
		assertEquals("约战成功", h.lastToast());
		// Tapping the tab again and settling lets the row show its new status.
		tab(h, "main_tab_discover");
		h.settle(300);
		assertEquals("约战成功", text(lv.getChildAt(0), R.id.item_discover_status_bt));

		// accepted from its page, which shows its colour
		lv.performItemClick(null, 1, 1);
		h.settle(500);
		// Position 1 opened the match's own page, where the colour 6 given at creation reads 蓝色.
		assertEquals(WarDetailedActivity.class, h.current().getClass());
		assertEquals("蓝色", ((TextView) h.find("rese_detailed_qiufu_tv")).getText().toString());
		h.tap("reservation_detailed_bt");
		h.settle(3000);
		// Accepting from the page returns to MainActivity.
		assertEquals(MainActivity.class, h.current().getClass());
		// After this second acceptance, entry 1 of team A's list has state 2.
		assertEquals(2, json("user/war/get_my_war_list.do?userId=" + aId).getJSONArray("fightList").getJSONObject(1).getInt("state"));
		int fights = 0;
		// Each accepted match gave the user a FIGHT_GROUP group whose chat room, keyed by group
		// id, is joined; two acceptances give two groups.
		for (Group g : ((App) h.app()).getUserOrBlank().groups) {
			if (g.groupType == Group.FIGHT_GROUP) {
				fights++;
				assertTrue(((App) h.app()).getXmppManager().rooms.get("" + g.groupId).isJoined());
			}
		}
		assertEquals(2, fights);
		ListView golfers = list(h, "message_my_golfers_pulllv");
		fights = 0;
		// The golfers list also holds one entry named 湖人 VS 勇士 per accepted match; items that are
		// not Golfer count for nothing.
		for (int i = 0; i < golfers.getCount(); i++) {
			Object o = golfers.getItemAtPosition(i);
			fights += o instanceof Golfer && "湖人 VS 勇士".equals(((Golfer) o).goferName) ? 1 : 0;
		}
		assertEquals(2, fights);

		// accepted from the team page, whose away match offers the chat with its captain
		tab(h, "main_tab_discover");
		// Position 2's page leads to team A's page; row 1 there is an away match, accepted from
		// its status view.
		lv.performItemClick(null, 2, 2);
		h.settle(500);
		h.tap("rese_detailed_team_ll");
		h.settle(1500);
		assertEquals(TeamDetailedActivity.class, h.current().getClass());
		ListView team = (ListView) h.find("team_detailed_lv");
		team.getChildAt(1).findViewById(R.id.iteam_war_of_teamdetailed_status_tv).performClick();
		h.settle(2000);
		assertEquals("约战成功", text(team.getChildAt(1), R.id.iteam_war_of_teamdetailed_status_tv));
		// The warning dialog's confirm button opens the chat with team A's captain.
		ShadowDialog.getLatestDialog().findViewById(R.id.warn_sure_bt).performClick();
		h.settle(500);
		assertEquals(ChattingActivity.class, h.current().getClass());
	}
}
