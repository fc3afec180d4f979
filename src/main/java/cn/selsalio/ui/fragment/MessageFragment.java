/*
 * Runs the Message tab's three pages inside one container. The notice and chat pages are inflated
 * views; the golfer page is a separate fragment in the activity's fragment manager, added hidden
 * and shown by select. Notices come from the server page by page through DataService into handler.
 * Chats are read from the local ORMLite store on a worker thread, reduced to one row per
 * conversation and posted back as CHATS_LOADED. Receivers registered in init and removed in
 * onDestroy drive tab switches, reloads and red points. Both list points feed the bottom tab's
 * point through updateMainWarn.
 */
package cn.selsalio.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.adapter.ChatAdapter;
import cn.selsalio.adapter.NotifyAdapter;
import cn.selsalio.db.DBHelper;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Chat;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Notify;
import cn.selsalio.entity.Player;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.receiver.PushReceiver;
import cn.selsalio.ui.activity.ChattingActivity;
import cn.selsalio.ui.activity.MainActivity;
import cn.selsalio.view.BaseListView;
import cn.selsalio.view.pullrefresh.PullToRefreshBase;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Message tab: three top tabs, the notices (from the server), the recent chats (from the
 * local chat store) and my golfers (MessageMyGolferFragment). The tab shown is kept in
 * App.setDefaultSelMessage, which the title bar reads. Broadcasts switch the tab
 * (action_change_contact_top_tab, index 0..2), reload the lists (notify_refresh,
 * RefreshChatReceiver) and set the red points (ACTION_NEW_WARN_TO_NOTIFY_CHAT).
 */
@SuppressLint("HandlerLeak")
public class MessageFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<BaseListView> {

	/**
	 * Action strings of the four broadcasts this fragment registers for; anything that sends them
	 * must use the same strings.
	 */
	public static final String ACTION_CHANGE_TOP_TAB = "action_change_contact_top_tab";
	public static final String ACTION_NOTIFY_REFRESH = "notify_refresh";
	public static final String ACTION_REFRESH_CHAT = "RefreshChatReceiver";
	public static final String ACTION_NEW_WARN = "ACTION_NEW_WARN_TO_NOTIFY_CHAT";

	/**
	 * Tab indexes. They also index navTvs and navLines, and they are the value kept through
	 * app.setDefaultSelMessage.
	 */
	public static final int TAB_NOTIFY = 0;
	public static final int TAB_CHAT = 1;
	public static final int TAB_GOLFER = 2;

	/** Handler code of the chat list read from the local store. */
	private static final int CHATS_LOADED = 2001;

	private ArrayList<TextView> navTvs = new ArrayList<TextView>();
	/**
	 * Underline views of the three tabs, in TAB_ order.
	 */
	private View[] navLines = new View[3];
	private TextView mNotifyWarn, mChatWarn;
	private View mNotifyPage, mChatPage;
	private MessageMyGolferFragment mGolfer;

	private PullToRefreshListView mNotifyPull, mChatPull;
	private ListView mNotifyLV, mChatLV;
	private NotifyAdapter notifyAdapter;
	private ChatAdapter chatAdapter;
	/** Next notice page to ask for, and the page of the request in flight. */
	private int notifyPage = 1;
	private int requestedNotifyPage = 1;
	private int current = -1;

	private DBHelper dbHelper;
	/**
	 * Created on first use on a worker thread by whichever of loadChats or markRead runs first.
	 */
	private Dao<Chat, Integer> chatDao;

