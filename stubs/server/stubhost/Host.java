// Stand-in for the Android device that hosts the app: runs its activities under Robolectric, for tests and the start command.
package stubhost;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import cn.selsalio.view.index.SideBar;
import cn.selsalio.view.pullrefresh.PullToRefreshBase;
import cn.selsalio.view.pullrefresh.PullToRefreshListView;

/**
 * Keeps the back stack that the system would keep: activities the app starts are created and
 * shown, finished ones are destroyed and the one below comes back. Time runs on the main looper
 * while background work (network, chat) runs on real threads.
 */
public class Host {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	/** The device's contacts. */
	public final Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

	/** What the device shows beside the screens: other apps' intents, posted notifications. */
	private final List<String> news = new ArrayList<String>();
	private final Set<Object> seenNotifications = new HashSet<Object>();
	private StatusBarNotification latestNotification;

	/** The last intent for another app, and the screen that sent it: a picture request waits here. */
	private Intent otherApp;
	private Activity otherAppFor;

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from its launcher screen. */
	public Activity launch(Class<? extends Activity> launcher) {
		start(new Intent(app(), launcher));
		return settle(1000);
	}

	private void start(Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (Activity a : activities()) {
				a.finish();
			}
		} else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
					for (int j = stack.size() - 1; j > i; j--) {
						stack.get(j).get().finish();
					}
					stack.get(i).newIntent(intent);
					return;
				}
			}
		}
		if (!stack.isEmpty()) {
			top().pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(toClass(intent), intent);
		stack.add(c);
		c.setup();
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> toClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/** The open screens, bottom first. */
	public List<Activity> activities() {
		List<Activity> list = new ArrayList<Activity>();
		for (ActivityController<? extends Activity> c : stack) {
			list.add(c.get());
		}
		return list;
	}

	/** The screen on top, or null once the app has closed them all. */
	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	/**
	 * Lets the app run for the given time: main-looper tasks, delayed messages, started and
	 * finished activities.
	 */
	public Activity settle(long millis) {
		ShadowApplication sa = Shadows.shadowOf(app());
		long end = System.currentTimeMillis() + millis;
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next;
			while ((next = sa.getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
					start(next);
				} else {
					otherApp = next;
					otherAppFor = current();
					news.add("intent for another app: " + next.getAction() + (next.getPackage() == null ? "" : " to " + next.getPackage())
							+ (next.getData() == null ? "" : " " + next.getData())
							+ (next.getExtras() == null || next.getExtras().isEmpty() ? "" : " " + next.getExtras()));
				}
			}
			int topIndex = stack.size() - 1;
			boolean topGone = false;
			for (int i = topIndex; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					ActivityController<? extends Activity> c = stack.remove(i);
					if (i == topIndex) {
						c.pause().stop();
						topGone = true;
						if (i > 0) {
							result(stack.get(i - 1).get(), c.get());
						}
					}
					c.destroy();
				}
			}
			if (topGone && !stack.isEmpty()) {
				top().restart().resume();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		} while (System.currentTimeMillis() < end);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			if (seenNotifications.add(n.getNotification())) {
				latestNotification = n;
				news.add("notification: " + n.getNotification().extras.getCharSequence("android.title") + " - "
						+ n.getNotification().extras.getCharSequence("android.text"));
			}
		}
		return current();
	}

	/** Hands a finished screen's result to the one below, as the system does when it was started for one. */
	private static void result(Activity below, Activity done) {
		try {
			Object si = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
			Method m = ShadowInstrumentation.class.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
			m.setAccessible(true);
			Object t = m.invoke(si, done.getIntent());
			Field f = t.getClass().getDeclaredField("requestCode");
			f.setAccessible(true);
			if (f.getInt(t) >= 0) {
				ShadowActivity s = Shadows.shadowOf(done);
				Shadows.shadowOf(below).receiveResult(done.getIntent(), s.getResultCode(), s.getResultIntent());
			}
		} catch (ReflectiveOperationException e) {
			// not started through the instrumentation: no result
		}
	}

	/** Starts an app screen by its class name, or the end of it, as am start does. */
	public void open(String name) throws PackageManager.NameNotFoundException {
		for (ActivityInfo a : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			if (a.name.equals(name) || a.name.endsWith("." + name)) {
				start(new Intent().setClassName(app(), a.name));
				return;
			}
		}
		throw new IllegalArgumentException("no screen " + name);
	}

	/** The dialog showing over the top screen, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == current())) {
				return d;
			}
		}
		return null;
	}

	/** The view with that id, or else that text: in the dialog that shows first, then on the top screen. */
	public View find(String idName) {
		if (current() == null) {
			throw new IllegalStateException("the app is closed");
		}
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		Dialog d = dialog();
		View v = id == 0 || d == null ? null : d.findViewById(id);
		if (v == null && id != 0) {
			v = current().findViewById(id);
		}
		if (v == null && d != null) {
			v = byText(d.getWindow().getDecorView(), idName);
		}
		if (v == null) {
			v = byText(current().getWindow().getDecorView(), idName);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + current().getClass().getSimpleName());
		}
		return v;
	}

	public void tap(String idName) {
		tap(find(idName), idName);
	}

	/** Taps the view with that id inside row n of the list on screen that holds one, as a finger does. */
	public void tap(String idName, int n) {
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		Dialog d = dialog();
		View v = d == null ? null : inRow(d.getWindow().getDecorView(), id, n);
		if (v == null) {
			v = inRow(current().getWindow().getDecorView(), id, n);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName + " in row " + n);
		}
		tap(v, idName);
	}

	private View inRow(View v, int id, int n) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			if (row(list, n) == null && n < list.getCount()) {
				// out of sight: the finger scrolls the row in first
				list.setSelection(n);
				settle(100);
			}
			View row = row(list, n);
			return row == null ? null : row.findViewById(id);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = inRow(((ViewGroup) v).getChildAt(i), id, n);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void tap(View v, String idName) {
		// As a touch does, a view that takes no clicks hands the tap to its nearest parent that does.
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		// A radio button (a tab) reacts through its checked listener, not a click listener.
		if (!v.performClick() && !(v instanceof CompoundButton)) {
			throw new IllegalStateException(idName + " does not react");
		}
	}

	/** Installs another app on the device, by its package name. */
	public void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		Shadows.shadowOf(app().getPackageManager()).installPackage(info);
	}

	public void type(String idName, String text) {
		((EditText) find(idName)).setText(text);
	}

	private static View byText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = byText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Touches the letter on a letter bar, whose letters share its height evenly. */
	public void letter(String idName, String letter) {
		View bar = find(idName);
		int i = Arrays.asList(SideBar.LETTERS).indexOf(letter);
		if (i < 0) {
			throw new IllegalArgumentException("no letter " + letter);
		}
		float y = (i + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
	}

	/** Turns a picker wheel to the entry value. */
	public void pick(String idName, String value) {
		NumberPicker np = (NumberPicker) find(idName);
		String[] values = np.getDisplayedValues();
		int i = values == null ? Integer.parseInt(value) : Arrays.asList(values).indexOf(value) + np.getMinValue();
		if (i < np.getMinValue() || i > np.getMaxValue()) {
			throw new IllegalArgumentException("no entry " + value + " on " + idName);
		}
		np.setValue(i);
	}

	/** The list with that id; a pull list's own list. */
	private AdapterView<?> list(String idName) {
		View v = find(idName);
		return (AdapterView<?>) (v instanceof PullToRefreshBase ? ((PullToRefreshBase<?>) v).getRefreshableView() : v);
	}

	private static View row(AdapterView<?> list, int n) {
		int c = n - list.getFirstVisiblePosition();
		return c >= 0 && c < list.getChildCount() ? list.getChildAt(c) : null;
	}

	/** Taps row n of a list. */
	public void tapItem(String idName, int n) {
		AdapterView<?> list = list(idName);
		list.performItemClick(row(list, n), n, list.getItemIdAtPosition(n));
	}

	/** Long-presses row n of a list; a long press the listener leaves unconsumed taps the row on release, as a list view does. */
	public void holdItem(String idName, int n) {
		AdapterView<?> list = list(idName);
		if (list.getOnItemLongClickListener() == null) {
			throw new IllegalStateException(idName + " does not react to a long press");
		}
		if (!list.getOnItemLongClickListener().onItemLongClick(list, row(list, n), n, list.getItemIdAtPosition(n))) {
			tapItem(idName, n);
		}
	}

	/** Pulls a pull list down: its listener refreshes it. */
	public void pull(String idName) {
		PullToRefreshBase<?> p = (PullToRefreshBase<?>) find(idName);
		if (!p.isPullRefreshEnabled()) {
			throw new IllegalStateException(idName + " does not refresh");
		}
		p.doPullRefreshing(true, 0);
	}

	/** Scrolls a pull list to its end, where it loads its next page. */
	public void more(String idName) {
		PullToRefreshListView p = (PullToRefreshListView) find(idName);
		if (!p.isScrollLoadEnabled()) {
			throw new IllegalStateException(idName + " loads no more");
		}
		ListView lv = p.getRefreshableView();
		for (int i = 0; i < 100 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) {
			lv.scrollListBy(200);
		}
		p.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Answers the pending camera or album request with the picture in the file. */
	public void photo(File file) {
		if (otherApp == null || otherAppFor == null || otherAppFor.isFinishing()) {
			throw new IllegalStateException("no picture is asked for");
		}
		Intent data = new Intent();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(otherApp.getAction())) {
			data.putExtra("data", BitmapFactory.decodeFile(file.getPath()));
		} else {
			data.setData(Uri.fromFile(file));
		}
		Shadows.shadowOf(otherAppFor).receiveResult(otherApp, Activity.RESULT_OK, data);
		otherApp = null;
	}

	/** A payload as the push service hands it to the app (action 10001 on the manifest's PUSH_APPID). */
	public void push(String json) {
		Intent i = new Intent("com.igexin.sdk.action.selsalio");
		i.setPackage(app().getPackageName());
		i.putExtra("action", 10001);
		i.putExtra("payload", json.getBytes());
		app().sendBroadcast(i);
	}

	/** Taps the latest notification. */
	public void notice() throws Exception {
		if (latestNotification == null) {
			throw new IllegalStateException("no notification");
		}
		StatusBarNotification n = latestNotification;
		latestNotification = null;
		if ((n.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
			((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(n.getTag(), n.getId());
		}
		n.getNotification().contentIntent.send();
	}

	/** What the device showed beside the screens since the last call. */
	public List<String> news() {
		List<String> list = new ArrayList<String>(news);
		news.clear();
		return list;
	}

	/** Back closes the dialog that shows, else goes back from the top screen. */
	public void back() {
		if (current() == null) {
			throw new IllegalStateException("the app is closed");
		}
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
		} else {
			current().onBackPressed();
		}
	}

	public String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** What the screen shows: texts, hints and images, one line each; images saved under dir. */
	public String describe(File dir) {
		StringBuilder sb = new StringBuilder("== " + current().getClass().getSimpleName() + " ==\n");
		describe(current().getWindow().getDecorView(), sb, dir);
		Dialog d = dialog();
		if (d != null) {
			sb.append("-- dialog --\n");
			describe(d.getWindow().getDecorView(), sb, dir);
		}
		return sb.toString();
	}

	private void describe(View v, StringBuilder sb, File dir) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = v.getId() > 0 ? idName(v.getId()) : null;
		if ((v instanceof AdapterView || v instanceof PullToRefreshBase) && v.getId() > 0) {
			sb.append("[list]  #").append(name).append('\n');
		}
		// A text without an id is named by the row that takes its taps.
		for (View p = v; name == null && p.getParent() instanceof View; ) {
			p = (View) p.getParent();
			name = p.isClickable() && p.getId() > 0 ? idName(p.getId()) : null;
		}
		if (v instanceof AdapterView) {
			// every row, numbered by its position; rows out of sight are made as the list would make them
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter a = list.getAdapter();
			if (list.getFirstVisiblePosition() > 0) {
				sb.append("(scrolled: row ").append(list.getFirstVisiblePosition()).append(" at the top)\n");
			}
			for (int n = 0; a != null && n < a.getCount() && n < 100; n++) {
				View row = row(list, n);
				StringBuilder rs = new StringBuilder();
				describe(row != null ? row : a.getView(n, null, list), rs, dir);
				sb.append('[').append(n).append("] ").append(rs.toString().trim().replace("\n", "\n    ")).append('\n');
			}
			return;
		}
		if (v instanceof NumberPicker) {
			NumberPicker np = (NumberPicker) v;
			String[] values = np.getDisplayedValues();
			sb.append("[picker] ").append(values == null ? "" + np.getValue() : values[np.getValue() - np.getMinValue()]);
			if (values != null) {
				sb.append(" (").append(values[0]).append(" .. ").append(values[values.length - 1]).append(')');
			}
			sb.append("  #").append(name).append('\n');
			return;
		}
		if (v instanceof SideBar) {
			sb.append("[letter bar] A .. Z #  #").append(name).append('\n');
			return;
		}
		if (v instanceof WebView) {
			sb.append("[web] ").append(((WebView) v).getUrl()).append("  #").append(name).append('\n');
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String text = tv.getText().toString();
			if (text.length() == 0 && tv.getHint() != null) {
				text = "(" + tv.getHint() + ")";
			}
			if (text.length() > 0 || v instanceof EditText) {
				sb.append(v instanceof EditText ? "[edit] " : "").append(text).append(name == null ? "" : "  #" + name).append('\n');
			} else if (v.getBackground() != null && v.getId() > 0) {
				sb.append("[dot]  #").append(name).append('\n');
			}
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			Drawable d = ((ImageView) v).getDrawable();
			sb.append("[image ").append(d.getIntrinsicWidth()).append('x').append(d.getIntrinsicHeight()).append(']');
			if (name != null) {
				sb.append("  #").append(name);
				if (dir != null && d instanceof BitmapDrawable) {
					dir.mkdirs();
					File f = new File(dir, name + ".png");
					try (FileOutputStream out = new FileOutputStream(f)) {
						((BitmapDrawable) d).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
						sb.append("  ").append(f.getPath());
					} catch (Exception e) {
						sb.append("  (not saved: ").append(e.getMessage()).append(')');
					}
				}
			}
			sb.append('\n');
		} else if (!(v instanceof ViewGroup) && v.isClickable() && v.getBackground() != null && v.getId() > 0) {
			// a tap target that shows only its background, such as an empty picture square
			sb.append("[image]  #").append(name).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), sb, dir);
			}
		}
	}

	private String idName(int id) {
		try {
			return app().getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return null;
		}
	}
}
