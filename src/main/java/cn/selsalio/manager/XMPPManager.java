/*
 * Keeps one XMPP session over Smack for the app. init builds a connection to the fixed host and
 * port and connects, attaching the connection listener and the incoming-message listener once per
 * connection object. login, register and sendChatMessage each connect on demand before acting.
 * login then joins every group room of the user, and joined rooms are cached in rooms by group id
 * so leaveRoom can find them. Outgoing messages are chat or groupchat packets with a custom
 * extension that describes the sender and the group. init must run before any other call, because
 * conn is only created there.
 */
package cn.selsalio.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.selsalio.App;
import cn.selsalio.entity.Chat;
import cn.selsalio.entity.Group;
import cn.selsalio.entity.User;
import cn.selsalio.receiver.NewMsgListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class XMPPManager {
	/**
	 * Preference key for a stored millisecond timestamp that bounds the room history requested on
	 * join; 0 means request none.
	 */
	public static final String SINCE = "Since";
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static XMPPManager xmpp;
	private Context context;

	private static final String tag = "XMPPManager";
	/** 服务器地址 */
	private static final String IP = "chat-server.example";
	/** 服务器端口号 */
	private static final int PORT = 5222;
	/** 资源名--用户登录使用 */
	private String resName;
	/** 是否添加了监听 */
	public boolean isListener = false;

	private Roster roster;

	/** 预加载ReconnectionManager类 */
	static {
		// Class.forName initializes the class, running its static code before any connection is
		// created; a failure is only printed.
		try {
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 在smack编程中，Connection代表一个会话，若要进行通信，必须先连接 */
	public XMPPConnection conn;
	/** 房间缓存 */
	public HashMap<String, MultiUserChat> rooms = new HashMap<String, MultiUserChat>();

	/**
	 * Private, so getInstance is the only way to get the manager.
	 */
	private XMPPManager() {
	}

	public static XMPPManager getInstance() {
		if (xmpp == null)
			xmpp = new XMPPManager();
		return xmpp;
	}

	/** 发送聊天消息的结果 */
	boolean result;

	/**
	 * 初始化
	 * 
	 * @param context
	 * @return
	 */
	public XMPPConnection init(Context context) {
		this.context = context;
		// Unregisters the extension provider for element x in namespace jabber:x:event, the same
		// name and namespace that sendChatMessage uses for its custom extension.
		org.jivesoftware.smack.provider.ProviderManager.getInstance().removeExtensionProvider("x", "jabber:x:event");
		// 获取当前版本号，并用作登录用户的资源名
		resName = "selsalio_android_" + StringManager.getVersionName(context);
		// Reconnection is enabled on the config, so Smack may reconnect by itself after the
		// connection drops.
		ConnectionConfiguration connConfig = new ConnectionConfiguration(IP,
				PORT);
		// 是否允许重连接
		connConfig.setReconnectionAllowed(true);
		// 获得连接
		conn = new XMPPConnection(connConfig);
		// Reset for the new connection object, so that connect attaches listeners to it rather
		// than skipping because an earlier connection already had them.
		isListener = false;// 新连接还没有监听
		try {
			// A connect failure is only printed; the unconnected conn is still returned and later
			// calls try to connect again.
			connect();// 进行连接
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;// 返回连接
	}

	/**
	 * 连接
	 * 
	 * @throws Exception
	 */
	private void connect() throws Exception {
		// Listeners are added only after connect succeeds; if it throws, isListener stays false
		// and the next connect tries again.
		conn.connect();
		if (!isListener)
			addAllListener();//如果没有添加监听，则进行监听的添加
	}

	/**
	 * 添加监听
	 */
	private void addAllListener() {
		isListener = true;
		// 添加连接监听
		conn.addConnectionListener(new MConnectionListener(context));
		// 添加消息监听
		conn.addPacketListener(new NewMsgListener(context),
				new PacketTypeFilter(Message.class));
	}

	/**
	 * 用户登录
	 * 
	 * @param user
	 * @return
	 */
	public boolean login(User user) {

		// This local result shadows the field. It is read again after login, so the method also
		// returns true when the session was already authenticated; any exception leaves the last
		// value and skips joining rooms.
		boolean result = false;

		try {
			// 若没连接，则连接一下
			if (!conn.isConnected()) {
				connect();
			}
			// 判断是否登录
			result = conn.isAuthenticated();
			// 登录代表的帐号
			String userId = String.valueOf(user.userId);
			if (!result) {
				// 若没登录，则登录一下
				// 将用户登录密码设置为userId
				conn.login(userId, userId, resName);
			}

			// 判断是否登录
			result = conn.isAuthenticated();
			// 若已登录，则让用户加入所有在组
			if (result) {
				// Each group room is joined with the user id as nickname.
				userJoinRooms(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogManager.e(tag, "\u7528\u6237\u767b\u5f55\u60c5\u51b5----" + result);
		return result;
	}

	/** 让用户加入所有在组 */
	public void userJoinRooms(User user) {
		// 获取组列表
		ArrayList<Group> groups = user.groups;
		// A null or empty group list joins nothing.
		if (groups != null && groups.size() > 0) {
			// 循环加入房间
			for (Group g : groups)
				joinMultiUserChat(String.valueOf(user.userId) , String.valueOf(g.groupId));
		}
	}

	/**
	 * 注册
	 * 
	 * @param newUserName
	 * @param newPwd
	 * @return
	 */
	public boolean register(String newUserName, String newPwd) {
		// Returns false only when connecting fails. Otherwise it returns true as soon as the
		// packet is sent, without waiting for the server's reply.
		boolean result = false;
		// 注册对象
		Registration registration = new Registration();
		// IQ类型为SET
		registration.setType(IQ.Type.SET);
		// 设置用户名
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("username", newUserName);
		// 设置密码
		attributes.put("password", newPwd);
		registration.setAttributes(attributes);
		if (!conn.isConnected()) {
			// 先连接在注册
			try {
				connect();
			} catch (Exception e1) {
				e1.printStackTrace();
				return result;
			}
		}
		// 发送注册消息，注册
		conn.sendPacket(registration);
		result = true;
		return result;
	}

	/**
	 * 离开房间
	 * 
	 * @param roomId
	 *            房间id
	 */
	public void leaveRoom(String roomId) {
		// Only rooms cached by joinMultiUserChat can be left; an unknown id does nothing, and a
		// room that is left stays in the cache.
		MultiUserChat muc = rooms.get(roomId);
		if (muc != null) {
			// 离开房间
			muc.leave();
			LogManager.e(tag, "\u79bb\u5f00\u623f\u95f4\u6210\u529f---------" + roomId);
		}
	}

	/**
	 * 加入某个房间
	 * 
	 * @param userName
	 *            房间内使用的昵称
	 * @param roomId
	 *            房间id
	 */
	public void joinMultiUserChat(String userName, String roomId) {
		// Room address is the group id plus "@conference." plus IP, so group 12 gives
		// "12@conference." + IP.
		MultiUserChat muc = new MultiUserChat(conn, roomId + "@conference."
				+ IP);
		try {
			// 如果还未加入，就加入
			if (!muc.isJoined()) {
				// 历史消息配置
				DiscussionHistory history = new DiscussionHistory();
				long since = PreferenceManager.getLong(context, SINCE);

				// With a stored value of 0 the history limit is 0 characters, so no earlier room
				// messages arrive. Otherwise only messages sent after that stored time are
				// requested.
				if (since == 0) {// 若为0，则以前的消息都收不到
					history.setMaxChars(0);
				} else {
					// 设置 要接收 即该日期后发送的消息
					history.setSince(new Date(since));
				}
				// 尝试加入房间
				muc.join(userName, null, history,
						SmackConfiguration.getPacketReplyTimeout());
			}
			// This listener only logs the packet XML; it is added even when the room was already
			// joined.
			muc.addMessageListener(new PacketListener() {

				@Override
				public void processPacket(Packet packet) {
					LogManager.e(tag, "\u7fa4\u4fe1\u606f\u76d1\u542c\u7684-------" + packet.toXML());
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cached only after a successful join; a failed join leaves any earlier entry for this id
		// unchanged.
		if (muc.isJoined())
			rooms.put(roomId, muc);
		LogManager.e(tag, roomId + "\u53f7\u623f\u95f4\u52a0\u5165\u60c5\u51b5-------" + muc.isJoined());

	}

	public void logout() {
		// isListener is not reset here, so connecting this same conn again attaches no new
		// listeners.
		conn.disconnect();
	}

	/**
	 * @Title: sendChatMessage
	 * @Description: 发送聊天消息
	 * @return boolean 是否发送成功
	 */
	public boolean sendChatMessage(Chat chat) {
		// result is a field because the anonymous sending listener must set it. It is reset to
		// true on every call.
		result = true;
		try {
			// 消息 属于自定义用户扩展，以便XMPP服务器识别并解析
			DefaultPacketExtension extension;
			if (!conn.isConnected()) {// 若未连接，则连接
				connect();
			}
			// Logs in with the sender's user id as both name and password, as login does.
			if (!conn.isAuthenticated()) {// 判断是否登录
				conn.login(String.valueOf(chat.userId),
						String.valueOf(chat.userId), resName);// 若未登录，则登陆
			}
			LogManager.e(tag, "\u8fde\u63a5\u548c\u767b\u5f55\u60c5\u51b5\u5462---" + conn.isConnected() + "------"
					+ conn.isAuthenticated());

			Message newMsg = null;
			extension = new DefaultPacketExtension("x", "jabber:x:event");
			// chatType chooses the addressing: a single chat goes to receiverId@IP as type chat,
			// while team and PK groups go to the room address as groupchat. Any other type leaves
			// newMsg null, so nothing is sent and true is returned.
			switch (chat.chatType) {
			case Chat.CHAT_TYPE_SINGLE:// 私聊
				newMsg = new Message(chat.msgReceiverId + "@" + IP, Message.Type.chat);
				extension.setValue("golfersId",
						String.valueOf(chat.chaterRelationsId));// 设置扩展属性
				break;
			case Chat.CHAT_TYPE_GROUP_TEAM:// 群聊
			case Chat.CHAT_TYPE_GROUP_PK:
				newMsg = new Message(chat.groupId + "@conference." + IP,
						Message.Type.groupchat);
				extension.setValue("groupUserId",
						String.valueOf(chat.userIdInGroup));// 设置扩展属性
				// 群头像只保留从imgs开始的路径
				String groupHead = chat.groupHead;
				// Keeps the path from "imgs" onward, so "/data/imgs/a.png" becomes "imgs/a.png".
				if (!TextUtils.isEmpty(groupHead))
					extension.setValue(
							"groupHead",
							groupHead.substring(groupHead.indexOf("imgs"),
									groupHead.length()));
				extension.setValue("groupName", chat.groupName);
				extension.setValue("groupId", String.valueOf(chat.groupId));
				extension.setValue("chatType", String.valueOf(chat.chatType));
				break;
			default:
				break;
			}
			if (newMsg != null) {
				// setValue第一个参数是名称，第二个是值
				String msgSendHead = chat.msgSenderHead;
				if (!TextUtils.isEmpty(msgSendHead))// 头像只保留从imgs开始的路径
					extension.setValue(
							"msgSenderHead",
							msgSendHead.substring(msgSendHead.indexOf("imgs"),
									msgSendHead.length()));
				// Sender fields are shared by both message kinds and added after the type-specific
				// ones.
				extension.setValue("msgSenderId", String.valueOf(chat.userId));
				extension.setValue("msgSenderName", chat.msgSenderName);
				extension.setValue("timestamp", String.valueOf(chat.msgSendTime));
				// 设置此消息发送者
				newMsg.setFrom(chat.userId + "@" + IP);
				newMsg.setBody(chat.msgContent);
				newMsg.addExtension(extension);
				// 发送监听在sendPacket中被调用，所以先添加，发送后移除
				PacketListener sendingListener = new PacketListener() {

					@Override
					public void processPacket(Packet packet) {
						LogManager.e(tag, "\u53d1\u9001\u7684\u804a\u5929\u6d88\u606f\u76d1\u542c\u3002\u3002---" + packet.toXML());
						if (packet instanceof Message) {
							Message msg = (Message) packet;
							if (Message.Type.error.equals(msg.getType())) {// 发送失败
								result = false;
							}
						}
					}
				};
				// The listener is added just before sendPacket and removed right after, so it only
				// sees this send; result becomes false only if the outgoing message has error
				// type.
				conn.addPacketSendingListener(sendingListener, new PacketTypeFilter(Message.class));
				conn.sendPacket(newMsg);
				conn.removePacketSendingListener(sendingListener);
			}
		} catch (Exception e) {
			LogManager.e(tag, "\u53d1\u9001\u6d88\u606f\u5f02\u5e38\u4e86\u3002\u3002\u3002\u3002" + e.toString());
			// Any exception, including a failed connect or login, reports the send as failed.
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only logs roster changes; entriesAdded does nothing.
	 */
	private class MRosterListener implements RosterListener {

		@Override
		public void entriesAdded(Collection<String> addresses) {

		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			LogManager.e(tag, "entriesUpdated");
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			LogManager.e(tag, "entriesDeleted");
		}

		@Override
		public void presenceChanged(Presence presence) {
			LogManager.e(tag, "presenceChanged");
		}

	}

	/** 连接监听类型 */
	private class MConnectionListener implements ConnectionListener {

		private App app;

		public MConnectionListener() {
		}

		public MConnectionListener(Context context) {
			// Casts the application context to App, so a context whose application is not an App
			// throws ClassCastException.
			app = (App) context.getApplicationContext();
		}

		@Override
		public void reconnectionSuccessful() {
			// All callbacks only log; reconnection itself is left to Smack.
			LogManager.e("xx", "reconnectionSuccessful------");
		}

		@Override
		public void reconnectionFailed(Exception e) {
			LogManager.e("xx", "reconnectionFailed------");
		}

		@Override
		public void reconnectingIn(int seconds) {
			LogManager.e("xx", "reconnectingIn------");

		}

		@Override
		public void connectionClosedOnError(Exception e) {
			LogManager.e("xx", "connectionClosedOnError------");
		}

		@Override
		public void connectionClosed() {
			LogManager.e("xx", "connectionClosed------");
		}
	};

}
