// Start command's host: launches the app from SplashActivity under Robolectric and lets a person use it from the terminal.
package stubhost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.selsalio.ui.activity.SplashActivity;
import stubserver.AppServer;

/**
 * Prints each screen the app reaches, then reads commands, one a line: tap ID (or TEXT), tap ID N, type ID TEXT,
 * item ID N, hold ID N, letter ID L, pick ID VALUE, pull ID, more ID, photo FILE, contact NAME NUMBER,
 * install PACKAGE, push JSON, notice, back, launch, open CLASS, wait SECONDS, quit. Images are saved under
 * target/screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(StartApp.class);
		if (!r.wasSuccessful()) {
			System.out.println(r.getFailures());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AppServer.start();
		File dir = new File("target/screen");
		Host host = new Host();
		host.launch(SplashActivity.class);
		host.settle(4000);
		System.out.println(host.describe(dir));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split(" ", 3);
			String rest = line.trim().substring(w[0].length()).trim();
			try {
				switch (w[0]) {
				case "tap":
					if (w.length > 2 && w[2].matches("\\d+")) {
						host.tap(w[1], Integer.parseInt(w[2]));
					} else {
						host.tap(w[1]);
					}
					break;
				case "type":
					host.type(w[1], w.length > 2 ? w[2] : "");
					break;
				case "item":
					host.tapItem(w[1], Integer.parseInt(w[2]));
					break;
				case "hold":
					host.holdItem(w[1], Integer.parseInt(w[2]));
					break;
				case "letter":
					host.letter(w[1], w[2]);
					break;
				case "pick":
					host.pick(w[1], w[2]);
					break;
				case "pull":
					host.pull(w[1]);
					break;
				case "more":
					host.more(w[1]);
					break;
				case "photo":
					host.photo(new File(rest));
					break;
				case "install":
					host.install(w[1]);
					break;
				case "contact":
					host.contacts.add(w[1], w[2]);
					break;
				case "push":
					host.push(rest);
					break;
				case "notice":
					host.notice();
					break;
				case "back":
					host.back();
					break;
				case "launch":
					host.launch(SplashActivity.class);
					break;
				case "open":
					host.open(rest);
					break;
				case "wait":
					host.settle(1000L * Integer.parseInt(w[1]));
					break;
				case "quit":
					return;
				default:
					System.out.println("! no command " + w[0]);
				}
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			host.settle(1500);
			for (String news : host.news()) {
				System.out.println(news);
			}
			if (host.lastToast() != null) {
				System.out.println("toast: " + host.lastToast());
				ShadowToast.reset();
			}
			System.out.println(host.current() == null ? "(the app is closed: launch starts it again)" : host.describe(dir));
		}
	}
}
