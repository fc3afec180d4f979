/*
 * ResultStatus holds the numeric result codes as constants and cannot be instantiated. 1001 means
 * success, 2001 to 2008 mark request errors, and 3001 and 3002 mark unknown errors and exceptions.
 */
package cn.selsalio.entity;

public final class ResultStatus {

	private ResultStatus() {
	}

	/**
	 * 请求成功
	 */
	public static final int SUCCESS = 1001;

	/**
	 * Shares the value 2006 with REPOST, so checks against either constant match the same code.
	 */
	public static final int SUCCESS_2006 = 2006;
	
	/**
	 * 缺少或不符合条件的参数
	 */
	public static final int LACK_PARAMETER = 2001;

	/**
	 * 参数值格式错误
	 */
	public static final int FORMAT_ERROR = 2002;

	/**
	 * 未登录
	 */
	public static final int NOT_LOGIN = 2003;

	/**
	 * 资源未找到
	 */
	public static final int NOT_FOUND = 2004;

	/**
	 * 锁定
	 */
	public static final int LOCK = 2005;

	public static final int REPOST = 2006;

	/**
	 * 非法授权
	 */
	public static final int UNAUTHORIZED = 2007;

	/**
	 * 签名错误
	 */
	public static final int SIGN_ERROR = 2008;

	/**
	 * 未知错误
	 */
	public static final int UNKNOW = 3001;
	/**
	 * 发生异常
	 */
	public static final int EXCEPTION = 3002;

}
