/*
 * Sends every server request the app makes and parses the answers into entities, caches and App
 * state. Most public calls pass their URL, the caller's map and an OnSuccess to request. request
 * checks the network, turns the map into a query with makeUrl and encode, and queues a Volley GET
 * on one lazily made queue. The answer goes through isSuccessStatus, which sends 1002 for a
 * failure. A success runs the OnSuccess, which parses the answer and sends the call's code through
 * msg; a parse exception also becomes 1002. Several calls update App's user, the DAOs or
 * preferences before they report.
 */
package cn.selsalio.engine;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.db.GolferDao;
import cn.selsalio.db.GroupDao;
import cn.selsalio.db.ServiceDao;
import cn.selsalio.entity.Contact;
import cn.selsalio.entity.Golfer;
import cn.selsalio.entity.Group;
import cn.selsalio.entity.MHandler;
import cn.selsalio.entity.Notify;
import cn.selsalio.entity.Player;
import cn.selsalio.entity.ResultStatus;
import cn.selsalio.entity.Service;
import cn.selsalio.entity.Team;
import cn.selsalio.entity.User;
import cn.selsalio.entity.War;
import cn.selsalio.manager.LogManager;
import cn.selsalio.manager.PreferenceManager;
import cn.selsalio.manager.UIManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All requests to the app's servers, and the small parsers that turn their answers into entities.
 * Every request is a GET whose parameters are the caller's map; answers are JSON objects with a
 * "status" (ResultStatus) and, on failure, a "msg". Answers reach the caller's handler as
 * messages: 1002 (LOAD_FAIL) with a String on failure, the success code its callers switch on
 * otherwise.
 */
public class DataService {

	private static final String tag = "DataService";

	/** Base of the request URLs. */
	public static final String API = "http://api.example/blueball/";
	/** Base of the images (heads, logos, uploads) and of the multipart posts. */
	public static final String SERVER = "http://server.example/blueball/";

	public static final String NET_FAIL = "网络不给力，请稍后重试";

	/**
	 * Made once from the application context by getQueue and shared by every request.
	 */
	private static RequestQueue queue;

	/** What a request does with a success answer. */
	interface OnSuccess {
		/**
		 * Throwing here sends 1002 with a parse-failure text instead of the success code.
		 */
		void run(JSONObject json) throws Exception;
	}

	// ------------------------------------------------------------------ transport

