/*
 * Holds one chat entry, stored as an ORMLite row and also Serializable. Fields marked
 * @DatabaseField map to table columns, while chatMsgSendStatus and chatContentList exist only in
 * memory. parseChatMsgInfo builds a chat-list summary from a server JSON object. skipChatting
 * builds the starting state for a one-to-one conversation from a Player or Golfer. equals and
 * hashCode compare the same nineteen fields, so two instances that differ only in other fields,
 * such as lastMsgContent, groupName or isYour, count as equal.
 */
package cn.selsalio.entity;

import cn.selsalio.engine.DataService;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * App聊天内容实体类
 * 
 */
public class Chat implements Serializable {
	private static final long serialVersionUID = 2692628421768718629L;

	/**
	 * 单聊天
	 */
	public static final int CHAT_TYPE_SINGLE = 1;
	/**
	 * 组队聊天
	 */
	public static final int CHAT_TYPE_GROUP_TEAM = 2;
	/**
	 * PK聊天
	 */
	public static final int CHAT_TYPE_GROUP_PK = 3;

	/**
	 * 本地数据库主键ID
	 */
	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * 对应的聊天的MsgID
	 */
	@DatabaseField
	public int msgId;

	/**
	 * 聊天的类型(组队聊天,PK聊天,1v1聊天)
	 */
	@DatabaseField
	public int chatType;

	/**
	 * 与友谊关系中的ID
	 */
	@DatabaseField
	public int chaterRelationsId;

	/**
	 * 消息的发送者ID
	 */
	@DatabaseField
	public int msgSenderId = -1;

	/**
	 * 发送人昵称(俱乐部名称)(可以作为 聊天列表的聊天人名称)
	 */
	@DatabaseField
	public String msgSenderName;

	/**
	 * 消息发送者Head(Uri地址)
	 */
	@DatabaseField
	public String msgSenderHead = "";

	/**
	 * 聊天好友的头像
	 */
	@DatabaseField
	public String friendHead;

	/**
	 * 自己聊天的头像
	 */
	@DatabaseField
	public String mySelfHead;

	/**
	 * 消息接收对象的ID
	 */
	@DatabaseField
	public int msgReceiverId = -1;

	/**
	 * 消息接收对象的Head,如果是俱乐部,则是俱乐部头像Uri
	 */
	@DatabaseField
	public String msgReceiverHead = "";

	/**
	 * 消息接收对象的名字,如果是俱乐部,则是俱乐部名称
	 */
	@DatabaseField
	public String msgReceiverName = "";

	/**
	 * 所聊天的组的ID(如果是俱乐部聊天)
	 */
	@DatabaseField
	public int groupId;

	/**
	 * UserId For Group
	 */
	@DatabaseField
	public int userIdInGroup;

	/**
	 * 消息发送的时间戳
	 */
	@DatabaseField
	public Long msgSendTime;

	/**
	 * 聊天群的头像
	 */
	@DatabaseField
	public String groupHead;

	/**
	 * 聊天群的名称
	 */
	@DatabaseField
	public String groupName;

	/**
	 * 群消息发送者在群中的ID(房间昵称)
	 */
	@DatabaseField
	public int groupUserId;

	/**
	 * 最后一条消息内容
	 */
	@DatabaseField
	public String lastMsgContent;

	/**
	 * 最后一条消息的时间(发送/接收)
	 */
	@DatabaseField
	public String lastMsgTime;

	/**
	 * 消息内容
	 */
	@DatabaseField
	public String msgContent;

	/**
	 * roleId
	 */
	@DatabaseField
	public int roleId;

	/**
	 * 聊天内容的发送时间
	 */
	@DatabaseField
	public String chatSendTime;

	/**
	 * 读取状态(1为未读,2为已读)
	 */
	@DatabaseField
	public int readStatus;
	/**
	 * 标记该聊天是不是属于当前用户的，即该聊天是不是存在该表中
	 */
	@DatabaseField
	public int isBelongToWho;

	/**
	 * userId has no comment of its own. It is persisted and takes part in equals and hashCode, but
	 * nothing in this class assigns it.
	 */
	@DatabaseField
	public int userId;

	/**
	 * 我们自己实现的定义和状态变化
	 */
	public static final int SEND_ING = 1;
	/**
	 * SEND_ING, SEND_FAIL and SEND_SUCCESS are the values meant for chatMsgSendStatus.
	 */
	public static final int SEND_FAIL = 2;
	public static final int SEND_SUCCESS = 3;
	public int chatMsgSendStatus;

