/*
 * Exercises teams from the Me tab, the nearby list, the team search, the team page and the invite
 * screens. All accounts and teams are made through the server's plain GET calls, and numbers are
 * read from the replies with a regex. The device location is fixed with system properties before
 * the server starts and again after each test, because one test moves it and other classes expect
 * the default. Each test gets a new Host, and static photo state is reset before it. The helpers
 * at the end wrap the common taps, dialog buttons and pickers.
 */
package cn.selsalio;

import static cn.selsalio.Users.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cn.selsalio.adapter.AddGolferAdapter;
import cn.selsalio.db.TeamDao;
import cn.selsalio.entity.Contact;
import cn.selsalio.entity.Golfer;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.manager.BaiduManager;
import cn.selsalio.manager.MediaManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.CreateTeamActivity;
import cn.selsalio.ui.activity.InviteBuildTeamByAddActivity;
import cn.selsalio.ui.activity.MainActivity;
import cn.selsalio.ui.activity.PKInfoActivity;
import cn.selsalio.ui.activity.SearchTeamResultActivity;
import cn.selsalio.ui.activity.TeamDetailedActivity;
import cn.selsalio.ui.fragment.SeekTeamFragment;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;
import stubhost.Host;
import stubserver.AppServer;

/** The Me tab, teams, the nearby list, search, joining, challenges, invites. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {

	/**
	 * A new host is made before every test, so no activity or login carries over.
	 */
	private Host host;

	/** The device stands in Hangzhou, away from the teams of other tests (Shenzhen by default). */
	@BeforeClass
	public static void place() {
		// The location properties are set before the server starts, so its first fix already uses
		// them.
		at("30.25", "120.15");
		AppServer.start();
	}

	@After
	public void back() {
		// Puts the location back after each test, because nearbyTeamsPagedCachedAndByCity moves
		// the device elsewhere.
		at("30.25", "120.15");
	}

	@AfterClass
	public static void unplace() {
		// Clearing the properties lets later test classes fall back to their default location.
		System.clearProperty("stub.location.lat");
		System.clearProperty("stub.location.lng");
	}

	private static void at(String lat, String lng) {
		System.setProperty("stub.location.lat", lat);
		System.setProperty("stub.location.lng", lng);
	}

	@Before
	public void setUp() {
		// A photo left over from an earlier test would count as a logo. createTeamFromMe needs the
		// "no logo" refusal before it takes its own photo.
		MediaManager.cropPhotoFile = null;
		host = new Host();
	}

	/** My head, name, position, team, wins and the teammate whose row opens his card. */
	@Test
	public void meShowsMyTeamAndTeammates() throws Exception {
		String a = user("阿强");
		int ia = id(a);
		get("user/alter_user_base_info.do?userId=" + ia + "&post=5");
		// member makes 阿斌 apply and 阿强 agree, so the team has a captain and one player.
		member(team(ia, "猛龙", 2538), ia, id(user("阿斌")));
		main(a);
		me();
		assertEquals("阿强", text("user_name_tv"));
		assertEquals(host.app().getString(R.string.post_zhongfeng), text("user_post_tv"));
		assertEquals("猛龙", text("team_name_tv"));
		assertEquals("深圳市-南山区", text("user_team_home_field_tv"));
		assertEquals("0", text("user_team_win_tv"));
		// Row 1 of the Me list is the teammate, and a tap on it shows his player card dialog.
		host.tapItem("me_lv", 1);
		assertEquals("阿斌", ((TextView) dialog().findViewById(R.id.player_detailed_name_tv)).getText().toString());

		// a row handed on, as a scrolled list does, from the teammate to an open place and back
		ListView lv = (ListView) host.find("me_lv");
		// The wrapped adapter has no header or footer, so positions count players only.
		ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		int open = 0;
		// Finds the first row with playerId 0, an open place in the team.
		while (((Player) rows.getItem(open)).playerId != 0) {
			open++;
		}
		// The teammate's row is passed as the convertView for the open place, as a scrolling list
		// would do. The name must come out empty rather than keep the teammate's, and giving the
		// row back to position 0 must set a background again.
		View row = rows.getView(open, rows.getView(0, null, lv), lv);
		assertEquals("", ((TextView) row.findViewById(R.id.comm_player_name_tv)).getText().toString());
		assertNotNull(rows.getView(0, row, lv).getBackground());
	}

	/** A team built on CreateTeamActivity; no name or no logo is refused. */
	@Test
	public void createTeamFromMe() throws Exception {
		String a = user("阿强");
		// The team's chat room is checked at the end, so the captain's chat account must exist
		// first.
		chatAccount(id(a));
		main(a);
		me();
		host.tap("me_build_team_bt");
		tap(R.id.action_sheet_create_team_bt);
		host.settle(300);
		// The refusals come in order: the name is checked before the logo, so each toast appears
		// only once the earlier field is filled.
		host.tap("title_next_ll");
		assertEquals(host.app().getString(R.string.please_input_teamname), host.lastToast());
		host.type("createam_teamname_et", "飞鹰");
		host.tap("title_next_ll");
		assertEquals(host.app().getString(R.string.toast_head_no_up), host.lastToast());
		host.tap("team_type_rl");
		// Picker value 0 is the first team type. The check at the end expects it to be saved as
		// teamType 1.
		pick(0);
		host.tap("createam_home_field_city_rl");
		for (int row : new int[] { 4, 1, 2 }) { // 广东省, 深圳市, 南山区
			host.settle(300);
			host.tapItem("listView1", row);
		}
		host.settle(300);
		host.type("createam_home_field_et", "科技园球场");
		host.tap("create_team_head_iv");
		tap(R.id.action_sheet_photo_camera_bt);
		// A 400×300 bitmap is returned in the "data" extra as the camera's result. It becomes the
		// logo, and its uploaded name must end in .jpg.
		Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		Shadows.shadowOf(host.current()).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, shot);
		host.tap("title_next_ll");
		assertEquals(MainActivity.class, host.settle(3000).getClass());
		assertEquals("飞鹰", text("team_name_tv"));
		assertEquals("深圳市-南山区科技园球场", text("user_team_home_field_tv"));
		assertEquals(View.VISIBLE, host.find("user_start_iv").getVisibility());
		User me = ((App) host.app()).getUserOrBlank();
		assertTrue(me.isCaptain && me.team.teamType == 1 && me.team.teamLogo.endsWith(".jpg"));
		// After creation the user's first group is joined as a room, keyed by its group id as
		// text.
		assertTrue(((App) host.app()).getXmppManager().rooms.containsKey(String.valueOf(me.groups.get(0).groupId)));
	}

	/** Rename my team, hand the captaincy over, then leave through the Me footer. */
	@Test
	public void editTeamHandOverCaptaincyAndLeave() throws Exception {
		String a = user("阿强");
		int ia = id(a), ib = id(user("阿斌"));
		member(team(ia, "猛龙", 2538), ia, ib);
		main(a);
		me();
		// The logo on Me opens CreateTeamActivity for the existing team, where the name and
		// captain can be changed.
		host.tap("team_logo_iv");
		assertEquals(CreateTeamActivity.class, host.settle(300).getClass());
		host.type("createam_teamname_et", "雷霆");
		host.tap("team_cap_rl");
		host.settle(300);
		host.tapItem("cap_lv", 1);
		// The first next confirms the captain chosen from the list, and the second saves the team.
		// After that 阿强 is no longer captain, so his star is hidden.
		host.tap("title_next_ll");
		host.settle(1500);
		assertEquals("阿斌", text("team_cap_tv"));
		host.tap("title_next_ll");
		assertEquals(MainActivity.class, host.settle(1500).getClass());
		assertEquals("雷霆", text("team_name_tv"));
		assertEquals(View.GONE, host.find("user_start_iv").getVisibility());
		assertEquals(ib, ((App) host.app()).getUserOrBlank().team.teamCaptainId);

		// After leaving, Me shows the no-team warning with only one row left, and the server's
		// user info has no team key.
		leave();
		assertEquals(View.VISIBLE, host.find("noteam_warn_ll").getVisibility());
		assertEquals(1, ((ListView) host.find("me_lv")).getAdapter().getCount());
		assertFalse(get("user/get_user_info.do?userId=" + ia).contains("\"team\""));
	}

	/** Captains: the transfer list holds the players only; a captain leaving from Me loses his star. */
	@Test
	public void captainTransferListAndCaptainLeaving() throws Exception {
		String a = user("阿强");
		int ia = id(a), ib = id(user("阿斌"));
		int t = team(ia, "猛龙", 2538);
		member(t, ia, ib);
		main(a);
		me();
		host.tap("team_logo_iv");
		host.settle(300);
		host.tap("team_cap_rl");
		host.settle(300);
		// The captain list holds two rows for this two-member team.
		assertEquals(2, ((ListView) host.find("cap_lv")).getCount());
		host.back();
		host.settle(300);
		host.back();
		host.settle(300);
		assertEquals(View.VISIBLE, host.find("user_start_iv").getVisibility());
		leave();
		assertEquals(View.GONE, host.find("user_start_iv").getVisibility());
		// The server now names 阿斌 as captain of the team the captain left.
		assertTrue(get("user/team/get_team_info.do?userId=" + ib + "&teamId=" + t).contains("\"captainUserId\":" + ib));
	}

	/** Nearest teams first, ten a page, cached; the title's city change lists that city's. */
	@Test
	public void nearbyTeamsPagedCachedAndByCity() throws Exception {
		host.settle(100); // the first fix, then the device moves to Ningbo, away from my other tests' teams
		at("29.87", "121.55");
		// The location is read again after the properties change, so the nearby list is built
		// around the new place.
		BaiduManager.initLocation(host.app());
		for (int i = 0; i < 11; i++) {
			int c = id(user("队长" + i));
			get("user/upload_position.do?userId=" + c + "&lng=121.55&lat=" + (29.88 + i / 100.0));
			team(c, "甬" + i, 1412);
		}
		// A team placed in another city. It must not appear nearby, only after the city change
		// below.
		team(id(user("杭州队长")), "杭队", 1401);
		main(user("阿强"));
		ListView lv = list("nearby_team_prlv");
		assertEquals("[甬0, 甬1, 甬2, 甬3, 甬4, 甬5, 甬6, 甬7, 甬8, 甬9]", names(lv).toString());
		SeekTeamFragment f = (SeekTeamFragment) ((FragmentActivity) host.current()).getSupportFragmentManager()
				.findFragmentById(R.id.nearby_vp);
		f.onPullUpToRefresh(null);
		host.settle(1000);
		assertEquals("甬10", names(lv).get(10));
		// The cache must hold as many teams as the list shows after both pages.
		assertEquals(names(lv).size(), TeamDao.queryAll(((App) host.app()).getUserOrBlank()).size());
		host.tap("title_change_city_iv");
		host.settle(300);
		host.tapItem("listView1", 2); // 浙江省
		host.settle(300);
		host.tapItem("listView1", 0); // 杭州市
		assertEquals(MainActivity.class, host.settle(1000).getClass());
		assertEquals("[杭队]", names(lv).toString());
		// a match accepted while the city's list reloads
		host.pull("nearby_team_prlv");
		Team team = new Team();
		team.wars = new ArrayList<War>();
		team.wars.add(new War());
		UIManager.successAcceptWar(host.current(), Message.obtain(null, 1012, team));
		host.settle(1000);
		assertEquals("[杭队]", names(lv).toString());
	}

	/** Teams by name, ten a page; an empty search is refused. */
	@Test
	public void searchTeamsByName() throws Exception {
		// Twelve teams share the name 奇袭者, so one search needs two pages. 雄鹿 must not match that
		// search.
		for (int i = 0; i < 12; i++) {
			team(id(user("队长" + i)), "奇袭者" + i, 2541);
		}
		team(id(user("雄鹿队长")), "雄鹿", 2541);
		main(user("阿强"));
		host.tap("search_root");
		assertEquals(SearchTeamResultActivity.class, host.settle(300).getClass());
		// Tapping search with nothing typed is refused with a toast.
		host.tap("search_input_sure");
		assertEquals("你还没有输入", host.lastToast());
		host.type("search_input_et", "奇袭者");
		host.tap("search_input_sure");
		host.settle(1000);
		ListView lv = list("search_result_prlv");
		assertEquals(10, names(lv).size());
		((SearchTeamResultActivity) host.current()).onPullUpToRefresh(null);
		host.settle(1000);
		assertEquals(12, names(lv).size());
		assertTrue(names(lv).toString().indexOf("雄鹿") < 0);
		host.type("search_input_et", "雄鹿");
		host.tap("search_input_sure");
		host.settle(1000);
		assertEquals("[雄鹿]", names(lv).toString());
		// an empty search from the keyboard is refused; the rows shown still open
		host.type("search_input_et", "");
		((TextView) host.find("search_input_et")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("你还没有输入", host.lastToast());
		lv.performItemClick(null, 0, 0);
		assertEquals(TeamDetailedActivity.class, host.settle(1000).getClass());
	}

	/** The team page's join leaves my own team first, then applies to the captain. */
	@Test
	public void joinTeamLeavingMyOwn() throws Exception {
		// The captain is placed where the device stands, so his team shows in the nearby list that
		// openTeam reads.
		int ic = near(user("队长"));
		team(ic, "湖人", 2541);
		String a = user("阿强");
		team(id(a), "小队", 2541);
		main(a);
		openTeam("湖人");
		assertEquals("湖人", text("team_detailed_team_name_tv"));
		host.tap("team_detailed_join_team_tv");
		// Confirming the warning leaves my own team before applying. Afterwards the app holds no
		// team for me, and the captain has the request notice.
		tap(R.id.warn_sure_bt);
		host.settle(1500);
		assertEquals(host.app().getString(R.string.toast_appley_join_team_success), host.lastToast());
		assertNull(((App) host.app()).getUserOrBlank().team);
		assertTrue(get("user/notify/get_notify_list.do?userId=" + ic).contains("申请加入你的球队，湖人"));
	}

	/**
	 * Duel -> PKInfoActivity; without a shirt colour it is refused, then the captain is told
	 * and agrees from the notice: the match is accepted and its group is in both captains' golfers.
	 */
	@Test
	public void challengeATeam() throws Exception {
		String c = user("队长");
		int ic = near(c);
		team(ic, "湖人", 2541);
		String a = user("阿强");
		team(id(a), "小队", 2541);
		main(a);
		openTeam("湖人");
		host.tap("team_detailed_duel_tv");
		assertEquals(PKInfoActivity.class, host.settle(1000).getClass());
		host.type("pkinfo_address_et", "深圳湾体育中心");
		host.tap("pkinfo_send_bt");
		// With an address typed but no shirt colour picked, the send is refused.
		assertEquals(host.app().getString(R.string.toast_yanse_empty), host.lastToast());
		host.tap("pkinfo_shirt_rl");
		pick(5);
		host.tap("pkinfo_time_rl");
		// Time picker value 20 shows up in the captain's notice as " 20:00" before the address.
		pick(20);
		host.tap("pkinfo_send_bt");
		assertEquals(TeamDetailedActivity.class, host.settle(1000).getClass());
		String notices = get("user/notify/get_notify_list.do?userId=" + ic);
		assertTrue(notices, notices.contains("向你的球队发起了约战") && notices.contains(" 20:00 深圳湾体育中心"));
		// main logs the captain in on the same host, replacing 阿强 there.
		main(c);
		host.tap("main_tab_message");
		host.settle(1500);
		assertEquals("同意", status());
		// Agreeing to the challenge notice accepts the match (state 2). It also adds "小队 VS 湖人" to
		// the challenger's golfers, both on the server and in the captain's list.
		host.tap("item_notify_status_bt", 0);
		host.settle(2000);
		assertEquals("已处理", status());
		assertTrue(get("user/war/get_my_war_list.do?userId=" + id(a)).contains("\"state\":2"));
		assertTrue(get("user/golfer/get_golfers.do?userId=" + id(a)).contains("小队 VS 湖人"));
		assertTrue(MessageTest.row(list("message_my_golfers_pulllv"), "小队 VS 湖人") >= 0);
	}

	/** Invites from the phone's contacts (others get the SMS composer) and from my golfers. */
	@Test
	public void inviteFromContactsAndMyGolfers() throws Exception {
		String b = user("阿斌");
		int ib = id(b), id = id(user("阿丁"));
		String a = user("阿强");
		int ia = id(a);
		get("user/golfer/invite_golfer.do?userId=" + ia + "&friendId=" + id);
		team(ia, "猛龙", 2538);
		// One contact has a registered number and the other does not, so each invite path runs
		// once.
		host.contacts.add("斌哥", b);
		host.contacts.add("老王", "13712345678");
		main(a);
		me();
		host.tap("invite_friend_bt");
		tap(R.id.action_sheet_phone_contact_bt);
		host.settle(1500);
		ListView lv = list("invite_build_team_lv");
		assertEquals(3, lv.getCount()); // two contacts and the footer
		for (int i = 0; i < 2; i++) {
			Contact c = (Contact) lv.getItemAtPosition(i);
			lv.performItemClick(null, i, i);
			// The registered contact is invited inside the app and marked as invited. The other
			// opens the SMS composer with its number as the address.
			if (c.contactPhone.equals(b)) {
				assertEquals("斌哥", c.contactName);
				assertEquals(R.string.status_yiyaoqing, c.contactStatus);
			} else {
				Intent sms = Shadows.shadowOf(host.app()).getNextStartedActivity();
				assertEquals("13712345678", sms.getStringExtra("address"));
			}
		}
		host.settle(1000);
		// The in-app invite reaches 阿斌 as a team invite notice.
		assertTrue(get("user/notify/get_notify_list.do?userId=" + ib).contains("邀请你加入球队"));
		// the next page holds no mobile number: the loading ends all the same
		host.more("invite_build_team_lv");
		host.settle(1000);
		// The loading indicator must stop even though the page brought no numbers.
		assertFalse(((PullToRefreshListView) host.find("invite_build_team_lv")).isPullLoading());
		// a row tapped while a pull reloads the list
		host.pull("invite_build_team_lv");
		// The contact order is not fixed, so 老王's position is worked out from which row holds 阿斌's
		// number.
		int wang = ((Contact) lv.getItemAtPosition(0)).contactPhone.equals(b) ? 1 : 0;
		lv.performItemClick(null, wang, wang);
		assertEquals("13712345678", Shadows.shadowOf(host.app()).getNextStartedActivity().getStringExtra("address"));
		host.settle(1000);
		host.back();
		host.settle(300);
		host.tap("invite_friend_bt");
		tap(R.id.action_sheet_my_player_bt);
		assertEquals(InviteBuildTeamByAddActivity.class, host.settle(1000).getClass());
		lv = list("build_team_add_prlv");
		// The adapter's own list is searched, so the click position is the golfer's index in it.
		List<Golfer> golfers = ((AddGolferAdapter) lv.getAdapter()).getList();
		for (int i = 0; i < golfers.size(); i++) {
			if (golfers.get(i).goferName.equals("阿丁")) {
				lv.performItemClick(null, i, i);
			}
		}
		// Sending the invite returns to MainActivity, and 阿丁 gets the team invite notice.
		host.tap("add_build_team_bt");
		assertEquals(MainActivity.class, host.settle(1000).getClass());
		assertTrue(get("user/notify/get_notify_list.do?userId=" + id).contains("邀请你加入球队"));
	}

	// ------------------------------------------------------------ helpers

	private void main(String mob) {
		// Can be called more than once in a test to switch the signed-in user on this host. The
		// settle gives the first screen time to load.
		Users.logIn(host, mob);
		host.launch(MainActivity.class);
		host.settle(1000);
	}

	/** The Me tab (a radio button: it answers no click listener). */
	private void me() {
		// A direct performClick is used, since tapping by listener would not switch this tab.
		host.find("main_tab_me").performClick();
		host.settle(300);
	}

	/** Leaves my team through the footer of the Me list. */
	private void leave() {
		ListView lv = (ListView) host.find("me_lv");
		// The footer is built from the adapter's last position instead of being found on screen,
		// so it is reachable even when scrolled out of view.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		footer.findViewById(R.id.exit_team_bt).performClick();
		tap(R.id.warn_sure_bt);
		host.settle(1000);
	}

	private void openTeam(String name) {
		ListView lv = list("nearby_team_prlv");
		// The name's index among team rows is used as the click position.
		int n = names(lv).indexOf(name);
		lv.performItemClick(null, n, n);
		host.settle(1000);
	}

	/** The status of the first notice. */
	private String status() {
		return ((TextView) list("message_notify_prlv").getChildAt(0).findViewById(R.id.item_notify_status_bt)).getText().toString();
	}

	private String text(String idName) {
		return ((TextView) host.find(idName)).getText().toString();
	}

	private ListView list(String idName) {
		return ((PullToRefreshListView) host.find(idName)).getRefreshableView();
	}

	private static List<String> names(ListView lv) {
		List<String> names = new ArrayList<String>();
		// A list without an adapter yields an empty list. Only Team items are kept, so headers and
		// footers drop out.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (lv.getItemAtPosition(i) instanceof Team) {
				names.add(((Team) lv.getItemAtPosition(i)).teamName);
			}
		}
		return names;
	}

	private static Dialog dialog() {
		// Dialogs are found as the latest one shown, so each call acts on the dialog opened most
		// recently.
		return ShadowDialog.getLatestDialog();
	}

	private void tap(int id) {
		dialog().findViewById(id).performClick();
	}

	private void pick(int n) {
		((NumberPicker) dialog().findViewById(R.id.picker_wv_item1)).setValue(n);
		tap(R.id.picker_sure_bt);
	}

	/** A new account; gives its phone. */
	private static String user(String nick) throws IOException {
		String mob = Users.newMob();
		// Registration sets the password that id() logs in with.
		Users.register(mob, nick);
		return mob;
	}

	private static int id(String mob) throws IOException {
		// Logs in with the shared password and reads userId from the raw reply through num.
		return num(get("visitor/login.do?mob=" + mob + "&pwd=123456"), "userId");
	}

	/** The user's id, standing where the device is. */
	private static int near(String mob) throws IOException {
		int id = id(mob);
		get("user/upload_position.do?userId=" + id + "&lng=120.15&lat=30.25");
		return id;
	}

	private static int team(int captain, String name, int county) throws IOException {
		// Names are URL-encoded as UTF-8 because they are Chinese.
		return num(get("user/member/create_team.do?userId=" + captain + "&name=" + URLEncoder.encode(name, "UTF-8")
				+ "&homeCountyId=" + county), "teamId");
	}

	/** The player joins the team: he applies, the captain agrees. */
	private static void member(int team, int captain, int player) throws IOException {
		get("user/player/join_team.do?userId=" + player + "&teamId=" + team);
		// Takes the first notifyId in the captain's list, which is expected to be the join request
		// just made.
		int notice = num(get("user/notify/get_notify_list.do?userId=" + captain), "notifyId");
		get("user/notify/handle_notify.do?userId=" + captain + "&notifyId=" + notice + "&handleType=1");
	}

	/** The chat account userId/userId, as registration makes it. */
	private static void chatAccount(int id) throws Exception {
		// Connects to the chat server on port 5222 and creates the account with the user id as
		// both name and password.
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("chat-server.example", 5222));
		c.connect();
		try {
			c.getAccountManager().createAccount(String.valueOf(id), String.valueOf(id));
		} catch (Exception e) {
			// made by an earlier run
		}
		// The connection is closed whether or not the account was new.
		c.disconnect();
	}

	private static int num(String json, String key) {
		// Finds the first "key":digits pair. For example, {"status":1,"teamId":42} with key teamId
		// gives 42. Only plain unsigned digits match, and with no match the assertion fails with
		// the whole reply as its message.
		Matcher m = Pattern.compile("\"" + key + "\":(\\d+)").matcher(json);
		assertTrue(json, m.find());
		return Integer.parseInt(m.group(1));
	}
}
