/*
 * Serializable record of one night on one device: a start time in seconds and four parallel
 * per-minute arrays, where index i covers the minute starting at startTime + i*60. SleepUtil walks
 * all four arrays with the same index and takes the night's length from status. The heart-rate,
 * breath-rate and status-value arrays must therefore be at least as long as status. DetailDao
 * stores the two short arrays as 2-byte-per-minute blobs.
 */
package com.zendavia.smartpillow.bean;

/**
 * 一晚的明细, 每分钟一条: 心率, 呼吸率, 状态(见 RealtimeData.sleepState), 状态值(体动状态值, 离床时为该分钟内离床的秒数).
 */
public class Detail extends BaseBean {

	private static final long serialVersionUID = 1L;

	private long uid;

	private String sn;

	private int startTime;

	private short[] heartRate;

	private short[] breathRate;

	private byte[] status;

	/**
	 * Treated as unsigned by readers, which mask it with 0xFF, so one minute can hold 0 to 255.
	 */
	private byte[] statusValue;

	/**1=已上传到服务器*/
	private byte dataState;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getSN() {
		return sn;
	}

	public void setSN(String sn) {
		this.sn = sn;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public short[] getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(short[] heartRate) {
		this.heartRate = heartRate;
	}

	public short[] getBreathRate() {
		return breathRate;
	}

	public void setBreathRate(short[] breathRate) {
		this.breathRate = breathRate;
	}

	public byte[] getStatus() {
		return status;
	}

	public void setStatus(byte[] status) {
		this.status = status;
	}

	public byte[] getStatusValue() {
		return statusValue;
	}

	public void setStatusValue(byte[] statusValue) {
		this.statusValue = statusValue;
	}

	public byte getDataState() {
		return dataState;
	}

	public void setDataState(byte dataState) {
		this.dataState = dataState;
	}
}
