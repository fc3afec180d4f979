/*
 * GroupMember holds a group member's display data: id, avatar, name, captain flag, distance and
 * post. pareseIsCaptainByType maps a numeric type to the captain flag and returns true only for
 * CAPTAIN (1), so 0 or any other value gives false.
 */
package cn.selsalio.entity;

import java.io.Serializable;

public class GroupMember implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int UNCAPTAIN = 0,CAPTAIN = 1;

	public int groupMemberId;
	public String groupMemberHead;
	public String groupMemberName;
	public boolean isCaptain;
	public String distance;
	public String post;

	public static boolean pareseIsCaptainByType(int type) {
		return CAPTAIN == type ? true : false;
	}

}
