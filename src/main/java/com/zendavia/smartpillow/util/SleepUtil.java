/*
 * Turns one night's per-minute Detail into an Analysis, and maps analysis figures to grades,
 * colours and labels for the report. sleepAnalysis works in passes. It marks each minute as in bed
 * and quiet, then counts events and rates up to the last minute in bed. Next it finds sleep onset
 * and final wake, and classes each minute between them as awake, light or deep before
 * Analysis.computeScore runs. The count helpers share three grades that levelColor turns into ARGB
 * colours, while the score helpers pick colour and string resources.
 */
package com.zendavia.smartpillow.util;

import android.content.Context;

import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.bean.Detail;
import com.zendavia.smartpillow.constant.Constant;
import com.zendavia.smartpillow2.R;

import java.util.Arrays;
import java.util.Calendar;

/**
 * 睡眠分析和报告的分级. 明细状态: 0=无动作,1=翻身,2=心跳呼吸暂停,3=呼吸暂停,4=枕头位置不正常(离床),5=打鼾,6=体动.
 * 睡眠状态: 0=未入睡(入睡前和醒来后),1=清醒,2=浅睡,3=深睡. 分级: 1=好,2=一般,3=差.
 */
public class SleepUtil {
	private static final String TAG = SleepUtil.class.getSimpleName();

	/**连续安静多少分钟算入睡*/
	private static final int ASLEEP_MINUTES = 10;

	/**深睡判断窗口: 前后各5分钟*/
	private static final int DEEP_WINDOW = 5;

	/**
	 * ARGB colours that levelColor returns for levels 1, 2 and 3.
	 */
	private static final int COLOR_GOOD = 0xFF4CAF50;
	private static final int COLOR_POOR = 0xFFFFA726;
	private static final int COLOR_BAD = 0xFFF44336;

