/*
 * Pairs a level from SleepUtil with the quota code it stands for, so Analysis.computeScore can
 * sort the items and choose the worst one.
 */
package com.zendavia.smartpillow.bean;

public class DeductItem {
	
	private byte deductScore;
	
	private byte quota;

	public byte getDeductScore() {
		return deductScore;
	}

	public void setDeductScore(byte deductScore) {
		this.deductScore = deductScore;
	}

	public byte getQuota() {
		return quota;
	}

	public void setQuota(byte quota) {
		this.quota = quota;
	}

	@Override
	public String toString() {
		return "DeductItem [quota=" + quota + ", deductScore=" + deductScore + "]";
	}

}
