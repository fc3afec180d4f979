/*
 * Robolectric tests of the app's device-dependent parts against the stub server: a location
 * stubbed through system properties, the TestActivity's buttons writing Notify rows, and
 * NotifyDao.queryAll exporting the city table to a file. Location properties are set inside the
 * test, and the latitude and longitude are cleared after the class so later classes don't see
 * them.
 */
package cn.selsalio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.selsalio.db.DBHelper;
import cn.selsalio.db.NotifyDao;
import cn.selsalio.entity.Notify;
import cn.selsalio.entity.User;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.ui.activity.MainActivity;
import cn.selsalio.ui.activity.test.TestActivity;
import stubhost.Host;
import stubserver.AppServer;

/** The location, the test screen and the city export. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	@BeforeClass
	public static void server() {
		AppServer.start();
	}

	@AfterClass
	public static void deviceBack() {
		System.clearProperty("stub.location.lat");
		System.clearProperty("stub.location.lng");
	}

	@Test
	public void locationIsKeptAndUploadedForTheUser() throws Exception {
		Host h = new Host();
		User u = Users.signIn(h, "定位");
		// the device finds no fix at the first request, then this one
		System.setProperty("stub.location.misses", "1");
		System.setProperty("stub.location.lat", "22.61");
		System.setProperty("stub.location.lng", "113.92");
		h.launch(MainActivity.class);
		h.settle(1000);
		assertEquals("113.92", PreferenceManager.getString(h.app(), "longitude"));
		// The server reports range 0 when asked from the same point, so the server holds the
		// uploaded position for this user.
		assertEquals(0, Users.json("user/get_player_info.do?userId=1&lat=22.61&lng=113.92&friendId=" + u.userId)
				.getJSONObject("player").getInt("range"));
	}

	@Test
	public void testScreenCreatesThenUpdatesANotice() throws Exception {
		Host h = new Host();
		h.launch(TestActivity.class);
		// Three taps leave two rows. The first button2 tap makes one and search_team_bt another,
		// and the last button2 tap is expected to change rows rather than add one, leaving both
		// with notifierHead 5555.
		h.tap("button2"); // before the first button: a row of its own
		h.tap("search_team_bt");
		h.tap("button2");
		List<Notify> rows = new DBHelper(h.app()).getDao(Notify.class).queryForAll();
		assertEquals(2, rows.size());
		assertEquals("5555", rows.get(0).notifierHead);
		assertEquals("5555", rows.get(1).notifierHead);
	}

	@Test
	public void citiesAreExportedALineEach() throws Exception {
		Context c = new Host().app();
		SQLiteDatabase db = c.openOrCreateDatabase("lqs.db", Context.MODE_PRIVATE, null);
		// The city table is made in lqs.db by hand with two rows, 288 inserted before 287.
		db.execSQL("CREATE TABLE city (cId INTEGER, cName TEXT, pId INTEGER)");
		db.execSQL("INSERT INTO city VALUES (288, '深圳市', 19), (287, '广州市', 19)");
		NotifyDao.queryAll(c);
		try (InputStream in = c.openFileInput("ccc")) {
			// Each row becomes a JSON object followed by a comma and a newline, in insertion
			// order, in the private file ccc.
			assertEquals("{\"cId\":288,\"cName\":\"深圳市\",\"pId\":19},\n{\"cId\":287,\"cName\":\"广州市\",\"pId\":19},\n",
					new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
