/*
 * Models a match between teams and stores it with ORMLite, plus static helpers that the match
 * screens share. parseSimpleWar reads the schedule fields from JSON and stamps the current user's
 * id. parseComplexWar adds the challenger Team and its players, which skipChatting later searches
 * for a captain to open a chat with. The remaining helpers convert between shirt-colour codes and
 * string resources, between host/visitor codes and labels, and between "yyyy-MM-dd" dates or hour
 * numbers and display text. Two wars are equal when they share warFightId.
 */
package cn.selsalio.entity;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import cn.selsalio.App;
import cn.selsalio.R;
import cn.selsalio.engine.DataService;
import cn.selsalio.manager.ToastManager;
import cn.selsalio.manager.UIManager;
import cn.selsalio.ui.activity.ChattingActivity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @类功能说明：JUST LIKE WAR
 *  赛事
 * @特殊说明：ID指的是自身的id
 */
public class War implements Serializable {

  private static final long serialVersionUID = 1L;

  // [球队颜色]
  public static final int COLOR_RED = 1;// 红
  public static final int COLOR_ORANGE = 2;// 橙
  public static final int COLOR_YELLOW = 3;// 黄
  public static final int COLOR_GREEN = 4;// 绿
  public static final int COLOR_INDIGO = 5;// 靛青
  public static final int COLOR_BLUE = 6;// 蓝
  public static final int COLOR_PURPLE = 7;// 紫
  public static final int COLOR_BLACK = 8;// 黑
  public static final int COLOR_WHITE = 9;// 白

  // [球队比赛]
  public static final int WAR_STATUS_WAITING = 1;
  public static final int WAR_STATUS_SUCCESS = 2;
  public static final int WAR_STATUS_CANCLE = 3;

  // [主队客队]
  public static final int HOST = 1;// 主队
  public static final int VISITOR = 2;// 客队

  /**
   * Key names only; nothing in this class reads them.
   */
  public final static String USER_ID = "userId";
  public final static String WAR_FIGHT_ID = "warFightId";
  public static final String WAR_SITE_TYPE = "warSiteType";// 主场，客场 - [1主场 2客场]
  public static final String WAR_DATE = "warDate";// 战斗时间 - [2012-12-28]
  public static final String WAR_TIME = "warTime";// 比赛时间（小时）
  public static final String WAR_ADDRESS = "warAddress";// 战斗地址
  public static final String WAR_COLOR = "warColor";// 战斗颜色
  public static final String WAR_STATUS = "warStatus";// [1（等待应战） 2 （应战成功）
                                                      // 3（取消应战）]
  public static final String ID = "id";
  public static final String PUBLISHER_ID = "publisherId";
  public static final String TIMESTAMP_WAR_SQUARE = "TIMESTAMP_WAR_SQUARE";
  public static final String TIMESTAMP_WAR_MANAGE = "TIMESTAMP_WAR_MANAGE";// 赛事管理时间戳

  public static final String TEAM = "team";

  /**
   * Local generated key; equality and hashing ignore it and use warFightId.
   */
  @DatabaseField(generatedId = true)
  private int id;
  @DatabaseField
  private int warFightId;
  @DatabaseField
  private int warSiteType;
  @DatabaseField
  private String warDate;
  @DatabaseField
  private int warTime;
  @DatabaseField
  private String warAddress;
  @DatabaseField
  private int warColor;
  @DatabaseField
  private int warStatus = WAR_STATUS_WAITING;
  /**
   * The whole Team, players included if set, is stored as one serialized value.
   */
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  private Team team;
  @DatabaseField
  private int userId;
  @DatabaseField
  private int publisherId;

