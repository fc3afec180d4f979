/*
 * Gives the app's fragments a fixed setup order and a set of shared fields. Once the activity
 * exists it caches the activity, the App and its XMPPManager, and inflates an empty view for the
 * team list. It then calls findViews, init and setListener, which subclasses override. The list
 * fields hold state for the nearby team list and the golfer list, and they stay empty until a
 * subclass fills them.
 */
package cn.selsalio.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.adapter.TeamListAdapter;
import cn.selsalio.entity.Team;
import cn.selsalio.manager.XMPPManager;
import cn.selsalio.view.index.SortAdapter;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the app's fragments. In onActivityCreated it sets fa, app and xmppManager, then runs
 * findViews(), init() and setListener() in that order.
 */
public class BaseFragment extends Fragment {

	protected FragmentActivity fa;

	protected App app;

	protected XMPPManager xmppManager;

	/** Nearby team list (SeekTeamFragment). */
	protected PullToRefreshListView mTeamPullRefresh;
	protected ListView mTeamListView;
	/** Request parameters of the nearby team list; page counts from 1. */
	protected HashMap<String, Object> teamMap = new HashMap<String, Object>();
	protected int teamPage = 1;
	protected TeamListAdapter teamAdapter;
	protected ArrayList<Team> listTeams;
	/** Empty view of the nearby team list, made in onActivityCreated. */
	protected View nearByLvEmptyView;

	/** My golfers list (MessageMyGolferFragment). */
	protected PullToRefreshListView mMyGolferPullRefresh;
	protected ListView mMyGolferListView;
	protected SortAdapter myGolferAdapter;
	protected HashMap<String, Object> myGolferMap = new HashMap<String, Object>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// onActivityCreated runs after onCreateView, so both getView() and getActivity() are set
		// by the time the three hooks run.
		super.onActivityCreated(savedInstanceState);
		fa = getActivity();
		app = (App) fa.getApplication();
		xmppManager = app.getXmppManager();
		// Inflated for every subclass, including those without a team list.
		nearByLvEmptyView = View.inflate(fa, R.layout.layout_lv_empty_view, null);
		findViews();
		init();
		setListener();
	}

	/** Looks up the views. */
	protected void findViews() {
	}

	/** Fills the fragment. */
	protected void init() {
	}

	/** Sets the view listeners. */
	protected void setListener() {
	}
}