	private static synchronized RequestQueue getQueue(Context context) {
		if (queue == null) {
			// The application context keeps the queue from holding an activity.
			queue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return queue;
	}

	/**
	 * Builds url + "?k=v&..." with UTF-8 percent-encoded values (free text that callers hand over
	 * URL-encoded is decoded first, see decodeParam). Null values and non-scalar values (entities
	 * callers keep in the map) are left out.
	 */
	static String makeUrl(String url, Map<String, Object> map) {
		StringBuilder sb = new StringBuilder(url);
		// A url that already has a query gets the parameters after '&'.
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		if (map != null) {
			for (Map.Entry<String, Object> e : map.entrySet()) {
				Object v = e.getValue();
				// Parameters follow HashMap order, which is not necessarily the order they were
				// put in.
				if (v == null || !(v instanceof String || v instanceof Number || v instanceof Boolean)) {
					continue;
				}
				// Example: the map {name: "a b"} on url x gives x?name=a%20b.
				sb.append(sep).append(encode(e.getKey())).append('=').append(encode(String.valueOf(v)));
				sep = '&';
			}
		}
		return sb.toString();
	}

	private static String encode(String s) {
		StringBuilder b = new StringBuilder();
		for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
			// Masking turns the signed byte into 0..255 before the character checks.
			int c = x & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.~*".indexOf(c) >= 0) {
				b.append((char) c);
			} else {
				// Each other byte becomes %HH in upper-case hex. A space (0x20) gives c >> 4 = 2
				// and c & 15 = 0, so %20. A multi-byte UTF-8 character gives one %HH per byte.
				b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
			}
		}
		return b.toString();
	}

	/** Sends a GET to url with map's parameters; a success answer goes to onSuccess. */
	private static void request(Context context, String url, HashMap<String, Object> map,
			final Handler handler, final OnSuccess onSuccess) {
		// Volley delivers answers on the main thread, so the handler's messages and any App
		// updates happen there.
		Response.Listener<JSONObject> listener = json -> {
			LogManager.e(tag, url + " -> " + json);
			// A non-success answer has already gone to the handler as 1002 inside isSuccessStatus.
			if (isSuccessStatus(handler, json)) {
				try {
					onSuccess.run(json);
				} catch (Exception e) {
					e.printStackTrace();
					sendFailMsg(handler, "数据解析失败");
				}
			}
		};
		send(context, url, map, handler, listener);
	}

	private static void send(Context context, String url, HashMap<String, Object> map,
			final Handler handler, Response.Listener<JSONObject> listener) {
		// Offline, the handler gets 1002 at once and no request is queued. A LOADING sent just
		// before is then followed directly by the failure.
		if (!isNetworkConnected(context)) {
			sendFailMsg(handler, NET_FAIL);
			return;
		}
		String full = makeUrl(url, map);
		LogManager.e(tag, "GET " + full);
		// Timeouts, HTTP errors and unparsable bodies all end here, with the same network-failure
		// text.
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, full, listener, error -> {
			LogManager.e(tag, full + " failed: " + error);
			sendFailMsg(handler, NET_FAIL);
		});
		// Writes must not be repeated by a retry.
		req.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
		// Caching is off, so every call reaches the server.
		req.setShouldCache(false);
		getQueue(context).add(req);
	}

	private static void msg(Handler handler, int what, Object obj) {
		// A null handler means the caller wants no answer; the work in OnSuccess still runs.
		if (handler != null) {
			MHandler.sendSuccessMsg(what, obj, handler);
		}
	}

	private static void loading(Handler handler) {
		if (handler != null) {
			handler.sendEmptyMessage(MHandler.LOADING);
		}
	}

	private static App app(Context context) {
		return (App) context.getApplicationContext();
	}

	/** Callers URL-encode some free text before handing it over; it is sent once-encoded. */
	private static void decodeParam(HashMap<String, Object> map, String key) {
		Object v = map.get(key);
		// Only String values are decoded; numbers and missing keys stay as they are. Example:
		// "a%20b" becomes "a b", which encode turns back into a%20b, so the server does not get
		// a%2520b.
		if (v instanceof String) {
			try {
				// A malformed escape, such as a trailing %, throws IllegalArgumentException. The
				// value is then sent unchanged.
				map.put(key, URLDecoder.decode((String) v, "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// keep it as it came
			}
		}
	}

	// ------------------------------------------------------------------ status helpers

	/**
	 * True for a ResultStatus.SUCCESS answer; otherwise the handler gets 1002 with the answer's
	 * message.
	 */
	public static boolean isSuccessStatus(Handler handler, JSONObject json) {
		// A null answer fails, and so does any status other than SUCCESS. A missing status reads
		// as 0.
		if (json != null && json.optInt("status") == ResultStatus.SUCCESS) {
			return true;
		}
		sendFailMsg(handler, failText(json));
		return false;
	}

	/** True when result is a JSON answer with status ResultStatus.SUCCESS. */
	public static boolean isSuccessStatus(String result) {
		if (result == null) {
			return false;
		}
		try {
			// Unparsable text gives false rather than an exception.
			return new JSONObject(result).optInt("status") == ResultStatus.SUCCESS;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Sends 1002 with a text: the "msg" of a JSON answer (or a text for its status), or the given
	 * text itself when it is not JSON.
	 */
	public static void sendFailMsg(Handler handler, String result) {
		String text = result;
		// Null or blank text becomes the network-failure text. Text starting with '{' is read as
		// an answer, and anything else is sent as it is.
		if (result == null || result.trim().length() == 0) {
			text = NET_FAIL;
		} else if (result.trim().startsWith("{")) {
			try {
				text = failText(new JSONObject(result));
			} catch (JSONException e) {
				// Text that starts with '{' but does not parse also becomes the network-failure
				// text.
				text = NET_FAIL;
			}
		}
		if (handler != null) {
			// Nothing is sent without a handler.
			handler.obtainMessage(MHandler.LOAD_FAIL, text).sendToTarget();
		}
	}

	private static String failText(JSONObject json) {
		if (json == null) {
			return NET_FAIL;
		}
		// optString gives "" for a missing key, so an absent or empty msg falls through to the
		// status texts.
		String m = json.optString("msg");
		if (m.length() > 0) {
			return m;
		}
		switch (json.optInt("status")) {
		case ResultStatus.LACK_PARAMETER:
			return "缺少参数";
		case ResultStatus.FORMAT_ERROR:
			return "参数格式错误";
		case ResultStatus.NOT_LOGIN:
			return "请先登录";
		case ResultStatus.NOT_FOUND:
			return "没有找到相关信息";
		case ResultStatus.LOCK:
			return "操作已锁定";
		case ResultStatus.REPOST:
			return "请不要重复提交";
		case ResultStatus.UNAUTHORIZED:
			return "没有权限";
		case ResultStatus.SIGN_ERROR:
			return "签名错误";
		// Unknown codes get a generic server-busy text.
		default:
			return "服务器繁忙，请稍后重试";
		}
	}

	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not connected counts as offline.
		return info != null && info.isConnected();
	}

	// ------------------------------------------------------------------ parsers

	/** A server image path ("imgs/12.png") becomes a URL; empty stays empty, URLs stay. */
	public static String makeImgPath(String path) {
		// The text "null" is treated like a missing path.
		if (path == null || path.length() == 0 || "null".equals(path)) {
			return "";
		}
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		// Leading slashes are dropped, so the joined URL has a single one: "/imgs/12.png" and
		// "imgs/12.png" give the same result.
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return SERVER + path;
	}

	/** Distance in meters to text: "350m", "2.4km"; unknown (NaN, negative) gives "". */
	public static String parseDisatnce(double range) {
		if (Double.isNaN(range) || range < 0) {
			return "";
		}
		if (range < 1000) {
			// Below 1 km the meters are truncated: 999.9 gives "999m", while 2400 gives "2.4km".
			// Locale.US keeps the decimal point a dot.
			return (int) range + "m";
		}
		return String.format(Locale.US, "%.1fkm", range / 1000);
	}

	/** sex 1 男, 2 女, anything else "". */
	public static String parseGender(int sex) {
		switch (sex) {
		case 1:
			return "男";
		case 2:
			return "女";
		default:
			return "";
		}
	}

	/** "男" -> "1", "女" -> "2", anything else "0". */
	public static String unParseGender(String gender) {
		if ("男".equals(gender)) {
			return "1";
		}
		if ("女".equals(gender)) {
			return "2";
		}
		return "0";
	}

	/**
	 * Ordered by position code, so index = post - 1.
	 */
	private static final int[] POSTS = { R.string.post_kongqiuhouwei, R.string.post_defenhouwei,
			R.string.post_xiaoqianfeng, R.string.post_daqianfeng, R.string.post_zhongfeng };

	/** Position code 1..5 (point guard .. center) to its label; other codes give "". */
	public static String parsePost(Resources rs, int post) {
		if (post < 1 || post > POSTS.length) {
			return "";
		}
		// Example: post 3 gives POSTS[2].
		return rs.getString(POSTS[post - 1]);
	}

	/** Position label to its code "1".."5"; an unknown label gives "0". */
	public static String unParsePost(Resources rs, String post) {
		for (int i = 0; i < POSTS.length; i++) {
			// Labels are compared with the current resources, so a label from another language
			// gives "0".
			if (rs.getString(POSTS[i]).equals(post)) {
				return String.valueOf(i + 1);
			}
		}
		return "0";
	}

	/** Team type label to code: 3人制 1, 5人制 2 (unknown labels give 1). */
	public static int parseTeamType(Resources rs, String type) {
		return rs.getString(R.string.team_type_vs5).equals(type) ? 2 : 1;
	}

	/** Team type code to label. */
	public static String unParseTeamType(Resources rs, int type) {
		return rs.getString(type == 2 ? R.string.team_type_vs5 : R.string.team_type_vs3);
	}

	/** Roster size of a team type: 8 for 3人制, 16 for 5人制. */
	public static int parseTeamPlayersCountByType(Resources rs, int type) {
		return type == 2 ? 16 : 8;
	}

	/** "current/total", e.g. "5/16". */
	public static String parsePlayerNumber(int total, int curr) {
		return curr + "/" + total;
	}

	/**
	 * Pads team.players with blank players (playerId 0, shown as open places) up to the roster
	 * size of the team's type.
	 */
	public static void lackPlayersFillData(Resources rs, Team team) {
		if (team == null) {
			return;
		}
		if (team.players == null) {
			team.players = new ArrayList<Player>();
		}
		int total = parseTeamPlayersCountByType(rs, team.teamType);
		int real = team.players.size();
		// Every blank player carries the same open count. Example: type 2 with 5 real players adds
		// 11 blanks, each with teamLackPlayersNumber 11. A roster already at or over the total
		// adds none.
		for (int i = real; i < total; i++) {
			Player p = new Player();
			p.teamId = team.teamId;
			p.teamLackPlayersNumber = total - real;
			team.players.add(p);
		}
	}

	/** A team object with its "playerList" (padded) and "fightList". */
	private static Team parseFullTeam(JSONObject jsonTeam, Context context) {
		if (jsonTeam == null) {
			return null;
		}
		// The team is parsed first and handed to every player's parser.
		Team team = Team.parseTeamInfo(jsonTeam, context);
		Resources rs = context.getResources();
		ArrayList<Player> players = new ArrayList<Player>();
		JSONArray arr = jsonTeam.optJSONArray("playerList");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				Player p = Player.parsePlayerInfo(rs, team, arr.optJSONObject(i));
				// Entries that parse to null are left out before padding, so they become open
				// places.
				if (p != null) {
					players.add(p);
				}
			}
		}
		team.players = players;
		lackPlayersFillData(rs, team);
		return team;
	}

	private static ArrayList<Team> parseTeams(JSONArray arr, Context context) {
		ArrayList<Team> list = new ArrayList<Team>();
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				Team t = parseFullTeam(arr.optJSONObject(i), context);
				if (t != null) {
					list.add(t);
				}
			}
		}
		return list;
	}

	private static ArrayList<War> parseWars(JSONArray arr, Context context, boolean complex) {
		ArrayList<War> list = new ArrayList<War>();
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				if (o != null) {
					// complex chooses parseComplexWar, used by the discover list, over
					// parseSimpleWar, used by the team's own list.
					list.add(complex ? War.parseComplexWar(o, context) : War.parseSimpleWar(o, context));
				}
			}
		}
		return list;
	}

	/** Fills user from a user answer (user keys at top level, "team" optional). */
	private static void fillUser(Context context, JSONObject json, User user) {
		User.parseUserInfo(context.getResources(), json, user);
		user.phoneBindStatus = json.optInt("phoneBind");
		user.weiboBindStatus = json.optInt("weiboBind");
		user.aboutUsWapUrl = json.optString("aboutUsWapUrl");
		// weiBoName keeps its earlier value when the answer has no weiboName.
		if (json.has("weiboName")) {
			user.weiBoName = json.optString("weiboName");
		}
		user.team = parseFullTeam(json.optJSONObject("team"), context);
		// No team gives false.
		user.isCaptain = user.team != null && user.team.teamCaptainId == user.userId;
	}

	private static int toInt(Object o, int def) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			// Anything that is not a Number goes through its text: "2" gives 2, while null (read
			// as "null") or "abc" gives def.
			return Integer.parseInt(String.valueOf(o));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// ------------------------------------------------------------------ account

	/** Login (mob, pwd, type 1 phone / 2 weibo with uid, lng, lat): 1004 with the User. */
	public static void login(final HashMap<String, Object> map, final Context context, final Handler handler) {
		loading(handler);
		request(context, API + "visitor/login.do", map, handler, json -> {
			App app = app(context);
			User user = new User();
			User.parseUserInfo(context.getResources(), json, user);
			// Without a type, the login counts as a phone login (1).
			user.loginType = toInt(map.get("type"), 1);
			if (map.get("pwd") != null) {
				user.userPwd = String.valueOf(map.get("pwd"));
			}
			if (map.get("uid") != null) {
				user.uid = String.valueOf(map.get("uid"));
				// openid is kept equal to uid.
				user.openid = user.uid;
			}
			if (map.get("accessToken") != null) {
				user.accessToken = String.valueOf(map.get("accessToken"));
			}
			// Set first, so the team parsed next sees the new user.
			app.setUser(user);
			fillUser(context, json, user);
			app.setUser(user);
			msg(handler, 1004, user);
		});
	}

	/** Checks the captcha of a phone (mob, captcha, type): 1004. */
	public static void verification(HashMap<String, Object> map, Context context, final Handler handler) {
		loading(handler);
		request(context, API + "visitor/check_captcha.do", map, handler, json -> msg(handler, 1004, null));
	}

	/** Changes the user's phone (userId, mob): 1006. */
	public static void changePhone(final HashMap<String, Object> map, final Context context, final Handler handler) {
		loading(handler);
		request(context, API + "user/alter_mob.do", map, handler, json -> {
			App app = app(context);
			User user = app.getUserOrBlank();
			user.userPhone = String.valueOf(map.get("mob"));
			user.phoneBindStatus = 1;
			app.setUser(user);
			msg(handler, 1006, user);
		});
	}

	/** Binds a phone and password to the user (userId, mob, pwd): 1004. */
	public static void bindPhone(final Context context, final HashMap<String, Object> map, final Handler handler) {
		loading(handler);
		request(context, API + "user/bind_mob.do", map, handler, json -> {
			App app = app(context);
			User user = app.getUserOrBlank();
			user.userPhone = String.valueOf(map.get("mob"));
			user.userPwd = String.valueOf(map.get("pwd"));
			user.phoneBindStatus = 1;
			app.setUser(user);
			msg(handler, 1004, user);
		});
	}

	/** Reloads the user and the team (userId, loginType) into App: 1006 with the User. */
	public static void getUserInfo(HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/get_user_info.do", map, handler, json -> {
			App app = app(context);
			User user = app.getUserOrBlank();
			// App's current user object is filled in place and then persisted again.
			fillUser(context, json, user);
			app.setUser(user);
			msg(handler, 1006, user);
		});
	}

	/** Another user's profile (userId, friendId): 1012 with the Player. */
	public static void getPlayerInfo(HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/get_player_info.do", map, handler, json -> {
			Team team = null;
			JSONObject jt = json.optJSONObject("team");
			if (jt != null) {
				team = Team.parseTeamInfo(jt, context);
			}
			// The player's team is parsed only when the answer has one; otherwise null goes to the
			// parser.
			Player p = Player.parsePlayerInfo(context.getResources(), team, json.optJSONObject("player"));
			if (p == null) {
				sendFailMsg(handler, "没有找到该球员");
			} else {
				msg(handler, 1012, p);
			}
		});
	}

	/** Stores the device position (userId, lat, lng); success sends nothing. */
	public static void uploadUserPosition(HashMap<String, Object> map, Context context, Handler handler) {
		// The handler still gets 1002 on failure.
		request(context, API + "user/upload_position.do", map, handler, json -> LogManager.e(tag, "position uploaded"));
	}

	/** Feedback (userId, content): 1004. */
	public static void suggest(HashMap<String, Object> map, Context context, final Handler handler) {
		// content is decoded before the request, so the query carries it encoded only once.
		decodeParam(map, "content");
		loading(handler);
		request(context, API + "user/suggest.do", map, handler, json -> msg(handler, 1004, null));
	}

	// ------------------------------------------------------------------ groups

	/**
	 * The user's chat groups (userId, timestamp): fills user.groups, caches them in GroupDao, 1004
	 * with the list. Sends exactly one message, success or failure.
	 */
	public static void getGroups(HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/group/get_groups.do", map, handler, json -> {
			App app = app(context);
			User user = app.getUserOrBlank();
			ArrayList<Group> groups = new ArrayList<Group>();
			// Team groups come before match groups in the list.
			addGroups(groups, json.optJSONArray("teamGroup"), user, Group.TEAM_GROUP);
			addGroups(groups, json.optJSONArray("fightGroup"), user, Group.FIGHT_GROUP);
			user.groups = groups;
			app.setUser(user);
			// The groups are cached after the user is saved. A cache failure is only logged, and
			// 1004 still follows.
			cacheGroups(user, groups);
			msg(handler, 1004, groups);
		});
	}

	private static void addGroups(List<Group> list, JSONArray arr, User user, int type) {
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				if (o != null) {
					list.add(Group.parseGroupInfo(o, user, type));
				}
			}
		}
	}

	private static void cacheGroups(User user, List<Group> groups) {
		try {
			// Runs over every type code from TEAM_GROUP to FIGHT_GROUP.
			for (int type = Group.TEAM_GROUP; type <= Group.FIGHT_GROUP; type++) {
				// A copy of the cached list is walked while rows are deleted from the store. A
				// cached group is kept when any new group has its groupId.
				for (Group old : new ArrayList<Group>(GroupDao.queryAll(user, type))) {
					boolean kept = false;
					for (Group g : groups) {
						kept |= g.groupId == old.groupId;
					}
					if (!kept) {
						GroupDao.delete(old);
					}
				}
			}
			// The new list is written last, so a group that is both cached and returned is updated
			// rather than deleted.
			GroupDao.createOrUpdate(groups);
		} catch (Exception e) {
			LogManager.e(tag, "group cache: " + e);
		}
	}

	/** Reloads the groups afterwards; the answer is not needed. */
	private static void refreshGroups(Context context) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", app(context).getUserOrBlank().userId);
		map.put("timestamp", 0);
		// A bare main-looper Handler ignores the 1004 or 1002 that getGroups sends.
		getGroups(map, context, new Handler(Looper.getMainLooper()));
	}

	/** Members of a chat group by team (userId, groupId): 1008 with ArrayList<Team>. */
	public static void getCurrGroupChatUserList(HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/group/get_group_members.do", map, handler,
				json -> msg(handler, 1008, parseTeams(json.optJSONArray("teamList"), context)));
	}

	/** Leaves a match group (userId, type 2, groupId): 1006. */
	public static void exitPkGroup(HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/group/exit_group.do", map, handler, json -> {
			// The reload is only started; 1006 goes out without waiting for it.
			refreshGroups(context);
			msg(handler, 1006, null);
		});
	}

	// ------------------------------------------------------------------ teams

	/** One team with players and matches (userId, teamId): 1004 with the Team. */
	public static void getTeamInfo(HashMap<String, Object> map, final Context context, final Handler handler) {
		loading(handler);
		request(context, API + "user/team/get_team_info.do", map, handler, json -> {
			Team team = parseFullTeam(json.optJSONObject("team"), context);
			if (team == null) {
				sendFailMsg(handler, "没有找到该球队");
			} else {
				msg(handler, 1004, team);
			}
		});
	}

	/** Nearby teams (userId, lng, lat, page): 1004 with ArrayList<Team>. */
	public static void getTeamList(HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/team/get_team_list.do", map, handler,
				json -> msg(handler, 1004, parseTeams(json.optJSONArray("teamList"), context)));
	}

	/** Teams of a city (userId, cityId, page, lng, lat): 1010 with ArrayList<Team>. */
	public static void getTeamListByCity(HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/team/get_team_list_by_city.do", map, handler,
				json -> msg(handler, 1010, parseTeams(json.optJSONArray("teamList"), context)));
	}

	/** Teams by name (userId, page, name, lng, lat): 1004 with ArrayList<Team>. */
	public static void searchTeam(HashMap<String, Object> map, final Context context, final Handler handler) {
		decodeParam(map, "name");
		request(context, API + "user/team/search_team.do", map, handler,
				json -> msg(handler, 1004, parseTeams(json.optJSONArray("teamList"), context)));
	}

	/** Applies to join a team (userId, teamId): 1005 when sent, 1006 on success. */
	public static void joinTeam(HashMap<String, Object> map, Context context, final Handler handler) {
		// 1005 goes out before the request, even when the network check then fails with 1002.
		msg(handler, 1005, null);
		request(context, API + "user/player/join_team.do", map, handler, json -> msg(handler, 1006, null));
	}

	/** Leaves the team (userId, teamId): clears the user's team, tells the Me tab, 1008. */
	public static void exitTeam(HashMap<String, Object> map, final Context context, final Handler handler) {
		loading(handler);
		request(context, API + "user/player/exit_team.do", map, handler, json -> {
			App app = app(context);
			User user = app.getUserOrBlank();
			user.team = null;
			user.isCaptain = false;
			app.setUser(user);
			refreshGroups(context);
			context.sendBroadcast(new Intent("ACTION_REFRESH_USER_INFO_RECEIVER"));
			msg(handler, 1008, null);
		});
	}

	/** Hands the captaincy on (userId, teamId, transferId): 1004. */
	public static void transferCaptain(HashMap<String, Object> map, Context context, final Handler handler) {
		loading(handler);
		request(context, API + "user/player/transfer_captain.do", map, handler, json -> msg(handler, 1004, null));
	}

	/** Whether the user's team may challenge a team (userId, teamId): 1010. */
	public static void CheckDuel(HashMap<String, Object> map, Context context, final Handler handler) {
		loading(handler);
		request(context, API + "user/war/check_duel.do", map, handler, json -> msg(handler, 1010, null));
	}

	// ------------------------------------------------------------------ matches

	/** Banner of the latest match (userId): 1008 with a map of stayTime (Integer, ms) and url. */
	public static void getRecentlyPkInfo(HashMap<String, Object> map, Context context, final Handler handler) {
		request(context, API + "user/war/get_recently_pk.do", map, handler, json -> {
			HashMap<String, Object> result = new HashMap<String, Object>();
			// A missing stayTime gives 0, and a missing url gives an empty string.
			result.put("stayTime", Integer.valueOf(json.optInt("stayTime")));
			result.put("url", json.optString("url"));
			msg(handler, 1008, result);
		});
	}

	/** Publishes a match (userId, siteType, color, place, date, hour): 1004 with the War. */
	public static void createWar(HashMap<String, Object> map, final Context context, final Handler handler) {
		decodeParam(map, "place");
		loading(handler);
		// The server's "fight" object is parsed as a simple war.
		request(context, API + "user/war/create_war.do", map, handler,
				json -> msg(handler, 1004, War.parseSimpleWar(json.optJSONObject("fight"), context)));
	}

	/** Changes a match (same as createWar plus fightId): 1006 with the War. */
	public static void updateWar(HashMap<String, Object> map, final Context context, final Handler handler) {
		decodeParam(map, "place");
		loading(handler);
		request(context, API + "user/war/update_war.do", map, handler,
				json -> msg(handler, 1006, War.parseSimpleWar(json.optJSONObject("fight"), context)));
	}

	/** Cancels a match (userId, fightId): 1006 with the given war. */
	public static void cancleWar(HashMap<String, Object> map, Context context, final Handler handler, final War war) {
		loading(handler);
		// The War given by the caller goes back unchanged; nothing from the answer is parsed.
		request(context, API + "user/war/cancel_war.do", map, handler, json -> msg(handler, 1006, war));
	}

	/**
	 * The team's matches changed since timestamp (userId, teamId, timestamp): 1004 with
	 * ArrayList<War>; the answer's timestamp is kept for the next call.
	 */
	public static void getMyWarList(final HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/war/get_my_war_list.do", map, handler, json -> {
			ArrayList<War> wars = parseWars(json.optJSONArray("fightList"), context, false);
			if (json.has("timestamp")) {
				// The key includes the user id, so each account keeps its own timestamp; userId 7
				// gives TIMESTAMP_WAR_MANAGE7.
				PreferenceManager.setLong(context, "TIMESTAMP_WAR_MANAGE" + map.get("userId"), json.optLong("timestamp"));
			}
			msg(handler, 1004, wars);
		});
	}

	/** Open matches of other teams (userId, lng, lat, page): 1004 with ArrayList<War>. */
	public static void getDiscoverList(HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/war/get_discover_list.do", map, handler,
				json -> msg(handler, 1004, parseWars(json.optJSONArray("fightList"), context, true)));
	}

	/**
	 * Accepts a match for the user's team. obj is the War, the Team (its first war) or the Player
	 * row of a war. Without a team the user is offered to build one (BuildTeamSheetListener).
	 * The answer goes to AcceptWarListener: 1012 with obj, then groups reload and login again.
	 */
	public static void commAcceptWar(Context context, Object obj, Handler handler) {
		User user = app(context).getUserOrBlank();
		// Without a team no request is made and the handler gets no message; the dialog offers to
		// build a team instead.
		if (user.team == null) {
			Dialog dialog = UIManager.getCommWarnDialog(context, R.string.dialog_team_no, R.string.build_team,
					new BuildTeamSheetListener(context));
			dialog.show();
			return;
		}
		// fightId stays 0 when obj is of another type or is a Team without wars.
		int fightId = 0;
		if (obj instanceof War) {
			fightId = ((War) obj).getWarFightId();
		} else if (obj instanceof Team) {
			Team t = (Team) obj;
			if (t.wars != null && t.wars.size() > 0) {
				fightId = t.wars.get(0).getWarFightId();
			}
		} else if (obj instanceof Player) {
			fightId = ((Player) obj).warFightId;
		}
		if (fightId == 0) {
			sendFailMsg(handler, "没有找到该比赛");
			return;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", user.userId);
		map.put("teamId", user.team.teamId);
		map.put("fightId", fightId);
		// send is used instead of request because AcceptWarListener does its own status check. No
		// LOADING is sent.
		send(context, API + "user/war/accept_war.do", map, handler, new AcceptWarListener(handler, obj, context, map));
	}

	// ------------------------------------------------------------------ golfers (friends)

	/**
	 * Friends, service and team group (userId, timestamp): 1006 with a map of servicer
	 * (ArrayList<Service>), teamGroup (ArrayList<Group>), golfers (ArrayList<Golfer>, friends and
	 * match groups).
	 */
	public static void getMyGolfersList(final HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/golfer/get_golfers.do", map, handler, json -> {
			User user = app(context).getUserOrBlank();
			int userId = user.userId;
			ArrayList<Service> services = new ArrayList<Service>();
			JSONArray arr = json.optJSONArray("servicer");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				services.add(Service.parseServiceInfo(arr.optJSONObject(i), userId));
			}
			ArrayList<Group> groups = new ArrayList<Group>();
			addGroups(groups, json.optJSONArray("teamGroup"), user, Group.TEAM_GROUP);
			ArrayList<Golfer> golfers = new ArrayList<Golfer>();
			arr = json.optJSONArray("golfers");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				golfers.add(Golfer.parseGolferInfo(arr.optJSONObject(i), userId));
			}
			try {
				// Only real friends and services are cached, because match-group rows are added to
				// golfers after this write. Team groups are not cached here.
				GolferDao.createOrUpdate(golfers);
				ServiceDao.createOrUpdate(services);
			} catch (Exception e) {
				LogManager.e(tag, "golfer cache: " + e);
			}
			// Match groups are rows of the list too: golferId 0, the group in gf.group.
			ArrayList<Group> fights = new ArrayList<Group>();
			addGroups(fights, json.optJSONArray("fightGroup"), user, Group.FIGHT_GROUP);
			for (Group g : fights) {
				Golfer gf = new Golfer();
				gf.goferName = g.groupName;
				gf.golferHead = g.groupHead;
				gf.userId = userId;
				gf.group = g;
				golfers.add(gf);
			}
			if (json.has("timestamp")) {
				// The timestamp is saved per user id, as in getMyWarList.
				PreferenceManager.setLong(context, "golfer_timestamp" + map.get("userId"), json.optLong("timestamp"));
			}
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("servicer", services);
			result.put("teamGroup", groups);
			result.put("golfers", golfers);
			msg(handler, 1006, result);
		});
	}

	/** Removes a friend (userId, golfersId, Golfer): 1008 with the Golfer. */
	public static void deleteGolfers(final HashMap<String, Object> map, Context context, final Handler handler) {
		// The Golfer entry is not sent, because makeUrl skips entities. It comes back as the
		// object of 1008.
		request(context, API + "user/golfer/delete_golfer.do", map, handler, json -> msg(handler, 1008, map.get("Golfer")));
	}

	/**
	 * Which phone numbers (userId, phones "a|b|c") belong to users: 1010 with ArrayList<Contact>;
	 * contactId is the user id, empty for numbers without an account.
	 */
	public static void getPhoneContactsList(HashMap<String, Object> map, Context context, final Handler handler) {
		loading(handler);
		request(context, API + "user/golfer/get_phone_contacts.do", map, handler, json -> {
			ArrayList<Contact> list = new ArrayList<Contact>();
			JSONArray arr = json.optJSONArray("contactList");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				Contact c = new Contact();
				c.contactPhone = o.optString("mob");
				int id = o.optInt("userId");
				// A userId of 0 or below gives an empty contactId.
				c.contactId = id > 0 ? String.valueOf(id) : "";
				c.contactName = o.optString("nickName");
				c.contactHead = makeImgPath(o.optString("logo"));
				list.add(c);
			}
			msg(handler, 1010, list);
		});
	}

	/** Adds a user as friend and invites him to the team (userId, friendId): 1008. */
	public static void inviteGolfer(HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/golfer/invite_golfer.do", map, handler, json -> {
			// The broadcast goes out before 1008, so golfer lists refresh even when the caller
			// ignores the answer.
			context.sendBroadcast(new Intent("ACTION_REFRESH_MYGOLFER"));
			msg(handler, 1008, null);
		});
	}

	/** Players by nickname or phone (userId, page, name): 1004 with ArrayList<Player>. */
	public static void searchGolfer(HashMap<String, Object> map, final Context context, final Handler handler) {
		decodeParam(map, "name");
		request(context, API + "user/golfer/search_golfer.do", map, handler, json -> {
			ArrayList<Player> list = new ArrayList<Player>();
			JSONArray arr = json.optJSONArray("userList");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				// Found users have no team here, so null is passed for it.
				Player p = Player.parsePlayerInfo(context.getResources(), null, arr.optJSONObject(i));
				if (p != null) {
					list.add(p);
				}
			}
			msg(handler, 1004, list);
		});
	}

	// ------------------------------------------------------------------ notices

	/**
	 * Answers a notice (notifyId, handleType 1 agree): 1014 with the notice; the user's team,
	 * groups and friends are reloaded since agreeing may change them.
	 */
	public static void handleNotify(final Object notify, HashMap<String, Object> map, final Context context, final Handler handler) {
		if (!map.containsKey("userId")) {
			// The map is changed in place: a missing userId is filled from App's user.
			map.put("userId", app(context).getUserOrBlank().userId);
		}
		request(context, API + "user/notify/handle_notify.do", map, handler, json -> {
			// All three reloads are only started, not awaited, before 1014 goes out.
			User.refreshUserInfo(context);
			refreshGroups(context);
			context.sendBroadcast(new Intent("ACTION_REFRESH_MYGOLFER"));
			msg(handler, 1014, notify);
		});
	}

	/**
	 * Ordered by type code, so index = type - 1.
	 */
	private static final int[] NOTIFY_TYPES = { R.string.notify_type_system, R.string.notify_type_pk,
			R.string.notify_type_invite_join, R.string.notify_type_apply_join, R.string.notify_type_add_friend };

	/**
	 * The user's notices (userId, page): 1004 with ArrayList<Notify>, type and state given as the
	 * texts NotifyAdapter compares (a waiting notice shows the agree button).
	 */
	public static void getNotifyList(HashMap<String, Object> map, final Context context, final Handler handler) {
		request(context, API + "user/notify/get_notify_list.do", map, handler, json -> {
			Resources rs = context.getResources();
			ArrayList<Notify> list = new ArrayList<Notify>();
			JSONArray arr = json.optJSONArray("notifyList");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				Notify n = new Notify();
				n.notifyId = o.optInt("notifyId");
				int type = o.optInt("type", 1);
				// Codes outside 1..5 fall back to the first label, so type 7 gives
				// NOTIFY_TYPES[0]. A missing type reads as 1.
				n.notifyType = rs.getString(NOTIFY_TYPES[type >= 1 && type <= NOTIFY_TYPES.length ? type - 1 : 0]);
				n.notifyTime = o.optString("time");
				n.notifierHead = makeImgPath(o.optString("head"));
				n.notifierName = o.optString("name");
				n.notifierId = o.optInt("notifierId");
				n.notifyContent = o.optString("content");
				int state = o.optInt("state");
				// States 1 and 2 map to the agreed and handled texts. Any other state gives "",
				// the waiting state.
				n.notifyStatus = state == 1 ? rs.getString(R.string.notify_status_agree)
						: state == 2 ? rs.getString(R.string.notify_status_hanlded) : "";
				list.add(n);
			}
			msg(handler, 1004, list);
		});
	}

	// ------------------------------------------------------------------ picker data

	/** Years from 1950 to this year, "1990年". */
	public static String[] getYear() {
		int now = Calendar.getInstance().get(Calendar.YEAR);
		// Both ends are included: index 0 is "1950年" and the last entry is this year.
		String[] data = new String[now - 1950 + 1];
		for (int i = 0; i < data.length; i++) {
			data[i] = (1950 + i) + "年";
		}
		return data;
	}

	/** "01月" .. "12月". */
	public static String[] getMonth() {
		return range(1, 12, "月");
	}

	/** "01日" .. "31日". */
	public static String[] getDay() {
		return range(1, 31, "日");
	}

	/** "140CM" .. "230CM". */
	public static String[] getHeight() {
		// 91 entries, from 140 to 230 inclusive.
		String[] data = new String[91];
		for (int i = 0; i < data.length; i++) {
			data[i] = (140 + i) + "CM";
		}
		return data;
	}

	/** "35KG" .. "150KG". */
	public static String[] getWeight() {
		// 116 entries, from 35 to 150 inclusive.
		String[] data = new String[116];
		for (int i = 0; i < data.length; i++) {
			data[i] = (35 + i) + "KG";
		}
		return data;
	}

	private static String[] range(int from, int to, String unit) {
		// The length is to - from + 1, so both ends are included.
		String[] data = new String[to - from + 1];
		for (int i = 0; i < data.length; i++) {
			// %02d pads single digits with a zero.
			data[i] = String.format(Locale.US, "%02d", from + i) + unit;
		}
		return data;
	}
}
