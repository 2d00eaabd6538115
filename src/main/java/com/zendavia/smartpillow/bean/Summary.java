/*
 * Serializable one-night summary for one user and device, mirroring a tbSummary row plus a score
 * joined from tbAnalysis. The stored date lets a calendar group nights without recomputing from
 * startTime. For example, a night starting at 02:30 is shifted back six hours to 20:30 and filed
 * under the previous day.
 */
package com.zendavia.smartpillow.bean;

/**
 * 一晚的汇总: 开始时间(秒)和记录条数(分钟). year/month/day 为开始时间前推6小时的日期, month 从0开始.
 * score 由 SummaryDao 从 tbAnalysis 关联读出.
 */
public class Summary extends BaseBean {

	private static final long serialVersionUID = 1L;

	private int id;

	private long uid;

	private String sn;

	private int startTime;

	private int recordCount;

	private short year;

	private byte month;

	private byte day;

	private byte score;

	public void setId(int id) {
		this.id = id;
	}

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

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public short getYear() {
		return year;
	}

	public void setYear(short year) {
		this.year = year;
	}

	public byte getMonth() {
		return month;
	}

	public void setMonth(byte month) {
		this.month = month;
	}

	public byte getDay() {
		return day;
	}

	public void setDay(byte day) {
		this.day = day;
	}

	public void setScore(byte score) {
		this.score = score;
	}
}
