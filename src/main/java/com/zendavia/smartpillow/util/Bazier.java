/*
 * Turns a polyline of CvPoints into a denser list of points along a smooth curve. For each pair of
 * neighbours it derives two cubic Bezier control points from the four surrounding points and
 * clamps them into the pair's bounding box. It then samples the segment about every STEP_X in x.
 * Only x and y are copied, so marker status and value are not carried into the result.
 */
package com.zendavia.smartpillow.util;

import com.zendavia.smartpillow.bean.CvPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 贝塞尔曲线: 用三次贝塞尔把各点平滑连接起来, 曲线经过每个原始点.
 */
public class Bazier {

	/**控制点的平滑系数, 0为折线*/
	private static final float SMOOTH = 0.6f;

	/**每段按x方向每隔多少取一个点*/
	private static final float STEP_X = 30f;

	/**
	 * 相邻两点间的控制点由前后点的中点求出, 并限制在这两点围成的矩形内, 所以x不回退, y不超出两端.
	 */
	public List<CvPoint> createCurve1(CvPoint[] originPoint) {
		List<CvPoint> curve = new ArrayList<CvPoint>();
		int n = originPoint == null ? 0 : originPoint.length;
		if (n == 0) {
			return curve;
		}
		curve.add(new CvPoint(originPoint[0].x, originPoint[0].y));
		for (int i = 0; i < n - 1; i++) {
			// At the two ends the missing neighbour is replaced by the endpoint itself, so the
			// first and last segments still have four points.
			CvPoint p0 = originPoint[i == 0 ? i : i - 1];
			CvPoint p1 = originPoint[i];
			CvPoint p2 = originPoint[i + 1];
			CvPoint p3 = originPoint[i + 2 < n ? i + 2 : i + 1];

			// 三条边的中点和长度
			float xc1 = (p0.x + p1.x) / 2, yc1 = (p0.y + p1.y) / 2;
			float xc2 = (p1.x + p2.x) / 2, yc2 = (p1.y + p2.y) / 2;
			float xc3 = (p2.x + p3.x) / 2, yc3 = (p2.y + p3.y) / 2;
			float len1 = length(p0, p1), len2 = length(p1, p2), len3 = length(p2, p3);
			// k1 and k2 place the blended midpoint by relative side length. The zero checks avoid
			// 0/0 when consecutive points coincide.
			float k1 = len1 + len2 == 0 ? 0 : len1 / (len1 + len2);
			float k2 = len2 + len3 == 0 ? 0 : len2 / (len2 + len3);
			float xm1 = xc1 + (xc2 - xc1) * k1, ym1 = yc1 + (yc2 - yc1) * k1;
			float xm2 = xc2 + (xc3 - xc2) * k2, ym2 = yc2 + (yc3 - yc2) * k2;

			float cx1 = clamp(p1.x + (xc2 - xm1) * SMOOTH, p1.x, p2.x);
			float cy1 = clamp(p1.y + (yc2 - ym1) * SMOOTH, p1.y, p2.y);
			float cx2 = clamp(p2.x + (xc2 - xm2) * SMOOTH, p1.x, p2.x);
			float cy2 = clamp(p2.y + (yc2 - ym2) * SMOOTH, p1.y, p2.y);

			// At least one sample per segment; for example, x from 0 to 100 gives round(3.33) = 3
			// samples, at t = 1/3, 2/3 and 1. Starting s at 1 avoids repeating p1, which the
			// previous segment already ended on.
			int steps = Math.max(1, Math.round(Math.abs(p2.x - p1.x) / STEP_X));
			for (int s = 1; s <= steps; s++) {
				float t = s / (float) steps;
				float u = 1 - t;
				float x = u * u * u * p1.x + 3 * u * u * t * cx1 + 3 * u * t * t * cx2 + t * t * t * p2.x;
				float y = u * u * u * p1.y + 3 * u * u * t * cy1 + 3 * u * t * t * cy2 + t * t * t * p2.y;
				curve.add(new CvPoint(x, y));
			}
		}
		return curve;
	}

	private static float length(CvPoint a, CvPoint b) {
		return (float) Math.hypot(b.x - a.x, b.y - a.y);
	}

	private static float clamp(float v, float a, float b) {
		return Math.max(Math.min(a, b), Math.min(Math.max(a, b), v));
	}
}