	/**
	 * 标记是不是自己的消息
	 */
	@DatabaseField
	public boolean isYour = true;

	/**
	 * 是不是新增的聊天
	 */
	@DatabaseField
	public int isNewChat = 1;
	/**
	 * NEW_CHAT and OLD_CHAT are the values for isNewChat, whose default of 1 equals NEW_CHAT.
	 */
	public static final int NEW_CHAT = 1;
	public static final int OLD_CHAT = 2;

	/**
	 * 是否已读状态
	 */
	public static final int NOT_READ = 1;
	/**
	 * NOT_READ and READED are the values for readStatus. A new instance starts at 0, which is
	 * neither of them, until a caller sets it.
	 */
	public static final int READED = 2;

	public static final int ME = 1;
	public static final int YOU = 2;

	/**
	 * Not persisted and left out of equals and hashCode. It is included in toString, so printing a
	 * Chat also prints every nested Chat in this list.
	 */
	public ArrayList<Chat> chatContentList;

	/**
	 * Missing keys fall back to optInt's 0 and optString's empty string. An object with no "type"
	 * therefore yields chatType 0, which the check below handles like a group chat.
	 */
	public static Chat parseChatMsgInfo(JSONObject json) {
		Chat msg = new Chat();
		msg.chatType = json.optInt("type");

		msg.msgReceiverId = json.optInt("id");
		msg.chaterRelationsId = json.optInt("relateId");
		// For any type other than CHAT_TYPE_SINGLE, including 0, id and relateId are also copied
		// into groupId and userIdInGroup. For example, {type:2,id:15,relateId:7} gives
		// msgReceiverId 15, groupId 15, chaterRelationsId 7 and userIdInGroup 7.
		if (msg.chatType!=CHAT_TYPE_SINGLE) {
			msg.groupId = msg.msgReceiverId;
			msg.userIdInGroup = msg.chaterRelationsId;
		}

		// Only mySelfHead receives the image path here. msgSenderHead keeps its empty-string
		// default and friendHead stays null.
		msg.mySelfHead = DataService.makeImgPath(json.optString("logo"));
		msg.msgSenderName = json.optString("name");
		msg.lastMsgContent = json.optString("lastMsg");
		msg.lastMsgTime = json.optString("lastTime");
		
		return msg;
	}

/**
 * 用于跳转聊天界面时的初始化数据
 * @param obj
 * @return Chat
 */
	public static Chat skipChatting(Object obj) {

		Chat chat = new Chat();//保存跳转所需的参数
		// Only Player and Golfer are recognised. For null or any other object, the returned Chat
		// keeps its defaults: chatType 0, msgReceiverId -1, and an empty receiver name and head.
		if (obj instanceof Player) {
			Player p = (Player) obj;
			chat.msgReceiverName =p.playerName;
			chat.chatType = Chat.CHAT_TYPE_SINGLE;
			// 关系ID
			chat.chaterRelationsId = p.relation;
			// 对方ID(如果是俱乐部就是分组ID)
			chat.msgReceiverId = p.playerId;
			// 接收人头像
			chat.msgReceiverHead = p.playerHead;
		}
		// Both branches fill the same four receiver fields and set CHAT_TYPE_SINGLE, so callers
		// get the same shape of Chat whichever source type they pass.
		if (obj instanceof Golfer) {// 高尔夫球友
			Golfer gf = (Golfer) obj;
			chat.msgReceiverName = gf.goferName;
			chat.chatType = Chat.CHAT_TYPE_SINGLE;
			// 关系ID
			chat.chaterRelationsId = gf.golferRelationsId;
			// 对方ID(如果是俱乐部就是分组ID)
			chat.msgReceiverId = gf.golferId;
			// 接收人头像
			chat.msgReceiverHead = gf.golferHead;
		}
		return chat;
	}

