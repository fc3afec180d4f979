/*
 * Searches players by the text in the input box and pages through the results in a pull-to-refresh
 * list. A search from the keyboard's search action or the confirm button resets page to 1 and
 * drops the adapter. search() then sends the user id, page and encoded key to
 * DataService.searchGolfer, with handler as the callback. The result arrives as message 1004,
 * where the empty warning is set, the adapter is built or updated, and page moves on when rows
 * came back. Pulling up asks for the next page through search(), and tapping a row opens a chat
 * with that player.
 */
package cn.selsalio.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selsalio.R;
import cn.selsalio.adapter.SearchGolferAdapter;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.Chat;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Player;
import cn.selsalio.manager.StringManager;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.view.BaseListView;
import cn.selsalio.view.pullrefresh.PullToRefreshBase;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SearchGolferResultActivity 搜索球友的结果页面
 */
public class SearchGolferResultActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<BaseListView> {

	private EditText mSearchKeyEt;
	private ListView mListView;
	private TextView mWarnTv;
	private ImageView mClearIv;
	PullToRefreshListView pul;
	private SearchGolferAdapter adapter;
	/**
	 * Both refresh indicators are stopped before the switch, so every message ends a pending pull,
	 * including codes that no case matches. The adapter is given this same handler, so messages it
	 * posts also arrive here.
	 */
	private Handler handler = new MHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			pul.onPullDownRefreshComplete();
			pul.onPullUpRefreshComplete();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1004:
				ArrayList<Player> list = (ArrayList<Player>) msg.obj;
				// The warning shows only when the first page is empty. An empty later page just
				// hides it.
				if (list.size() == 0 && page == 1) {
					mWarnTv.setVisibility(View.VISIBLE);
					mWarnTv.setText("暂无你搜索的球友");
				} else mWarnTv.setVisibility(View.GONE);

				// A new search sets adapter to null, so a fresh adapter is built
				// only for a new first-page search.
				if (adapter == null && page == 1) {
					adapter = new SearchGolferAdapter(SearchGolferResultActivity.this);
					adapter.setHandler(handler);
					adapter.setList(list);
					mListView.setAdapter(adapter);
				} else {
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
				// page advances only on a non-empty result, so a pull-up after an empty page asks
				// for the same page again. For example, page 1 returning rows makes page 2; if
				// page 2 returns none, page stays 2.
				if (list.size() > 0) page++;
				break;
			// 1008 only shows a toast saying the friend request was sent and touches neither the
			// list nor page.
			case 1008:
				ToastManager.show(SearchGolferResultActivity.this, "添加好友请求已发出,请等待确认");
				break;

			default:
				break;
			}
		}
	};

	/**
	 * This is the 1-based page sent to the server. A new search, from the keyboard or the button,
	 * resets it to 1.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_search_team_result);
		// 父类方法放在contentView之后
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findViews() {
		mSearchKeyEt = (EditText) findViewById(R.id.search_input_et);
		pul = app.initPullRefresh(R.id.search_result_prlv, this, this);
		// The pull-down header is hidden; a pull-down only posts a message that ends the refresh
		// without a new request.
		pul.getHeaderLoadingLayout().setVisibility(View.GONE);
		mListView = app.getListView(pul);
		mWarnTv = (TextView) findViewById(R.id.search_warn_tv);
		mClearIv = (ImageView) findViewById(R.id.search_input_clear);
	}

	@Override
	protected void init() {
		// Before any search, the warning view serves as a hint; handleMessage later hides it or
		// replaces its text.
		mWarnTv.setText("按用户昵称和手机号码搜索");
		super.init();
	}

	@Override
	protected void setListener() {
		mListView.setOnItemClickListener(this);
		mSearchKeyEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action starts a search. Returning false leaves the action
				// unconsumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 新的搜索从第一页开始
					page = 1;
					adapter = null;
					search();
				}
				return false;
			}
		});
		mSearchKeyEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon is visible only while the box holds text.
				if (s.length() > 0) {
					mClearIv.setVisibility(View.VISIBLE);
				} else {
					mClearIv.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		super.setListener();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Resets page and adapter exactly as the keyboard's search action does, so both entry
		// points start from page 1.
		case R.id.search_input_sure:
			page = 1;
			adapter = null;
			search();
			break;
		case R.id.search_input_clear:
			// Clearing the text does not clear the result list; it only hides the clear icon
			// through the text watcher.
			mSearchKeyEt.setText("");
			break;
		case R.id.search_cancle_bt:
			finish();
			break;
		}
	}

	/**
	 * 按输入内容搜索球友
	 */
	private void search() {
		String key = StringManager.getStringByET(mSearchKeyEt);
		// An empty key still posts a message that no case handles, so a pending pull-up indicator
		// is stopped instead of waiting for a reply that never comes.
		if (TextUtils.isEmpty(key)) {
			ToastManager.show(this, "你还没有输入");
			handler.sendEmptyMessage(111111111);
		} else {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", app.getUserOrBlank().userId);
			map.put("page", page);
			try {
				// If encoding throws, the name entry is left out of the map and the request is
				// still sent.
				map.put("name", URLEncoder.encode(key, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			DataService.searchGolfer(map, this, handler);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Player p = (Player) parent.getItemAtPosition(position);// 新的搜索把adapter置空，旧的行仍在列表上
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("chat", Chat.skipChatting(p));
		map.put("player", p);
		UIManager.switcher(this, ChattingActivity.class, map);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		// Pull-down does not reload; the message only stops the indicator through handleMessage.
		handler.sendEmptyMessage(100000);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		// Pull-up sends the current page, which handleMessage has already moved past the last
		// non-empty page.
		search();
	}

}