	/**
	 * 由一晚的每分钟明细算出分析结果, 最后计算得分.
	 */
	public static Analysis sleepAnalysis(Detail detail) {
		Analysis an = new Analysis();
		an.setUid(detail.getUid());
		an.setSN(detail.getSN());
		// computeScore 需要开始时间
		an.setStartTime(detail.getStartTime());
		short[] hr = detail.getHeartRate();
		short[] br = detail.getBreathRate();
		byte[] status = detail.getStatus();
		byte[] value = detail.getStatusValue();
		// status sets the night's length. hr, br and value are read with the same index, so each
		// must be at least this long.
		int len = status.length;
		// The end time is the start plus one minute per record, including trailing minutes out of
		// bed; for example, 480 records starting at 0 end at 28800.
		an.setEndTime(detail.getStartTime() + len * 60);

		boolean[] inBed = new boolean[len];
		boolean[] quiet = new boolean[len];
		int firstInBed = -1, lastInBed = -1;
		for (int i = 0; i < len; i++) {
			// quiet implies inBed, so no quiet minute can come before firstInBed.
			inBed[i] = !isLeaveBed(hr[i], br[i], status[i]);
			quiet[i] = inBed[i] && !isTurnOver(status[i]);
			if (inBed[i]) {
				if (firstInBed < 0) {
					firstInBed = i;
				}
				lastInBed = i;
			}
		}
		// 时长(分钟): 从开始到最后一分钟在床, 末尾的离床不算
		int duration = lastInBed + 1;
		// With no minute in bed, lastInBed stays -1 and duration is 0, so every later loop is
		// skipped.
		an.setDuration(duration);

		int hrSum = 0, hrNum = 0, brSum = 0, brNum = 0;
		int leaveCount = 0, turnOver = 0, snore = 0, brPause = 0, brPauseTime = 0, hrPause = 0;
		int hrSlow = 0, hrFast = 0, brSlow = 0, brFast = 0;
		// Only minutes 0..duration-1 are counted. Out-of-bed minutes contribute only to the leave
		// count.
		for (int i = 0; i < duration; i++) {
			if (!inBed[i]) {
				// 离床后又回到床上算一次离床
				if (i > 0 && inBed[i - 1]) {
					// Counted on the edge from in bed to out of bed, so several absent minutes in
					// a row make one leave. Because duration ends on a minute in bed, every
					// counted leave is followed by a return.
					leaveCount++;
				}
				continue;
			}
			// A rate of 0 means no reading and is left out of the average and the slow/fast
			// counts; for example, rates 60, 0 and 70 average to 65.
			if (hr[i] > 0) {
				hrSum += hr[i];
				hrNum++;
				// Slow is below 50 and fast is above 100; 50 to 100 inclusive counts as neither.
				if (hr[i] < 50) {
					hrSlow++;
				} else if (hr[i] > 100) {
					hrFast++;
				}
			}
			if (br[i] > 0) {
				brSum += br[i];
				brNum++;
				// Breath rate is slow below 12 and fast above 20.
				if (br[i] < 12) {
					brSlow++;
				} else if (br[i] > 20) {
					brFast++;
				}
			}
			if (isTurnOver(status[i])) {
				turnOver++;
			}
			if (isSnore(status[i])) {
				snore++;
			}
			if (isBreathPause(hr[i], br[i], status[i])) {
				brPause++;
				// Pause time adds the unsigned status value, so a stored byte of -56 counts as
				// 200.
				brPauseTime += value[i] & 0xFF;
				// Status 2 counts as both a breath pause and a heart pause; status 3 counts only
				// as a breath pause.
				if (status[i] == 2) {
					hrPause++;
				}
			}
		}
		// Float division, then rounding; for example, a sum of 125 over 2 minutes gives 62.5,
		// which rounds to 63.
		an.setAvgHr(hrNum == 0 ? 0 : Math.round(hrSum / (float) hrNum));
		an.setAvgBr(brNum == 0 ? 0 : Math.round(brSum / (float) brNum));
		an.setLeavePillowCount(leaveCount);
		an.setTurnOverCount(turnOver);
		an.setSnoreCount(snore);
		an.setBreathPauseCount(brPause);
		an.setBreathPauseTime(brPauseTime);
		an.setHeartPauseCount(hrPause);
		an.setHeartSlowTime(hrSlow);
		an.setHeartFastTime(hrFast);
		an.setBreathSlowTime(brSlow);
		an.setBreathFastTime(brFast);

		// 入睡点: 第一段连续安静 ASLEEP_MINUTES 分钟的开始; 醒来点: 最后一分钟安静
		int asleep = -1;
		for (int i = 0, run = 0; i < duration; i++) {
			// run counts consecutive quiet minutes and resets on any minute that is not quiet. For
			// example, quiet minutes 5 through 14 make run reach 10 at i = 14, giving asleep = 5.
			run = quiet[i] ? run + 1 : 0;
			if (run == ASLEEP_MINUTES) {
				asleep = i - ASLEEP_MINUTES + 1;
				break;
			}
		}
		// One entry per record. Minutes before onset or after wake stay 0, and so do all minutes
		// when no onset is found.
		byte[] sleepState = new byte[len];
		int light = 0, deep = 0;
		// Without ten quiet minutes in a row, asleep time covers the whole in-bed span. Light and
		// deep then stay 0, so the full duration counts as awake.
		if (asleep < 0) {
			an.setAsleepTime(firstInBed < 0 ? 0 : duration - firstInBed);
		} else {
			// Minutes from first in bed to onset; never negative, because quiet minutes are always
			// in bed.
			an.setAsleepTime(asleep - firstInBed);
			int wake = duration - 1;
			// Stops at asleep at the latest, since that minute is quiet, so wake never falls below
			// asleep.
			while (!quiet[wake]) {
				wake--;
			}
			// 睡眠期间安静分钟的心率中位数, 低于它且前后安静, 呼吸平稳的分钟算深睡
			short[] hrs = new short[wake - asleep + 1];
			int n = 0;
			for (int i = asleep; i <= wake; i++) {
				if (quiet[i] && hr[i] > 0) {
					hrs[n++] = hr[i];
				}
			}
			Arrays.sort(hrs, 0, n);
			// Takes the upper median; for example, sorted rates 58, 60, 62 and 64 give hrs[2] =
			// 62. With no valid rate the median is 0, so no minute can be deep.
			int median = n == 0 ? 0 : hrs[n / 2];
			for (int i = asleep; i <= wake; i++) {
				boolean move = isTurnOver(status[i]);
				// Neighbours may lie outside the sleep span. The bounds checks only keep i-1 and
				// i+1 inside the arrays.
				boolean moveNear = (i > 0 && isTurnOver(status[i - 1])) || (i + 1 < len && isTurnOver(status[i + 1]));
				if (!inBed[i] || (move && moveNear)) {
					// 离床或连续体动算清醒, 单次翻身算浅睡
					sleepState[i] = 1;
				} else if (quiet[i] && hr[i] > 0 && hr[i] < median && isSteady(quiet, br, i)) {
					sleepState[i] = 3;
					deep++;
				} else {
					sleepState[i] = 2;
					light++;
				}
			}
		}
		an.setSleepState(sleepState);
		an.setLightTime(light);
		an.setDeepTime(deep);
		// Awake time is the in-bed span minus light and deep sleep, so it includes minutes before
		// onset and after wake. For example, duration 480 with light 250 and deep 120 gives 110.
		an.setAwakeTime(duration - light - deep);
		// Must come last, because the score is computed from the fields set above.
		an.computeScore();
		LogUtil.log(TAG + " sleepAnalysis " + an + ",asleep:" + an.getAsleepTime() + ",light:" + light + ",deep:" + deep);
		return an;
	}

