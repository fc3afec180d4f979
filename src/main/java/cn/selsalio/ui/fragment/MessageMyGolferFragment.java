/*
 * Shows the contacts page of the messages area: a header holding a customer-service entry and a
 * team-group entry, above a list of golfers sorted by pinyin initial and indexed by a letter side
 * bar. Loading goes through DataService.getMyGolfersList, which answers through the handler; the
 * handler fills the header rows and builds a new SortAdapter from the returned golfers. Tapping a
 * row opens ChattingActivity with a Chat and marks that conversation read in the local ORMLite
 * store, then broadcasts so the chat list refreshes; a long press asks the server to delete a
 * golfer, and the handler then removes the golfer's local rows. An ACTION_REFRESH_MYGOLFER
 * broadcast reloads everything; its receiver is registered in init and released in onDestroy. init
 * relies on findViews having already set the list view and side bar.
 */
package cn.selsalio.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.db.DBHelper;
import cn.selsalio.db.GolferDao;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Chat;
import cn.selsalio.entity.Golfer;
import cn.selsalio.entity.Group;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Service;
import cn.selsalio.entity.User;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.ThreadManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.ChattingActivity;
import cn.selsalio.view.BaseListView;
import cn.selsalio.view.index.CharacterParser;
import cn.selsalio.view.index.PinyinComparator;
import cn.selsalio.view.index.SideBar;
import cn.selsalio.view.index.SortAdapter;
import cn.selsalio.view.pullrefresh.PullToRefreshBase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 消息里面的联系人
 */

@SuppressWarnings("unchecked")
@SuppressLint("HandlerLeak")
public class MessageMyGolferFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        SideBar.OnTouchingLetterChangedListener, AdapterView.OnItemLongClickListener, View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<BaseListView> {

    private static final String tag = "MessageMyGolferFragment";
    /**
     * Action that other components broadcast to make this list reload; it is matched by the filter
     * registered in init.
     */
    public static final String ACTION_REFRESH_MYGOLFER = "ACTION_REFRESH_MYGOLFER";
    private SideBar mSideBar;
    private TextView dialog;
    private User user;
    private DBHelper dbHelper;
    private Dao<Chat, Integer> chatDao;
    /**
     * Created once with the fragment, so the same instance that init registers is the one
     * onDestroy unregisters.
     */
    private RefreshMyGolferListReceiver refreshMyGolferReceiver = new RefreshMyGolferListReceiver();
    /**
     * Sync timestamp of the current user, read from preferences under "golfer_timestamp" followed
     * by the userId before each reload.
     */
    private long timeStamp;
    private ArrayList<Group> fightGroupList;
    private ImageView mServerHead;
    private ImageView mTeamHead;
    private ImageView mPkHead;
    private TextView mTeamHeadTV;
    private TextView mPkHeadTV;
    private TextView mServerName;
    private TextView mTeamName;
    private TextView mPKName;
    private TextView mKefu;
    /**
     * Service accounts from the last load that returned any; only element 0 is shown in the header
     * and opened on tap.
     */
    private ArrayList<Service> servicerList;
    /**
     * Team groups from the last load that returned any; as with the service list, only element 0
     * is used.
     */
    private ArrayList<Group> teamGroupList;
    private RelativeLayout mTeamRL;
    private RelativeLayout mPkRL;
    private RelativeLayout mServiceRL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.layout_message_my_golfers, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void findViews() {
        // This fragment is the refresh listener, so pulling down calls onPullDownToRefresh.
        mMyGolferPullRefresh = app.initPullRefresh(R.id.message_my_golfers_pulllv, fa, this);
        mMyGolferListView = app.getListView(mMyGolferPullRefresh);
        mMyGolferListView.setSelector(R.drawable.bg_item_white);
        // Loading on scroll is off, which matches the empty onPullUpToRefresh.
        mMyGolferPullRefresh.setScrollLoadEnabled(false);

        // The side bar and its letter overlay are looked up in the activity, not in this
        // fragment's inflated view.
        mSideBar = (SideBar) fa.findViewById(R.id.sidrbar);
        dialog = (TextView) fa.findViewById(R.id.dialog);
        super.findViews();
    }

