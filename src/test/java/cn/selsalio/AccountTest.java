/*
 * Robolectric tests that drive the app's account screens through stubhost.Host: they tap and type
 * into views found by id name and let the app run with settle between steps, against a
 * stubserver.AppServer started once per class. Helpers build the common paths. start reaches the
 * first-run login screen, loggedIn registers a user on the server and logs in through the screens,
 * pick works the picker dialogs, and api reads the server's JSON to check what the app stored.
 * Each test then asserts on the activity on top, the last toast, server data or the chat
 * connection's authenticated user.
 */
package cn.selsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import cn.selsalio.engine.DataService;
import cn.selsalio.ui.activity.*;
import stubhost.Host;
import stubserver.AppServer;

/** Register, log in, reset the password, weibo sign-in, edit my profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@BeforeClass
	public static void server() {
		AppServer.start();
	}

	/** The login/register screen of a first run. */
	static Host start() {
		Host h = new Host();
		h.launch(SplashActivity.class);
		h.tap("guide_now_start_bt");
		h.settle(300);
		return h;
	}

	/** Lets the app run until cls is on top (at most 6 s). */
	static Activity until(Host h, Class<?> cls) {
		// Polls every 200 ms up to 30 times, so the app has at most 6 s to reach cls; the
		// assertion then names the screen actually on top.
		for (int i = 0; i < 30 && !cls.isInstance(h.current()); i++) {
			h.settle(200);
		}
		assertEquals(cls, h.current().getClass());
		return h.current();
	}

	/** The main screen of a new phone user, logged in from the login screens. */
	static Host loggedIn(String nick) throws Exception {
		// The account made by Users.register logs in with 123456, the password typed below.
		String mob = Users.newMob();
		Users.register(mob, nick);
		Host h = start();
		h.type("lr_phone_et", mob);
		h.tap("lr_login_bt");
		until(h, LoginInputPwdActivity.class);
		h.type("lr_pwd_et", "123456");
		h.tap("lr_login_bt");
		until(h, MainActivity.class);
		return h;
	}

	static String text(Host h, String id) {
		return ((TextView) h.find(id)).getText().toString();
	}

	/** Taps a picker row, turns its wheels to the given entries and confirms. */
	static void pick(Host h, String row, int... values) {
		h.tap(row);
		// The picker is taken as the latest shown dialog, so the tap must have opened it before
		// this lookup.
		Dialog d = ShadowDialog.getLatestDialog();
		// Wheels are filled in order, so at most three values fit; a fourth would run past this
		// array.
		int[] wheels = { R.id.picker_wv_item1, R.id.picker_wv_item2, R.id.picker_wv_item3 };
		for (int i = 0; i < values.length; i++) {
			((NumberPicker) d.findViewById(wheels[i])).setValue(values[i]);
		}
		d.findViewById(R.id.picker_sure_bt).performClick();
	}

	/** A server answer, asked the way the app asks (a path from "/" asks the server's test routes). */
	static JSONObject api(String path) throws Exception {
		// A path starting with a slash goes to the stub server's own host; any other path is
		// appended to DataService.API, the base the app itself uses.
		try (InputStream in = new URL(path.startsWith("/") ? "http://server.example" + path : DataService.API + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	static void toast(Host h, String text) {
		// The app gets 300 ms before the last toast is read, so a toast raised after the tap is
		// still caught.
		h.settle(300);
		assertEquals(text, h.lastToast());
	}

	@Test
	public void registerByPhone() throws Exception {
		Host h = start();
		String mob = Users.newMob();
		h.type("lr_phone_et", mob);
		h.tap("lr_next_bt");
		until(h, CreateAccountActivity.class);
		// A one-digit code is refused first, then a three-character password, and only then does
		// the valid pair create the account.
		h.type("lr_phone_code_et", "1");
		h.type("create_account_pwd_et", "secret1");
		h.tap("create_account_bt");
		toast(h, "验证码错误");
		h.type("lr_phone_code_et", AppServer.captchaFor(mob));
		h.type("create_account_pwd_et", "abc");
		h.tap("create_account_bt");
		toast(h, "密码需为6到16位");
		h.type("create_account_pwd_et", "secret1");
		h.tap("create_account_bt");
		until(h, RPerfectDataActivity.class);
		h.type("perfect_nickname_et", "Yao");
		// The assertion below expects wheel value 4 back as post 5 and height value 89 back as
		// height 229.
		pick(h, "perfect_data_post_rl", 4);
		pick(h, "perfect_data_height_rl", 89);
		h.tap("title_next_ll");
		until(h, MainActivity.class);
		// Logging in on the server with the new password confirms the account was created with it.
		JSONObject u = api("visitor/login.do?mob=" + mob + "&pwd=secret1");
		assertEquals("Yao 5 229", u.getString("nickName") + " " + u.getInt("post") + " " + u.getInt("height"));
		App app = (App) h.app();
		// Gives the app time for its chat login, whose user part before the @ must equal the
		// server's userId.
		h.settle(1500);
		assertTrue(app.getXmppManager().conn.isAuthenticated());
		assertEquals(u.getString("userId"), app.getXmppManager().conn.getUser().split("@")[0]);
	}

	@Test
	public void registerThroughTheCaptchaScreen() throws Exception {
		Host h = start();
		String mob = Users.newMob();
		h.type("lr_phone_et", mob);
		h.tap("lr_login_bt");
		until(h, LoginInputPwdActivity.class);
		h.tap("login_newuser_tv");
		until(h, RInputVerificationCodeActivity.class);
		h.settle(1000);
		h.type("verification_code_tv", AppServer.captchaFor(mob));
		h.tap("title_next_ll");
		until(h, RInputPwdActivity.class);
		h.type("register_input_pwd_et", "secret2");
		h.tap("title_next_ll");
		until(h, RPerfectDataActivity.class);
		h.type("perfect_nickname_et", "Ming");
		h.tap("title_next_ll");
		until(h, MainActivity.class);
		// Only MainActivity is left open, so every registration screen was finished on the way.
		assertEquals(1, h.activities().size());
		assertEquals("Ming", api("visitor/login.do?mob=" + mob + "&pwd=secret2").getString("nickName"));
	}

	@Test
	public void logInShowsMyDataAndTheServersRefusal() throws Exception {
		String mob = Users.newMob();
		Users.register(mob, "Kobe");
		Host h = start();
		h.type("lr_phone_et", mob);
		h.tap("lr_login_bt");
		until(h, LoginInputPwdActivity.class);
		// A wrong password must leave the user on the password screen, with the server's refusal
		// shown as the last toast.
		h.type("lr_pwd_et", "wrong12");
		h.tap("lr_login_bt");
		h.settle(1000);
		assertEquals("密码错误", h.lastToast());
		h.type("lr_pwd_et", "123456");
		h.tap("lr_login_bt");
		until(h, MainActivity.class);
		h.tap("main_tab_me");
		h.settle(300);
		assertEquals("Kobe", text(h, "user_name_tv"));
		h.back();
		h.back();
		// Two back presses leave MainActivity and the screen under it, and settle is then expected
		// to return null.
		assertNull(h.settle(300));
	}

	@Test
	public void forgottenPasswordIsReset() throws Exception {
		String mob = Users.newMob();
		Users.register(mob, "Reset");
		Host h = start();
		h.type("lr_phone_et", mob);
		h.tap("lr_login_bt");
		until(h, LoginInputPwdActivity.class);
		// The reset goes through the same code and password screens as registration but ends back
		// on the password login, where only the new password is tried.
		h.tap("lr_froget_pwd_bt");
		until(h, RInputVerificationCodeActivity.class);
		h.settle(1000);
		h.type("verification_code_tv", AppServer.captchaFor(mob));
		h.tap("title_next_ll");
		until(h, RInputPwdActivity.class);
		h.type("register_input_pwd_et", "newpass1");
		h.tap("title_next_ll");
		until(h, LoginInputPwdActivity.class);
		h.type("lr_pwd_et", "newpass1");
		h.tap("lr_login_bt");
		until(h, MainActivity.class);
	}

	@Test
	public void weiboSignIn() throws Exception {
		// The stubbed sign-in reads its uid from this property; the 50 prefix on a fresh mobile
		// number keeps the uid unique for each run.
		System.setProperty("stub.weibo.uid", "50" + Users.newMob());
		Host h = start();
		h.tap("login_and_register_sina_ll");
		until(h, MainActivity.class);
		App app = (App) h.app();
		assertEquals(System.getProperty("stub.weibo.uid"), app.getCurrentUser().uid);
		h.tap("main_tab_me");
		h.settle(1500);
		// An account created by this sign-in gets a generated nickname with a fixed prefix.
		assertTrue(text(h, "user_name_tv").startsWith("微博用户"));
		assertEquals(String.valueOf(app.getCurrentUser().userId), app.getXmppManager().conn.getUser().split("@")[0]);
	}

	@Test
	public void editMyProfile() throws Exception {
		Host h = loggedIn("Old");
		int id = ((App) h.app()).getCurrentUser().userId;
		h.tap("main_tab_me");
		h.settle(300);
		h.tap("user_head_iv");
		Activity a = until(h, AlertMyInfoActivity.class);
		// A nickname of one space counts as blank and must be refused before anything is saved.
		h.type("myinfo_name_et", " ");
		h.tap("title_next_ll");
		toast(h, "请输入昵称");
		h.type("myinfo_name_et", "Shaq");
		// The assertions below expect age wheels 40, 4 and 19 to give 1990-05-20, height value 76
		// to give 216, and location value 4 to give post 5.
		pick(h, "myinfo_age_rl", 40, 4, 19);
		pick(h, "myinfo_height_rl", 76);
		pick(h, "myinfo_location_rl", 4);
		h.tap("myinfo_head_iv");
		// The camera choice is answered by handing the activity a 400x300 bitmap under the data
		// extra, as an image-capture result.
		ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_photo_camera_bt).performClick();
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Shadows.shadowOf(a).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
				new Intent().putExtra("data", photo));
		h.tap("title_next_ll");
		until(h, MainActivity.class);
		assertEquals("Shaq 中锋", text(h, "user_name_tv") + " " + text(h, "user_post_tv"));
		JSONObject u = api("user/get_user_info.do?userId=" + id);
		assertEquals("1990-05-20 216 5", u.getString("birthdate") + " " + u.getInt("height") + " " + u.getInt("post"));
		// The uploaded head image is checked only by its logo name ending in .jpg.
		assertTrue(u.getString("logo").endsWith(".jpg"));
	}
}
