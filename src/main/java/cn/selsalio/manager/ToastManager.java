/*
 * Shows short toasts through the application context. A caller on the main thread shows the toast
 * at once; other threads post it to a Handler bound to the main looper, which is created lazily
 * once under the class lock. The int and Object overloads resolve to the String overload.
 */
package cn.selsalio.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts, shown on the main thread whatever thread asks.
 */
public class ToastManager {

	private static Handler mainHandler;

	public static void show(Context context, String msg) {
		if (context == null || msg == null) {
			return;
		}
		final Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		final String text = msg;
		// Comparing loopers tells whether this thread is the main thread, so only calls from other
		// threads need the post.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
		} else {
			synchronized (ToastManager.class) {
				if (mainHandler == null) {
					mainHandler = new Handler(Looper.getMainLooper());
				}
			}
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void show(Context context, int res) {
		if (context == null) {
			return;
		}
		show(context, context.getResources().getString(res));
	}

	/**
	 * An Integer is taken as a string resource id, not as a number to print. Any other non-null
	 * object is shown through String.valueOf.
	 */
	public static void show(Context context, Object msg) {
		if (msg instanceof Integer) {
			show(context, ((Integer) msg).intValue());
		} else if (msg != null) {
			show(context, String.valueOf(msg));
		}
	}
}
