/*
 * Shows one chat conversation, single or group, identified by the Chat passed in the "chat" extra,
 * and lets the user page back through stored messages and send new ones. Stored chats are read
 * through an ORMLite Dao in limitQueryChats and getdata, which post result windows to the handler.
 * The handler is the only place the list adapter is created or replaced, and it also ends the
 * pull-down animation for every message. Outgoing messages are built on a worker thread, shown,
 * sent through xmppManager and saved. Incoming ones arrive by the ADD_CHAT_MSG_ACTION broadcast,
 * which is registered in init and unregistered in onDestroy, and every saved chat triggers a
 * "RefreshChatReceiver" broadcast.
 */
package cn.selsalio.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.adapter.ChattingAdpater;
import cn.selsalio.db.DBHelper;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Chat;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.User;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.TitleManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.receiver.NewMsgListener;
import cn.selsalio.view.BaseListView;
import cn.selsalio.view.pullrefresh.PullToRefreshBase;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChattingActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<BaseListView>, AdapterView.OnItemClickListener {

	public static final String tag = "ChattingActivity";

	/**
	 * Broadcast action NewMsgReceiver listens for; the intent carries the incoming Chat under the
	 * "chat" extra.
	 */
	public static final String ADD_CHAT_MSG_ACTION = "addChatMsgAction";

	private PullToRefreshListView pullRefresh;

	private EditText mSendContent;

	private ListView mListView;

	private Button mSendBt;

	private ChattingAdpater adapter;

	/**
	 * Conversation this screen shows, read from the "chat" extra in init; its chatType decides
	 * whether msgReceiverId or groupId identifies the conversation in queries, sends and incoming
	 * matches.
	 */
	private Chat chatMsgFromPreView;

	private NewMsgReceiver receiveChatMsgReceiver = new NewMsgReceiver();

	private Dialog loadDialog;

	/**
	 * Runs on the thread that created the activity. Every message, whatever its what, first runs
	 * toggleDialog on loadDialog and ends the pull-down refresh, so even a code matching no case,
	 * such as the 1111 sent after a pull, acts as a "refresh finished" signal.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			UIManager.toggleDialog(loadDialog);//此处有加载框子
			pullRefresh.onPullDownRefreshComplete();
			switch (msg.what) {
			case WHAT_MESSAGE_CHANAGE:
				// A non-null obj is a newly built outgoing Chat; a message without obj only
				// redraws, which is how send status changes made later on the same Chat object
				// show up. The selection then jumps to the last row.
				if (msg.obj != null)// 新发送的消息在界面线程加入列表
					adapter.addChatMsg((Chat) msg.obj);
				adapter.notifyDataSetChanged();
				mListView.setSelection(adapter.getCount() - 1);
				break;
			case WHAT_LIMIT_QUERY_CHATS_SUC:
				List<Chat> list = (List<Chat>) msg.obj;
				// The first query result creates the adapter even when it is empty, so later
				// messages have an adapter to use; later results replace the shown list only when
				// they hold rows, so an empty page leaves the current rows in place.
				if (adapter == null) {
					adapter = new ChattingAdpater(ChattingActivity.this, list);
					mListView.setAdapter(adapter);
					mListView.setSelection(adapter.getCount() - 1);
				} else if(list!=null&&list.size()>0){
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					mListView.setSelection(list.size()-1);
				}
				break;

			case WHAT_GET_USER_INFO_SUC:
				Dialog dialog = UIManager.getPlayerDetaileddialog(ChattingActivity.this, (Player) msg.obj);
				dialog.show();
				break;
			case WHAT_SVR_EXCEPTION:
				ToastManager.show(ChattingActivity.this, (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private static final int WHAT_MESSAGE_CHANAGE = 1;

	private static final int WHAT_LIMIT_QUERY_CHATS_SUC = 1004;

	private static final int WHAT_GET_USER_INFO_SUC = 1012;

	private static final int WHAT_SVR_EXCEPTION = 1002;

	/**
	 * All chats of this conversation, loaded without a limit in limitQueryChats; getdata uses only
	 * its size to place the paging window.
	 */
	private List<Chat>list;
	private DBHelper dbHelper;
	private Dao<Chat,Integer>chatDao;
	/**
	 * Built in limitQueryChats and reused by every pull-down, so limitQueryChats must have run
	 * before onPullDownToRefresh.
	 */
	QueryBuilder<Chat,Integer>qb;
	/**
	 * page counts the windows shown so far, starting at 1. lastStart keeps the offset of the last
	 * full window so the final partial window can be sized, isOver marks that the partial window
	 * has been shown, and ishav lets a conversation shorter than pageCount be sent whole only
	 * once.
	 */
	private int page=1;
	private int lastStart;
	private boolean isOver=false;
	private boolean ishav=true;
	private int pageCount=10;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_chat);
		super.onCreate(savedInstanceState);

		// Finishes any other ChattingActivity held in app.teamActivitys before adding this one, so
		// an earlier chat screen is closed when a new one opens.
		for (Activity ac : app.teamActivitys) {
			if (ac instanceof ChattingActivity)
				ac.finish();
		}

		app.teamActivitys.add(this);

	}

	@Override
	protected void findViews() {

		pullRefresh = (PullToRefreshListView) findViewById(R.id.chat_prlv);
		// Pull-up and scroll loading are turned off; only pulling down, which loads older windows
		// through onPullDownToRefresh, is used.
		pullRefresh.setPullLoadEnabled(false);
		pullRefresh.setScrollLoadEnabled(false);
		pullRefresh.setOnRefreshListener(this);

		// The header's background, hint text and arrow are removed and its progress bar is forced
		// visible, so a pull-down shows only a spinner.
		View view = pullRefresh.getHeaderLoadingLayout();
		RelativeLayout root = (RelativeLayout) view
				.findViewById(R.id.pull_to_refresh_header_content);
		TextView tv = (TextView) view
				.findViewById(R.id.pull_to_refresh_header_hint_textview);
		ImageView iv = (ImageView) view
				.findViewById(R.id.pull_to_refresh_header_arrow);
		ProgressBar pb = (ProgressBar) view
				.findViewById(R.id.pull_to_refresh_header_dialog_pb);
		root.setBackgroundDrawable(null);
		tv.setVisibility(View.GONE);
		iv.setVisibility(View.GONE);
		pb.setVisibility(View.VISIBLE);

		mListView = pullRefresh.getRefreshableView();
		mListView.setDivider(null);
		mListView.setCacheColorHint(android.R.color.transparent);
		mListView.setSelector(android.R.color.transparent);

		mSendContent = (EditText) findViewById(R.id.chat_msg_content_et);
		mSendBt = (Button) findViewById(R.id.chat_send_msg_bt);

		super.findViews();
	}

	@Override
	protected void setListener() {
		final Resources rs = getResources();
		mSendContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only recolours the send button: gray while the trimmed text is empty, the common
				// colour otherwise. The button stays enabled, and onClick checks the text itself.
				int len = mSendContent.getText().toString().trim().length();
				if (len == 0) {
					mSendBt.setTextColor(rs.getColor(R.color.gray));
				} else {
					mSendBt.setTextColor(rs.getColor(R.color.common));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mListView.setOnItemClickListener(this);
		super.setListener();
	}

	@Override
	protected void init() {
			dbHelper=new DBHelper(this);
		// Registered here and unregistered in onDestroy; while this screen exists, NewMsgReceiver
		// handles incoming chats for this conversation and for any other.
		IntentFilter filter = new IntentFilter(ADD_CHAT_MSG_ACTION);
		registerReceiver(receiveChatMsgReceiver, filter);

		Intent i = getIntent();
		chatMsgFromPreView = (Chat) i.getSerializableExtra("chat");
		/** 从通知启动时进来 */
		if (i.getIntExtra("notification", -1) != -1) {
			// Opened from a notification: every stored chat with this conversation's msgReceiverId
			// is marked READED, and listeners of "RefreshChatReceiver" are told to reload.
			try {
				if(chatDao==null)
					chatDao=dbHelper.getDao(Chat.class);
				UpdateBuilder<Chat, Integer> ub = chatDao.updateBuilder();
				Where<Chat, Integer> where = ub.where();
				where.eq("msgReceiverId", chatMsgFromPreView.msgReceiverId);
				ub.updateColumnValue("readStatus", Chat.READED);
				ub.update();

				Intent intent = new Intent("RefreshChatReceiver");
				sendBroadcast(intent);

				// On a worker thread, counts the chats still NOT_READ across every conversation;
				// when none remain it broadcasts ACTION_NEW_WARN_TO_NOTIFY_CHAT with type 1 and
				// readStatus false.
				ThreadManager.getInstance().addTask(new Thread() {
					@Override
					public void run() {
						try {
							if (chatDao == null) {
								chatDao = dbHelper.getDao(Chat.class);
							}
							QueryBuilder<Chat, Integer> qb = chatDao.queryBuilder();// 所有没有看过的
							Where<Chat, Integer> where = qb.where().eq("readStatus", Chat.NOT_READ);
							qb.setWhere(where);
							List<Chat> list = qb.query();
							if (list.size() == 0) {// 只要没有可显示聊天，则点掉tap以外的提示消息
								Intent i = new Intent("ACTION_NEW_WARN_TO_NOTIFY_CHAT");
								i.putExtra("ACTION_IN_APP_PUSH_TYPE", 1);
								i.putExtra("readStatus", false);
								sendBroadcast(i);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}

					}

				});
			} catch (SQLException e) {
				LogManager.e(tag, "\u66f4\u65b0\u51fa\u9519\u4e86\u5417\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
				e.printStackTrace();
			}
		}

		// A single chat is titled with the other person's name and gets the player-info option;
		// group chats use groupName and the group option.
		if (chatMsgFromPreView.chatType == Chat.CHAT_TYPE_SINGLE) {
			TitleManager.showTitle(this, new int[] { TitleManager.OPTION_PLAYER_INFO }, chatMsgFromPreView.msgReceiverName, R.string.title_back, 0);
		} else {
			TitleManager.showTitle(this, new int[] { TitleManager.OPTION_GROUP }, chatMsgFromPreView.groupName, R.string.title_back, 0);
		}

		limitQueryChats();// 分页查询出聊天，展示到界面上
		super.init();
	}

	/**
	 * Builds the conversation query from rows owned by the current user, filtered by msgReceiverId
	 * for single chats or by groupId for team and PK groups. The query runs once without a limit
	 * to fill list, and getdata then shows the first window. Any failure falls back to an empty
	 * adapter so the list view still has one.
	 */
	private void limitQueryChats() {
			try {
				if(chatDao==null)
					chatDao=dbHelper.getDao(Chat.class);
				qb = chatDao.queryBuilder();
				Where<Chat, Integer> where = qb.where();
				where.eq("userId", app.getUserOrBlank().userId).and();// 是我的聊天
				switch (chatMsgFromPreView.chatType) {// 是和谁的聊天
				case Chat.CHAT_TYPE_SINGLE:
					where.eq("msgReceiverId",
							chatMsgFromPreView.msgReceiverId);
					break;
				case Chat.CHAT_TYPE_GROUP_TEAM:
				case Chat.CHAT_TYPE_GROUP_PK:
					where.eq("groupId", chatMsgFromPreView.groupId);
					break;
				}

				qb.setWhere(where);
				list=qb.query();
			
				System.out.println("查询到数据了吗========"+list.toString());
			getdata(qb);
		} catch (Exception e) {
			e.printStackTrace();
				adapter = new ChattingAdpater(ChattingActivity.this,new ArrayList<Chat>());
			mListView.setAdapter(adapter);
			mListView.setSelection(adapter.getCount() - 1);
		}

	}
	/**获取数据
	 * @throws SQLException */
	private void getdata(QueryBuilder<Chat, Integer> qb) throws SQLException {
		// Picks the next window of the conversation and posts it to the handler, which replaces
		// the shown list with it. With fewer than pageCount chats, the whole set is sent on the
		// first call. Otherwise start = list.size() - pageCount * page. For 25 chats, page 1 gives
		// offset 15 limit 10 and page 2 gives offset 5 limit 10 with lastStart 5. Page 3 gives
		// start -5, so the rest is read with offset 0 limit 5 and isOver is set; later pulls send
		// an empty list, which the handler ignores.
		if(list.size()<pageCount&&ishav){
			Message msg = handler.obtainMessage(WHAT_LIMIT_QUERY_CHATS_SUC,qb.query());
			handler.sendMessage(msg);
			ishav=false;
		}else{
			int start=list.size()-pageCount*page;
			if(start<0){
				if(!isOver){
					/**处理剩余集合*/
					qb.offset(0);
					// The final partial window holds exactly the rows before the previous window's
					// offset.
					qb.limit(lastStart);
					Message msg = handler.obtainMessage(WHAT_LIMIT_QUERY_CHATS_SUC,qb.query());
					handler.sendMessage(msg);
					isOver=true;
				}else{
					Message msg = handler.obtainMessage(WHAT_LIMIT_QUERY_CHATS_SUC,new ArrayList<Chat>());
					handler.sendMessage(msg);
				}
							}else{
								// Remembered so the final partial window can stop right before
								// this one.
								lastStart=start;
						qb.offset(start);
						qb.limit(pageCount);
						Message msg = handler.obtainMessage(WHAT_LIMIT_QUERY_CHATS_SUC,qb.query());
						handler.sendMessage(msg);
			}
		}
	}

	/**
	 * State for getChatsByLimit: size is the total count it pages over, and start and end bound
	 * the current window, both 0 before the first window.
	 */
	private int size;
	private int start, end;

	/**
	 * Returns windows of at most 10 items counted back from the end of list; with size 0 or below
	 * 10 the whole list is returned. For size 25 the first call gives items 15 to 24, the second 5
	 * to 14 and the third 0 to 4.
	 */
	public List<Chat> getChatsByLimit(List<Chat> list) {
		if (size != 0) {
			if (size < 10) {
				return list;
			} else {
				if (end == 0 && start == 0) {// 第一次进入聊天界面进行分页
					end = size;
					start = end - 10;
				} else {// 加载下一分页处理
					end = start;
					if (end - 10 < 0) {
						start = 0;
					} else {
						start = end - 10;
					}
				}
				return list.subList(start, end);
			}

		}
		return list;
	}

	/**
	 * Handles the send button and the two title icons. Sending ignores empty text, and the group
	 * icon opens GroupChatPlayerActivity with the "pkGroup" extra this screen was started with and
	 * the conversation's groupId.
	 */
	public void onClick(View v) throws Exception {
		switch (v.getId()) {
		case R.id.chat_send_msg_bt:
			String msg = StringManager.getStringByET(mSendContent);
			if (!TextUtils.isEmpty(msg)) {
				addChatMsg(msg);
			}
			break;
		case R.id.title_group_iv:
			if (chatMsgFromPreView != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("pkGroup", getIntent().getStringExtra("pkGroup"));
				map.put("groupId", chatMsgFromPreView.groupId);
				UIManager.switcher(this, GroupChatPlayerActivity.class, map);
			}
			break;
		case R.id.title_player_info_iv:
			// A Player passed in the "player" extra is shown directly. Otherwise the details are
			// requested with this user's id and the conversation's msgReceiverId, passing the
			// handler whose WHAT_GET_USER_INFO_SUC case shows the player dialog.
			Player player = (Player) getIntent().getSerializableExtra("player");
			if (player != null) {
				UIManager.getPlayerDetaileddialog(ChattingActivity.this,
						player).show();
			} else {// 没接收到，从服务器获取
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("userId", app.getUserOrBlank().userId);
				map.put("friendId", chatMsgFromPreView.msgReceiverId);
				DataService.getPlayerInfo(map, ChattingActivity.this, handler);
			}
			break;
		}
	}

	private void sendMessage(Handler handler, int what) {
		sendMessage(handler, what, null);
	}

	/**
	 * Sends a bare what when obj is null, which the handler treats as a plain redraw for
	 * WHAT_MESSAGE_CHANAGE; otherwise obj travels with the message.
	 */
	private void sendMessage(Handler handler, int what, Object obj) {
		if (obj == null)
			handler.sendEmptyMessage(what);
		else {
			Message msg = handler.obtainMessage(what, obj);
			handler.sendMessage(msg);
		}
	}

	/**
	 * The input is cleared on the UI thread right away. The Chat is then built on a worker thread
	 * from the current user and the conversation, marked SEND_ING and posted for display. After
	 * sending it is set to SEND_FAIL or SEND_SUCCESS with a redraw, and it is saved to the
	 * database whatever the outcome.
	 */
	private void addChatMsg(final String msg) {
		mSendContent.setText("");
		ThreadManager.getInstance().addTask(new Thread() {
			@Override
			public void run() {
				Chat chat = new Chat();

				User user = app.getUserOrBlank();
				chat.userId = app.getUserOrBlank().userId;// 我自己的id。。就是我的所有聊天

				chat.chatType = chatMsgFromPreView.chatType;
				chat.msgContent = msg;
				chat.msgSenderName = user.userName;
				chat.msgSenderHead = user.userHead;
				chat.msgReceiverName = chatMsgFromPreView.msgReceiverName;
				chat.isBelongToWho = Chat.ME;
				chat.msgSendTime = System.currentTimeMillis();
				chat.chatMsgSendStatus = Chat.SEND_ING;
				// Single chats are addressed by msgReceiverId and carry chaterRelationsId and the
				// receiver's head; group chats are addressed by groupId and carry groupHead,
				// userIdInGroup and groupName.
				if (chat.chatType == Chat.CHAT_TYPE_SINGLE) {
					chat.msgReceiverId = chatMsgFromPreView.msgReceiverId;
				} else {
					chat.groupId = chatMsgFromPreView.groupId;
				}
				if (chat.chatType == Chat.CHAT_TYPE_SINGLE)
					chat.chaterRelationsId = chatMsgFromPreView.chaterRelationsId;
				if (chat.chatType != Chat.CHAT_TYPE_SINGLE)
					chat.groupHead = chatMsgFromPreView.groupHead;
				else
					chat.msgReceiverHead = chatMsgFromPreView.msgReceiverHead;

				if (chat.chatType != Chat.CHAT_TYPE_SINGLE) {
					chat.userIdInGroup = chatMsgFromPreView.userIdInGroup;
					chat.groupName = chatMsgFromPreView.groupName;
				}

				// Posted before the send, so the message appears in the list with SEND_ING status
				// while sending is under way.
				sendMessage(handler, WHAT_MESSAGE_CHANAGE, chat);

				/** 先显示在listView上再进行发送 */
				if (!xmppManager.sendChatMessage(chat)) {
					chat.chatMsgSendStatus = Chat.SEND_FAIL;
					sendMessage(handler, WHAT_MESSAGE_CHANAGE);
				} else {
					chat.chatMsgSendStatus = Chat.SEND_SUCCESS;
					sendMessage(handler, WHAT_MESSAGE_CHANAGE);
				}

				// Saved only after the status is final, so the stored row records success or
				// failure.
				saveChatToDb(chat);
				if (chat.chatMsgSendStatus != Chat.SEND_SUCCESS) {
					LogManager.e(tag, "\u6d88\u606f\u6ca1\u6709\u53d1\u9001\u6210\u529f\u90a3\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002"+chat.toString());
				}
			}
		});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		// Moves one window back and fetches it. The extra empty message with what 1111 matches no
		// handler case and only runs the handler's shared dialog and refresh-header steps.
		page++;
		try {
			getdata(qb);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(1111);

	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<BaseListView> refreshView) {

	}

	@Override
	public void onBackPressed() {
		// When the screen was opened with "isOpenMain" set, MainActivity is started before this
		// screen finishes, so back leads there.
		if (getIntent().getBooleanExtra("isOpenMain", false)) {
			UIManager.switcher(this, MainActivity.class);
		}
		super.onBackPressed();
	}

	/** 把消息插入到数据库中 */
	private void saveChatToDb(Chat chat) {
			// Creates the Dao lazily like the other database paths, inserts the row and broadcasts
			// "RefreshChatReceiver" so other screens can reload; SQL errors are only printed.
			try {
				if(chatDao==null)
					chatDao=dbHelper.getDao(Chat.class);
					LogManager.e("xx", "聊天界面中保存在数据中的。。"+chat.toString());
					chatDao.create(chat);
				Intent intent = new Intent("RefreshChatReceiver");
				sendBroadcast(intent);
			} catch (SQLException e) {
				e.printStackTrace();
			}
	}

	/**
	 * onReceive runs on the main thread, so it may touch the adapter directly.
	 */
	class NewMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Chat chat = (Chat) intent.getSerializableExtra("chat");

			// A chat belongs here when its chatType matches and either, for single chats,
			// msgReceiverId is non-zero and equal, or, for groups, the groupId is equal. Matching
			// chats are added to the list, redrawn and stored as READED; others trigger a
			// vibration and are stored as NOT_READ. Both paths save to the database.
			if (chat != null && chatMsgFromPreView != null) {
				if (chat.chatType == chatMsgFromPreView.chatType && (chat.chatType == Chat.CHAT_TYPE_SINGLE
						? chatMsgFromPreView.msgReceiverId != 0 && chatMsgFromPreView.msgReceiverId == chat.msgReceiverId
						: chatMsgFromPreView.groupId == chat.groupId)) {// 单聊比对方，群聊比群组
					adapter.addChatMsg(chat);
					sendMessage(handler, WHAT_MESSAGE_CHANAGE);
					chat.readStatus = Chat.READED;
				} else {// 不是当前会话的消息
					NewMsgListener.vibrator(ChattingActivity.this);
					chat.readStatus = Chat.NOT_READ;
				}

				saveChatToDb(chat);
			} else if (chat != null) {
				NewMsgListener.vibrator(ChattingActivity.this);
				chat.readStatus = Chat.NOT_READ;
				saveChatToDb(chat);
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in init.
		unregisterReceiver(receiveChatMsgReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Chooses whose details to request: the current user for their own messages, otherwise
		// msgReceiverId in single chats or groupUserId in group chats. The handler is passed along
		// as in onClick.
		Chat chat = (Chat) adapter.getItem(position);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", app.getUserOrBlank().userId);
		if (chat.chatType == Chat.CHAT_TYPE_SINGLE) {
			if (chat.isBelongToWho == Chat.ME) {
				map.put("friendId", app.getUserOrBlank().userId);
			} else {
				map.put("friendId", chat.msgReceiverId);
			}
		} else {
			if (chat.isBelongToWho == Chat.ME) {
				map.put("friendId", app.getUserOrBlank().userId);
			} else {
				map.put("friendId", chat.groupUserId);
			}
		}
		DataService.getPlayerInfo(map, ChattingActivity.this, handler);
	}
}