  /**
   * obj must be non-null, because it is read directly. Missing keys become 0 or "", so warStatus
   * becomes 0 when "state" is absent. No team data is read here.
   */
  public static War parseSimpleWar(JSONObject obj, final Context context) {
    War war = new War();
    // 赛事id
    war.setWarFightId(obj.optInt("fightId"));
    // 比赛时间
    war.setWarDate(obj.optString("date"));
    // 比赛时分
    war.setWarTime(obj.optInt("hour"));
    // 球场地点
    war.setWarAddress(obj.optString("place"));
    // 发布者id
    war.setPublisherId(obj.optInt("publisherId"));
    // 应约类型
    war.setWarSiteType(obj.optInt("siteType"));
    // 应约状态
    war.setWarStatus(obj.optInt("state"));
    //用户id
    App application = (App) context.getApplicationContext();
    User user = application.getUserOrBlank();
    war.setUserId(user.userId);
    //主客队颜色
    war.setWarColor(obj.optInt("color"));
    return war;
  }

  /**
   * When there is no "challenger" object the team stays null. When there is no "playerList" the
   * team is set with players null, and skipChatting will then report missing players.
   */
  public static War parseComplexWar(JSONObject obj, final Context context) {
    War war = parseSimpleWar(obj, context);
    JSONObject jsonTeam = obj.optJSONObject("challenger");
    if (jsonTeam != null) {
      // 挑战方球队
      Team team = Team.parseTeamInfo(jsonTeam, context);
      JSONArray playersArray = jsonTeam.optJSONArray("playerList");
      if (playersArray != null) {
        // 球员
        ArrayList<Player> ps = new ArrayList<Player>();
        Resources rs = context.getResources();
        // 赛事对应的球员列表
        int m = playersArray.length();
        for (int j = 0; j < m; j++) {
          JSONObject jsonPlayer = playersArray.optJSONObject(j);
          // Each player is parsed against the team just built, in array order.
          Player p = Player.parsePlayerInfo(rs,team, jsonPlayer);
          ps.add(p);
        }
        // Players are assigned before lackPlayersFillData, which is passed the team and so sees
        // this list.
        team.players = ps;
        DataService.lackPlayersFillData(rs, team);
      }
      war.setTeam(team);
    }
    return war;
  }
  

  /**
   * Works in two directions with one return type. An Integer code returns a string resource id,
   * for example 3 gives R.string.team_shirt_yellow, and an unknown code gives the white resource.
   * A String shirt name returns a colour code: it is compared with each localized name from white
   * to red, and no match gives COLOR_WHITE.
   */
  public static int parseShirtColor(Resources res, Object shirtColor) {
    int result = 0;
    if (shirtColor instanceof Integer) {
      switch ((Integer) shirtColor) {
      case COLOR_RED:
        // 红
        result = R.string.team_shirt_red;
        break;
      case COLOR_ORANGE:
        // 橙
        result = R.string.team_shirt_orange;
        break;
      case COLOR_YELLOW:
        // 黄
        result = R.string.team_shirt_yellow;
        break;
      case COLOR_GREEN:
        // 绿
        result = R.string.team_shirt_green;
        break;
      case COLOR_INDIGO:
        // 靛青
        result = R.string.team_shirt_indigo;
        break;
      case COLOR_BLUE:
        // 蓝
        result = R.string.team_shirt_blue;
        break;
      case COLOR_PURPLE:
        // 紫
        result = R.string.team_shirt_purple;
        break;
      case COLOR_BLACK:
        // 黑
        result = R.string.team_shirt_black;
        break;
      case COLOR_WHITE:
        // 白
        result = R.string.team_shirt_white;
        break;
      default:
        result = R.string.team_shirt_white;
        break;
      }
    } else {
      // Without Resources the names cannot be compared, so a String input gives COLOR_WHITE at
      // once.
      if (res == null) {
        return COLOR_WHITE;
      }
      String color = (String) shirtColor;
      result = res.getString(R.string.team_shirt_white).equals(color) ? COLOR_WHITE
          :
          res.getString(R.string.team_shirt_black).equals(color) ? COLOR_BLACK :
              res.getString(R.string.team_shirt_purple).equals(color) ? COLOR_PURPLE
                  :
                  res.getString(R.string.team_shirt_blue).equals(color) ? COLOR_BLUE :
                      res.getString(R.string.team_shirt_indigo).equals(color) ?
                          COLOR_INDIGO
                          :
                          res.getString(R.string.team_shirt_green).equals(color) ?
                              COLOR_GREEN
                              :
                              res.getString(R.string.team_shirt_yellow).equals(color) ?
                                  COLOR_YELLOW
                                  :
                                  res.getString(R.string.team_shirt_orange).equals(color) ?
                                      COLOR_ORANGE
                                      :
                                      res.getString(R.string.team_shirt_red).equals(color) ?
                                          COLOR_RED
                                          : COLOR_WHITE;
    }
    return result;
  }

