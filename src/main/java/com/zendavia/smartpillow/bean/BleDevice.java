/*
 * Serializable description of a pillow device: its display name, serial number, firmware version
 * and an address field. What the address holds depends on how the object was obtained, so code
 * comparing addresses must know where the device came from.
 */
package com.zendavia.smartpillow.bean;

/**
 * 枕头设备信息；扫描得到时address为MAC地址，按SN绑定或从服务器读取时为SN
 */
public class BleDevice extends BaseBean {

	private static final long serialVersionUID = 1L;

	private String deviceName;

	private String sn;

	private String address;

	/**固件版本*/
	private String version;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		// Includes every field, for logging.
		return "BleDevice [deviceName=" + deviceName + ", sn=" + sn + ", address=" + address + ", version=" + version + "]";
	}

}
