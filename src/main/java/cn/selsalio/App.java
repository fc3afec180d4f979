/*
 * Keeps the state the screens share and starts the background services. onCreate runs once per
 * process and works in order: it registers the lifecycle Tracker, loads the address lists, opens
 * the local store for the DAOs, queues the chat connection on a single background thread, asks for
 * the location, and logs a remembered user back in. The current user lives both in a field and in
 * preferences, as a Base64 string of the Java-serialized User, so getCurrentUser, setUser and
 * readUser must stay in step. The Tracker keeps the started count and the last resumed activity
 * for isForeground and getCurrentActivity, and drops destroyed activities from the two lists that
 * exit and finishTempActivitys finish.
 */
package cn.selsalio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.selsalio.db.DBHelper;
import cn.selsalio.db.GolferDao;
import cn.selsalio.db.GroupDao;
import cn.selsalio.db.ServiceDao;
import cn.selsalio.db.TeamDao;
import cn.selsalio.db.WarDao;
import cn.selsalio.entity.City;
import cn.selsalio.entity.County;
import cn.selsalio.entity.Province;
import cn.selsalio.entity.User;
import cn.selsalio.manager.BaiduManager;
import cn.selsalio.manager.ImageManager;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.XMPPManager;
import cn.selsalio.ui.activity.MainActivity;
import cn.selsalio.view.BaseListView;
import cn.selsalio.view.pullrefresh.PullToRefreshBase;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The application: current user, address lists, open activities, and the start of the DAOs,
 * the chat connection and the location request.
 */
public class App extends Application {

	private static final String tag = "App";

	/** Preference keys of the persisted user and splash target. */
	private static final String KEY_USER = "app_user";
	private static final String KEY_SPLASH_TO = "app_splash_to";

	/**
	 * Filled from the assets in onCreate, which replaces these empty lists.
	 */
	public ArrayList<Province> provinceList = new ArrayList<Province>();
	public ArrayList<City> cityList = new ArrayList<City>();
	public ArrayList<County> countyList = new ArrayList<County>();

	/** Main-screen activities, finished by exit(). */
	public List<Activity> activitys = new ArrayList<Activity>();
	/** Activities of a multi-step flow, finished together by finishTempActivitys(). */
	public List<Activity> teamActivitys = new ArrayList<Activity>();

	public MainActivity main;

	/** When true, BaiduManager uploads each location fix for the current user. */
	public boolean isUpload;

	/** Sent once the main screen is resumed (UIManager: a tab switch asked while it was away). */
	public Intent onMainResumed;

	/**
	 * Cache of the persisted user. Null means either not read yet or logged out, so getCurrentUser
	 * reads preferences again on every call while it stays null.
	 */
	private User user;
	/**
	 * Kept only in memory, so it is 0 again after the process restarts.
	 */
	private int defaultSelMessage = 0;

	/** Chat work runs here in order: the connection first, then every login. */
	private final ExecutorService xmppExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xmpp");
			// A daemon thread does not keep the process from ending.
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Set in onCreate before any chat task is queued; getXmppManager fetches it again if it is
	 * still null.
	 */
	private XMPPManager xmppManager;

