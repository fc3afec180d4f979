/*
 * Checks where the app goes when it starts, and that its local database upgrades. The first launch
 * of SplashActivity on a fresh app shows the guide. Later launches keep the splash for its wait
 * and then open login, or open the main screen once a user has logged in. Leaving during the
 * splash stops the pending jump. The upgrade test builds an old database file by hand and then
 * opens it through DBHelper.
 */
package cn.selsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.selsalio.db.DBHelper;
import cn.selsalio.entity.War;
import cn.selsalio.ui.activity.GuideActivity;
import cn.selsalio.ui.activity.LoginAndRegisterActivity;
import cn.selsalio.ui.activity.MainActivity;
import cn.selsalio.ui.activity.SplashActivity;
import stubhost.Host;
import stubserver.AppServer;

/** The first run shows the guide, later runs wait on the splash and open login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() {
		AppServer.start();
	}

	@Test
	public void firstRunShowsGuideLaterRunsGoToLogin() {
		Host host = new Host();
		// A fresh app goes straight to the guide. Its start button leads to login.
		assertEquals(GuideActivity.class, host.launch(SplashActivity.class).getClass());
		host.tap("guide_now_start_bt");
		assertEquals(LoginAndRegisterActivity.class, host.settle(500).getClass());

		Host later = new Host();
		// The guide was passed in the first host, so this launch stays on the splash. 3500 ms
		// covers the splash's wait before login opens.
		assertEquals(SplashActivity.class, later.launch(SplashActivity.class).getClass());
		assertEquals(LoginAndRegisterActivity.class, later.settle(3500).getClass());

		// back on the splash leaves the app: nothing opens after the wait
		Host left = new Host();
		left.launch(SplashActivity.class);
		left.back();
		assertNull(left.settle(3500));
	}

	/** A store of an older version, with only its first table, gets every table on the update. */
	@Test
	public void olderStoreIsUpgraded() throws Exception {
		Context c = new Host().app();
		// Deleting first means the file opened next holds only the table made here, whatever an
		// earlier test left behind.
		c.deleteDatabase("lqs.db");
		SQLiteDatabase old = c.openOrCreateDatabase("lqs.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE notify (id INTEGER PRIMARY KEY)");
		// Version 3 with only the notify table stands for the older store. Opening it through
		// DBHelper must add the missing tables.
		old.setVersion(3);
		old.close();
		// The query succeeds on an empty War table instead of failing for a missing table.
		assertEquals(0, new DBHelper(c).getDao(War.class).queryForAll().size());
	}

	@Test
	public void loggedInRunGoesToMain() throws Exception {
		String mob = Users.newMob();
		Users.register(mob, "start");
		Host host = new Host();
		host.launch(SplashActivity.class);
		host.tap("guide_now_start_bt");
		host.settle(300);
		// Typing the phone and tapping login moves to the password step. The second tap, with the
		// password, logs in.
		host.type("lr_phone_et", mob);
		host.tap("lr_login_bt");
		host.settle(300);
		host.type("lr_pwd_et", "123456");
		host.tap("lr_login_bt");
		assertEquals(MainActivity.class, host.settle(2000).getClass());

		Host later = new Host();
		later.launch(SplashActivity.class);
		// The saved login makes a later splash open MainActivity instead of login.
		assertEquals(MainActivity.class, later.settle(3500).getClass());
	}
}
