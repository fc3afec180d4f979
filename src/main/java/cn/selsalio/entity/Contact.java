/*
 * Plain serializable holder for one phone-book contact: name, phone, string ids, Weibo id, head
 * image and an integer status, with no behaviour.
 */
package cn.selsalio.entity;

import java.io.Serializable;

/**
 * 手机通讯录实体类
 */
public class Contact implements Serializable{

	private static final long serialVersionUID = 1L;
	//姓名
	public String contactName;
	//手机号码
	public String contactPhone;
	//id
	public String contactId;
	//新浪微博id
	public String contactIdWeiBo;
	//头像
	public String contactHead;
	//状态
	public int contactStatus;
}