	/** Activities started and not yet stopped, and the last resumed one. */
	private int startedCount;
	/**
	 * Cleared only when that same activity is destroyed.
	 */
	private Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered first, so every activity is counted, including the first one.
		registerActivityLifecycleCallbacks(new Tracker());
		ImageManager.init(this);
		// Address lists from the assets.
		provinceList = Province.initProvince(this);
		cityList = City.initCities(this);
		countyList = County.initCounties(this);
		// Local store.
		try {
			DBHelper helper = new DBHelper(this);
			GolferDao.init(helper);
			GroupDao.init(helper);
			ServiceDao.init(helper);
			TeamDao.init(helper);
			WarDao.init(helper);
		} catch (Exception e) {
			// Startup goes on after a failed store. The DAOs after the failing one are then not
			// initialised.
			LogManager.e(tag, "DAO init failed: " + e);
		}
		// Chat connection, off the main thread.
		xmppManager = XMPPManager.getInstance();
		final Context context = this;
		// This task is queued before any login. On this single thread the connection's init
		// therefore always runs before a login task.
		xmppExecutor.execute(new Runnable() {
			public void run() {
				try {
					xmppManager.init(context);
				} catch (Throwable e) {
					// Throwable is caught, so even an Error here is only logged.
					LogManager.e(tag, "XMPP init failed: " + e);
				}
			}
		});
		// Location request.
		try {
			BaiduManager.initLocation(this);
		} catch (Throwable e) {
			LogManager.e(tag, "location init failed: " + e);
		}
		// A persisted user goes back online.
		if (getCurrentUser() != null) {
			// Runs after the init task was queued, so its chat login waits for the connection.
			login();
		}
	}

	/**
	 * The current user, or null when logged out. (Named so because Context.getUser(), a hidden
	 * API present in the android-all jar, takes the name getUser.)
	 */
	public User getCurrentUser() {
		// The persisted user is read lazily and then cached for later calls.
		if (user == null) {
			user = readUser();
		}
		return user;
	}

	/** The current user, or a blank User when logged out; never null. */
	public User getUserOrBlank() {
		User u = getCurrentUser();
		// The blank User is a new object on every call and is not stored unless it is passed to
		// setUser.
		return u != null ? u : new User();
	}

	/** Sets and persists the current user; null logs out. */
	public void setUser(User user) {
		this.user = user;
		if (user == null) {
			// An empty string is what readUser treats as no user.
			PreferenceManager.setString(this, KEY_USER, "");
			return;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(user);
			// Closing flushes the object stream into bos before its bytes are read.
			oos.close();
			PreferenceManager.setString(this, KEY_USER,
					Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
		} catch (Exception e) {
			// On failure the field already holds the new user, while preferences keep the previous
			// value.
			LogManager.e(tag, "user not saved: " + e);
		}
	}

	private User readUser() {
		String s = PreferenceManager.getString(this, KEY_USER);
		if (s == null || s.length() == 0) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
					Base64.decode(s, Base64.NO_WRAP)));
			Object o = ois.readObject();
			ois.close();
			// A stored object of another type counts as logged out, and so does any read error
			// below.
			return o instanceof User ? (User) o : null;
		} catch (Exception e) {
			LogManager.e(tag, "user not read: " + e);
			return null;
		}
	}

	public XMPPManager getXmppManager() {
		if (xmppManager == null) {
			xmppManager = XMPPManager.getInstance();
		}
		return xmppManager;
	}

	/**
	 * Logs the current user into chat (account userId/userId) on the chat thread; XMPPManager
	 * then joins the user's group rooms. The location is asked again, to be uploaded for the
	 * user once the main screen allows it (isUpload).
	 */
	public void login() {
		final User u = getCurrentUser();
		// A userId of 0 counts as logged out: there is no location request and no chat login.
		if (u == null || u.userId == 0) {
			return;
		}
		// The location is asked on the caller's thread, before the login is queued.
		BaiduManager.initLocation(this);
		xmppExecutor.execute(new Runnable() {
			public void run() {
				try {
					getXmppManager().login(u);
				} catch (Throwable e) {
					LogManager.e(tag, "XMPP login failed: " + e);
				}
			}
		});
	}

	/** The screen SplashActivity opens, or null before the first run set one. */
	public Class<?> getSplashTo() {
		String name = PreferenceManager.getString(this, KEY_SPLASH_TO);
		if (name == null || name.length() == 0) {
			return null;
		}
		try {
			// A saved name whose class no longer resolves gives null, as if none was set.
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public void setSplashTo(Class<?> cls) {
		// Null stores an empty string, which getSplashTo reads back as null.
		PreferenceManager.setString(this, KEY_SPLASH_TO, cls == null ? "" : cls.getName());
	}

	/** Finishes the activities of the current multi-step flow. */
	public void finishTempActivitys() {
		// A copy is walked so that removals from the list cannot break the loop. Activities
		// already finishing are skipped.
		for (Activity a : new ArrayList<Activity>(teamActivitys)) {
			if (a != null && !a.isFinishing()) {
				a.finish();
			}
		}
		teamActivitys.clear();
	}

	/** Leaves the app: finishes every activity it holds. */
	public void exit() {
		// The flow's activities are finished first, then the main-screen ones.
		finishTempActivitys();
		for (Activity a : new ArrayList<Activity>(activitys)) {
			if (a != null && !a.isFinishing()) {
				a.finish();
			}
		}
		activitys.clear();
		main = null;
	}

	/** Index of the message tab's sub-list shown by default (0 notices, 1 chats, 2 golfers). */
	public int getDefaultSelMessage() {
		return defaultSelMessage;
	}

	public void setDefaultSelMessage(int index) {
		this.defaultSelMessage = index;
	}

	/** Finds the pull-to-refresh list by id, enables pull and scroll loading, sets the listener. */
	public PullToRefreshListView initPullRefresh(int id, Activity activity,
			PullToRefreshBase.OnRefreshListener<BaseListView> listener) {
		// The cast requires id to name a PullToRefreshListView in the activity's layout.
		PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(id);
		pull.setPullLoadEnabled(true);
		pull.setScrollLoadEnabled(true);
		pull.setOnRefreshListener(listener);
		return pull;
	}

	/** The refreshable list, plain: no divider colour change, no fading edge. */
	public ListView getListView(PullToRefreshListView pull) {
		ListView lv = pull.getRefreshableView();
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setVerticalFadingEdgeEnabled(false);
		lv.setFadingEdgeLength(0);
		// A transparent selector hides the pressed-row highlight.
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		return lv;
	}

	/** The refreshable list as cards: transparent gaps between rows and padded sides. */
	public ListView getCardListView(PullToRefreshListView pull, Context ctx) {
		ListView lv = getListView(pull);
		// 10dp in pixels, rounded: density 2.75 gives 27.5 + 0.5, so 28.
		int gap = (int) (10 * ctx.getResources().getDisplayMetrics().density + 0.5f);
		lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
		lv.setDividerHeight(gap);
		lv.setPadding(gap, gap, gap, gap);
		// Rows scroll through the padding instead of being clipped at it, and the scrollbars draw
		// over it.
		lv.setClipToPadding(false);
		lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		return lv;
	}

	/** Shows view, with the text stringRes, in place of lv while lv has no rows. */
	public void setEmptyView(ListView lv, View view, int stringRes) {
		if (lv == null || view == null) {
			return;
		}
		TextView tv = null;
		// The text goes to view itself when it is a TextView, otherwise to its child
		// empty_view_nearby_tv if there is one. A stringRes of 0 keeps the present text.
		if (view instanceof TextView) {
			tv = (TextView) view;
		} else {
			View v = view.findViewById(R.id.empty_view_nearby_tv);
			if (v instanceof TextView) {
				tv = (TextView) v;
			}
		}
		if (tv != null && stringRes != 0) {
			tv.setText(stringRes);
		}
		ViewGroup parent = (ViewGroup) lv.getParent();
		// view is moved into lv's parent and fills it, so the list can show and hide it. When lv
		// has no parent, view is only registered.
		if (view.getParent() != parent) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			if (parent != null) {
				parent.addView(view, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		lv.setEmptyView(view);
	}

	/** True while one of the app's activities is started (the app is in front). */
	public boolean isForeground() {
		return startedCount > 0;
	}

	/** The last resumed activity while the app is in front, else null. */
	public Activity getCurrentActivity() {
		return startedCount > 0 ? currentActivity : null;
	}

	private class Tracker implements ActivityLifecycleCallbacks {
		public void onActivityCreated(Activity a, Bundle b) {
		}

		public void onActivityStarted(Activity a) {
			startedCount++;
		}

		public void onActivityResumed(Activity a) {
			currentActivity = a;
			// A pending broadcast goes out once, on the first MainActivity resume, and is then
			// dropped.
			if (a instanceof MainActivity && onMainResumed != null) {
				a.sendBroadcast(onMainResumed);
				onMainResumed = null;
			}
		}

		public void onActivityPaused(Activity a) {
		}

		public void onActivityStopped(Activity a) {
			// Floored at 0, so a stop without a counted start cannot make the count negative.
			if (startedCount > 0) {
				startedCount--;
			}
		}

		public void onActivitySaveInstanceState(Activity a, Bundle b) {
		}

		public void onActivityDestroyed(Activity a) {
			if (currentActivity == a) {
				currentActivity = null;
			}
			// Destroyed activities leave both lists, so exit and finishTempActivitys never hold
			// them.
			activitys.remove(a);
			teamActivitys.remove(a);
		}
	}
}