  /**
   * 字符串 -> 主客队编号；编号 -> 主客队字符串
   */
  public static Object parseHostOrVisitor(Resources res, Object host_visitor) {
    // Any string other than the localized host label maps to VISITOR, including an empty string.
    if (host_visitor instanceof String) {
      String label = (String) host_visitor;
      return res.getString(R.string.host).equals(label) ? HOST
          : VISITOR;
    }
    // Any integer other than HOST gives the visitor label. A null argument reaches the Integer
    // unboxing here and throws NullPointerException.
    return (HOST == (Integer) host_visitor) ? res.getString(R.string.host) : res.getString(R.string.visitor);
  }

  /**
   * Each failure shows a toast and returns without navigating. The first non-null player whose
   * captain flag is set, in list order, becomes the chat partner.
   */
  public static void skipChatting(Context context, War war) {
    Team team = war.getTeam();
    if (team == null) {
      ToastManager.show(context, "获取数据失败，没有检查到球队信息");
      return;
    }
    ArrayList<Player> players = team.players;
    if (players == null || players.size() <= 0) {
      ToastManager.show(context, "获取数据失败，没有检查到球员信息");
      return;
    }
    Player captain = null;
    for (Player player : players) {
      if (player != null && player.captain) {
        captain = player;
        break;
      }
    }

    if (captain != null) {
      HashMap<String, Object> hashMap = new HashMap<String, Object>();
      Chat chat = Chat.skipChatting(captain);
      hashMap.put("chat", chat);
      // The chat built from the captain is passed to ChattingActivity under the key "chat".
      UIManager.switcher(context, ChattingActivity.class, hashMap);
    } else {
      ToastManager.show(context, "获取数据失败，没有检查到队长信息");
    }
  }

  /**
   * 格式化开球时间(2012-12-12 + 何时 -> 12月12日 星期五 + 几点)
   */
  public static String formatDateAndTime(String date, int time) {
    // The two parts are joined with no space. For example "2012-12-12" with 9 gives
    // "12月12日星期三09:00".
    return formatDateFromEnToZn(date) + formatTimeFromIntToStr(time);
  }

