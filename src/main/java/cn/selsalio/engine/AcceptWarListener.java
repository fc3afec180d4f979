/*
 * Receives the answer to the accept-match request that DataService.commAcceptWar sends. On success
 * it reports 1012 with the accepted object and asks the golfer list to refresh. It then reloads
 * the groups with LoginAfterGroupsHandler, which logs in again once they arrive. Any other answer
 * has already been turned into a 1002 by isSuccessStatus.
 */
package cn.selsalio.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.selsalio.entity.MHandler;
import cn.selsalio.manager.LogManager;

import com.android.volley.Response;

import java.util.HashMap;

import org.json.JSONObject;

class AcceptWarListener implements Response.Listener<JSONObject> {
	private final Handler handler;
	private final Object obj;
	private final Context context;
	/**
	 * The request's own parameters as commAcceptWar built them: userId, teamId and fightId.
	 */
	private final HashMap map;

	AcceptWarListener(Handler handler, Object obj, Context context, HashMap map) {
		this.handler = handler;
		this.obj = obj;
		this.context = context;
		this.map = map;
	}

	@Override
	public void onResponse(JSONObject response) {
		LogManager.e("DataService", "迎战陈宫"+response);
		// Only a success status goes on to the callback, broadcast, group reload and re-login.
		if (DataService.isSuccessStatus(handler, response)) {
			MHandler.sendSuccessMsg(1012, obj, handler);
			Intent intent = new Intent("ACTION_REFRESH_MYGOLFER");
			context.sendBroadcast(intent);

			// 重新获取分组后再登录
			HashMap<String, Object> groupsMap = new HashMap<String, Object>();
			// Only the user ID is taken from the original request map. Login runs again only after
			// this group request answers, through LoginAfterGroupsHandler.
			groupsMap.put("userId", map.get("userId"));
			groupsMap.put("timestamp", 0);
			DataService.getGroups(groupsMap, context, new LoginAfterGroupsHandler(context));
		}
	}
}
