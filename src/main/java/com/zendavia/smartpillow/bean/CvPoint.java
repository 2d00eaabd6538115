/*
 * A point on the sleep-state curve in drawing coordinates, optionally tagged with a marker status
 * and value.
 */
package com.zendavia.smartpillow.bean;

/**
 * 睡眠状态曲线的点；status为标记(-101入睡,-102醒来,-103离床,-104回床)，value为标记的附加值(离床秒数)
 */
public class CvPoint {

	public float x;

	public float y;

	public int status;

	public int value;

	/**
	 * Leaves status and value at 0, which means the point carries no marker.
	 */
	public CvPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public CvPoint(float x, float y, int status, int value) {
		this(x, y);
		this.status = status;
		this.value = value;
	}

}
