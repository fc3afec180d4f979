/*
 * Drives the app's Message tab end to end against the local app server. Each test makes fresh
 * accounts and relations through the server's JSON calls, logs one account in on a Host, launches
 * MainActivity, and then checks rows, badges and the screens that taps open. The server keeps its
 * data between tests, so every test works on new mobile numbers from Users.newMob and never
 * depends on another test's accounts. The helpers user, list and row are also called from PushTest
 * and TeamTest, so their results must stay as they are.
 */
package cn.selsalio;

import static cn.selsalio.Users.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;


import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.selsalio.entity.Chat;
import cn.selsalio.entity.Golfer;
import cn.selsalio.receiver.NewMsgListener;
import cn.selsalio.ui.activity.MainActivity;
import cn.selsalio.ui.activity.SearchGolferResultActivity;
import cn.selsalio.ui.activity.TeamDetailedActivity;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;
import stubhost.Host;
import stubserver.AppServer;

/** The Message tab's notices, chats and golfers, and finding golfers. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * Runs once before any test, because user() and every json() call below need the server to be
	 * answering.
	 */
	@BeforeClass
	public static void server() {
		AppServer.start();
	}

	/** Registers a user and gives its id. */
	static int user(String mob, String nick) throws Exception {
		Users.register(mob, nick);
		// Logs in with the same password that the other tests use after Users.register, and reads
		// userId from the reply. A reply without that key makes getInt throw, so the test fails
		// here rather than later.
		return json("visitor/login.do?type=1&pwd=123456&mob=" + mob).getInt("userId");
	}

	static ListView list(Host host, String id) {
		// Finds the pull-to-refresh wrapper by its id name. Counts, positions, headers and footers
		// all belong to the inner ListView, so callers work on that.
		return ((PullToRefreshListView) host.find(id)).getRefreshableView();
	}

	static Host main(String mob) {
		// The login is done on the host before the launch, so MainActivity opens with that user
		// already signed in.
		Host host = new Host();
		Users.logIn(host, mob);
		host.launch(MainActivity.class);
		return host;
	}

	@Test
	public void noticesAgreeAndHeads() throws Exception {
		String ma = Users.newMob(), mb = Users.newMob();
		// Only b's screens are checked. The team and the golfer invite from a leave b with two
		// notices, and the team invite is row 0.
		int a = user(ma, "队长甲"), b = user(mb, "球员乙");
		int team = json("user/member/create_team.do?userId=" + a + "&name=Tigers").getInt("teamId");
		json("user/golfer/invite_golfer.do?userId=" + a + "&friendId=" + b);
		Host host = main(mb);
		host.tap("main_tab_message");
		host.settle(1500);
		ListView lv = list(host, "message_notify_prlv");
		// The count includes the list's footer, so the footer is taken off to count notices only.
		assertEquals(2, lv.getCount() - lv.getFooterViewsCount());
		View row = lv.getChildAt(0);
		TextView status = row.findViewById(R.id.item_notify_status_bt);
		assertEquals("同意", status.getText().toString());
		// Agreeing answers the notice on the server. After the settle, the row's button reads as
		// handled and b's user info carries a's team id.
		status.performClick();
		host.settle(1500);
		assertEquals("已处理", ((TextView) lv.getChildAt(0).findViewById(R.id.item_notify_status_bt)).getText().toString());
		assertEquals(team, json("user/get_user_info.do?loginType=1&userId=" + b).getJSONObject("team").getInt("teamId"));
		// The head on the team notice opens that team's page. The head on the other notice,
		// checked next, opens a player card instead.
		lv.getChildAt(0).findViewById(R.id.item_notify_head_iv).performClick();
		assertEquals(TeamDetailedActivity.class, host.settle(1000).getClass());
		host.back();
		host.settle(500);
		// The list is looked up again after coming back rather than reusing lv. Row 1's head opens
		// a dialog for the sender, a.
		list(host, "message_notify_prlv").getChildAt(1).findViewById(R.id.item_notify_head_iv).performClick();
		host.settle(1500);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("队长甲", ((TextView) d.findViewById(R.id.player_detailed_name_tv)).getText().toString());
	}

	/** The list position of the row named name. */
	static int row(ListView lv, String name) {
		// Walks every position, headers and footers included, and only Golfer items can match. If
		// two rows share a name, the first position wins. If no golfer has the name, the result is
		// -1, which the tests use to check that a row was deleted.
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getItemAtPosition(i);
			if (o instanceof Golfer && name.equals(((Golfer) o).goferName)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void golfersSortedJumpDeleteAndChat() throws Exception {
		String ma = Users.newMob();
		int a = user(ma, "我"), e = user(Users.newMob(), "对手");
		json("user/member/create_team.do?userId=" + a + "&name=Tigers");
		int lions = json("user/member/create_team.do?userId=" + e + "&name=Lions").getInt("teamId");
		// a creates a match and e's team Lions accepts it. This gives a the group row "Tigers VS
		// Lions" among a's golfers, next to the ten golfers invited below.
		int war = json("user/war/create_war.do?userId=" + a + "&siteType=2&date=2030-1-1&hour=10").getJSONObject("fight").getInt("fightId");
		json("user/war/accept_war.do?userId=" + e + "&teamId=" + lions + "&fightId=" + war);
		// The names start with a digit, a Latin letter and many different Chinese initials, so the
		// list's ordering is tested across all three kinds.
		String[] names = { "张三", "9号", "Alice", "白兰", "陈晨", "邓丽", "方芳", "李四", "马明", "王伟" };
		for (String n : names) {
			json("user/golfer/invite_golfer.do?userId=" + a + "&friendId=" + user(Users.newMob(), n));
		}
		Host host = main(ma);
		host.tap("main_tab_message");
		host.settle(500);
		host.tap("contacts_top_nav_right_tv");
		host.settle(1500);
		ListView lv = list(host, "message_my_golfers_pulllv");
		StringBuilder order = new StringBuilder();
		// Position 0 is skipped as the list's header. Positions 1 to 11 hold the ten golfers and
		// the match group.
		for (int i = 1; i <= 11; i++) {
			order.append(((Golfer) lv.getItemAtPosition(i)).goferName).append(',');
		}
		// The order runs by first letter, with Chinese names placed by their pinyin initial (白兰
		// under B, 张三 under Z). Latin names sit among them by letter, and the name starting with a
		// digit comes last.
		assertEquals("Alice,白兰,陈晨,邓丽,方芳,李四,马明,Tigers VS Lions,王伟,张三,9号,", order.toString());
		View bar = host.find("sidrbar");
		// Touches the side bar 11.5/27 of the way down. If the bar's height is split into 27 equal
		// slots, that point is the middle of slot 11 counted from 0. With A in slot 0, that slot
		// is L, so the list must jump to 李四, the only L name.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 11.5f / 27, 0));
		host.settle(200);
		assertEquals(row(lv, "李四"), lv.getFirstVisiblePosition());

		// A long press on 张三's row opens a dialog. Its first content child is clicked, and the
		// checks after the second pull show that this removes 张三.
		host.holdItem("message_my_golfers_pulllv", row(lv, "张三"));
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
		host.pull("message_my_golfers_pulllv"); // a pull before the delete's answer
		assertEquals(MainActivity.class, host.settle(1500).getClass()); // the long press opened no chat
		// This pull comes after the delete has been answered. The reload must no longer hold 张三,
		// and neither may the server's golfer list.
		host.pull("message_my_golfers_pulllv");
		host.settle(1500);
		assertEquals(-1, row(lv, "张三"));
		assertFalse(json("user/golfer/get_golfers.do?userId=" + a).toString().contains("张三"));
		// A golfer row opens a single chat. The activity it starts carries a Chat in its "chat"
		// extra, addressed to that golfer.
		lv.performItemClick(null, row(lv, "马明"), 0);
		Chat chat = (Chat) host.settle(1000).getIntent().getSerializableExtra("chat");
		assertEquals("马明", chat.msgReceiverName);
		host.back();
		host.settle(500);
		// The match group row opens a group PK chat instead, and also passes the "pkGroup" string
		// extra.
		lv.performItemClick(null, row(lv, "Tigers VS Lions"), 0);
		Activity group = host.settle(1000);
		assertEquals(Chat.CHAT_TYPE_GROUP_PK, ((Chat) group.getIntent().getSerializableExtra("chat")).chatType);
		assertEquals("pkGroup", group.getIntent().getStringExtra("pkGroup"));
		host.back();
		host.settle(500);
		// The list header holds a customer service entry and, for a team member, a team entry.
		// Tapping the team entry opens the team's group chat under the team name.
		assertEquals("篮球社客服", ((TextView) host.find("my_player_lv_header_kehu_name_tv")).getText().toString());
		host.tap("my_player_lv_header_team_root");
		chat = (Chat) host.settle(1000).getIntent().getSerializableExtra("chat");
		assertEquals(Chat.CHAT_TYPE_GROUP_TEAM, chat.chatType);
		assertEquals("Tigers", chat.groupName);
	}

	@Test
	public void findGolfersPagedAndAdd() throws Exception {
		// The key is K plus the tail of b's fresh number. Only this test's twelve nicknames should
		// contain it: b's and the eleven made below.
		String ma = Users.newMob(), mb = Users.newMob(), key = "K" + mb.substring(6);
		user(ma, "找人的");
		int b = user(mb, key + "乙");
		for (int i = 0; i < 11; i++) {
			user(Users.newMob(), key + i);
		}
		Host host = main(ma);
		host.tap("main_tab_message");
		host.settle(500);
		host.tap("contacts_top_nav_right_tv");
		host.tap("title_next_ll");
		SearchGolferResultActivity search = (SearchGolferResultActivity) host.settle(500);
		host.type("search_input_et", key);
		host.tap("search_input_sure");
		host.settle(1500);
		ListView lv = list(host, "search_result_prlv");
		// Twelve matches exist, but the first page holds ten.
		assertEquals(10, lv.getAdapter().getCount() - lv.getFooterViewsCount());
		// Calling the pull-up handler directly loads the next page. That adds the last two and
		// gives 10 + 2 = 12.
		search.onPullUpToRefresh(null);
		host.settle(1500);
		assertEquals(12, lv.getAdapter().getCount() - lv.getFooterViewsCount());
		// Searching by b's full number matches only b.
		host.type("search_input_et", mb);
		host.tap("search_input_sure"); // a second search from the button starts anew
		host.settle(1500);
		assertEquals(1, lv.getAdapter().getCount() - lv.getFooterViewsCount());
		TextView add = lv.getChildAt(0).findViewById(R.id.item_search_golfer_status_tv);
		assertEquals("添加", add.getText().toString());
		// The add button sends a friend request. The app confirms it with a toast, and b's newest
		// notice names the searcher.
		add.performClick();
		host.settle(1500);
		assertEquals("添加好友请求已发出,请等待确认", host.lastToast());
		// an empty search from the keyboard is refused; the rows shown still open
		host.type("search_input_et", "");
		((TextView) host.find("search_input_et")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("你还没有输入", host.lastToast());
		// Clicking the remaining result row opens a chat with b, as the Chat's receiver name
		// shows.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(key + "乙", ((Chat) host.settle(1000).getIntent().getSerializableExtra("chat")).msgReceiverName);
		JSONObject notice = json("user/notify/get_notify_list.do?page=1&userId=" + b).getJSONArray("notifyList").getJSONObject(0);
		assertEquals("找人的", notice.getString("name"));
	}

	@Test
	public void recentChatsShowUnreadAndTapClearsIt() throws Exception {
		String ma = Users.newMob();
		int a = user(ma, "收信人"), b = user(Users.newMob(), "乙");
		Host host = main(ma);
		host.tap("main_tab_message");
		host.settle(500);
		host.tap("contacts_top_nav_middle_tv");
		// B's message as the chat server hands it to the app's listener.
		Message m = new Message(a + "@chat-server.example", Message.Type.chat);
		m.setFrom(b + "@chat-server.example/t");
		m.setBody("晚上打球吗");
		// The sender's id, name and send time go into an x extension under the jabber:x:event
		// namespace, alongside the plain body.
		DefaultPacketExtension x = new DefaultPacketExtension("x", "jabber:x:event");
		x.setValue("msgSenderId", "" + b);
		x.setValue("msgSenderName", "乙");
		x.setValue("timestamp", "" + System.currentTimeMillis());
		m.addExtension(x);
		// The packet is handed straight to the listener on the test thread. The settle that
		// follows lets the list and badges update.
		new NewMsgListener(host.app()).processPacket(m);
		host.settle(1000);
		ListView lv = list(host, "message_chat_prlv");
		View row = lv.getChildAt(0);
		assertEquals("乙", ((TextView) row.findViewById(R.id.item_chat_title_tv)).getText().toString());
		assertEquals("晚上打球吗", ((TextView) row.findViewById(R.id.item_chat_content_tv)).getText().toString());
		// An unread message lights three marks: the row's red dot, the badge on the chat nav item
		// and the badge on the Message tab.
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_chat_new_chat_red_ponit_iv).getVisibility());
		assertEquals(View.VISIBLE, host.find("contacts_top_nav_news_warn_chat_tv").getVisibility());
		assertEquals(View.VISIBLE, host.find("main_tab_message_warn_tv").getVisibility());
		// Opening the row starts a chat with the sender, b. After coming back, all three marks
		// must be gone.
		lv.performItemClick(row, 0, 0);
		Chat chat = (Chat) host.settle(1000).getIntent().getSerializableExtra("chat");
		assertEquals(b, chat.msgReceiverId);
		host.back();
		host.settle(1000);
		row = list(host, "message_chat_prlv").getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.item_chat_new_chat_red_ponit_iv).getVisibility());
		assertEquals(View.GONE, host.find("contacts_top_nav_news_warn_chat_tv").getVisibility());
		assertEquals(View.GONE, host.find("main_tab_message_warn_tv").getVisibility());
	}
}
