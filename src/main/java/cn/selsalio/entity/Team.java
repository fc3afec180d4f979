/*
 * Turns one team object from the server's JSON into a Team entity that ORMLite can store, with
 * display-ready text for distance, squad size, win rate and home field. The current user's id from
 * the App object is stamped onto the team. Any match list under "fightList" is parsed one entry at
 * a time by War.parseSimpleWar and kept as a serialized column. The players list is not a database
 * column; War.parseComplexWar fills it when it parses a challenger team.
 */
package cn.selsalio.entity;

import android.content.Context;
import android.content.res.Resources;

import cn.selsalio.App;
import cn.selsalio.engine.DataService;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @类功能说明：JUST LIKETEAM
 *  - 球队
 * @特殊说明：ID指的是自身的id
 */
public class Team implements Serializable {

  private static final long serialVersionUID = 1L;

  public static final String TEAM_ID = "teamId";
  public static final String TIMESTAMP = "team_timestamp";

  public static final String TEAM = "team";
  public static final String _ID = "_id";

  /**
   * parseTeamInfo copies the server teamId into this field, so id and teamId hold the same value
   * for parsed teams.
   */
  @DatabaseField(generatedId = true)
  public int id;
  @DatabaseField
  public int teamId;
  @DatabaseField
  public int userId;                                      // 当前用户的球员id
  @DatabaseField
  public String teamName;
  @DatabaseField
  public String teamLogo;      // 球队logo
  @DatabaseField
  public String teamDistance;
  @DatabaseField
  public String teamWinning;
  @DatabaseField
  public String teamHomeFiledCityAndCounty = "";
  @DatabaseField
  public String teamHomeFieldAddress;
  @DatabaseField
  public String teamHomeField;
  @DatabaseField
  public String teamPlayerTotal;              // "12/16"默认是16 本地化
  @DatabaseField
  public int teamCurrPlayerNumber;          // 当前球员人数
  @DatabaseField
  public int teamType = 1;                // 球队类型，默认是1
  /**
   * Holds the server's "state" value as read; nothing here interprets it.
   */
  @DatabaseField
  public int teamItemCacheStatus;
  @DatabaseField
  public int teamWin;                        // 胜利次数
  @DatabaseField
  public int teamFail;                        // 失败次数
  @DatabaseField
  public boolean teamLackPlayers = false;    // 默认是不缺
  /**
   * Not annotated, so it is not stored and stays null unless War.parseComplexWar assigns it.
   */
  public ArrayList<Player> players;
  @DatabaseField
  public int teamCaptainId;                 // 球队属性--> 为了database
  @DatabaseField
  public int averageHeight;
  /**
   * Stored as one serialized value, which is why War must be Serializable.
   */
  @DatabaseField(dataType = DataType.SERIALIZABLE)
  public ArrayList<War> wars;               // 赛事列表

  /**
   * 
   * @Title：parseTeamInfo
   * @Description： 球队信息  --> 数据解析
   * @返回值类型 ：Team
   */
  public static Team parseTeamInfo(JSONObject jsonTeam, final Context context) {
    // Resources are fetched before the null check, so context must be non-null even when jsonTeam
    // is null.
    Resources rs = context.getResources();
    Team team = null;
    // A null jsonTeam returns null, so callers must check the result.
    if (jsonTeam != null) {
      team = new Team();
      // optInt gives 0 for a missing key, so the field default of 1 does not survive a payload
      // without "type".
      team.teamType = jsonTeam.optInt("type");
      team.teamId = jsonTeam.optInt("teamId");
      team.id = team.teamId;
      team.teamDistance = DataService.parseDisatnce(jsonTeam.optDouble("range"));
      team.teamName = jsonTeam.optString("name");
      team.teamLogo = DataService.makeImgPath(jsonTeam.optString("logo"));
      team.teamCaptainId = jsonTeam.optInt("captainUserId");
      team.teamCurrPlayerNumber = jsonTeam.optInt("buildState");
      // Squad capacity is looked up by team type and paired with the current count.
      // teamLackPlayers is true while the count is below capacity, for example 12 players against
      // 16.
      team.teamPlayerTotal = DataService.parsePlayerNumber(
          DataService.parseTeamPlayersCountByType(rs, team.teamType), team.teamCurrPlayerNumber);
      team.teamLackPlayers = team.teamCurrPlayerNumber < DataService.parseTeamPlayersCountByType(
          rs, team.teamType);
      team.teamItemCacheStatus = jsonTeam.optInt("state");
      // 胜
      team.teamWin = jsonTeam.optInt("winTime");
      // 负
      team.teamFail = jsonTeam.optInt("lostTime");
      // 胜利百分比
      double winPercent = jsonTeam.optDouble("winRate") * 100.00;
      // winRate 1.0 becomes 100 and prints without decimals as "胜率：100%". winRate 0.5 becomes 50
      // and prints as "胜率：50.00%".
      if (winPercent == 100) {
        team.teamWinning = "胜率：" + new DecimalFormat("0").format(winPercent) + "%";
      } else {
        team.teamWinning = "胜率：" + new DecimalFormat("0.00").format(winPercent) + "%";
      }
      // 判断县
      int countyId = jsonTeam.optInt("homeCountyId");
      // A county id of 0, which is also what optInt returns when the key is missing, takes the
      // free-text "home" address and leaves the city-and-county prefix at "". Any other id looks
      // up city and county names and uses "homeDetailAddress".
      if (countyId == 0) {
        team.teamHomeFieldAddress = jsonTeam.optString("home");
      } else {
        team.teamHomeFiledCityAndCounty = County.getCityNameAndCountyNameByCountyId(context, countyId);
        team.teamHomeFieldAddress = jsonTeam.optString("homeDetailAddress");
      }
      // The two parts are joined with no separator; in the county-0 case this is just the address.
      team.teamHomeField = team.teamHomeFiledCityAndCounty + team.teamHomeFieldAddress;
      // 当前用户的球员id
      App application = (App) context.getApplicationContext();
      User user = application.getUserOrBlank();
      team.userId = user.userId;
      team.averageHeight = jsonTeam.optInt("avgHeight");
      // 赛事列表
      JSONArray jsonArray = jsonTeam.optJSONArray("fightList");
      // Without "fightList" the wars field stays null rather than becoming an empty list.
      if (jsonArray != null) {
        ArrayList<War> wars = new ArrayList<War>();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
          JSONObject jsonWar = jsonArray.optJSONObject(i);
          War war = War.parseSimpleWar(jsonWar, context);
          wars.add(war);
        }
        team.wars = wars;
      }
    }
    return team;
  }

  @Override
  public String toString() {
    return "Team [id=" + id + ", teamId=" + teamId + ", teamName=" + teamName + ", teamLogo=" +
        teamLogo
        + ", teamDistance=" + teamDistance + ", teamWinning=" + teamWinning
        + ", teamHomeFiledCityAndCounty=" + teamHomeFiledCityAndCounty + ", teamHomeFieldAddress="
        + teamHomeFieldAddress + ", teamHomeField=" + teamHomeField + ", teamPlayerTotal="
        + teamPlayerTotal
        + ", teamCurrPlayerNumber=" + teamCurrPlayerNumber + ", teamType=" + teamType
        + ", teamItemCacheStatus=" + teamItemCacheStatus + ", teamWin=" + teamWin + ", teamFail="
        + teamFail
        + ", teamLackPlayers=" + teamLackPlayers + ", players=" + players + ", teamCaptainId="
        + teamCaptainId + ", averageHeight=" + averageHeight + ", wars=" + wars + ", userId="
        + userId
        + "]";
  }

}
