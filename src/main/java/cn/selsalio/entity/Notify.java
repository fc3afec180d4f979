/*
 * ORMLite maps each annotated public field to a column, and the locally generated id is kept apart
 * from notifyId, which identifies the notice on the server. The class is Serializable, so a notice
 * can be passed whole between components.
 */
package cn.selsalio.entity;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * 通知实体类: one notice of the notice list, as NotifyAdapter shows it. Type and status hold
 * the display texts (the notify_type_* and notify_status_* strings).
 */
public class Notify implements Serializable {
	/**
	 * Fixed stream version; changing it makes earlier serialized Notify objects fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 本地数据库主键ID
	 */
	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * 服务器上的通知ID(处理通知时上传)
	 */
	@DatabaseField
	public int notifyId;

	/**
	 * 通知类型
	 */
	@DatabaseField
	public String notifyType;

	/**
	 * 通知时间
	 */
	@DatabaseField
	public String notifyTime;

	/**
	 * 通知者头像
	 */
	@DatabaseField
	public String notifierHead;

	/**
	 * 通知者名称(球队或个人)
	 */
	@DatabaseField
	public String notifierName;

	/**
	 * 通知者ID(球队ID或用户ID)
	 */
	@DatabaseField
	public int notifierId;

	/**
	 * 通知内容
	 */
	@DatabaseField
	public String notifyContent;

	/**
	 * 通知处理状态
	 */
	@DatabaseField
	public String notifyStatus;
}
