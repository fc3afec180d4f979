/*
 * Checks how the app reacts to push payloads, and how the main screen's tabs and back key behave.
 * A launch of SplashActivity stores a push client id in preferences. While MainActivity is open,
 * pushes with code 113 and 101 refresh the golfer list and the notice badges. After the app has
 * been left, a 101 push with a title and content posts a notification whose intent reopens
 * MainActivity on the notices. The second test walks the four tabs and checks that one back press
 * only warns, while a second one closes the main screen.
 */
package cn.selsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.ui.activity.MainActivity;
import cn.selsalio.ui.activity.SplashActivity;
import stubhost.Host;
import stubserver.AppServer;

/** The push service's client id and payloads; the main tabs and exit. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@BeforeClass
	public static void server() {
		AppServer.start();
	}

	@Test
	public void clientIdPayloadsAndNotification() throws Exception {
		Host host = new Host();
		host.launch(SplashActivity.class);
		// Only the presence of an id is checked: the "clientid" preference must be longer than
		// eight characters.
		assertTrue(PreferenceManager.getString(host.app(), "clientid").length() > 8);
		host.back();

		String ma = Users.newMob(), mb = Users.newMob();
		int a = MessageTest.user(ma, "甲"), b = MessageTest.user(mb, "乙");
		Users.logIn(host, ma);
		host.launch(MainActivity.class);
		host.tap("main_tab_message");
		host.settle(500);
		host.tap("contacts_top_nav_right_tv");
		host.settle(1000);
		// The server now holds b as a's golfer, but the open list does not show it yet. The 113
		// push makes it reload, and b's row then sits after the header at position 0.
		Users.json("user/golfer/invite_golfer.do?userId=" + b + "&friendId=" + a);
		host.push("{\"code\":113}");
		host.settle(1500);
		ListView golfers = MessageTest.list(host, "message_my_golfers_pulllv");
		assertTrue(MessageTest.row(golfers, "乙") > 0);
		// The 101 push arrives while another tab is shown. It still lights both badges and loads
		// the one notice left by b's invite.
		host.tap("main_tab_near");
		host.push("{\"code\":101}");
		host.settle(1500);
		assertEquals(View.VISIBLE, host.find("main_tab_message_warn_tv").getVisibility());
		assertEquals(View.VISIBLE, host.find("contacts_top_nav_news_warn_notify_tv").getVisibility());
		ListView notices = MessageTest.list(host, "message_notify_prlv");
		assertEquals(1, notices.getCount() - notices.getFooterViewsCount());

		// The app is left; a notice push shows a notification whose tap opens the notices.
		host.back();
		// The first back press only warns (see the tab test below) and the second closes
		// MainActivity, so no activity is current when the push comes.
		host.back();
		host.settle(500);
		assertEquals(null, host.current());
		host.push("{\"code\":101,\"data\":{\"title\":\"新通知\",\"content\":\"乙添加你为球友\"}}");
		host.settle(1500);
		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under id 0. Its title comes from the push's data.title.
		Notification n = Shadows.shadowOf(nm).getNotification(0);
		assertNotNull(n);
		assertEquals("新通知", n.extras.getString(Notification.EXTRA_TITLE));
		// Sending the content intent must bring MainActivity up on the Message tab, with the
		// notice list shown and the golfer list hidden.
		n.contentIntent.send();
		assertEquals(MainActivity.class, host.settle(2000).getClass());
		assertEquals("消息", title(host));
		assertTrue(host.find("message_notify_prlv").isShown());
		assertFalse(host.find("message_my_golfers_pulllv").isShown());
	}

	static String title(Host host) {
		// The shared title bar's text. Each tab changes it.
		return ((TextView) host.find("title_title_tv")).getText().toString();
	}

	@Test
	public void tabsSwitchWithTitlesAndBackTwiceExits() throws Exception {
		String ma = Users.newMob();
		Users.register(ma, "甲");
		Host host = new Host();
		Users.logIn(host, ma);
		host.launch(MainActivity.class);
		// MainActivity opens on the nearby tab.
		assertEquals("附近", title(host));
		// Each entry holds the tab's id name, the title it must set and the container that must
		// then be shown.
		String[][] tabs = { { "main_tab_me", "我的", "main_my" }, { "main_tab_discover", "发现", "main_discover" },
				{ "main_tab_message", "消息", "main_message" }, { "main_tab_near", "附近", "main_nearby" } };
		for (String[] t : tabs) {
			host.tap(t[0]);
			host.settle(300);
			assertEquals(t[1], title(host));
			assertTrue(host.find(t[2]).isShown());
		}
		host.back();
		host.settle(300);
		// The first press only shows the warning toast, and MainActivity stays current.
		assertEquals("再按一次退出", host.lastToast());
		assertEquals(MainActivity.class, host.current().getClass());
		host.back();
		assertEquals(null, host.settle(300));
	}
}