    @Override
    public void init() {

        // 注册广播
        IntentFilter filter = new IntentFilter(ACTION_REFRESH_MYGOLFER);
        // Paired with unregisterReceiver in onDestroy.
        fa.registerReceiver(refreshMyGolferReceiver, filter);

        user = app.getUserOrBlank();
        // setData makes the service and team rows visible only once the server returns entries for
        // them.
        View header = View.inflate(fa, R.layout.layout_message_mygolfers_lv_header, null);
        mTeamRL = (RelativeLayout) header.findViewById(R.id.my_player_lv_header_team_root);
        mPkRL = (RelativeLayout) header.findViewById(R.id.my_player_lv_header_pk_root);
        mServerHead = (ImageView) header.findViewById(R.id.my_player_lv_header_kehu_head_iv);
        mTeamHead = (ImageView) header.findViewById(R.id.my_player_lv_header_team_head_iv);
        mPkHead = (ImageView) header.findViewById(R.id.my_player_lv_header_pk_head_iv);
        mTeamHeadTV = (TextView) header.findViewById(R.id.my_player_lv_header_team_tv);
        mPkHeadTV = (TextView) header.findViewById(R.id.my_player_lv_header_pk_tv);
        mServerName = (TextView) header.findViewById(R.id.my_player_lv_header_kehu_name_tv);
        mTeamName = (TextView) header.findViewById(R.id.my_player_lv_header_team_name_tv);
        mPKName = (TextView) header.findViewById(R.id.my_player_lv_header_pk_name_tv);
        mKefu = (TextView) header.findViewById(R.id.my_player_lv_header_kehu_tv);
        mServiceRL = (RelativeLayout) header.findViewById(R.id.my_player_lv_header_kehu_root);

        // Because the header is at list position 0, the click and long-click handlers subtract one
        // from the position to get the adapter index.
        mMyGolferListView.addHeaderView(header);
        // Until the handler installs a SortAdapter, the list shows only the header.
        mMyGolferListView.setAdapter(null);
        mSideBar.setTextView(dialog);
        dbHelper = new DBHelper(fa);
        // Starts the first load on a worker thread; the result reaches the UI through the handler.
        getCacheOrNew();
        super.init();
    }

