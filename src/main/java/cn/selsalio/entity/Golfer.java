/*
 * Golfer is a friend record for the logged-in user. parseGolferInfo builds it from a server JSON
 * object, and ORMLite stores the fields marked @DatabaseField. equals compares two records by
 * value. The group link is never persisted, and equals does not read it.
 */
package cn.selsalio.entity;

import cn.selsalio.engine.DataService;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.json.JSONObject;

public class Golfer implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TIMESTAMP = "golfer_timestamp";

	@DatabaseField(generatedId = true)
	public int id;

	@DatabaseField
	public String golferHead;

	@DatabaseField
	public String goferName;

	@DatabaseField
	public int golferId;

	@DatabaseField
	public int golferRelationsId;

	@DatabaseField
	public int userId;

	@DatabaseField
	public String sortLetters;

	/**
	 * Selection flag, false by default; equals compares it, so two otherwise identical golfers
	 * with different selection states are not equal.
	 */
	@DatabaseField
	public boolean sel = false;

	public Group group;

	/**
	 * Missing integer keys become 0 and missing string keys become "" through optInt and
	 * optString; userId is the owning login user passed in by the caller, not a value read from
	 * the JSON.
	 */
	public static Golfer parseGolferInfo(JSONObject jsonObject, int userId) {
		Golfer gf = new Golfer();
		gf.golferId = jsonObject.optInt("friendId");
		// The local id is set to the server's friend id, so the row id matches friendId rather
		// than starting at 0.
		gf.id = gf.golferId;

		gf.golferRelationsId = jsonObject.optInt("golfersId");

		gf.golferHead = DataService.makeImgPath(jsonObject.optString("portrait"));
		gf.goferName = jsonObject.optString("nickName");

		gf.userId = userId;
		return gf;
	}

	/**
	 * Compares every persisted field except id, treating two null strings as equal; the getClass
	 * check means a subclass instance never equals a Golfer.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Golfer other = (Golfer) obj;
		if (goferName == null) {
			if (other.goferName != null)
				return false;
		} else if (!goferName.equals(other.goferName))
			return false;
		if (golferHead == null) {
			if (other.golferHead != null)
				return false;
		} else if (!golferHead.equals(other.golferHead))
			return false;
		if (golferId != other.golferId)
			return false;
		if (golferRelationsId != other.golferRelationsId)
			return false;
		if (sel != other.sel)
			return false;
		if (sortLetters == null) {
			if (other.sortLetters != null)
				return false;
		} else if (!sortLetters.equals(other.sortLetters))
			return false;
		if (userId != other.userId)
			return false;
		return true;
	}

}
