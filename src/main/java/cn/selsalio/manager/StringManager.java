/*
 * Static helpers for form input and small app queries. The validators return true when the input
 * fails its pattern, and toggle flips an EditText between hidden and visible password input. Other
 * methods read the foreground state from the App object, the version name, and which share apps
 * are installed. getShareInfoList prepares the targets that share later sends the invite text to.
 */
package cn.selsalio.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.entity.ShareInfo;

import java.util.ArrayList;

/**
 * Text checks and small text helpers.
 */
public class StringManager {

	/** Package names of the apps the invite can be shared through. */
	public static final String PACKAGE_WECHAT = "com.tencent.mm";
	/**
	 * Both constants are the package names that getShareInfoList probes and that share restricts
	 * the send intent to.
	 */
	public static final String PACKAGE_QQ = "com.tencent.mobileqq";

	/** The trimmed text of et, "" when empty. */
	public static String getStringByET(EditText et) {
		if (et == null || et.getText() == null) {
			return "";
		}
		// Leading and trailing whitespace is removed, so "  ab " gives "ab".
		return et.getText().toString().trim();
	}

	/** A password is 6 to 16 letters, digits or symbols without spaces. */
	public static boolean isBadPwd(String pwd) {
		// matches must cover the whole string, and \S excludes spaces, tabs and newlines. So "abc
		// 123" fails, and so does any 5- or 17-character input.
		return pwd == null || !pwd.matches("^\\S{6,16}$");
	}

	/** A mobile number is 11 digits starting with 1. */
	public static boolean isBadCellphone(String phone) {
		// "13800000000" passes; "23800000000" fails on its first digit, and a 10-digit number
		// fails on length.
		return phone == null || !phone.matches("^1\\d{10}$");
	}

	/** A verification code is 4 to 6 letters or digits. */
	public static boolean isBadVerificationCode(String code) {
		// "a1B2" passes; "abc" is too short, and "ab-12" fails on the hyphen.
		return code == null || !code.matches("^[0-9a-zA-Z]{4,6}$");
	}

	/** Shows or hides the password of et; the lock icon follows (lock / unlock). */
	public static void togglePwd(EditText et, ImageView lock) {
		toggle(et, lock, R.drawable.lock, R.drawable.unlock);
	}

	/** As togglePwd, with the second icon set (lock2 / unlock2). */
	public static void togglePwd2(EditText et, ImageView lock) {
		toggle(et, lock, R.drawable.lock2, R.drawable.unlock2);
	}

	private static void toggle(EditText et, ImageView lock, int lockRes, int unlockRes) {
		if (et == null) {
			return;
		}
		// Only the variation bits are compared, so class flags do not affect the test. Any
		// variation other than plain password counts as shown, and the next call hides it.
		int variation = et.getInputType() & InputType.TYPE_MASK_VARIATION;
		boolean hidden = variation == InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if (hidden) {
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			if (lock != null) {
				lock.setImageResource(unlockRes);
			}
		} else {
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			if (lock != null) {
				lock.setImageResource(lockRes);
			}
		}
		// Moves the cursor to the end of the text after the input type change, so typing continues
		// after the last character.
		et.setSelection(et.getText().length());
	}

	/** True when text shows no choice yet: empty or the picker's "not selected" text. */
	public static boolean isNotSelected(Context context, String text) {
		// isEmpty covers both null and "", so a null text counts as not selected.
		return TextUtils.isEmpty(text)
				|| text.equals(context.getResources().getString(R.string.picker_no_select));
	}

	/** True while one of the app's screens is in front. */
	public static boolean isMyApp(Context context) {
		Context app = context.getApplicationContext();
		// False as well when the application object is not the app's App class.
		return app instanceof App && ((App) app).isForeground();
	}

	/** True when the screen in front is an instance of cls. */
	public static boolean isRemainCurrClass(Class<?> cls, Context context) {
		Context app = context.getApplicationContext();
		if (!(app instanceof App)) {
			return false;
		}
		Activity a = ((App) app).getCurrentActivity();
		// isInstance also matches subclasses of cls.
		return a != null && cls.isInstance(a);
	}

	/** The versionName of the installed app, "1.0" when it can't be read. */
	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				return info.versionName;
			}
		} catch (Exception e) {
			LogManager.e("StringManager", "no version: " + e);
		}
		// Also the result when versionName is null.
		return "1.0";
	}

	/** Drops the trailing "|" separator of a joined list, "a|b|" gives "a|b". */
	public static String clearLine(String s) {
		if (s == null) {
			return "";
		}
		// The loop strips every trailing bar, so "a||" gives "a" and "|" gives "".
		while (s.endsWith("|")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * The share targets: 0 WeChat, 1 QQ. packName is "" when that app is not installed.
	 */
	public static ArrayList<ShareInfo> getShareInfoList(Context context) {
		ArrayList<ShareInfo> list = new ArrayList<ShareInfo>();
		list.add(shareInfo(context, R.drawable.share_wechat_nor, R.string.wechat, PACKAGE_WECHAT));
		list.add(shareInfo(context, R.drawable.qq_small_nor, R.string.qq, PACKAGE_QQ));
		return list;
	}

	private static ShareInfo shareInfo(Context context, int icon, int nameRes, String pack) {
		boolean installed;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed;
			// that exception is what marks the target as absent.
			context.getPackageManager().getPackageInfo(pack, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		ShareInfo info = new ShareInfo(icon, context.getResources().getString(nameRes),
				installed ? pack : "");
		info.isInstall = installed;
		return info;
	}

	/** Sends the app's invite text to the app packName. */
	public static void share(Context context, String packName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_content));
		// setPackage limits the send to that one app. When no activity there can take it,
		// startActivity throws and the fail toast is shown.
		intent.setPackage(packName);
		// A context that is not an activity needs NEW_TASK to start an activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			ToastManager.show(context, R.string.toast_share_fail);
		}
	}
}
