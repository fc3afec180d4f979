/*
 * Walks the settings screens reached from the Me tab's title icon. One test signs in through the
 * social login button, binds a phone and password to that account, then replaces the phone by way
 * of a verification code. Each step is checked by logging in on the server with the new phone. The
 * other test sends feedback and opens the about, contact and open-contact pages. AccountTest
 * supplies start, loggedIn, until, toast, text and api, and until is used after each tap that
 * should change the screen.
 */
package cn.selsalio;

import static cn.selsalio.AccountTest.api;
import static cn.selsalio.AccountTest.text;
import static cn.selsalio.AccountTest.toast;
import static cn.selsalio.AccountTest.until;
import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import cn.selsalio.engine.DataService;
import cn.selsalio.ui.activity.*;
import stubhost.Host;
import stubserver.AppServer;

/** Bind and change the phone, feedback and the settings' pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@BeforeClass
	public static void server() {
		AppServer.start();
	}

	/**
	 * Returns once until has seen SetActivity, so callers can tap its rows straight away.
	 */
	static void settings(Host h) {
		h.tap("main_tab_me");
		h.tap("title_set_iv");
		until(h, SetActivity.class);
	}

	@Test
	public void bindThenChangePhone() throws Exception {
		// The social login's uid is built from a fresh number, so each run signs in as an account
		// that has no phone bound yet.
		System.setProperty("stub.weibo.uid", "51" + Users.newMob());
		Host h = AccountTest.start();
		h.tap("login_and_register_sina_ll");
		until(h, MainActivity.class);
		settings(h);
		h.tap("item_set_phone_rl");
		until(h, SetBindPhoneActivity.class);
		String mob = Users.newMob(), mob2 = Users.newMob();
		// Swapping the first digit for 2 gives a number the format check refuses. The password is
		// valid here, so only the phone error shows.
		h.type("bind_mb_input_phone_et", "2" + mob.substring(1));
		h.type("bind_mb_input_pwd_et", "secret3");
		h.tap("title_next_ll");
		toast(h, "手机号格式不正确");
		h.type("bind_mb_input_phone_et", mob);
		// A three-character password is refused because it is under the six-character minimum.
		h.type("bind_mb_input_pwd_et", "123");
		h.tap("title_next_ll");
		toast(h, "密码需为6到16位");
		h.type("bind_mb_input_pwd_et", "secret3");
		h.tap("title_next_ll");
		// A successful bind passes through MBContactsActivity, which is skipped with its next
		// button, before returning to settings.
		until(h, MBContactsActivity.class);
		h.tap("title_next_ll");
		until(h, SetActivity.class);
		assertEquals(mob, text(h, "item_set_phone_status_tv"));
		// The server's login must answer status 1001 for the new phone and password. The same
		// check follows the phone change.
		assertEquals(1001, api("visitor/login.do?mob=" + mob + "&pwd=secret3").getInt("status"));

		// With a phone now bound, the same row leads to the change flow: a new number, then a
		// verification code.
		h.tap("item_set_phone_rl");
		until(h, RInputCellphoneActivity.class);
		h.type("register_cellphone_et", mob2);
		h.tap("title_next_ll");
		until(h, RInputVerificationCodeActivity.class);
		h.settle(1000);
		// The code is read from the server for mob2 after a wait for it to be sent.
		h.type("verification_code_tv", AppServer.captchaFor(mob2));
		h.tap("title_next_ll");
		until(h, SetActivity.class);
		assertEquals(mob2, text(h, "item_set_phone_status_tv"));
		// The password set at bind time still works with the new phone.
		assertEquals(1001, api("visitor/login.do?mob=" + mob2 + "&pwd=secret3").getInt("status"));
	}

	@Test
	public void feedbackAndPages() throws Exception {
		Host h = AccountTest.loggedIn("Fan");
		settings(h);
		h.tap("item_set_suggest_rl");
		until(h, SuggestActivity.class);
		h.tap("title_next_ll");
		// A send with an empty field is refused, and the screen stays.
		toast(h, "你还没有填写意见");
		// The %, & and spaces would break a query string if sent raw. The server's stored copy
		// must equal the typed text exactly.
		h.type("suggest_et", "多建 50% 球场 & more");
		h.tap("title_next_ll");
		until(h, SetActivity.class);
		int id = ((App) h.app()).getCurrentUser().userId;
		assertEquals("多建 50% 球场 & more", api("/stub/feedback?userId=" + id).getString("content"));

		h.tap("item_set_aboutus_rl");
		until(h, SetAboutUsActivity.class);
		WebView page = (WebView) h.find("about_us_wv");
		// The about page must load about.html from DataService.SERVER.
		assertEquals(DataService.SERVER + "about.html", Shadows.shadowOf(page).getLastLoadedUrl());
		h.back();
		until(h, SetActivity.class);
		h.tap("item_set_mm_rl");
		until(h, SetContactUsActivity.class);
		h.back();
		until(h, SetActivity.class);
		h.tap("item_set0_phone_open_iv");
		until(h, SetOpenContactActivity.class);
	}
}
