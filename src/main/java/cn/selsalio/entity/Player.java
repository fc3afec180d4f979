/*
 * Player holds a team player's profile. parsePlayerInfo builds it from server JSON and can link it
 * to a Team. ORMLite persists the @DatabaseField fields. The war* fields, team and relation live
 * only in memory.
 */
package cn.selsalio.entity;

import android.content.res.Resources;

import cn.selsalio.engine.DataService;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.json.JSONObject;

public class Player implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * CAPTAIN and friend share the value 1, as do UNCAPTAIN's counterpart numbers nowhere else;
	 * compare captain types only with CAPTAIN/UNCAPTAIN.
	 */
	public static final int CAPTAIN = 1,UNCAPTAIN = 0,friend = 1,unfriend=2;

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public String playerHead;

	@DatabaseField
	public int playerId;

	@DatabaseField
	public String playerName;

	@DatabaseField
	public String playerPost;

	@DatabaseField
	public String playerGender;

	@DatabaseField
	public String playerPhone;

	@DatabaseField
	public String playerDistance;

	/**
	 * These defaults hold only until parsePlayerInfo runs, which always overwrites height, weight
	 * and age but leaves the birthday as is.
	 */
	@DatabaseField
	public String playerHeight = "175CM";

	@DatabaseField
	public String playerWeight = "75KG";

	@DatabaseField
	public String playerBirthday = "1985-05-10";

	@DatabaseField
	public String playerAge = "33岁";

	@DatabaseField
	public int teamId;

	@DatabaseField
	public boolean captain = false;

	@DatabaseField
	public int cacheStatus;
	
	@DatabaseField
	public int registWay;
	
	@DatabaseField
	public int teamLackPlayersNumber;
	
	public int warStatus = 1;
	public int warSiteType;
	public int warTime;
	public int warFightId;
	public String warDate;
	public String warAddress;
	public Team team;
	public int relation;
	@DatabaseField
	public int roleId;

	@Override
	public String toString() {
		return "Player [id=" + id + ", playerId=" + playerId + ", playerName=" + playerName + ", playerPost=" + playerPost + ", playerGender="
				+ playerGender + ", playerPhone=" + playerPhone + ", playerDistance=" + playerDistance + ", playerHeight=" + playerHeight
				+ ", playerWeight=" + playerWeight + ", playerBirthday=" + playerBirthday + ", playerAge=" + playerAge + ", teamId=" + teamId
				+ ", warSiteType=" + warSiteType + ", warDate=" + warDate + ", warTime=" + warTime + ", warFightId=" + warFightId + ", warStatus="
				+ warStatus + ", warAddress=" + warAddress + "]";
	}

	/**
	 * True only for type 1; any other value gives false.
	 */
	public static boolean pareseCaptainType(int type) {
		return CAPTAIN == type ? true : false;
	}

	/**
	 * Returns null when json is null; team may be null, in which case captain stays false and
	 * teamId stays 0.
	 */
	public static Player parsePlayerInfo(Resources res, Team team, JSONObject json) {
		Player p = null;
		if (json == null) {
		} else {
			p = new Player();
			p.playerId = json.optInt("userId");
			p.playerGender = DataService.parseGender(json.optInt("sex"));
			p.roleId = json.optInt("roleId");
			// optDouble yields NaN when "range" is missing, and that NaN is passed on to
			// parseDisatnce.
			p.playerDistance = DataService.parseDisatnce(json.optDouble("range"));
			p.playerPost = DataService.parsePost(res, json.optInt("post"));
			p.playerName = json.optString("nickName");
			p.playerPhone = json.optString("mob");
			p.playerHead = DataService.makeImgPath(json.optString("logo"));
			if(team != null){
				// A player is captain only when its userId equals the team's teamCaptainId.
				p.captain = json.optInt("userId") == team.teamCaptainId;
			}
			p.cacheStatus = json.optInt("state");
			p.registWay = json.optInt("registWay");
			// Missing numbers become 0, so the result is "0CM"; for example, a height of 180 gives
			// "180CM".
			p.playerHeight = json.optInt("height") + "CM";
			p.playerWeight = json.optInt("weight") + "KG";
			p.playerAge = json.optInt("age") + "岁";
			p.team = team;
			if(team != null){
				p.teamId = team.teamId;
			}
			// relation takes the raw "isGolfers" value, 0 when it is absent.
			p.relation = json.optInt("isGolfers");
		}
		return p;
	}
}
