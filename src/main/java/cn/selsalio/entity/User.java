/*
 * Holds the logged-in or listed user's profile and account details in memory; there are no
 * database annotations on these fields. parseUserInfo copies profile fields from server JSON into
 * an existing User. refreshUserInfo asks DataService for fresh user data and broadcasts a refresh
 * action when that succeeds. refreshMyGolferList only broadcasts. isBind and pareseCaptainType
 * turn integer flags into booleans.
 */
package cn.selsalio.entity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import cn.selsalio.App;
import cn.selsalio.engine.DataService;
import cn.selsalio.manager.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * @类功能说明：JUST LIKE USER
 *  用户
 */
public class User implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * These values are compared by pareseCaptainType, where only CAPTAIN counts as true.
   */
  public static final int CAPTAIN = 1; // 球长 1
  public static final int UNCAPTAIN = 0; // 普通球员

  public static final String USER_ID = "userId";

  public int weight;                          // 体重
  public int height;                          // 身长
  public int age;
  public String birth = "0000-00-00";
  public int userId;                        // 用户id
  public int serciverId;
  public int serciverGolfersId;
  public String roleId;                     // 用户角色id
  /**
   * Written only by parseUserInfo from the server's "state" key; the shown code has no getter for
   * it.
   */
  private int cacheStatus;                   // 本地化索引
  public String servicerNickName;           // 服务端
  public String servicerHead;                // 服务端
  public int golfersRelationsId;            // 我的球员id
  public String userName;                  // 昵称
  public String userTeamCaptainName;       // 队长姓名，显示在通知界面
  public String userHead;                  // 头像
  public String userPhone;
  public String userPwd;
  public String userGender;                // 性别
  public String userDistance;              // 距离
  /**
   * Sent with userId as a request parameter by refreshUserInfo.
   */
  public int loginType;                     // 登录类别
  public String post;                      // 位置
  public String openid;                     // 开放平台注册id
  public String weiBoName;                 // 绑定新浪昵称
  public String accessToken;                // 微博需存储参数
  public long expiresIn;                    // 微博需存储参数
  public String uid;                       // 微博需存储参数
  public int bindId;                        // 号码及新浪唯一索引
  public int weiboBindStatus;               // 微博是否绑定
  public int phoneBindStatus;               // 电话是否绑定
  public int enablePhoneStatus;             // 号码是否存在
  public boolean isCaptain;                 // 队长权限
  public Team team;                       // 球员携带球队ID
  public ArrayList<Group> groups;           // 球员所在群组资料对象
  public int win;
  public int fail; 
  public int registWay;// 注册方式
  public String homeField;// 主场地
  public String aboutUsWapUrl; // 关于我们的URL
  /**
   * 
   * @Title：parseUserInfo
   * @Description：用户资料
   * @返回值类型 ：void
   */
  public static void parseUserInfo(Resources rs, JSONObject jsonObject, User user) {
    // 头像
    user.userHead = DataService.makeImgPath(jsonObject.optString("logo"));
    //手机电话号码
    user.userPhone = jsonObject.optString("mob");
    // 昵称
    user.userName = jsonObject.optString("nickName");
    // 位置
    user.post = DataService.parsePost(rs, jsonObject.optInt("post"));
    // 距离
    user.userDistance = DataService.parseDisatnce(jsonObject.optDouble("range"));
    // 用户所属角色
    user.roleId = jsonObject.optString("roleId");
    // 性别
    user.userGender = DataService.parseGender(jsonObject.optInt("sex"));
    
    //userId
    user.userId = jsonObject.optInt("userId");
    
    //缓存、本地化字段
    user.cacheStatus = jsonObject.optInt("state");
    
    // Keys missing from the JSON give "" for strings and 0 for ints. A payload without "birthdate"
    // therefore replaces the "0000-00-00" default with "". Fields not listed in this method, such
    // as loginType, team or the token fields, are left as they were.
    user.birth = jsonObject.optString("birthdate");
    user.age = jsonObject.optInt("age");
    user.weight = jsonObject.optInt("weight");
    user.height = jsonObject.optInt("height");
    user.registWay = jsonObject.optInt("registWay");
    user.homeField = jsonObject.optString("home");
  }
  
  /**
   * 
   * @Title：refreshUserInfo
   * @Description： 只是获取刷新用户数据的接口，也就是推送通知进来的时候
   * @return void
   */
  public static void refreshUserInfo(final Context context){
    // The current user comes from the App object, so context must belong to this application's
    // App.
    App application = (App) context.getApplicationContext();
    User user = application.getUserOrBlank();
    if(user != null){
      // The request carries only the user's id and login type, under the keys "userId" and
      // "loginType".
      HashMap<String, Object> hashMap = new HashMap<String, Object>();
      hashMap.put(USER_ID, user.userId);
      hashMap.put("loginType", user.loginType);
      // The no-argument Handler binds to the calling thread's Looper, so this must be called from
      // a thread that has one, such as the main thread. handleMessage then runs on that thread.
      DataService.getUserInfo(hashMap, context, new Handler(){
        @Override
        public void handleMessage(Message msg) {
          // 1006：获取用户信息成功
          if(msg.what == 1006){
            LogManager.e("xx", "-----单独的----------获取用户信息  -------");
            Intent intent = new Intent("ACTION_REFRESH_USER_INFO_RECEIVER");
            // The extra REFRESH_ME=1 lets receivers of the shared action tell this user-info
            // refresh apart.
            intent.putExtra("REFRESH_ME", 1);
            context.sendBroadcast(intent);
          }
        } 
      });
    }
  }
  /**
   * 发送广播 刷新我的球友列表
   * @param context
   */
  public static void refreshMyGolferList(final Context context) {
    LogManager.e("xx", "我的球友刷新，，，，，");
    // Sent with no extras; any receiver registered for this action decides what to reload.
    Intent intent = new Intent("ACTION_REFRESH_MYGOLFER");
    context.sendBroadcast(intent);
  }

  @Override
  public String toString() {
    return "User [userId=" + userId + ", userName=" + userName + ", userPwd=" + userPwd
        + ", userHead=" + userHead + ", userPhone=" + userPhone + ", userGender=" + userGender
        + ", userDistance=" + userDistance + ", roleId=" + roleId + ", golfersRelationsId="
        + golfersRelationsId + ", post=" + post + ", team=" + team + ", splashTo=" + ", loginType="
        + loginType + ", openid=" + openid + ", weiBoName=" + weiBoName + ", accessToken="
        + accessToken
        + ", expiresIn=" + expiresIn + ", uid=" + uid + ", bindId=" + bindId + ", weiboBindStatus="
        + weiboBindStatus
        + ", phoneBindStatus=" + phoneBindStatus + ", enablePhoneStatus=" + enablePhoneStatus
        + ", captain="
        + isCaptain + "]";
  }

  /**
   * ture 绑定，false,没有绑定
   */
  public static boolean isBind(int bind) {
    // Only 1 means bound; 0, 2 or any other value gives false.
    if (bind == 1) {
      return true;
    }
    return false;
  }

  /**
   * 判断是否为球长
   */
  public static boolean pareseCaptainType(int type) {
    // Only CAPTAIN (1) gives true, so UNCAPTAIN and any unknown value count as an ordinary player.
    if (CAPTAIN == type) {
      return true;
    }
    return false;
  }
}