	/**
	 * Leaves out groupName, groupUserId and isNewChat.
	 */
	@Override
	public String toString() {
		return "Chat [id=" + id + ", msgId=" + msgId + ", chatType=" + chatType + ", chaterRelationsId="
				+ chaterRelationsId + ", msgSenderId=" + msgSenderId + ", msgSenderName=" + msgSenderName
				+ ", msgSenderHead=" + msgSenderHead + ", friendHead=" + friendHead + ", mySelfHead=" + mySelfHead
				+ ", msgReceiverId=" + msgReceiverId + ", msgReceiverHead=" + msgReceiverHead + ", msgReceiverName="
				+ msgReceiverName + ", groupId=" + groupId + ", userIdInGroup=" + userIdInGroup + ", msgSendTime="
				+ msgSendTime + ", groupHead=" + groupHead + ", lastMsgContent=" + lastMsgContent + ", lastMsgTime="
				+ lastMsgTime + ", msgContent=" + msgContent + ", roleId=" + roleId + ", chatSendTime=" + chatSendTime
				+ ", readStatus=" + readStatus + ", isBelongToWho=" + isBelongToWho + ", userId=" + userId
				+ ", chatMsgSendStatus=" + chatMsgSendStatus + ", isYour=" + isYour + ", chatContentList="
				+ chatContentList + "]";
	}

	/**
	 * Folds the same fields that equals compares using a 31 multiplier, with null strings counting
	 * as 0. For example, starting from 1, chatMsgSendStatus 3 gives 31*1+3 = 34, then chatType 1
	 * gives 31*34+1 = 1055. Because id is included, the hash changes once ORMLite fills in the
	 * generated id, so a Chat put into a HashSet before insert may not be found afterwards.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + chatMsgSendStatus;
		result = prime * result + chatType;
		result = prime * result + chaterRelationsId;
		result = prime * result + groupId;
		result = prime * result + id;
		result = prime * result + isBelongToWho;
		result = prime * result + ((msgContent == null) ? 0 : msgContent.hashCode());
		result = prime * result + msgId;
		result = prime * result + ((msgReceiverHead == null) ? 0 : msgReceiverHead.hashCode());
		result = prime * result + msgReceiverId;
		result = prime * result + ((msgReceiverName == null) ? 0 : msgReceiverName.hashCode());
		result = prime * result + ((msgSendTime == null) ? 0 : msgSendTime.hashCode());
		result = prime * result + ((msgSenderHead == null) ? 0 : msgSenderHead.hashCode());
		result = prime * result + msgSenderId;
		result = prime * result + ((msgSenderName == null) ? 0 : msgSenderName.hashCode());
		result = prime * result + readStatus;
		result = prime * result + roleId;
		result = prime * result + userId;
		result = prime * result + userIdInGroup;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass is used rather than instanceof, so a subclass instance never equals a plain
		// Chat.
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Each check below returns false on the first mismatch. String and Long fields treat two
		// nulls as equal.
		Chat other = (Chat) obj;
		if (chatMsgSendStatus != other.chatMsgSendStatus) {
			return false;
		}
		if (chatType != other.chatType) {
			return false;
		}
		if (chaterRelationsId != other.chaterRelationsId) {
			return false;
		}
		if (groupId != other.groupId) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (isBelongToWho != other.isBelongToWho) {
			return false;
		}
		if (msgContent == null) {
			if (other.msgContent != null) {
				return false;
			}
		} else if (!msgContent.equals(other.msgContent)) {
			return false;
		}
		if (msgId != other.msgId) {
			return false;
		}
		if (msgReceiverHead == null) {
			if (other.msgReceiverHead != null) {
				return false;
			}
		} else if (!msgReceiverHead.equals(other.msgReceiverHead)) {
			return false;
		}
		if (msgReceiverId != other.msgReceiverId) {
			return false;
		}
		if (msgReceiverName == null) {
			if (other.msgReceiverName != null) {
				return false;
			}
		} else if (!msgReceiverName.equals(other.msgReceiverName)) {
			return false;
		}
		if (msgSendTime == null) {
			if (other.msgSendTime != null) {
				return false;
			}
		} else if (!msgSendTime.equals(other.msgSendTime)) {
			return false;
		}
		if (msgSenderHead == null) {
			if (other.msgSenderHead != null) {
				return false;
			}
		} else if (!msgSenderHead.equals(other.msgSenderHead)) {
			return false;
		}
		if (msgSenderId != other.msgSenderId) {
			return false;
		}
		if (msgSenderName == null) {
			if (other.msgSenderName != null) {
				return false;
			}
		} else if (!msgSenderName.equals(other.msgSenderName)) {
			return false;
		}
		if (readStatus != other.readStatus) {
			return false;
		}
		if (roleId != other.roleId) {
			return false;
		}
		if (userId != other.userId) {
			return false;
		}
		if (userIdInGroup != other.userIdInGroup) {
			return false;
		}
		return true;
	}

}