	/**
	 * 前后 DEEP_WINDOW 分钟都安静, 呼吸率都大于0且最大最小相差不超过2.
	 */
	private static boolean isSteady(boolean[] quiet, short[] br, int idx) {
		int min = Integer.MAX_VALUE, max = 0;
		// The window is clipped to the array ends, so fewer minutes are checked near either edge;
		// for example, idx 2 checks minutes 0 to 7.
		for (int i = Math.max(0, idx - DEEP_WINDOW); i <= Math.min(quiet.length - 1, idx + DEEP_WINDOW); i++) {
			if (!quiet[i] || br[i] <= 0) {
				return false;
			}
			min = Math.min(min, br[i]);
			max = Math.max(max, br[i]);
		}
		// For example, rates spanning 14 to 16 pass, while 14 to 17 do not.
		return max - min <= 2;
	}

	/**
	 * 枕头位置不正常, 或心率和呼吸率都为0.
	 */
	public static boolean isLeaveBed(short hr, short br, byte status) {
		// Both rates at 0 count as absent even when the status is otherwise normal.
		return status == 4 || (hr == 0 && br == 0);
	}

	/**
	 * 翻身或体动.
	 */
	public static boolean isTurnOver(byte status) {
		return status == 1 || status == 6;
	}

	public static boolean isSnore(byte status) {
		return status == 5;
	}

	/**
	 * 在床上时的呼吸暂停或心跳呼吸暂停.
	 */
	public static boolean isBreathPause(short hr, short br, byte status) {
		// A status of 2 or 3 is never 4, so the isLeaveBed check only matters when both rates are
		// 0.
		return (status == 2 || status == 3) && !isLeaveBed(hr, br, status);
	}

	public static byte getSnoreLevel(Analysis analysis) {
		return snoreLevel(analysis.getSnoreCount());
	}

	public static byte getLeaveBedLevel(Analysis analysis) {
		return leaveBedLevel(analysis.getLeavePillowCount());
	}

	public static byte getAsleepLevel(Analysis analysis) {
		return asleepLevel(analysis.getAsleepTime());
	}

	public static byte getBreathPauseCountLevel(Analysis analysis) {
		int count = analysis.getBreathPauseCount();
		// Up to 5 pauses is 1, 6 to 10 is 2, and more is 3.
		return (byte) (count <= 5 ? 1 : count <= 10 ? 2 : 3);
	}

	private static byte snoreLevel(int count) {
		// Below 20 is 1, 20 to 100 is 2, and above 100 is 3.
		return (byte) (count < 20 ? 1 : count <= 100 ? 2 : 3);
	}

	private static byte leaveBedLevel(int count) {
		// 0 or 1 leaves is 1, 2 to 5 is 2, and more is 3.
		return (byte) (count <= 1 ? 1 : count <= 5 ? 2 : 3);
	}

