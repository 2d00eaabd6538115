/*
 * Profile of the signed-in user, with the bound pillow attached afterwards. Only device has
 * setters; id, account and phone are filled when Gson parses the server response.
 */
package com.zendavia.smartpillow.bean;

/**
 * 用户信息，Gson由服务器/api/user/me的{id,account,phone}解析
 */
public class UserInfo extends BaseBean {

	private static final long serialVersionUID = 1L;

	private int id;

	private String account;

	private String phone;

	/**绑定的设备，单独保存(AppConfig.saveUserDevice)*/
	private BleDevice device;

	public int getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

	public String getPhone() {
		return phone;
	}

	public BleDevice getDevice() {
		return device;
	}

	public void setDevice(BleDevice device) {
		this.device = device;
	}

	/**
	 * Drops only the in-memory reference held by this object.
	 */
	public void deleteDevice() {
		device = null;
	}

	@Override
	public String toString() {
		return "UserInfo [id=" + id + ", account=" + account + ", phone=" + phone + ", device=" + device + "]";
	}

}
