/*
 * Robolectric tests of the app's chat against the stub server, where the other user is a plain
 * Smack XMPPConnection logged in to an account made by account and phone. oneToOneChat registers A
 * through the screens and opens a ChattingActivity with a Chat extra. It checks that A's message
 * and its jabber:x:event fields reach B, then has B reply and checks the list, the local store and
 * the paged history. teamAndMatchGroupChat sets up a team and two accepted matches through the
 * HTTP API, joins B to their multi-user rooms, and follows messages both ways before A leaves a
 * match room. Messages from B are built by appMsg in the shape the app sends, and until polls
 * conditions while the app runs.
 */
package cn.selsalio;

import static cn.selsalio.Users.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.selsalio.db.DBHelper;
import cn.selsalio.entity.Chat;
import cn.selsalio.manager.UIManager;
import cn.selsalio.manager.XMPPManager;
import cn.selsalio.ui.activity.ChattingActivity;
import cn.selsalio.ui.activity.GroupChatPlayerActivity;
import cn.selsalio.ui.activity.MainActivity;
import cn.selsalio.ui.activity.SplashActivity;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;
import stubhost.Host;
import stubserver.AppServer;

/** The app's user chats with another user, whose phone is a plain Smack connection. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Suffix that turns a numeric group id into the room's address, as in teamRoom + ROOM.
	 */
	private static final String ROOM = "@conference.chat-server.example";

	@BeforeClass
	public static void server() {
		AppServer.start();
	}

	@Test
	public void oneToOneChat() throws Exception {
		String mobB = Users.newMob();
		int b = account(mobB, "阿乙");
		XMPPConnection phoneB = phone(b);
		// The collector is made before A sends, so the first chat message to reach B is kept for
		// nextResult.
		PacketCollector atB = phoneB.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		Host host = new Host();
		// a new account registers its chat account and the app logs in to it
		String mobA = Users.newMob();
		host.launch(SplashActivity.class);
		host.tap("guide_now_start_bt");
		host.settle(300);
		host.type("lr_phone_et", mobA);
		host.tap("lr_next_bt");
		host.settle(1000);
		host.type("lr_phone_code_et", AppServer.captchaFor(mobA));
		host.type("create_account_pwd_et", "123456");
		host.tap("create_account_bt");
		host.settle(1000);
		host.type("perfect_nickname_et", "阿甲");
		host.tap("title_next_ll");
		final XMPPManager xmpp = XMPPManager.getInstance();
		// Ready once A's chat connection has logged in, which follows the registration.
		until(host, () -> xmpp.conn.isAuthenticated());
		assertEquals(MainActivity.class, host.current().getClass());
		int a = ((App) host.app()).getUserOrBlank().userId;

		// the chat with B, as the golfer list opens it
		Chat with = new Chat();
		with.chatType = Chat.CHAT_TYPE_SINGLE;
		with.msgReceiverId = b;
		with.msgReceiverName = "阿乙";
		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("chat", with);
		// The same extras map is used again below to reopen this chat.
		UIManager.switcher(host.current(), ChattingActivity.class, extras);
		host.settle(500);
		// Baseline taken before the send, for the comparison after the replies.
		int listeners = sendingListeners(xmpp.conn);
		host.type("chat_msg_content_et", "晚上打球吗");
		host.tap("chat_send_msg_bt");
		// Waits up to 5 s for the message at B; the app's sender id and name ride in its
		// jabber:x:event extension.
		Message sent = (Message) atB.nextResult(5000);
		assertEquals("晚上打球吗", sent.getBody());
		DefaultPacketExtension x = (DefaultPacketExtension) sent.getExtension("x", "jabber:x:event");
		assertEquals(String.valueOf(a), x.getValue("msgSenderId"));
		assertEquals("阿甲", x.getValue("msgSenderName"));

		// B answers: A's NewMsgListener hands it to the open chat, which shows and stores it
		for (int i = 1; i <= 11; i++) {
			// Eleven replies plus A's own message make the 12 rows awaited below; each reply is
			// addressed to A's bare chat address, the userId at the chat host.
			phoneB.sendPacket(appMsg(a + "@chat-server.example", Message.Type.chat, "回复" + i, "msgSenderId", "" + b, "msgSenderName", "阿乙"));
		}
		until(host, () -> chats(host).getCount() == 12);
		assertEquals(listeners, sendingListeners(xmpp.conn)); // the send left no listener behind
		Chat got = (Chat) chats(host).getItem(11);
		assertEquals("回复11", got.msgContent);
		// A reply is stored with isBelongToWho 2 and with B in the receiver fields, so the row
		// names the other party rather than A.
		assertEquals(2, got.isBelongToWho);
		assertEquals(b, got.msgReceiverId);
		assertEquals("阿乙", got.msgReceiverName);
		host.settle(300);
		// All 12 rows, A's message included, are stored under A's userId.
		assertEquals(12, new DBHelper(host.app()).getDao(Chat.class).queryForEq("userId", a).size());

		// opened again, the chat pages its history from the store: the last ten, then the rest
		host.back();
		host.settle(300);
		UIManager.switcher(host.current(), ChattingActivity.class, extras);
		host.settle(500);
		// Reopened, the list holds the last ten of the 12 rows, so it starts at the second reply;
		// the pull-down load then adds the two oldest, with A's message first.
		assertEquals(10, chats(host).getCount());
		assertEquals("回复2", ((Chat) chats(host).getItem(0)).msgContent);
		((PullToRefreshListView) host.find("chat_prlv")).doPullRefreshing(false, 0);
		host.settle(300);
		assertEquals(12, chats(host).getCount());
		assertEquals("晚上打球吗", ((Chat) chats(host).getItem(0)).msgContent);

		// the title's player info comes from the server
		host.tap("title_player_info_iv");
		host.settle(1000);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("阿乙", ((TextView) d.findViewById(R.id.player_detailed_name_tv)).getText().toString());
		phoneB.disconnect();
	}

	@Test
	public void teamAndMatchGroupChat() throws Exception {
		String mobA = Users.newMob(), mobB = Users.newMob(), mobC = Users.newMob();
		int a = account(mobA, "阿甲"), b = account(mobB, "阿乙");
		Users.register(mobC, "阿丙");
		// C is only registered and gets no chat account, since C never chats here.
		int c = json("visitor/login.do?type=1&pwd=123456&mob=" + mobC).getInt("userId");
		// A's team, which B joins; a match of C's team that A's team accepted
		JSONObject team = json("user/member/create_team.do?userId=" + a + "&name=" + URLEncoder.encode("甲队", "UTF-8"));
		int teamId = team.getInt("teamId"), teamRoom = team.getInt("groupId");
		// B asks to join. The request reaches A as the first notice in A's list, and A handles it
		// with handleType=1 so that B becomes a member.
		json("user/player/join_team.do?userId=" + b + "&teamId=" + teamId);
		int notice = json("user/notify/get_notify_list.do?page=1&userId=" + a).getJSONArray("notifyList").getJSONObject(0).getInt("notifyId");
		json("user/notify/handle_notify.do?handleType=1&userId=" + a + "&notifyId=" + notice);
		json("user/member/create_team.do?userId=" + c + "&name=" + URLEncoder.encode("丙队", "UTF-8"));
		// C creates two matches and A's team accepts both; each acceptance returns that match's
		// room id.
		int war = json("user/war/create_war.do?siteType=2&date=2030-5-1&hour=19&userId=" + c).getJSONObject("fight").getInt("fightId");
		int matchRoom = json("user/war/accept_war.do?userId=" + a + "&teamId=" + teamId + "&fightId=" + war).getInt("groupId");
		int war2 = json("user/war/create_war.do?siteType=2&date=2030-5-2&hour=19&userId=" + c).getJSONObject("fight").getInt("fightId");
		int otherRoom = json("user/war/accept_war.do?userId=" + a + "&teamId=" + teamId + "&fightId=" + war2).getInt("groupId");

		XMPPConnection phoneB = phone(b);
		MultiUserChat teamB = new MultiUserChat(phoneB, teamRoom + ROOM);
		// B uses its userId as room nickname, the same form the app uses for A, which the sender
		// check below relies on.
		teamB.join("" + b);
		MultiUserChat matchB = new MultiUserChat(phoneB, matchRoom + ROOM);
		matchB.join("" + b);
		MultiUserChat otherB = new MultiUserChat(phoneB, otherRoom + ROOM);
		otherB.join("" + b);
		// A logs in; the app joins A's rooms
		Host host = new Host();
		host.launch(SplashActivity.class);
		host.tap("guide_now_start_bt");
		host.settle(300);
		host.type("lr_phone_et", mobA);
		host.tap("lr_login_bt");
		host.settle(300);
		host.type("lr_pwd_et", "123456");
		host.tap("lr_login_bt");
		final XMPPManager xmpp = XMPPManager.getInstance();
		// Waits until the app has joined all three rooms, which rooms keys by group id as a
		// string.
		until(host, () -> xmpp.rooms.containsKey("" + teamRoom) && xmpp.rooms.containsKey("" + matchRoom)
				&& xmpp.rooms.containsKey("" + otherRoom));

		// B writes in the team room: stored, listed among A's chats, shown when A opens it
		teamB.sendMessage(appMsg(teamRoom + ROOM, Message.Type.groupchat, "今晚训练", "chatType", "2", "groupId", "" + teamRoom,
				"groupName", "甲队", "msgSenderId", "" + b, "msgSenderName", "阿乙"));
		host.find("main_tab_message").performClick();
		host.settle(300);
		host.tap("contacts_top_nav_middle_tv");
		ListView list = ((PullToRefreshListView) host.find("message_chat_prlv")).getRefreshableView();
		// The single row is the team room's conversation, made from B's message.
		until(host, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		host.settle(500);
		assertEquals(ChattingActivity.class, host.current().getClass());
		Chat got = (Chat) chats(host).getItem(0);
		assertEquals("今晚训练", got.msgContent);
		// In a group message the sender is held in groupUserId, while msgReceiverName carries the
		// sender's name.
		assertEquals(b, got.groupUserId);
		assertEquals("阿乙", got.msgReceiverName);

		// A answers in the room, B gets it with the group fields
		PacketCollector atB = phoneB.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		host.type("chat_msg_content_et", "收到");
		host.tap("chat_send_msg_bt");
		Message sent;
		// B also receives room traffic that is not A's answer, such as its own messages echoed by
		// the room. Packets are read until one comes from A's nickname in the team room, each read
		// waiting up to 5 s.
		do {
			sent = (Message) atB.nextResult(5000);
		} while (!sent.getFrom().equals(teamRoom + ROOM + "/" + a));
		assertEquals("收到", sent.getBody());
		DefaultPacketExtension x = (DefaultPacketExtension) sent.getExtension("x", "jabber:x:event");
		assertEquals("2", x.getValue("chatType"));
		assertEquals("" + teamRoom, x.getValue("groupId"));
		assertEquals("阿甲", x.getValue("msgSenderName"));
		// Only the presence of the timestamp field is checked.
		assertTrue(x.getValue("timestamp") != null);
		host.settle(500);
		// The open chat now holds B's message and A's answer.
		assertEquals(2, chats(host).getCount());
		host.back();
		host.settle(300);

		// the match room: B's message opens it; its members are both teams' players; A leaves it
		matchB.sendMessage(appMsg(matchRoom + ROOM, Message.Type.groupchat, "周六见", "chatType", "3", "groupId", "" + matchRoom,
				"groupName", "丙队 VS 甲队", "msgSenderId", "" + b, "msgSenderName", "阿乙"));
		// The match room's message adds a second row to A's chat list, and row 0 is expected to be
		// that match room.
		until(host, () -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 0, 0);
		host.settle(500);
		assertEquals("周六见", ((Chat) chats(host).getItem(0)).msgContent);
		// B writes in A's other match room: stored, but not shown in this one
		otherB.sendMessage(appMsg(otherRoom + ROOM, Message.Type.groupchat, "另一场", "chatType", "3", "groupId", "" + otherRoom,
				"groupName", "丙队 VS 甲队", "msgSenderId", "" + b, "msgSenderName", "阿乙"));
		// Waits until the message is stored, then checks that the open match chat still has only
		// its one message.
		until(host, () -> stored(host, "另一场"));
		assertEquals(1, chats(host).getCount());
		host.tap("title_group_iv");
		host.settle(1000);
		assertEquals(GroupChatPlayerActivity.class, host.current().getClass());
		// Three members: A and B from A's team, and C from C's.
		assertEquals(3, ((ListView) host.find("listview")).getAdapter().getCount());
		assertEquals(View.VISIBLE, host.find("group_chat_exit_team_bt").getVisibility());
		host.tap("group_chat_exit_team_bt");
		host.settle(1000);
		assertEquals(MainActivity.class, host.current().getClass());
		// Of A's two match rooms only the other one is left on the server, and the app's room
		// object is no longer joined.
		assertEquals(1, json("user/group/get_groups.do?userId=" + a).getJSONArray("fightGroup").length());
		assertFalse(xmpp.rooms.get("" + matchRoom).isJoined());
		phoneB.disconnect();
	}

	@Test
	public void weiboSignInLogsInToItsChatAccount() {
		Host host = new Host();
		host.launch(SplashActivity.class);
		host.tap("guide_now_start_bt");
		host.settle(300);
		host.tap("login_and_register_sina_ll");
		final XMPPManager xmpp = XMPPManager.getInstance();
		until(host, () -> xmpp.conn.isAuthenticated());
		// The connection's full address is the userId at the chat host followed by a resource;
		// splitting on the slash keeps the bare address.
		assertEquals(((App) host.app()).getUserOrBlank().userId + "@chat-server.example", xmpp.conn.getUser().split("/")[0]);
	}

	private static ListAdapter chats(Host host) {
		return ((PullToRefreshListView) host.find("chat_prlv")).getRefreshableView().getAdapter();
	}

	private static void until(Host host, BooleanSupplier done) {
		// Polls in 100 ms steps up to 100 times, giving the app at most 10 s before the final
		// check.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			host.settle(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private static boolean stored(Host host, String content) {
		try {
			// SQLException is turned into an AssertionError so this check can run inside a
			// BooleanSupplier, which cannot throw checked exceptions.
			return new DBHelper(host.app()).getDao(Chat.class).queryForEq("msgContent", content).size() > 0;
		} catch (java.sql.SQLException e) {
			throw new AssertionError(e);
		}
	}

	/** The connection's packet sending listeners. */
	private static int sendingListeners(XMPPConnection c) throws Exception {
		// Reads the private sendListeners map of Smack's Connection by reflection; its size is the
		// number of registered sending listeners.
		Field f = Connection.class.getDeclaredField("sendListeners");
		f.setAccessible(true);
		return ((Map<?, ?>) f.get(c)).size();
	}

	/** A server account with its chat account (userId/userId); returns its id. */
	private static int account(String mob, String nick) throws Exception {
		Users.register(mob, nick);
		int id = json("visitor/login.do?type=1&pwd=123456&mob=" + mob).getInt("userId");
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("chat-server.example", 5222));
		c.connect();
		// Username and password are both the userId, which phone relies on to log in.
		c.getAccountManager().createAccount("" + id, "" + id);
		c.disconnect();
		return id;
	}

	/** The other user's phone: a plain Smack connection logged in to its chat account. */
	private static XMPPConnection phone(int id) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("chat-server.example", 5222));
		c.connect();
		// Logs in with the resource phone, so B's full address stays apart from any other session
		// of the same account.
		c.login("" + id, "" + id, "phone");
		return c;
	}

	/** A message as the app writes it: the sender's fields in its jabber:x:event extension. */
	private static Message appMsg(String to, Message.Type type, String body, String... fields) {
		Message m = new Message(to, type);
		m.setBody(body);
		DefaultPacketExtension x = new DefaultPacketExtension("x", "jabber:x:event");
		// Fields come as name and value pairs; an odd count runs past the array at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			x.setValue(fields[i], fields[i + 1]);
		}
		// A timestamp field is always added after the given fields.
		x.setValue("timestamp", "" + System.currentTimeMillis());
		m.addExtension(x);
		return m;
	}
}
