/*
 * Handles push-service broadcasts. Action 10001 carries a JSON payload whose code decides what to
 * refresh, and action 10002 delivers a client ID that is stored in preferences. When the app is
 * not in front, every payload becomes a status-bar notification whose tap sends
 * cn.selsalio.openmain. When it is in front, the code picks broadcasts that refresh the golfer
 * list or show the message badge, along with vibration and user-info reloads. The three code
 * lists, filled once per instance, decide which codes reach refreshNotify, refreshMyGolfer and the
 * PUSH_NOTIFY_CODE extra.
 */
package cn.selsalio.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Group;
import cn.selsalio.entity.User;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.StringManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

	public static final String tag = "PushReceiver";

	public static final String ACTION_IN_APP_PUSH_TYPE = "ACTION_IN_APP_PUSH_TYPE";

	public static final String PUSH_NOTIFY_TO_CODE = "PUSH_NOTIFY_CODE";

	public static final int PUSH_TYPE_CHAT = 1;// 聊天
	public static final int PUSH_TYPE_NOTIFY = 2;// 通知
	public static final int PUSH_TYPE_MYGOLFER = 3; // 球友列表刷新

	/**
	 * Values for the PUSH_NOTIFY_CODE extra that OpenMainReceiver switches on.
	 */
	public static final int PUSH_NOTIFY_TO_CODE_MYGOLER = 2;
	public static final int PUSH_NOTIFY_TO_CODE_ME = 1;

	/**
	 * Codes in userinfo reload user info and mark background notifications with
	 * PUSH_NOTIFY_TO_CODE_ME; golfer codes refresh the golfer list; notify codes show the badge
	 * and vibrate.
	 */
	private ArrayList<Integer> userinfo = new ArrayList<Integer>();
	private ArrayList<Integer> golfer = new ArrayList<Integer>();
	private ArrayList<Integer> notify = new ArrayList<Integer>();

	{
		notify.add(101);
		notify.add(103);
		notify.add(104);
		notify.add(105);
		notify.add(106);
		notify.add(107);

		userinfo.add(108);
		userinfo.add(109);
		userinfo.add(111);
		userinfo.add(114);
		userinfo.add(118);
		userinfo.add(119);
		userinfo.add(120);
		golfer.add(113);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {
		case 10001:

			// 获取透传（payload）数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				String data = new String(payload);
				LogManager.e("xx", "有通知过来------" + data + "===============");
				try {

					JSONObject jsonObj = new JSONObject(data);
					// A missing code reads as 0, which matches no branch or list.
					final int code = jsonObj.optInt("code");
					Intent broadcastIntent = new Intent();
					App app = (App) context.getApplicationContext();
					final User user = app.getUserOrBlank();
					// Code 102 reloads all groups from timestamp 0 and logs in again whenever the
					// handler gets any reply, whether or not the app is in front.
					if (code == 102) {
						HashMap<String, Object> reqParams = new HashMap<String, Object>();
						reqParams.put("userId", user.userId);
						reqParams.put("timestamp", 0);
						DataService.getGroups(reqParams, context,
								new Handler() {
									@Override
									public void handleMessage(Message msg) {
										App app = (App) context
												.getApplicationContext();
										app.login();
									}
								});
					}
					// Any exception in this path, such as a missing data object, is printed and
					// swallowed by the catch below.
					if (!StringManager.isMyApp(context)) {
						JSONObject jsonData = jsonObj.optJSONObject("data");
						// app终止运行
						String notificationTitle = jsonData.optString("title");
						String notificationContent = jsonData
								.optString("content");
						Notification n = new Notification();
						n.icon = R.drawable.notification;
						n.tickerText = notificationTitle;
						n.when = System.currentTimeMillis();
						n.flags |= Notification.FLAG_AUTO_CANCEL;
						n.defaults |= Notification.DEFAULT_SOUND;

						broadcastIntent.setAction("cn.selsalio.openmain");
						if (userinfo.contains(code)) {
							broadcastIntent.putExtra(PUSH_NOTIFY_TO_CODE,
									PUSH_NOTIFY_TO_CODE_ME);
							User.refreshUserInfo(context);
						}

						// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
						// updates its extras, and notification ID 0 replaces the earlier
						// notification.
						PendingIntent p = PendingIntent.getBroadcast(context,
								0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						n = Notification.Builder.recoverBuilder(context, n).setContentTitle(notificationTitle)
								.setContentText(notificationContent).setContentIntent(p).build();
						NotificationManager mNotificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.notify(0, n);
						Intent pointintent = new Intent(
								"notify_refresh");

						context.sendBroadcast(pointintent);
						LogManager.e("push", "不在应用中---发送广播给openmainreceiver ");
					} else {
						// Each check below is independent, so one code can fire several refreshes;
						// for example, 113 only refreshes the golfer list, and 104 only shows the
						// badge and vibrates.
						if (code == 102) {
							broadcastIntent.setAction("ACTION_REFRESH_MYGOLFER");
							context.sendBroadcast(broadcastIntent);// 立即刷新
							// broadcastIntent is reused; refreshNotify changes its action and adds
							// extras after the first broadcast.
							refreshNotify(context, code, broadcastIntent);
							vibrator(context);
						}
						if (code == 110) {
							User.refreshUserInfo(context);
							refreshMyGolfer(context, broadcastIntent);
							refreshNotify(context, code, broadcastIntent);
							vibrator(context);

							// 重新获取群组后加入群聊
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("userId", user.userId);
							params.put("timestamp", 0);
							DataService.getGroups(params, context,
									new Handler() {
										@Override
										public void handleMessage(Message msg) {
											// Only a reply with what 1004 rejoins the multi-user
											// chats, and only for TEAM_GROUP groups.
											if (msg.what == 1004) {
												for (Group group : app
														.getUserOrBlank().groups) {
													if (group.groupType == Group.TEAM_GROUP) {
														app.getXmppManager()
																.joinMultiUserChat(
																		String.valueOf(app
																				.getUserOrBlank().userId),
																		String.valueOf(group.groupId));
													}
												}
												
											}
										}
									});
						}
						if (code == 112) {
							User.refreshUserInfo(context);
							refreshMyGolfer(context, broadcastIntent);
							refreshNotify(context, code, broadcastIntent);
							vibrator(context);
						}
						if (code == 120 || code == 115) {
							User.refreshUserInfo(context);
							refreshMyGolfer(context, broadcastIntent);
							refreshNotify(context, code, broadcastIntent);
							vibrator(context);
						}

						if (golfer.contains(code)) {

							refreshMyGolfer(context, broadcastIntent);

						}
						if (notify.contains(code)) {
							refreshNotify(context, code, broadcastIntent);
							vibrator(context);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");

			LogManager.e("xx", "个推返回的。。。clientid---" + cid);
			PreferenceManager.setString(context, "clientid", cid);
			break;
		default:
			break;
		}
	}

	/**
	 * Stores PUSH_TYPE_NOTIFY in preferences, reloads user info for userinfo codes, then
	 * broadcasts ACTION_NEWS_WARN_TO_MESSAGE with the badge flag on the caller's intent.
	 */
	private void refreshNotify(Context context, int code, Intent intent) {
		intent.putExtra(ACTION_IN_APP_PUSH_TYPE,
				PushReceiver.PUSH_TYPE_NOTIFY);
		PreferenceManager
				.setInt(context, "PUSH_TYPE_NOTIFY", PUSH_TYPE_NOTIFY);
		if (userinfo.contains(code)) {
			User.refreshUserInfo(context);
		}
		intent.setAction("ACTION_NEWS_WARN_TO_MESSAGE");
		intent.putExtra("isShowPoint", true);
		context.sendBroadcast(intent);
	}

	private void refreshMyGolfer(Context context, Intent intent) {
		// This changes the caller's intent, so extras added by earlier calls are sent along.
		intent.setAction("ACTION_REFRESH_MYGOLFER");
		context.sendBroadcast(intent);// 立即刷新
	}

	/**
	 * 描述: 手机震动
	 */
	private void vibrator(Context context) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(500);
	}

}
