// Stand-in for the Getui push SDK (com.igexin.sdk), for running under Robolectric here.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

/**
 * The push service. initialize() hands the app its client id the way the service does: a
 * broadcast with action "com.igexin.sdk.action.<PUSH_APPID>" (the manifest meta-data PUSH_APPID),
 * extras action=10002 (GET_CLIENTID) and clientid, sent to the app's own package.
 */
public class PushManager {
	public static final int GET_CLIENTID = 10002;
	private static final String DEFAULT_APPID = "selsalio";
	private static PushManager instance;

	private PushManager() {
	}

	public static synchronized PushManager getInstance() {
		if (instance == null)
			instance = new PushManager();
		return instance;
	}

	public void initialize(Context context) {
		Context app = context.getApplicationContext();
		Intent intent = new Intent("com.igexin.sdk.action." + appId(app));
		intent.setPackage(app.getPackageName());
		intent.putExtra("action", GET_CLIENTID);
		intent.putExtra("clientid", clientId(app));
		// The id is broadcast at once from local data, with no push server involved; the SDK's
		// other calls, such as turnOnPush, turnOffPush and stopService, are absent.
		app.sendBroadcast(intent);
	}

	private static String appId(Context app) {
		try {
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta != null && meta.getString("PUSH_APPID") != null)
				return meta.getString("PUSH_APPID");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return DEFAULT_APPID;
	}

	/** One id per installation (or stub.push.clientid), kept in the service's own preferences. */
	private static String clientId(Context app) {
		String fixed = System.getProperty("stub.push.clientid");
		if (fixed != null)
			return fixed;
		SharedPreferences sp = app.getSharedPreferences("igexin_stub", Context.MODE_PRIVATE);
		String cid = sp.getString("clientid", null);
		if (cid == null) {
			cid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("clientid", cid).commit();
		}
		return cid;
	}
}