  /**
   * 转换日期 (没有时间)
   */
  public static String formatDateFromEnToZn(String date) {
    // A null or empty date returns this fixed text.
    String result = "10月11日星期六";
    if (!TextUtils.isEmpty(date)) {
      // Input must be "yyyy-MM-dd". Fewer than three parts throws ArrayIndexOutOfBoundsException,
      // and non-digits throw NumberFormatException.
      String[] dates = date.split("-");
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, Integer.parseInt(dates[0]));
      // Calendar months count from 0, so month text "03" becomes 2.
      cal.set(Calendar.MONTH, Integer.parseInt(dates[1]) - 1);
      cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates[2]));

      // The weekday array is indexed by DAY_OF_WEEK, where 1 is Sunday, and index 0 is unused.
      String[] weekDays = DateFormatSymbols.getInstance(Locale.CHINA).getWeekdays();
      int week = cal.get(Calendar.DAY_OF_WEEK);

      // Month and day keep their original text, so "2012-03-05" gives "03月05日星期一".
      result = dates[1] + "月" + dates[2] + "日" + weekDays[week];
    }
    return result;
  }
  
  /**
   * 转换日期 (没有时间)  没有星期几
   */
  public static String formatDateFromEnToZnNoWeek(String date) {
    // A null or empty date returns this fixed text.
    String result = "10月11日";
    if (!TextUtils.isEmpty(date)) {
      String[] dates = date.split("-");
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, Integer.parseInt(dates[0]));
      cal.set(Calendar.MONTH, Integer.parseInt(dates[1]) - 1);
      cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates[2]));

      // The month is parsed to an int but the day is not, so "2012-03-05" gives "3月05日".
      result = Integer.parseInt(dates[1]) + "月" + dates[2] + "日";
    }
    return result;
  }

  /**
   * 转换时间 (小时 -> HH:00，不在0-23之间时为00:00)
   */
  public static String formatTimeFromIntToStr(int time) {
    String result = "00:00";
    // For example 7 gives "07:00", 15 gives "15:00", and 24 or -1 gives "00:00".
    if (time < 0 || time > 23) {
      return result;
    } else if (time < 10) {
      result = "0" + time + ":00";
    } else {
      result = time + ":00";
    }
    return result;
  }

  /**
   * 格式化时间，字符串 -> int(小时)
   */
  public static int formatTimeFromStrToInt(String time) {
    int result = 0;
    if (!TextUtils.isEmpty(time)) {
      // Removing the colon and dividing by 100 keeps the hour and drops the minutes: "09:30"
      // becomes 930 and then 9. A bare "9" gives 0.
      String formatTime = time.replace(":", "");
      if (!TextUtils.isEmpty(formatTime)) {
        result = Integer.parseInt(formatTime) / 100;
      }
    }
    return result;
  }

  public int getUserId() {
    return userId;
  }

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public int getWarColor() {
    return warColor;
  }

  public void setWarColor(int warColor) {
    this.warColor = warColor;
  }

  public int getWarFightId() {
    return warFightId;
  }

  public void setWarFightId(int warFightId) {
    this.warFightId = warFightId;
  }

  public int getWarSiteType() {
    return warSiteType;
  }

  public void setWarSiteType(int warSiteType) {
    this.warSiteType = warSiteType;
  }

  public String getWarDate() {
    return warDate;
  }

  public void setWarDate(String warDate) {
    this.warDate = warDate;
  }

  public int getWarTime() {
    return warTime;
  }

  public void setWarTime(int warTime) {
    this.warTime = warTime;
  }

  public String getWarAddress() {
    return warAddress;
  }

  public void setWarAddress(String warAddress) {
    this.warAddress = warAddress;
  }

  public Team getTeam() {
    return team;
  }

  public void setTeam(Team team) {
    this.team = team;
  }

  public int getWarStatus() {
    return warStatus;
  }

  public void setWarStatus(int warStatus) {
    this.warStatus = warStatus;
  }

  public int getPublisherId() {
    return publisherId;
  }

  public void setPublisherId(int publisherId) {
    this.publisherId = publisherId;
  }

  /**
   * 通过将player基本信息转化为简单的war
   * 
   * @param p
   * @return
   */
  public static War playerToWar(Player p) {
    // Only the schedule fields are copied from the player; colour, team, userId and publisherId
    // keep their defaults of 0 or null.
    War war = new War();
    war.setWarAddress(p.warAddress);
    war.setWarDate(p.warDate);
    war.setWarFightId(p.warFightId);
    war.setWarSiteType(p.warSiteType);
    war.setWarStatus(p.warStatus);
    war.setWarTime(p.warTime);
    return war;
  }

  @Override
  public String toString() {
    return "War [id=" + id + ", warFightId=" + warFightId + ", warSiteType=" + warSiteType
        + ", warDate=" + warDate + ", warTime=" + warTime + ", warAddress=" + warAddress
        + ", warColor=" + warColor + ", warStatus=" + warStatus + ", team=" + team + ", userId="
        + userId + ", publisherId=" + publisherId + "]";
  }

  @Override
  public int hashCode() {
    // Hashes only warFightId, matching equals, so a war equals and hashes the same as another with
    // the same fight id whatever its team, date or status.
    final int prime = 31;
    int result = 1;
    result = prime * result + warFightId;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The exact-class test makes an instance of a subclass never equal a plain War.
    if (getClass() != obj.getClass())
      return false;
    War other = (War) obj;
    if (warFightId != other.warFightId)
      return false;
    return true;
  }

}
