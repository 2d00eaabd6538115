/*
 * One bar of a bar chart: an x-axis label and one or more stacked y segments, whose total getSum
 * returns as the bar height.
 */
package com.zendavia.smartpillow.bean;

/**
 * 柱状图的一根柱子：x轴标签和y值(可多段)
 */
public class BarChartEntity {

	private String xLabel;

	private Float[] yValue;

	public BarChartEntity(String xLabel, Float[] yValue) {
		this.xLabel = xLabel;
		this.yValue = yValue;
	}

	public Float[] getyValue() {
		return yValue;
	}

	/**
	 * y值之和
	 */
	public float getSum() {
		float sum = 0;
		for (Float v : yValue) {
			sum += v;
		}
		return sum;
	}

}
