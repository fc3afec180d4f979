// Stand-in for the Android device that hosts the app: runs its activities under Robolectric, for tests and the start command.
package stubhost;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * Keeps the back stack that the system would keep: activities the app starts are created and
 * shown, finished ones are destroyed and the one below comes back. Time runs on the main looper
 * while background work (network, chat) runs on real threads.
 */
public class Host {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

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

	public View find(String idName) {
		int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
		View v = id == 0 ? null : current().findViewById(id);
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + current().getClass().getSimpleName());
		}
		return v;
	}

	public void tap(String idName) {
		View v = find(idName);
		// As a touch does, a view that takes no clicks hands the tap to its nearest parent that does.
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		// A radio button (a tab) reacts through its checked listener, not a click listener.
		if (!v.performClick() && !(v instanceof CompoundButton)) {
			throw new IllegalStateException(idName + " does not react");
		}
	}

	public void type(String idName, String text) {
		((EditText) find(idName)).setText(text);
	}

	/** Taps row n of a list. */
	public void tapItem(String idName, int n) {
		AdapterView<?> list = (AdapterView<?>) find(idName);
		list.performItemClick(list.getChildCount() > n ? list.getChildAt(n) : null, n, list.getItemIdAtPosition(n));
	}

	public void back() {
		current().onBackPressed();
	}

	public String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** What the screen shows: texts, hints and images, one line each; images saved under dir. */
	public String describe(File dir) {
		StringBuilder sb = new StringBuilder("== " + current().getClass().getSimpleName() + " ==\n");
		describe(current().getWindow().getDecorView(), sb, dir);
		return sb.toString();
	}

	private void describe(View v, StringBuilder sb, File dir) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = v.getId() > 0 ? idName(v.getId()) : null;
		// A text without an id is named by the row that takes its taps.
		for (View p = v; name == null && p.getParent() instanceof View; ) {
			p = (View) p.getParent();
			name = p.isClickable() && p.getId() > 0 ? idName(p.getId()) : null;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String text = tv.getText().toString();
			if (text.length() == 0 && tv.getHint() != null) {
				text = "(" + tv.getHint() + ")";
			}
			if (text.length() > 0) {
				sb.append(v instanceof EditText ? "[edit] " : "").append(text).append(name == null ? "" : "  #" + name).append('\n');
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
