/*
 * Serializable record of the signed-in account kept on the device. It holds the credentials, the
 * token and the user id, plus timestamps in seconds from which isAuthorizeValide decides whether
 * the token can still be used.
 */
package com.zendavia.smartpillow.bean;

import com.zendavia.smartpillow.util.TimeUtil;

/**
 * 本地保存的账号(AppConfig)，时间单位为秒
 */
public class AccountInfo extends BaseBean {

	private static final long serialVersionUID = 1L;

	private String account;

	private String pwd;

	private String token;

	private int userId;

	/**token有效时长(秒)，登录时由服务器返回，0表示已失效*/
	private int expired;

	private int loginTime;

	private int lastActiveTime;

	/**
	 * token是否仍有效：登录时间加有效时长未到当前时间
	 */
	public boolean isAuthorizeValide() {
		// The long cast keeps loginTime + expired from overflowing int. For example, loginTime
		// 1000 with expired 7200 stays valid while the current time is below 8200, and expired 0
		// is invalid from the login second onwards.
		return (long) loginTime + expired > TimeUtil.getCurrentTimeInt();
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setExpired(int expired) {
		this.expired = expired;
	}

	public void setLoginTime(int loginTime) {
		this.loginTime = loginTime;
	}

	public int getLastActiveTime() {
		return lastActiveTime;
	}

	public void setLastActiveTime(int lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}

	@Override
	public String toString() {
		// pwd and token are left out of the logged text.
		return "AccountInfo [account=" + account + ", userId=" + userId + ", expired=" + expired
				+ ", loginTime=" + loginTime + ", lastActiveTime=" + lastActiveTime + "]";
	}

}