	private static byte asleepLevel(int minutes) {
		// Under 30 minutes to fall asleep is 1, 30 to 60 is 2, and longer is 3.
		return (byte) (minutes < 30 ? 1 : minutes <= 60 ? 2 : 3);
	}

	private static int levelColor(int level) {
		// Any level other than 1 or 2 maps to the bad colour.
		return level == 1 ? COLOR_GOOD : level == 2 ? COLOR_POOR : COLOR_BAD;
	}

	/**
	 * 得分 90 以上优秀, 75 以上良好, 60 以上一般, 其余较差.
	 */
	public static int getReportColor(Context context, int score) {
		// For example, score 90 gives superb, 89 gives good, and 59 gives bad.
		int color = score >= 90 ? R.color.report_superb : score >= 75 ? R.color.report_good
				: score >= 60 ? R.color.report_general : R.color.report_bad;
		return context.getResources().getColor(color);
	}

	public static String getSleepLevel(Context context, int score) {
		int str = score >= 90 ? R.string.report_superb : score >= 75 ? R.string.report_good
				: score >= 60 ? R.string.report_general : R.string.report_bad;
		return context.getString(str);
	}

	/**
	 * 上床时间(秒)的分级和颜色: 18-22点好, 22-24点一般, 其余差.
	 */
	public static int[] getGo2BedTimeRes(int stime) {
		int h = hourOf(stime);
		// Hours 18 to 21 are 1, 22 and 23 are 2, and 0 to 17 are 3, so going to bed after midnight
		// is graded 3.
		int level = (h >= 18 && h < 22) ? 1 : h >= 22 ? 2 : 3;
		return new int[]{level, levelColor(level)};
	}

	/**
	 * 起床时间(秒)的分级和颜色: 6-9点好, 4-6点和9-11点一般, 其余差.
	 */
	public static int[] getLeaveBedTimeRes(int ltime) {
		int h = hourOf(ltime);
		// For example, 7:30 gives 1, 5:00 gives 2, 10:59 gives 2, and 11:00 gives 3.
		int level = (h >= 6 && h < 9) ? 1 : ((h >= 4 && h < 6) || (h >= 9 && h < 11)) ? 2 : 3;
		return new int[]{level, levelColor(level)};
	}

	private static int hourOf(int time) {
		Calendar cal = Calendar.getInstance();
		// Converts seconds to milliseconds with a long multiply so large values do not overflow
		// int. The hour is taken in the device's default time zone.
		cal.setTimeInMillis(time * 1000L);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * 睡眠效率(%): 85-100 好, 75-84 一般, 其余差.
	 */
	public static int getSleepEfficColor(int effic) {
		// Values above 100 fall through to level 3.
		return levelColor(effic >= 85 && effic <= 100 ? 1 : effic >= 75 && effic < 85 ? 2 : 3);
	}

	public static int getLeaveBedTimesColor(int count) {
		return levelColor(leaveBedLevel(count));
	}

	public static int getAsleepDurationColor(int minutes) {
		return levelColor(asleepLevel(minutes));
	}

	public static int getBodyMoveColor(int count) {
		// Up to 120 movements is 1, 121 to 200 is 2, and more is 3.
		return levelColor(count <= 120 ? 1 : count <= 200 ? 2 : 3);
	}

	public static int getSnoreColor(int count) {
		return levelColor(snoreLevel(count));
	}

	/**
	 * 固件镜像的版本, 由文件名得出: dsp_app_313.img 为 V3.1.3, 与设备版本的格式相同.
	 */
	public static String getFirmwareVersion() {
		String name = Constant.FIRMWARE_NAME;
		// Takes the text between the last '_' and the last '.', such as "141" from
		// dsp_app_141.img, then puts a dot between characters to give V1.4.1. Every character
		// becomes its own part, so no part has more than one digit.
		String num = name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.'));
		StringBuilder ver = new StringBuilder("V");
		for (int i = 0; i < num.length(); i++) {
			if (i > 0) {
				ver.append('.');
			}
			ver.append(num.charAt(i));
		}
		return ver.toString();
	}
}
