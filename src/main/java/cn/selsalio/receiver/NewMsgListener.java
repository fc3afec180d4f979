/*
 * Turns incoming XMPP message packets into Chat records. processPacket drops repeated packet IDs
 * and error messages, reads sender, group and timestamp fields from the jabber:x:event extension,
 * and keeps only messages addressed to the logged-in user. If ChattingActivity is showing, the
 * Chat goes to it by an in-package broadcast. Otherwise the phone vibrates or a status-bar
 * notification is shown, and saveChatToDb stores the record on a ThreadManager task. The user is
 * re-read on every new packet, and the Chat DAO is created on the first save.
 */
package cn.selsalio.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.TextUtils;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.db.DBHelper;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Chat;
import cn.selsalio.entity.Group;
import cn.selsalio.entity.User;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.ui.activity.ChattingActivity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Packet;

/**
 * 描述: 处理到来的聊天消息数据监听的功能类
 */
public class NewMsgListener implements PacketListener {

	private static final String tag = "NewMsgListener";
	private User user;
	private Context context;
	private App app;
	private Dao<Chat, Integer> chatDao;
	private DBHelper dbHelper;

	public NewMsgListener(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context);
		app = (App) context.getApplicationContext();
	}

	/**
	 * Packet IDs already handled; a packet whose ID is in this list is ignored completely.
	 */
	private ArrayList<String> packetIds = new ArrayList<String>();

	/**
	 * 描述: 处理消息返回的packet对象方法
	 */
	@Override
	public void processPacket(Packet packet) {
		String packid = packet.getPacketID();
		if (!packetIds.contains(packid)) {
			packetIds.add(packid);
			// Re-read on every packet so the comparisons below use the account that is logged in
			// now.
			user = app.getUserOrBlank();
			LogManager.e(tag, "接收到的packet-------" + packet.toXML());
			if (packet instanceof Message) {
				Message msg = (Message) packet;
				Type chatType = msg.getType();
				if (Type.error.equals(chatType)) {
					return;
				}
				Chat chat = new Chat();
				chat.isBelongToWho = Chat.YOU;
				String to = msg.getTo();
				DefaultPacketExtension extension = (DefaultPacketExtension) msg
						.getExtension("x", "jabber:x:event");
				if (extension == null) {// 不是本应用的聊天消息（如房间的主题消息），没有发送者和群组信息
					return;
				}
				if (Type.chat.equals(chatType))// 单聊
				{
					chat.chatType = Chat.CHAT_TYPE_SINGLE;
				}
				if (Type.groupchat.equals(chatType))// 群聊
				{
					// Group messages take their type from the extension's chatType value, which
					// selects the group branch of the switch below.
					chat.chatType = Integer.parseInt(extension
							.getValue("chatType"));
				}

				// 设置msgSenderId(消息的接收者)---
				if (to != null && to.contains("@")) {
					// The local part of the to address becomes msgSenderId; for example
					// "42@host/res" gives 42.
					String toId = to.substring(0, to.indexOf("@"));
					chat.msgSenderId = Integer.parseInt(toId);
				}

				// 设置群组id
				String from = msg.getFrom();
				if (from != null && chat.chatType != Chat.CHAT_TYPE_SINGLE) {

					chat.groupId = Integer
							.parseInt(extension.getValue("groupId"));
				}
				// For group messages the text after the first '/' of from is the member ID;
				// "room@conf/42" gives 42, and when that equals msgSenderId the message came from
				// this account and is dropped.
				if (chat.chatType!=Chat.CHAT_TYPE_SINGLE && from.contains("@")) {
					int fromId = Integer.parseInt(from.substring(from
							.indexOf("/") + 1));
					if (chat.msgSenderId == fromId) {
						return;
					}
				}
				// 设置消息发送时间
				String msgSendTime = extension.getValue("timestamp");
				// A null timestamp leaves msgSendTime at its default; a value that does not parse
				// falls back to the current time.
				if (msgSendTime instanceof String) {
					try {
						chat.msgSendTime = Long.parseLong(msgSendTime);
					} catch (Exception e) {
						chat.msgSendTime = System.currentTimeMillis();
					}
				}

				switch (chat.chatType) {
				case Chat.CHAT_TYPE_SINGLE:
					chat.msgReceiverId = Integer.parseInt(extension
							.getValue("msgSenderId"));
					break;

				// The team case has no break, so team and PK groups get the same handling.
				case Chat.CHAT_TYPE_GROUP_TEAM:

				case Chat.CHAT_TYPE_GROUP_PK:
					// 设置群主头像
					String headImg = extension.getValue("groupHead");
					// Names without http are made into full image paths by
					// DataService.makeImgPath; empty values and values containing http are kept as
					// they are.
					if (!TextUtils.isEmpty(headImg)
							&& !headImg.contains("http")) {
						chat.groupHead = DataService.makeImgPath(headImg);
					} else {
						chat.groupHead = headImg;
					}
					try {
						Dao<Group, Integer> groupDao = dbHelper
								.getDao(Group.class);
						QueryBuilder<Group, Integer> builder = groupDao
								.queryBuilder();
						builder.where().eq("groupId", chat.groupId);
						List<Group> lists = builder.query();
						// The first stored Group with this groupId supplies the account's ID
						// inside the group; a zero value leaves userIdInGroup unset.
						if (lists.size() != 0) {
							int idInGroup = lists.get(0).loginUserIdInGroup;
							if (idInGroup != 0) {
								chat.userIdInGroup = idInGroup;
							}
						}

					} catch (SQLException e) {
						e.printStackTrace();
					}
					chat.groupName = extension.getValue("groupName");

					PreferenceManager.setLong(context, "Since",
							chat.msgSendTime);
					if (!TextUtils.isEmpty(from)) {

						// The member ID is taken after the last '/', so "room@conf/res/42" gives
						// 42.
						String groupUserId = from.substring(
								from.lastIndexOf("/") + 1, from.length());
						if (!TextUtils.isEmpty(groupUserId)) {
							chat.groupUserId = Integer.parseInt(groupUserId);
						}
					}
					break;

				default:
					break;
				}

				// 设置消息接收者昵称
				chat.msgReceiverName = extension.getValue("msgSenderName");

				// 设置消息接收者头像
				String msgSenderHead = extension.getValue("msgSenderHead");
				if (!TextUtils.isEmpty(msgSenderHead)
						&& !msgSenderHead.contains("http")) {
					chat.msgReceiverHead = DataService
							.makeImgPath(msgSenderHead);
				} else {
					chat.msgReceiverHead = msgSenderHead;
				}

				// 设置消息内容
				chat.msgContent = msg.getBody();

				// 设置消息发送者的昵称
				chat.msgSenderName = user.userName;

				// Messages not addressed to the current user stop here, before any broadcast or
				// save.
				if (chat.msgSenderId != user.userId) {
					return;
				}

				// 设置当前账号id
				chat.userId = app.getUserOrBlank().userId;

				// While the chat screen is in front the message is only broadcast to it and not
				// saved here; in every other case it is saved after the vibration or the
				// notification.
				if (StringManager.isMyApp(context)
						&& StringManager.isRemainCurrClass(
								ChattingActivity.class, context)) {
					// 发送广播到聊天界面去更新数据
					Intent chatIntent = new Intent(
							"addChatMsgAction");
					chatIntent.putExtra("chat", chat);
					chatIntent.setPackage(context.getPackageName());
					context.sendBroadcast(chatIntent);
				} else {
					if (StringManager.isMyApp(context)) {
						vibrator(context);
					} else {
						notification(chat);
					}
					saveChatToDb(chat); // 把新到的聊天保存到数据库中
				}
			}
			// Sent for every new packet ID, including packets that are not messages, but not for
			// packets that returned early above.
			Intent pointintent = new Intent();
			pointintent
					.setAction("ACTION_NEWS_WARN_TO_MESSAGE");
			pointintent.putExtra("isShowPoint", true);
			context.sendBroadcast(pointintent);
		}
	}

	/**
	 * 描述: 把新到的消息保存在数据库中
	 * 
	 * @param chat
	 *            : 接收到或是发送的消息对象
	 */
	public void saveChatToDb(final Chat chat) {
		// The record is marked unread before insert, and the refresh and notify-chat broadcasts go
		// out only after create succeeds; a SQLException is only logged.
		ThreadManager.getInstance().addTask(new Thread() {
			@Override
			public void run() {
				try {
					if (chatDao == null)
						chatDao = dbHelper.getDao(Chat.class);
					chat.readStatus = Chat.NOT_READ;
					chatDao.create(chat);
					LogManager.e(tag, "--------" + user.userId
							+ "保存在数据库中的chat----"+ chat.toString());
					Intent intent = new Intent("RefreshChatReceiver");
					context.sendBroadcast(intent);

					Intent pointintent = new Intent(
							"ACTION_NEW_WARN_TO_NOTIFY_CHAT");
					pointintent.putExtra(PushReceiver.ACTION_IN_APP_PUSH_TYPE, PushReceiver.PUSH_TYPE_CHAT);
					pointintent.putExtra("readStatus", true);
					context.sendBroadcast(pointintent);

				} catch (SQLException e) {
					LogManager.e(tag, "消息存放失败"+chat.toString());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 描述: 在系统通知栏显示通知信息
	 * 
	 * @param chat
	 *            : 获取到的发送消息对象
	 */
	@SuppressWarnings("deprecation")
	private void notification(Chat chat) {
		Notification n = new Notification();
		n.icon = R.drawable.ic_launcher;
		n.tickerText = chat.msgContent;
		n.when = System.currentTimeMillis();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		Intent chattingIntent = new Intent();
		chattingIntent.putExtra("notification", 1);
		chattingIntent.putExtra("chat", chat);
		chattingIntent.setComponent(new ComponentName(context, ChattingActivity.class));
		// Request code 0 with FLAG_UPDATE_CURRENT makes the one pending intent carry the latest
		// chat's extras.
		PendingIntent p = PendingIntent.getActivity(context, 0, chattingIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Single chats use the sender name as the title; group chats use the group name and put
		// the sender name in front of the text.
		if (chat.chatType == Chat.CHAT_TYPE_SINGLE)
			n = Notification.Builder.recoverBuilder(context, n).setContentTitle(chat.msgReceiverName).setContentText(chat.msgContent)
					.setContentIntent(p).build();
		else
			n = Notification.Builder.recoverBuilder(context, n).setContentTitle(chat.groupName).setContentText(chat.msgReceiverName
					+ "：" + chat.msgContent).setContentIntent(p).build();
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification ID 0 makes each new chat notification replace the previous one.
		nm.notify(0, n);
	}

	/**
	 * 描述: 手机震动
	 */
	public static void vibrator(Context context) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(500);
	}
}