    @SuppressWarnings("boxing")
    private void getCacheOrNew() {
        ThreadManager.getInstance().addTask(new Thread() {
            @Override
            public void run() {
                try {
                    // Any exception, whether it comes from reading this preference or from
                    // initData, leads to one more initData(0L) call, so a failed preference read
                    // still starts the load.
                    timeStamp = PreferenceManager.getLong(fa,
                            "golfer_timestamp" + app.getUserOrBlank().userId);
                    initData(0L);
                } catch (Exception e) {
                    initData(0L);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void setListener() {
        mMyGolferListView.setOnItemClickListener(this);
        mMyGolferListView.setOnItemLongClickListener(this);
        mSideBar.setOnTouchingLetterChangedListener(this);
        // The pk row also gets this listener, but onClick has no case for it, so its taps reach
        // default and do nothing.
        fa.findViewById(R.id.my_player_lv_header_kehu_root).setOnClickListener(this);
        fa.findViewById(R.id.my_player_lv_header_team_root).setOnClickListener(this);
        fa.findViewById(R.id.my_player_lv_header_pk_root).setOnClickListener(this);
        super.setListener();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // 点击联系人列表中好友的item为跳转到聊天界面
        if (myGolferAdapter != null) {
            // Position 0 is the header, which has no golfer behind it.
            if (position != 0) {
                List<Golfer> list = myGolferAdapter.getList();
                HashMap<String, Object> map = new HashMap<String, Object>();
                // 从position中移除headerView的意思
                Golfer gf = list.get(position - 1);
                Chat chat;
                // A golferId of 0 marks an entry that wraps a PK group rather than a person; it
                // opens a group chat with the "pkGroup" flag and joins the group room.
                if (gf.golferId != 0) {
                    chat = Chat.skipChatting(gf);
                    map.put("chat", chat);
                    UIManager.switcher(fa, ChattingActivity.class, map);
                } else {
                    Group group = gf.group;
                    System.out.println("有数据啊" + group);
                    chat = Group.groupToChat(group);
                    chat.chatType = Chat.CHAT_TYPE_GROUP_PK;
                    map.put("chat", chat);
                    map.put("pkGroup", "pkGroup");
                    UIManager.switcher(fa, ChattingActivity.class, map);
                    joinMultiUserChat(group);
                }
                // The conversation is marked read after ChattingActivity has been started.
                shuaxin(chat);

            }
        }
    }

    /**
     * Sets readStatus to READED on every stored Chat of the conversation, matched by msgReceiverId
     * for single chats and by groupId for any other type, then broadcasts RefreshChatReceiver. A
     * worker then checks whether any unread Chat remains. The update itself runs on the calling
     * thread.
     */
    private void shuaxin(Chat chat) {
        try {
            // The DAO is created lazily and cached in a field that the handler's delete case also
            // uses.
            if (chatDao == null) {
                chatDao = dbHelper.getDao(Chat.class);
            }
            UpdateBuilder<Chat, Integer> ub = chatDao.updateBuilder();

            // Team and PK group chats both take the groupId branch.
            if (Chat.CHAT_TYPE_SINGLE == chat.chatType) {
                ub.where().eq("msgReceiverId", chat.msgReceiverId);
            } else {
                ub.where().eq("groupId", chat.groupId);
            }

            ub.updateColumnValue("readStatus", Chat.READED);
            ub.update();
            // 发送广播通知Fragment刷新数据
            Intent intent = new Intent("RefreshChatReceiver");
            fa.sendBroadcast(intent);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // 通过QueryBuilder创建一个器帮助创建一个SQL搜索
        ThreadManager.getInstance().addTask(new Thread() {
            @Override
            public void run() {
                try {
                    if (chatDao == null) {
                        chatDao = dbHelper.getDao(Chat.class);
                    }
                    QueryBuilder<Chat, Integer> qb = chatDao.queryBuilder();
                    Where<Chat, Integer> where = qb.where().eq("readStatus", Chat.NOT_READ);
                    qb.setWhere(where);
                    List<Chat> list = qb.query();
                    // The broadcast goes out only when no unread Chat is left in any conversation,
                    // and it carries push type 1 and readStatus false.
                    if (list.size() == 0) {
                        Intent i = new Intent("ACTION_NEW_WARN_TO_NOTIFY_CHAT");
                        i.putExtra("ACTION_IN_APP_PUSH_TYPE", 1);
                        i.putExtra("readStatus", false);
                        fa.sendBroadcast(i);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Holds the "exitpkgroup" extra from the latest refresh broadcast.
     */
    private String exitpkgroup;

    @Override
    public void onClick(View v) {

        HashMap<String, Object> map = new HashMap<String, Object>();
        // chat stays null unless a case fills it, so ChattingActivity opens only for a row whose
        // data has loaded.
        Chat chat = null;
        switch (v.getId()) {
            case R.id.my_player_lv_header_kehu_root: {
                if (servicerList != null) {
                    if (servicerList.size() > 0) {
                        chat = new Chat();
                        Service servicer = servicerList.get(0);
                        chat.chatType = Chat.CHAT_TYPE_SINGLE;
                        chat.chaterRelationsId = servicer.golfersRelationsId;
                        chat.msgReceiverId = servicer.serviceId;
                        chat.msgReceiverName = servicer.serviceName;
                        // Flag extra sent to ChattingActivity together with the chat.
                        map.put("servicer", "servicer");
                        LogManager.e(tag, "传递过去的值" + chat.toString());
                        shuaxin(chat);
                    }
                }
                break;
            }
            case R.id.my_player_lv_header_team_root: {
                if (teamGroupList != null) {
                    if (teamGroupList.size() > 0) {
                        Group group = teamGroupList.get(0);
                        chat = Group.groupToChat(group);
                        chat.chatType = Chat.CHAT_TYPE_GROUP_TEAM;
                        // The join is queued on a worker thread, so it may finish after
                        // ChattingActivity has started.
                        joinMultiUserChat(group);
                        shuaxin(chat);
                    }
                }
                break;
            }

            default: {
                break;
            }

        }
        if (chat != null) {
            map.put("chat", chat);
            UIManager.switcher(fa, ChattingActivity.class, map);
        }
    }

    /**
     * Passes the ids of the current user and of the group, as strings, to
     * xmppManager.joinMultiUserChat on a worker thread.
     */
    private void joinMultiUserChat(final Group group) {
        ThreadManager.getInstance().addTask(new Thread() {
            @Override
            public void run() {
                xmppManager.joinMultiUserChat(String.valueOf(user.userId),
                        String.valueOf(group.groupId));
            }
        });
    }

    private Dialog loadDialog;

    /**
     * 右边侧边栏事件监听的实现
     *
     * @see cn.selsalio.view.index.SideBar.OnTouchingLetterChangedListener#onTouchingLetterChanged(java.lang.String)
     */
    @Override
    public void onTouchingLetterChanged(String s) {
        if (myGolferAdapter != null) {

            // A result of -1 means no golfer under that letter, so the list does not move. The
            // header count is added so that, for example, adapter index 4 selects list position 5.
            int position = myGolferAdapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                mMyGolferListView.setSelection(position + mMyGolferListView.getHeaderViewsCount());
            }
        }
    }

    /**
     * Created with the fragment and bound to that thread's looper, so handleMessage runs where the
     * views can be touched.
     */
    private Handler handler = new Handler() {

        @SuppressLint("DefaultLocale")
        @Override
        public void handleMessage(Message msg) {
            // Every message, whatever its code, first toggles the load dialog and ends the
            // pull-refresh animation.
            UIManager.toggleDialog(loadDialog);
            mMyGolferPullRefresh.onPullDownRefreshComplete();

            switch (msg.what) {
                // Codes 1006 and 1010 both carry a result map that setData reads.
                case 1006: {
                    setData(msg);
                    break;
                }
                case 1008: {
                    // Code 1008 carries the deleted Golfer.
                    Golfer gf = (Golfer) msg.obj;
                    if (myGolferAdapter != null) {// 刷新中adapter为null，由刷新后的列表显示
                        myGolferAdapter.getList().remove(gf);
                        myGolferAdapter.notifyDataSetChanged();
                    }
                    try {
                        // Removes the golfer from local storage and deletes every Chat whose
                        // msgReceiverId equals its golferId. The broadcast then lets the chat list
                        // drop that conversation.
                        GolferDao.delete(gf);
                        if (chatDao == null) {
                            chatDao = dbHelper.getDao(Chat.class);
                        }
                        DeleteBuilder<Chat, Integer> chatDb = chatDao.deleteBuilder();
                        chatDb.where().eq("msgReceiverId", gf.golferId);
                        chatDb.delete();
                        Intent intent = new Intent("RefreshChatReceiver");
                        fa.sendBroadcast(intent);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 1010: {
                    setData(msg);
                    break;
                }
                // For a load failure, msg.obj is shown directly as a toast.
                case MHandler.LOAD_FAIL: {
                    ToastManager.show(fa, msg.obj);
                    break;
                }

                default: {
                    break;
                }

            }
        }

        // Reads the keys "servicer", "teamGroup" and "golfers" from the result map. Each part is
        // updated only when its list is present and non-empty; a missing or empty list leaves that
        // part as it was.
        @SuppressWarnings("boxing")
        private void setData(Message msg) {

            HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;

            // Keeping the list in a field is what lets onClick open a chat with this account
            // later.
            ArrayList<Service> listService = (ArrayList<Service>) map.get("servicer");
            if (listService != null) {
                if (listService.size() > 0) {
                    servicerList = listService;
                    mKefu.setVisibility(View.VISIBLE);
                    mServiceRL.setVisibility(View.VISIBLE);
                    Service servicer = servicerList.get(0);
                    ImageManager.getInstance().displayImage(servicer.serviceHead, mServerHead,
                            ImageManager.getUserHeadOptions());
                    mServerName.setText(servicer.serviceName);
                }
            }

            ArrayList<Group> listGroup = (ArrayList<Group>) map.get("teamGroup");
            if (listGroup != null) {
                if (listGroup.size() > 0) {
                    teamGroupList = listGroup;
                    Group group = teamGroupList.get(0);
                    mTeamHeadTV.setVisibility(View.VISIBLE);
                    mTeamRL.setVisibility(View.VISIBLE);
                    ImageManager.getInstance().displayImage(group.groupHead, mTeamHead,
                            ImageManager.getTeamHeadOptions());
                    mTeamName.setText(group.groupName);
                }
            }

            ArrayList<Golfer> golfersList = (ArrayList<Golfer>) map.get("golfers");
            if (golfersList != null) {
                if (golfersList.size() > 0) {
                    ArrayList<Golfer> list = new ArrayList<Golfer>();
                    Golfer sortModel;
                    CharacterParser characterParser = CharacterParser.getInstance();
                    PinyinComparator pinyinComparator = new PinyinComparator();
                    int len = golfersList.size();
                    String pinyin;
                    String sortString;
                    for (int i = 0; i < len; i++) {

                        sortModel = golfersList.get(i);
                        pinyin = characterParser.getSelling(sortModel.goferName);
                        // Takes the first letter of the name's pinyin in upper case; for example,
                        // a pinyin starting with "zhang" gives "Z".
                        sortString = pinyin.substring(0, 1).toUpperCase();
                        // 正则表达式，判断首字母是否是英文字母
                        if (sortString.matches("[A-Z]")) {
                            sortModel.sortLetters = sortString.toUpperCase();
                        } else if ("*".equals(sortString)) {
                            sortModel.sortLetters = "*";
                        } else {
                            sortModel.sortLetters = "#";
                        }
                        list.add(sortModel);
                    }
                    // 给适配器集合赋值
                    myGolferAdapter = new SortAdapter(fa);
                    // 将装有联系人的集合根据拼音的首字母排序
                    Collections.sort(list, pinyinComparator);
                    myGolferAdapter.setList(list);
                    // 给适配器赋值
                    mMyGolferListView.setAdapter(myGolferAdapter);
                    return;
                }
            }

        }

    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // 位置0是headerView，没有对应的联系人
        if (position != 0 && myGolferAdapter != null) {
            // The same header offset as in onItemClick: list position 3 is adapter index 2.
            final Golfer gf = (Golfer) myGolferAdapter.getItem(position - 1);
            // Only real golfers, with a nonzero id, can be deleted. PK group entries show no
            // dialog but still consume the long press.
            if (0 != gf.golferId) {
                UIManager.getDelDialog(fa, new View.OnClickListener() {
                    @SuppressWarnings("boxing")
                    @Override
                    public void onClick(View v) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // 放入要删除的联系人
                        map.put("Golfer", gf);
                        // 向map中放入userId
                        map.put("userId", user.userId);
                        // 向map中放入golfersId
                        map.put("golfersId", gf.golferRelationsId);
                        // The server's answer comes back through handler.
                        DataService.deleteGolfers(map, fa, handler);
                    }
                }).show();
            }
        }
        // 若果返回为true，按照Android的消息响应机制，此长按事件的消息被拦截，不会再响应单击事件；
        // 反之会同时响应长按事件和单击事件。
        return true;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<BaseListView> refreshView) {

        // Same reload path as the refresh broadcast.
        timeStamp = PreferenceManager.getLong(fa, "golfer_timestamp" + app.getUserOrBlank().userId);
        initData(0L);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<BaseListView> refreshView) {

    }

    /**
     * Every caller passes 0L, which drops the adapter reference so a full list is expected. The
     * request reuses the shared myGolferMap, overwriting its "timestamp" and "userId" keys on each
     * call, and the results arrive in the handler.
     */
    private void initData(long timestamp) {

        if (0L == timestamp) {
            // While this is null, clicks, long presses and side-bar touches do nothing until
            // setData installs a new adapter.
            myGolferAdapter = null;
        }
        myGolferMap.put("timestamp", timestamp);
        myGolferMap.put("userId", user.userId);
        DataService.getMyGolfersList(myGolferMap, fa, handler);
    }

    /**
     * Triggered by ACTION_REFRESH_MYGOLFER; it runs a full reload like a pull down.
     */
    class RefreshMyGolferListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            timeStamp = PreferenceManager.getLong(fa,
                    "golfer_timestamp" + app.getUserOrBlank().userId);
            initData(0L);
            // The extra is read after the reload has been queued and is only stored here.
            exitpkgroup = intent.getStringExtra("exitpkgroup");
        }
    }

    @Override
    public void onDestroy() {

        // Releases the receiver registered in init, so the activity stops delivering refresh
        // broadcasts to this fragment.
        fa.unregisterReceiver(refreshMyGolferReceiver);
        super.onDestroy();
    }
}
