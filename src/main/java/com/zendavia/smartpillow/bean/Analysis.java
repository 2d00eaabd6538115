/*
 * Holds one sleep session's summary and derives a score from it. computeScore subtracts deductions
 * for duration, bedtime, deep sleep, pillow leaving, breath pauses, snoring and asleep time from
 * 100. It then records two quota codes: the best of three measures and the worst of four SleepUtil
 * levels. Times are epoch seconds and durations are minutes.
 */
package com.zendavia.smartpillow.bean;

import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.SleepUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class Analysis extends BaseBean {
	
	private static final long serialVersionUID = 1L;
	
	private int id;
	
	private long uid;
	
	private String sn;
	
	private int startTime;
	
	private int endTime;
	
	private int duration;
	
	private int avgHr;
	
	private int avgBr;
	
	private int snoreCount;
	
	private int leavePillowCount;
	
	private int heartPauseCount;
	
	private int breathPauseCount;
	
	private int breathPauseTime;
	
	private int turnOverCount;
	
	private byte score;
	
	private int asleepTime;
	
	private int awakeTime;
	
	private int lightTime;
	
	private int deepTime;
	
	private int breathSlowTime;
	
	private int breathFastTime;
	
	private int heartSlowTime;
	
	private int heartFastTime;
	
	private byte[] sleepState;
	
	private byte bestQuota;
	
	private byte worstQuota;
	
	/**
	 * Shared by all instances to break ties in computeScore, so equal inputs can give different
	 * best quotas.
	 */
	private static final Random RANDOM = new Random();

	public byte getBestQuota() {
		return bestQuota;
	}

	public void setBestQuota(byte bestQuota) {
		this.bestQuota = bestQuota;
	}

	public byte getWorstQuota() {
		return worstQuota;
	}

	public void setWorstQuota(byte worstQuota) {
		this.worstQuota = worstQuota;
	}

	public int getId() {
		return id;
	}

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

	/**
	 * Adds the duration, converted from minutes to seconds; a 480-minute session ends 28800 s
	 * after startTime.
	 */
	public int getLeaveBedTime() {
		return startTime + duration*60;
	}
	/**
	 * Shifting back six hours puts a session that starts before 06:00 on the previous day: a 02:00
	 * start gives 20:00 of the day before.
	 */
	public int getDayTime() {
		return startTime - 60*60*6;
	}
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	/**单位分钟*/
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getAvgHr() {
		return avgHr;
	}

	public void setAvgHr(int avgHr) {
		this.avgHr = avgHr;
	}

	public int getAvgBr() {
		return avgBr;
	}

	public void setAvgBr(int avgBr) {
		this.avgBr = avgBr;
	}

	public int getSnoreCount() {
		return snoreCount;
	}

	public void setSnoreCount(int snoreCount) {
		this.snoreCount = snoreCount;
	}

	public int getLeavePillowCount() {
		return leavePillowCount;
	}

	public void setLeavePillowCount(int leavePillowCount) {
		this.leavePillowCount = leavePillowCount;
	}

	public int getHeartPauseCount() {
		return heartPauseCount;
	}

	public void setHeartPauseCount(int heartPauseCount) {
		this.heartPauseCount = heartPauseCount;
	}

	public int getBreathPauseCount() {
		return breathPauseCount;
	}

	public void setBreathPauseCount(int breathPauseCount) {
		this.breathPauseCount = breathPauseCount;
	}

	public int getBreathPauseTime() {
		return breathPauseTime;
	}

	public void setBreathPauseTime(int breathPauseTime) {
		this.breathPauseTime = breathPauseTime;
	}

	public int getTurnOverCount() {
		return turnOverCount;
	}

	public void setTurnOverCount(int turnOverCount) {
		this.turnOverCount = turnOverCount;
	}

	public byte getScore() {
		return score;
	}

	public void setScore(byte score) {
		this.score = score;
	}

	public int getAsleepTime() {
		return asleepTime;
	}

	public void setAsleepTime(int asleepTime) {
		this.asleepTime = asleepTime;
	}

	public int getAwakeTime() {
		return awakeTime;
	}

	public void setAwakeTime(int awakeTime) {
		this.awakeTime = awakeTime;
	}

	public int getLightTime() {
		return lightTime;
	}

	public void setLightTime(int lightTime) {
		this.lightTime = lightTime;
	}

	public int getDeepTime() {
		return deepTime;
	}

	public void setDeepTime(int deepTime) {
		this.deepTime = deepTime;
	}

	public int getBreathSlowTime() {
		return breathSlowTime;
	}

	public void setBreathSlowTime(int breathSlowTime) {
		this.breathSlowTime = breathSlowTime;
	}

	public int getBreathFastTime() {
		return breathFastTime;
	}

	public void setBreathFastTime(int breathFastTime) {
		this.breathFastTime = breathFastTime;
	}

	public int getHeartSlowTime() {
		return heartSlowTime;
	}

	public void setHeartSlowTime(int heartSlowTime) {
		this.heartSlowTime = heartSlowTime;
	}

	public int getHeartFastTime() {
		return heartFastTime;
	}

	public void setHeartFastTime(int heartFastTime) {
		this.heartFastTime = heartFastTime;
	}

	public byte[] getSleepState() {
		return sleepState;
	}

	public void setSleepState(byte[] sleepState) {
		this.sleepState = sleepState;
	}

	/**
	 * Reads the duration, deep, asleep and count fields and SleepUtil levels, and sets score,
	 * bestQuota and worstQuota. A duration of 480 to 600 minutes costs nothing; a duration of 300
	 * falls in the 240–359 band and costs 30.
	 */
	public void computeScore() {
		int score = 100;
		int duration = getDuration();
		byte sleepDurationDeduct=0;
		if (duration < 480 && duration >= 360) {
			sleepDurationDeduct =10;
			score -= 10;
		}
		if (duration < 360 && duration >= 240) {
			sleepDurationDeduct =30;
			score -= 30;
		}
		if (duration < 240 ) {
			sleepDurationDeduct = 50;
			score -= 50;
		}
		if (duration > 600 ) {
			sleepDurationDeduct =10;
			score -= 10;
		}

		Calendar cal = Calendar.getInstance();
		// startTime is in seconds, so it is scaled to milliseconds; the day boundaries below are
		// taken on that local calendar day.
		cal.setTimeInMillis(getStartTime() * 1000L);

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		int m0 = (int) (cal.getTimeInMillis() / 1000);

		cal.set(Calendar.HOUR_OF_DAY, 6);
		int m6 = (int) (cal.getTimeInMillis() / 1000);
		
		cal.set(Calendar.HOUR_OF_DAY, 22);
		int st = (int) (cal.getTimeInMillis() / 1000);
		
		// Two hours after 22:00 is the next midnight, so the late window runs from 22:00 to the
		// end of the start day.
		cal.add(Calendar.HOUR_OF_DAY, 2);
		int mt = (int) (cal.getTimeInMillis() / 1000);

		byte sleepLateDeduct=0;
		if (getStartTime() > st && getStartTime() <= mt) {
			// Hours are rounded: a 23:20 start is 1.33 h, so h = 1 and the deduction is round(2.5)
			// = 3.
			int h = Math.round((getStartTime() - st) / ((float) (60 * 60)));
			sleepLateDeduct = (byte) Math.round(h * 2.5f);
			score -= sleepLateDeduct;
		} else if (getStartTime() > m0 && getStartTime() <= m6) {
			// Starts after midnight count the two hours from 22:00 as well: 01:40 rounds to 2 h, h
			// = 4, deduction 10. A start at exactly 00:00 or after 06:00 costs nothing.
			int h = 2+Math.round((getStartTime() - m0) / ((float) (60 * 60)));
			sleepLateDeduct = (byte) Math.round(h * 2.5f);
			score -= sleepLateDeduct;
		} 
		
		byte deepSleepDeduct=0;
		if (getDeepTime() < 120) {
			// Each 10 minutes under 120 costs one point, rounded: 75 minutes of deep sleep gives
			// 4.5, so 5.
			deepSleepDeduct = (byte) Math.round((120 - getDeepTime()) / (float) 10);
			score -= deepSleepDeduct;
		}
		
		// 2.5 points per leave, rounded half up: 3 leaves cost 8.
		int leaveBedDeduct = Math.round(getLeavePillowCount() * 2.5f);
		score -= leaveBedDeduct;
		
		int breathPauseDeduct = Math.round(getBreathPauseCount() / 10.0f);
		score -= breathPauseDeduct;
		
		byte snoreDeduct = (byte) Math.round(getSnoreCount() / (float) 100);
		score -= snoreDeduct;
		
		byte asleepDeduct = 0;
		if (getAsleepTime() > 30) {
			// Only asleep time over 30 counts, one point per 5 minutes: 47 gives 3.4, so 3.
			asleepDeduct = (byte) Math.round((getAsleepTime() - 30) / 5.0f);
			score -= asleepDeduct;
		}

		// Best quota: 1 for duration, 8 for deep sleep, 9 for latency, the smallest deduction; some
		// ties are broken at random.
		byte[] bestQuotaArr = new byte[] { 1, 8, 9 };
		byte best = 1;
		// Worked case: duration 10, deep 5 and asleep 5 gives deep under duration with asleep
		// equal, so 8 or 9 at random. When deep is above duration and asleep equals duration, best
		// stays 1.
		if(sleepDurationDeduct == deepSleepDeduct&&deepSleepDeduct==asleepDeduct){
			best = bestQuotaArr[RANDOM.nextInt(bestQuotaArr.length)];
		}else if(deepSleepDeduct<sleepDurationDeduct){
			best=8;
			if(asleepDeduct<deepSleepDeduct){
				best=9;
			}else if(asleepDeduct==deepSleepDeduct){
				if(RANDOM.nextBoolean()){
					best = 8;
				}else{
					best = 9;
				}
			}
		}else if(deepSleepDeduct==sleepDurationDeduct){
			if(asleepDeduct<sleepDurationDeduct){
				best = 9;
			}else{
				if(RANDOM.nextBoolean()){
					best = 8;
				}else{
					best = 1;
				}
			}
		}else if(asleepDeduct<sleepDurationDeduct){
			best = 9;
		}
		setBestQuota(best);
		
		List<DeductItem> list = new ArrayList<DeductItem>();
		
		DeductItem item_snoreDeduct = new DeductItem();
		item_snoreDeduct.setDeductScore(SleepUtil.getSnoreLevel(this));
		item_snoreDeduct.setQuota((byte)5);
		list.add(item_snoreDeduct);
		
		DeductItem item_leaveBedDeduct = new DeductItem();
		item_leaveBedDeduct.setDeductScore(SleepUtil.getLeaveBedLevel(this));
		item_leaveBedDeduct.setQuota((byte)7);
		list.add(item_leaveBedDeduct);
		
		DeductItem item_asleepDeduct = new DeductItem();
		item_asleepDeduct.setDeductScore(SleepUtil.getAsleepLevel(this));
		item_asleepDeduct.setQuota((byte)9);
		list.add(item_asleepDeduct);
		
		DeductItem item_breathPauseDeduct = new DeductItem();
		item_breathPauseDeduct.setDeductScore(SleepUtil.getBreathPauseCountLevel(this));
		item_breathPauseDeduct.setQuota((byte)10);
		list.add(item_breathPauseDeduct);
		
		// The comparator orders the list from the highest level down.
		Collections.sort(list,comparator);
		
		byte worstQuota=0;
		List<DeductItem> temp = new ArrayList<DeductItem>();
		for (int i = 0; i < list.size(); i++) {
			// Only items at level exactly 3 compete for the worst quota; if none is at 3,
			// worstQuota stays 0.
			if(list.get(i).getDeductScore()==3){
				temp.add(list.get(i));
			}
		}
		if(temp.size()>0){
			if(temp.size()==1){
				worstQuota = temp.get(0).getQuota();
			}else{
				// With several items at level 3, the fixed priority decides rather than the list
				// order: breath pause (10), then asleep (9), then leave bed (7), then snore (5).
				if(temp.contains(item_breathPauseDeduct)){
					worstQuota = item_breathPauseDeduct.getQuota();
				}else if(temp.contains(item_asleepDeduct)){
					worstQuota = item_asleepDeduct.getQuota();
				}else if(temp.contains(item_leaveBedDeduct)){
					worstQuota = item_leaveBedDeduct.getQuota();
				}else if(temp.contains(item_snoreDeduct)){
					worstQuota = item_snoreDeduct.getQuota();
				}
			}
		}
		
		setWorstQuota(worstQuota);
		
		// Only the lower bound is clamped; with non-negative inputs the score cannot rise above
		// 100, so the byte cast keeps it.
		if (score < 0) {
			score = 0;
		}
		LogUtil.log(TAG + " computeScore score:" + score + ",bestQuota:" + best + ",worstQuota:" + worstQuota + ",sleepDurationDeduct:" + sleepDurationDeduct + ",sleepLateDeduct:" + sleepLateDeduct + ",snoreDeduct:" + snoreDeduct + ",leaveBedDeduct:" + leaveBedDeduct + ",deepSleepDeduct:" + deepSleepDeduct + ",asleepDeduct:" + asleepDeduct + ",breathPauseDeduct:" + breathPauseDeduct);
		setScore((byte) score);
	}
	@Override
	public String toString() {
		return "Analysis [id=" + id + ", uid=" + uid + ", sn=" + sn + ", startTime=" + startTime + ", duration=" + duration + ", avgHr=" + avgHr + ", avgBr=" + avgBr + ", snoreCount=" + snoreCount + ", leavePillowCount=" + leavePillowCount + ", heartPauseCount=" + heartPauseCount + ", breathPauseCount=" + breathPauseCount + ", score=" + score + "]";
	}
	
	/**
	 * Returns -1 when lhs has the larger level, so a level 3 item sorts before a level 1 item;
	 * equal levels compare as 0.
	 */
	private static Comparator<DeductItem> comparator = new Comparator<DeductItem>() {

		@Override
		public int compare(DeductItem lhs, DeductItem rhs) {
			return lhs.getDeductScore() - rhs.getDeductScore()>0?-1:lhs.getDeductScore() - rhs.getDeductScore()<0?1:0;
		}
	};
}
