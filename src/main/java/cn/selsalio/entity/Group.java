/*
 * Group is a chat group for the logged-in user, built from server JSON and stored through ORMLite.
 * groupToChat turns a group into a Chat for its conversation. freshenGroup asks DataService for
 * the user's groups and has the results delivered to a Handler supplied by the caller.
 */
package cn.selsalio.entity;

import android.content.Context;
import android.os.Handler;

import cn.selsalio.App;
import cn.selsalio.engine.DataService;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class Group implements Serializable {
	private static final String tag = "group";
	
	private static final long serialVersionUID = -7210996307424375630L;

	/**
	 * cacheState receives the server's "state" value unchanged, so these constants only apply if
	 * the server sends the same numbers.
	 */
	public static final int CACHE_STATE_NEW = 1,
			CACHE_STATE_UPDATE = 2,
			CACHE_STATE_DELETE = 3,
			CACHE_STATE_NO_OPS = 4;

	/**
	 * groupType is never read from the JSON; the caller passes one of these values to
	 * parseGroupInfo.
	 */
	public static final int TEAM_GROUP = 1;

	public static final int FIGHT_GROUP = 2;

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public String groupHead;

	@DatabaseField
	public String groupName;

	@DatabaseField
	public int groupId;

	@DatabaseField
	public int loginUserIdInGroup;

	@DatabaseField
	public int groupType;

	@DatabaseField
	public int userId;

	@DatabaseField
	public int cacheState;

	@DatabaseField
	public int teamId;

	/**
	 * user must be non-null because its userId is read; the local id mirrors groupId, and missing
	 * integer keys become 0.
	 */
	public static Group parseGroupInfo(JSONObject jsonGroup, User user, int type) {
		Group g = new Group();
		g.groupId = jsonGroup.optInt("groupId");
		g.id = g.groupId;

		g.loginUserIdInGroup = jsonGroup.optInt("groupUserId");
		g.groupHead = DataService.makeImgPath(jsonGroup.optString("groupLogo"));
		g.groupName = jsonGroup.optString("groupName");
		g.cacheState = jsonGroup.optInt("state");
		// The related team id comes from the "related" key and stays 0 when it is missing.
		g.teamId = jsonGroup.optInt("related");

		g.groupType = type;

		g.userId = user.userId;
		return g;
	}

	@Override
	public String toString() {
		return "Group [id=" + id + ", groupHead=" + groupHead + ", groupName=" + groupName + ", groupId=" + groupId + ", loginUserIdInGroup="
				+ loginUserIdInGroup + ", groupType=" + groupType + ", userId=" + userId + ", cacheState=" + cacheState + ", teamId=" + teamId
				+ "]";
	}

	/**
	 * The application context must be an App; the request sends timestamp 0 with the current
	 * user's id (or the blank user's id) and leaves delivery of the results to DataService and h.
	 */
	public static void freshenGroup(Context context, Handler h) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		App app = (App) context.getApplicationContext();
		params.put("userId", app.getUserOrBlank().userId);
		params.put("timestamp", 0);
		DataService.getGroups(params, context, h);
	}

	public static Chat groupToChat(Group group) {
		Chat chat = new Chat();
		// The group name serves both as the chat's receiver name and as its group name; the login
		// user's id inside the group becomes userIdInGroup.
		chat.msgReceiverName = group.groupName;

		chat.groupId = group.groupId;

		chat.groupHead = group.groupHead;
		chat.groupName = group.groupName;
		chat.userIdInGroup = group.loginUserIdInGroup;
		return chat;
	}
}