	private TopTabReceiver topTabReceiver = new TopTabReceiver();
	private NotifyRefreshReceiver notifyRefreshReceiver = new NotifyRefreshReceiver();
	private ChatRefreshReceiver chatRefreshReceiver = new ChatRefreshReceiver();
	private WarnReceiver warnReceiver = new WarnReceiver();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout. The pages are wired in findViews, which BaseFragment calls
		// after this.
		return inflater.inflate(R.layout.layout_contacts, container, false);
	}

	@Override
	protected void findViews() {
		View root = getView();
		navTvs.add((TextView) root.findViewById(R.id.contacts_top_nav_left_tv));
		navTvs.add((TextView) root.findViewById(R.id.contacts_top_nav_middle_tv));
		navTvs.add((TextView) root.findViewById(R.id.contacts_top_nav_right_tv));
		navLines[0] = root.findViewById(R.id.contacts_top_nav_left_line);
		navLines[1] = root.findViewById(R.id.contacts_top_nav_middle_line);
		navLines[2] = root.findViewById(R.id.contacts_top_nav_right_line);
		mNotifyWarn = (TextView) root.findViewById(R.id.contacts_top_nav_news_warn_notify_tv);
		mChatWarn = (TextView) root.findViewById(R.id.contacts_top_nav_news_warn_chat_tv);

		// The notice and chat pages are views of this fragment; the golfer page is its own
		// fragment, added into the same container below.
		ViewGroup pages = (ViewGroup) root.findViewById(R.id.contact_vp);
		LayoutInflater inflater = LayoutInflater.from(fa);
		// Inflated against the container without attaching, so the layout params fit the
		// container. addView then attaches the pages in order.
		mNotifyPage = inflater.inflate(R.layout.message_notify, pages, false);
		pages.addView(mNotifyPage);
		mChatPage = inflater.inflate(R.layout.layout_message_chat, pages, false);
		pages.addView(mChatPage);

		// This fragment receives the pull callbacks of both lists and tells them apart by
		// comparing refreshView with mNotifyPull.
		mNotifyPull = app.initPullRefresh(R.id.message_notify_prlv, fa, this);
		mNotifyLV = app.getListView(mNotifyPull);
		mChatPull = app.initPullRefresh(R.id.message_chat_prlv, fa, this);
		// The chat list is read whole from the local store; there is nothing to page.
		mChatPull.setPullLoadEnabled(false);
		mChatPull.setScrollLoadEnabled(false);
		mChatLV = app.getListView(mChatPull);
		// Each list gets its own empty view and text.
		app.setEmptyView(mNotifyLV, View.inflate(fa, R.layout.layout_lv_empty_view, null), R.string.lv_empty_no_notify);
		app.setEmptyView(mChatLV, View.inflate(fa, R.layout.layout_lv_empty_view, null), R.string.lv_empty_no_chat);
		super.findViews();
	}

	@Override
	public void init() {
		dbHelper = new DBHelper(fa);

		FragmentManager fm = fa.getSupportFragmentManager();
		// A golfer fragment already in the container, as after the activity is recreated, is
		// reused rather than adding a second one.
		Fragment f = fm.findFragmentById(R.id.contact_vp);
		if (f instanceof MessageMyGolferFragment) {
			mGolfer = (MessageMyGolferFragment) f;
		} else {
			mGolfer = new MessageMyGolferFragment();
			// Added hidden; select() shows it when its tab is chosen.
			fm.beginTransaction().add(R.id.contact_vp, mGolfer).hide(mGolfer).commitAllowingStateLoss();
		}

		// Each register here is paired with an unregister in onDestroy.
		fa.registerReceiver(topTabReceiver, new IntentFilter(ACTION_CHANGE_TOP_TAB));
		fa.registerReceiver(notifyRefreshReceiver, new IntentFilter(ACTION_NOTIFY_REFRESH));
		fa.registerReceiver(chatRefreshReceiver, new IntentFilter(ACTION_REFRESH_CHAT));
		fa.registerReceiver(warnReceiver, new IntentFilter(ACTION_NEW_WARN));

		// A notice pushed while the app was away left its mark in the preferences.
		if (PreferenceManager.getInt(fa, "PUSH_TYPE_NOTIFY") != -1) {
			mNotifyWarn.setVisibility(View.VISIBLE);
		} else {
			mNotifyWarn.setVisibility(View.GONE);
		}
		// The chat point starts hidden; showChats sets it once the store has been read.
		mChatWarn.setVisibility(View.GONE);

		// When the saved tab is 0, select clears the notice point that was just shown above.
		select(app.getDefaultSelMessage());
		loadNotifies(1);
		// Both loads reply through handler, in either order.
		loadChats();
		super.init();
	}

	@Override
	protected void setListener() {
		// Only the three nav texts and the chat list get listeners here.
		for (TextView tv : navTvs)
			tv.setOnClickListener(this);
		mChatLV.setOnItemClickListener(this);
		super.setListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_top_nav_left_tv:
			select(TAB_NOTIFY);
			break;
		case R.id.contacts_top_nav_middle_tv:
			select(TAB_CHAT);
			break;
		case R.id.contacts_top_nav_right_tv:
			select(TAB_GOLFER);
			break;
		}
	}

	/** Shows the page of index (0 notices, 1 chats, 2 golfers) and marks its tab. */
	private void select(int index) {
		// An out-of-range index, such as 5 from a broadcast, falls back to the notices tab.
		if (index < TAB_NOTIFY || index > TAB_GOLFER)
			index = TAB_NOTIFY;
		current = index;
		// Saved so that init's next call to select(app.getDefaultSelMessage()) reopens this tab.
		app.setDefaultSelMessage(index);
		mNotifyPage.setVisibility(index == TAB_NOTIFY ? View.VISIBLE : View.GONE);
		mChatPage.setVisibility(index == TAB_CHAT ? View.VISIBLE : View.GONE);
		FragmentTransaction ft = fa.getSupportFragmentManager().beginTransaction();
		if (index == TAB_GOLFER)
			ft.show(mGolfer);
		else
			ft.hide(mGolfer);
		// The golfer fragment is shown or hidden in its own transaction on every select.
		// commitAllowingStateLoss lets that commit go through even after the activity has saved
		// its state.
		ft.commitAllowingStateLoss();
		for (int i = 0; i < navLines.length; i++) {
			if (navLines[i] != null)
				navLines[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
		}
		// The tab texts are restyled only when the host is MainActivity.
		if (fa instanceof MainActivity)
			((MainActivity) fa).changeNavText(navTvs, index);
		if (index == TAB_NOTIFY)
			clearNotifyWarn();
		// While the Message tab is on screen its title follows the chosen list, as MainActivity
		// sets it when the tab is entered.
		View container = fa.findViewById(R.id.main_message);
		if (container != null && container.getVisibility() == View.VISIBLE) {
			// Index 1, the chats, passes 0 for the right item.
			int right = index == TAB_NOTIFY ? R.string.title_war_manage : index == TAB_GOLFER ? R.string.title_add_golfer : 0;
			TitleManager.showTitle(fa, null, R.string.title_contacts, 0, right);
		}
	}

	private void clearNotifyWarn() {
		// Stores -1 under PUSH_TYPE_NOTIFY, the value init reads as no mark, then lets
		// updateMainWarn decide the bottom point.
		mNotifyWarn.setVisibility(View.GONE);
		PreferenceManager.setInt(fa, "PUSH_TYPE_NOTIFY", -1);
		updateMainWarn();
	}

	/** With neither list marked, the red point of the bottom Message tab goes too. */
	private void updateMainWarn() {
		// Both points must be hidden, and GONE and INVISIBLE both count as hidden. app.main or its
		// view may be null, in which case nothing changes.
		if (mNotifyWarn.getVisibility() != View.VISIBLE && mChatWarn.getVisibility() != View.VISIBLE) {
			if (app.main != null && app.main.mMainTabMessageWarnTV != null)
				app.main.mMainTabMessageWarnTV.setVisibility(View.GONE);
		}
	}

	// ------------------------------------------------------------------ notices

	private void loadNotifies(int page) {
		requestedNotifyPage = page;
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", app.getUserOrBlank().userId);
		map.put("page", page);
		DataService.getNotifyList(map, fa, handler);
	}

	@SuppressWarnings("unchecked")
	private void showNotifies(ArrayList<Notify> list) {
		// A null reply is treated as an empty page.
		if (list == null)
			list = new ArrayList<Notify>();
		// A first page, or a reply that arrives before any adapter exists, replaces the adapter
		// and resets notifyPage to 1.
		if (requestedNotifyPage == 1 || notifyAdapter == null) {
			notifyAdapter = new NotifyAdapter(fa);
			// The adapter gets this handler, the route by which a tap on a notice head reaches
			// case 1012.
			notifyAdapter.setHandler(handler);
			notifyAdapter.updateNotifyList(list);
			mNotifyLV.setAdapter(notifyAdapter);
			notifyPage = 1;
		} else {
			// An empty later page shows a toast and leaves the list as it was.
			if (list.size() == 0)
				ToastManager.show(fa, "没有更多通知了");
			notifyAdapter.getList().addAll(list);
			notifyAdapter.notifyDataSetChanged();
		}
		// A reply to page 1 with items sets notifyPage to 2, and page 2 with items sets 3. An
		// empty page 3 leaves it at 3, so the next pull-up asks for page 3 again.
		if (list.size() > 0)
			notifyPage = requestedNotifyPage + 1;
	}

	// ------------------------------------------------------------------ recent chats

	/**
	 * Reads my stored chats, newest first, and keeps the newest of each conversation (a person for
	 * single chats, a group otherwise); a conversation holding an unread message shows unread.
	 */
	private void loadChats() {
		// The userId is read on the UI thread before the task is queued.
		final int userId = app.getUserOrBlank().userId;
		ThreadManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				try {
					if (chatDao == null)
						chatDao = dbHelper.getDao(Chat.class);
					QueryBuilder<Chat, Integer> qb = chatDao.queryBuilder();
					qb.where().eq("userId", userId);
					// Newest first. The loop below relies on this, because the first chat it meets
					// for each key is that conversation's newest.
					qb.orderBy("msgSendTime", false);
					List<Chat> all = qb.query();
					// LinkedHashMap keeps insertion order, so conversations stay newest first in
					// the list.
					LinkedHashMap<String, Chat> latest = new LinkedHashMap<String, Chat>();
					HashSet<String> unread = new HashSet<String>();
					for (Chat c : all) {
						String key = conversationKey(c);
						if (!latest.containsKey(key))
							latest.put(key, c);
						// One unread message anywhere marks its conversation unread, even when its
						// newest message was read.
						if (c.readStatus == Chat.NOT_READ)
							unread.add(key);
					}
					ArrayList<Chat> list = new ArrayList<Chat>();
					for (Map.Entry<String, Chat> e : latest.entrySet()) {
						Chat c = e.getValue();
						// The kept Chat's readStatus changes in memory only; nothing is written
						// back here.
						c.readStatus = unread.contains(e.getKey()) ? Chat.NOT_READ : Chat.READED;
						list.add(c);
					}
					MHandler.sendSuccessMsg(CHATS_LOADED, list, handler);
				} catch (SQLException e) {
					e.printStackTrace();
					// A failed query still posts an empty list, so the pull ends and the list
					// shows empty.
					MHandler.sendSuccessMsg(CHATS_LOADED, new ArrayList<Chat>(), handler);
				}
			}
		});
	}

	private static String conversationKey(Chat c) {
		// The prefixes keep a person and a group with the same number apart: receiver 12 gives
		// "u12" and group 12 gives "g12".
		return c.chatType == Chat.CHAT_TYPE_SINGLE ? "u" + c.msgReceiverId : "g" + c.groupId;
	}

	private void showChats(ArrayList<Chat> list) {
		// A new adapter is made on every load, so the list is replaced whole.
		chatAdapter = new ChatAdapter(fa, list);
		mChatLV.setAdapter(chatAdapter);
		boolean hasUnread = false;
		for (Chat c : list) {
			if (c.readStatus == Chat.NOT_READ) {
				hasUnread = true;
				break;
			}
		}
		if (hasUnread) {
			mChatWarn.setVisibility(View.VISIBLE);
		} else {
			mChatWarn.setVisibility(View.GONE);
			// Only when nothing is unread is the stored chat mark reset to -1 and the bottom point
			// rechecked. With unread chats the stored value is left as it is.
			PreferenceManager.setInt(fa, "PUSH_TYPE_CHAT", -1);
			updateMainWarn();
		}
	}

	/** A tap opens the conversation and marks it read. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows that are not a Chat are ignored.
		Object item = parent.getItemAtPosition(position);
		if (!(item instanceof Chat))
			return;
		final Chat c = (Chat) item;
		// The new Chat carries only what its kind needs to the chatting screen: receiver fields
		// for single chats and group fields otherwise.
		Chat chat = new Chat();
		chat.chatType = c.chatType;
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (c.chatType == Chat.CHAT_TYPE_SINGLE) {
			chat.msgReceiverId = c.msgReceiverId;
			chat.msgReceiverName = c.msgReceiverName;
			chat.msgReceiverHead = c.msgReceiverHead;
			chat.chaterRelationsId = c.chaterRelationsId;
		} else {
			chat.groupId = c.groupId;
			chat.groupName = c.groupName;
			chat.groupHead = c.groupHead;
			// For groups the group name also fills the receiver name.
			chat.msgReceiverName = c.groupName;
			chat.userIdInGroup = c.userIdInGroup;
			if (c.chatType == Chat.CHAT_TYPE_GROUP_PK)
				map.put("pkGroup", "pkGroup");
			// The room join runs on a worker thread, and the screen switch below does not wait for
			// it.
			joinMultiUserChat(c.groupId);
		}
		map.put("chat", chat);
		UIManager.switcher(fa, ChattingActivity.class, map);
		// markRead runs after the switch. Its broadcast brings loadChats back, which then clears
		// the point.
		markRead(c);
	}

	private void joinMultiUserChat(final int groupId) {
		final String userId = String.valueOf(app.getUserOrBlank().userId);
		ThreadManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				xmppManager.joinMultiUserChat(userId, String.valueOf(groupId));
			}
		});
	}

	/** Sets the conversation's stored messages read; the reload then clears its point. */
	private void markRead(final Chat c) {
		final int userId = app.getUserOrBlank().userId;
		ThreadManager.getInstance().addTask(new Runnable() {

			@Override
			public void run() {
				try {
					if (chatDao == null)
						chatDao = dbHelper.getDao(Chat.class);
					UpdateBuilder<Chat, Integer> ub = chatDao.updateBuilder();
					if (c.chatType == Chat.CHAT_TYPE_SINGLE) {
						// Single chats match by chat type and receiver. The group branch matches
						// every stored message of this user with that groupId, whatever its chat
						// type.
						ub.where().eq("userId", userId).and().eq("chatType", Chat.CHAT_TYPE_SINGLE).and()
								.eq("msgReceiverId", c.msgReceiverId);
					} else {
						ub.where().eq("userId", userId).and().eq("groupId", c.groupId);
					}
					ub.updateColumnValue("readStatus", Chat.READED);
					ub.update();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// The broadcast is sent even when the update failed, so the list reloads either
				// way.
				fa.sendBroadcast(new Intent(ACTION_REFRESH_CHAT));
			}
		});
	}

	// ------------------------------------------------------------------ pull to refresh

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		if (refreshView == mNotifyPull) {
			loadNotifies(1);
		} else {
			loadChats();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		if (refreshView == mNotifyPull) {
			// Asks for the page after the last one that returned items.
			loadNotifies(notifyPage);
		} else {
			// The chat list has no further pages, so a pull-up is ended at once.
			mChatPull.onPullUpRefreshComplete();
		}
	}

	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1004:// notices
				// Both pull states are ended because the reply may answer either a pull-down or a
				// pull-up.
				mNotifyPull.onPullDownRefreshComplete();
				mNotifyPull.onPullUpRefreshComplete();
				showNotifies((ArrayList<Notify>) msg.obj);
				break;
			case CHATS_LOADED:
				mChatPull.onPullDownRefreshComplete();
				showChats((ArrayList<Chat>) msg.obj);
				break;
			case 1012:// a notifier's profile, from a tap on a notice head
				Player p = (Player) msg.obj;
				if (p != null)
					UIManager.getPlayerDetaileddialog(fa, p).show();
				break;
			case MHandler.LOAD_FAIL:
				// Only the notice pulls are ended here. loadChats never fails through this code,
				// since it posts an empty list instead.
				mNotifyPull.onPullDownRefreshComplete();
				mNotifyPull.onPullUpRefreshComplete();
				ToastManager.show(fa, (String) msg.obj);
				break;
			}
		};
	};

	// ------------------------------------------------------------------ receivers

	class TopTabReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra selects the notices tab.
			select(intent.getIntExtra("top_tab_index", TAB_NOTIFY));
		}
	}

	class NotifyRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadNotifies(1);
		}
	}

	class ChatRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadChats();
		}
	}

	/** Type 1 (chat) shows or hides the chat point by readStatus; type 2 (notice) marks notices. */
	class WarnReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing type extra gives -1, which matches neither branch.
			int type = intent.getIntExtra(PushReceiver.ACTION_IN_APP_PUSH_TYPE, -1);
			if (type == PushReceiver.PUSH_TYPE_CHAT) {
				// A missing readStatus extra defaults to true, which shows the chat point.
				if (intent.getBooleanExtra("readStatus", true)) {
					mChatWarn.setVisibility(View.VISIBLE);
				} else {
					mChatWarn.setVisibility(View.GONE);
					PreferenceManager.setInt(fa, "PUSH_TYPE_CHAT", -1);
					updateMainWarn();
				}
			} else if (type == PushReceiver.PUSH_TYPE_NOTIFY) {
				mNotifyWarn.setVisibility(View.VISIBLE);
				// A pushed notice also reloads the first page of notices.
				loadNotifies(1);
			}
		}
	}

	@Override
	public void onDestroy() {
		// fa is set only in onActivityCreated. If the fragment is destroyed before that, the
		// receivers were never registered, and unregistering them would throw
		// IllegalArgumentException.
		if (fa != null) {
			fa.unregisterReceiver(topTabReceiver);
			fa.unregisterReceiver(notifyRefreshReceiver);
			fa.unregisterReceiver(chatRefreshReceiver);
			fa.unregisterReceiver(warnReceiver);
		}
		super.onDestroy();
	}
}
