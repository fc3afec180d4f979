/*
 * Checks whether the current user holds a Weibo access token, and starts Weibo SSO authorization
 * for an Activity.
 */
package cn.selsalio.manager;

import android.app.Activity;
import android.content.Context;

import cn.selsalio.App;
import cn.selsalio.entity.User;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/** 
 * 新浪微博的管理类
 */
public class SinaWeiBoManager {
	
	public static boolean isAuthorize(Context context){
		App app = (App)context.getApplicationContext();
		User user = app.getUserOrBlank();
		// Any non-null token counts, even an empty one.
		if(user.accessToken!=null){
			return true;
		}
		return false;
	}
	public static SsoHandler authorize(Activity activity,WeiboAuthListener mAuthListener){
		// The comma-separated string lists the permission scopes requested.
		WeiboAuth mWeiboAuth  = new WeiboAuth(activity, "YOUR_SINA_WEIBO_APP_KEY", "http://www.sina.com.cn",
    			"email,direct_messages_read,direct_messages_write,"+
    			"friendships_groups_read,friendships_groups_write,statuses_to_me_read,"+
    			"follow_app_official_microblog,invitation_write");
		SsoHandler mSsoHandler = new SsoHandler(activity, mWeiboAuth);
		mSsoHandler.authorize(mAuthListener);
		// The handler is handed back, so the caller holds the only reference to it.
		return mSsoHandler;
	}
	

}
