/*
 * Searches teams by the text in the input box, along with the stored longitude and latitude, and
 * pages through the results in a pull-to-refresh list. A new search from the keyboard or the
 * confirm button resets page to 1 and drops the adapter before search() calls
 * DataService.searchTeam with handler as the callback. The result list arrives as message 1004,
 * where the empty warning is set, the adapter is built or refilled, and page moves on when teams
 * came back. Pulling up fetches the next page, and tapping a team opens its detail screen.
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
import cn.selsalio.adapter.TeamListAdapter;
import cn.selsalio.engine.DataService;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Team;
import cn.selsalio.manager.PreferenceManager;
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
 * SearchTeamResultActivity 搜索球队
 */
public class SearchTeamResultActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<BaseListView> {

	private EditText mSearchKeyEt;
	private ListView mListView;
	private TextView mSearchWarnTv;
	private PullToRefreshListView pul;
	private ImageView mClearIv;
	private TeamListAdapter adapter;
	/**
	 * Both refresh indicators are stopped before the switch, so any message, including codes no
	 * case matches, ends a pending pull.
	 */
	private Handler handler = new MHandler(this) {
		@Override
		public void handleMessage(Message msg) {
			pul.onPullDownRefreshComplete();
			pul.onPullUpRefreshComplete();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1004:
				ArrayList<Team> teams = (ArrayList<Team>) msg.obj;
				// The warning shows only when the first page is empty; an empty later page just
				// hides it.
				if (teams.size() == 0 && page == 1) {
					mSearchWarnTv.setVisibility(View.VISIBLE);
					mSearchWarnTv.setText("暂无你搜索的球队");
				} else mSearchWarnTv.setVisibility(View.GONE);
				// A new first-page search always gets a fresh adapter, even when the page is
				// empty. Later pages refill the existing adapter only when they carry teams, so an
				// empty later page leaves the adapter untouched.
				if (adapter == null && page == 1) {
					adapter = new TeamListAdapter(SearchTeamResultActivity.this);
					adapter.setList(teams);
					mListView.setAdapter(adapter);
				} else if (teams.size() > 0) {
					adapter.setList(teams);
					adapter.notifyDataSetChanged();
				}
				// page advances only on a non-empty result, so after an empty page a pull-up asks
				// for the same page again. For example, page 2 returning nothing keeps page at 2.
				if (teams.size() > 0) page++;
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
		mListView = app.getCardListView(pul, this);
		mSearchWarnTv = (TextView) findViewById(R.id.search_warn_tv);
		mClearIv = (ImageView) findViewById(R.id.search_input_clear);
		super.findViews();
	}

	@Override
	protected void init() {
		// Before any search, the warning view serves as a hint; handleMessage later hides it or
		// replaces its text.
		mSearchWarnTv.setText("按球队信息查找球队");
		super.init();
	}

	@Override
	protected void setListener() {

		mListView.setOnItemClickListener(this);
		mSearchKeyEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action starts a search; returning false leaves the action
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
		// Resets page and adapter exactly as the keyboard's search action does.
		case R.id.search_input_sure:
			page = 1;
			adapter = null;
			search();
			break;
		case R.id.search_input_clear:
			// Clearing the text leaves the result list as it is; only the clear icon is hidden
			// through the text watcher.
			mSearchKeyEt.setText("");
			break;
		case R.id.search_cancle_bt:
			finish();
			break;
		}
	}

	/**
	 * 按输入内容搜索球队,相关界面选择球队
	 */
	private void search() {
		String key = StringManager.getStringByET(mSearchKeyEt);
		// An empty key posts a message that no case handles, so a pending pull-up indicator is
		// stopped.
		if (TextUtils.isEmpty(key)) {
			ToastManager.show(this, "你还没有输入");
			handler.sendEmptyMessage(111111111);
		} else {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", app.getUserOrBlank().userId);
			map.put("page", page);
			try {
				// If encoding throws, the name entry is left out and the request is still sent.
				map.put("name", URLEncoder.encode(key, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Longitude and latitude come from saved preferences as strings and are sent with
			// every page of the search.
			map.put("lng", PreferenceManager.getString(this, "longitude"));
			map.put("lat", PreferenceManager.getString(this, "latitude"));
			DataService.searchTeam(map, this, handler);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Team team = (Team) parent.getItemAtPosition(position);// 新的搜索把adapter置空，旧的行仍在列表上
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("team", team);
		UIManager.switcher(this, TeamDetailedActivity.class, map);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		// Pull-down does not reload; the message only stops the indicator.
		handler.sendEmptyMessage(100000);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<BaseListView> refreshView) {
		// Pull-up sends the current page, which handleMessage has already advanced past the last
		// non-empty page.
		search();
	}
}
