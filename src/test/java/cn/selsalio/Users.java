/*
 * Builds logged-in test accounts in two steps. register drives the server's captcha and register
 * requests over plain HTTP with a fixed password. logIn passes the same number and password
 * through DataService.login, then polls the Host until the handler has stored an answer. newMob
 * hands out distinct numbers from one counter shared by all callers, and signIn chains the three.
 * get and json send paths relative to DataService.API and return the body as text or as JSON.
 */
package cn.selsalio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import cn.selsalio.engine.DataService;
import cn.selsalio.entity.User;
import stubhost.Host;
import stubserver.AppServer;

/**
 * Test accounts: registered on the server over HTTP the way the register screens do, and logged
 * in through the app's own DataService.login.
 */
public final class Users {

	/**
	 * Seeded from the clock, modulo 10^8 so that it fits the eight digits newMob writes; this
	 * makes numbers from separate runs unlikely to clash with accounts already on the server.
	 */
	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() % 100000000L);

	private Users() {
	}

	/** A phone number no test has used yet. */
	public static String newMob() {
		// For example, a counter of 42 gives 13900000042; once the counter passes 99999999, the
		// numbers start over.
		return String.format("139%08d", NEXT.incrementAndGet() % 100000000L);
	}

	/** Registers mob with password 123456 and the nickname. */
	public static void register(String mob, String nick) throws IOException {
		AppServer.start();
		get("visitor/get_captcha.do?mob=" + mob + "&type=1");
		get("visitor/check_captcha.do?mob=" + mob + "&type=1&captcha=" + AppServer.captchaFor(mob));
		get("visitor/register.do?type=1&pwd=123456&mob=" + mob + "&nickName=" + URLEncoder.encode(nick, "UTF-8"));
	}

	/** A new account, logged in on this app; returns the app's user. */
	public static User signIn(Host host, String nick) throws IOException {
		String mob = newMob();
		register(mob, nick);
		return logIn(host, mob);
	}

	public static User logIn(Host host, String mob) {
		// A one-element array, so the anonymous handler can store the answer that the loop below
		// reads.
		final Object[] answer = new Object[1];
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mob", mob);
		map.put("pwd", "123456");
		map.put("type", 1);
		DataService.login(map, host.app(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Every message except what 1003 is taken as the answer, whether it is a User or a
				// failure.
				if (msg.what != 1003) {
					answer[0] = msg.obj;
				}
			}
		});
		// At most 100 rounds of settle(50); the loop ends as soon as an answer is stored.
		for (int i = 0; i < 100 && answer[0] == null; i++) {
			host.settle(50);
		}
		// A null answer, meaning none arrived in time, also fails here.
		if (!(answer[0] instanceof User)) {
			throw new AssertionError("login failed: " + answer[0]);
		}
		return (User) answer[0];
	}

	/** The body of the server's answer to path, a request as DataService makes it. */
	static String get(String path) throws IOException {
		try (InputStream in = new URL(DataService.API + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The server's JSON answer to path. */
	static JSONObject json(String path) throws Exception {
		return new JSONObject(get(path));
	}
}
