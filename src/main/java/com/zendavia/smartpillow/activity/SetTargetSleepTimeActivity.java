/*
 * Lets the user set a target bedtime and wake time on four wheels, hours 0 to 23 and minutes 0 to
 * 59, and stores them as four ints in mSetting. initData reads the saved values, with -1 meaning
 * never saved. initUI then shows defaults of 22:00 and 07:30 for any unsaved field. Each wheel
 * listener overwrites its field with the selected index. On save, any field still at -1 takes the
 * same default before the values are committed and the screen closes.
 */
package com.zendavia.smartpillow.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zendavia.smartpillow.view.wheelview.NumericWheelAdapter;
import com.zendavia.smartpillow.view.wheelview.OnItemSelectedListener;
import com.zendavia.smartpillow.view.wheelview.WheelView;
import com.zendavia.smartpillow2.R;

public class SetTargetSleepTimeActivity extends BaseActivity{
	private WheelView wvGo2bedTimeHour;
	private WheelView wvGo2bedTimeMin;
	
	private WheelView wvLeavebedTimeHour;
	private WheelView wvLeavebedTimeMin;
	
	private int go2bedH;
	private int go2bedM;
	private int leaveBedH;
	private int leaveBedM;
	
	private Button btnSave;
	
	/**
	 * The hour adapter starts at 0, so the wheel index is the hour itself: index 22 means 22
	 * o'clock.
	 */
	private OnItemSelectedListener go2bedHourListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(int index) {
			go2bedH = index;
		}
	};
	
	private OnItemSelectedListener leavebedHourListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(int index) {
			leaveBedH = index;
		}
	};
	
	private OnItemSelectedListener go2bedMiniteListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(int index) {
			go2bedM = index;
		}
	};
	
	private OnItemSelectedListener leavebedMiniteListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(int index) {
			leaveBedM = index;
		}
	};
	
	@Override
	protected int getActivityLayout() {
		return R.layout.activity_set_target_sleeptime;
	}

	@Override
	protected void initData() {
		// -1 marks a value never saved; initUI and onClick both test for it.
		go2bedH = mSetting.getInt("go2bed_time_h", -1);
		go2bedM = mSetting.getInt("go2bed_time_m", -1);
		leaveBedH = mSetting.getInt("leavebed_time_h", -1);
		leaveBedM = mSetting.getInt("leavebed_time_m", -1);
	}

	@Override
	protected void findView() {
		wvGo2bedTimeHour = (WheelView) findViewById(R.id.go2bed_time_hour);
		wvGo2bedTimeMin = (WheelView) findViewById(R.id.go2bed_time_min);
		
		wvLeavebedTimeHour = (WheelView) findViewById(R.id.leavebed_time_hour);
		wvLeavebedTimeMin = (WheelView) findViewById(R.id.leavebed_time_min);
		
		btnSave = (Button) findViewById(R.id.btn_save);
	}

	@Override
	protected void initListener() {
		wvGo2bedTimeHour.setOnItemSelectedListener(go2bedHourListener);
		wvLeavebedTimeHour.setOnItemSelectedListener(leavebedHourListener);
		wvGo2bedTimeMin.setOnItemSelectedListener(go2bedMiniteListener);
		wvLeavebedTimeMin.setOnItemSelectedListener(leavebedMiniteListener);
		
		btnSave.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		tvTitle.setText(R.string.set_clock);
		wvGo2bedTimeHour.setTextSize(20);
		wvGo2bedTimeHour.setCyclic(true);
		wvGo2bedTimeHour.setAdapter(new NumericWheelAdapter(0, 23));
		wvGo2bedTimeHour.setRate(0.8f);
		wvGo2bedTimeHour.setItemNum(5);
		// The field stays -1 here and only the wheel shows 22; saving without turning this wheel
		// stores the same 22 through onClick, so what is shown and what is stored agree.
		if (go2bedH == -1) {
			wvGo2bedTimeHour.setCurrentItem(22);
		}else{
			wvGo2bedTimeHour.setCurrentItem(go2bedH);
		}
		
		wvLeavebedTimeHour.setTextSize(20);
		wvLeavebedTimeHour.setCyclic(true);
		wvLeavebedTimeHour.setAdapter(new NumericWheelAdapter(0, 23));
		wvLeavebedTimeHour.setRate(0.8f);
		wvLeavebedTimeHour.setItemNum(5);
		if (leaveBedH == -1) {
			wvLeavebedTimeHour.setCurrentItem(7);
		}else{
			wvLeavebedTimeHour.setCurrentItem(leaveBedH);
		}
		
		wvGo2bedTimeMin.setTextSize(20);
		wvGo2bedTimeMin.setCyclic(true);
		// Sixty entries, so a minute wheel index from 0 to 59 equals the minute.
		wvGo2bedTimeMin.setAdapter(new NumericWheelAdapter(0, 59));
		wvGo2bedTimeMin.setRate(0.8f);
		wvGo2bedTimeMin.setItemNum(5);
		if (go2bedM == -1) {
			wvGo2bedTimeMin.setCurrentItem(0);
		}else{
			wvGo2bedTimeMin.setCurrentItem(go2bedM);
		}
		
		wvLeavebedTimeMin.setTextSize(20);
		wvLeavebedTimeMin.setCyclic(true);
		wvLeavebedTimeMin.setAdapter(new NumericWheelAdapter(0, 59));
		wvLeavebedTimeMin.setRate(0.8f);
		wvLeavebedTimeMin.setItemNum(5);
		if (leaveBedM == -1) {
			wvLeavebedTimeMin.setCurrentItem(30);
		}else{
			wvLeavebedTimeMin.setCurrentItem(leaveBedM);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == btnSave) {
			// These defaults must match the ones shown in initUI. A first-time user who turns only
			// the bedtime hour wheel to 23 saves 23:00 for bedtime and 07:30 for wake time.
			if (go2bedH == -1) {
				go2bedH = 22;
			}
			if (go2bedM == -1) {
				go2bedM = 0;
			}
			if (leaveBedH == -1) {
				leaveBedH = 7;
			}
			if (leaveBedM == -1) {
				leaveBedM = 30;
			}
			SharedPreferences.Editor editor = mSetting.edit();
			editor.putInt("go2bed_time_h", go2bedH);
			editor.putInt("go2bed_time_m", go2bedM);
			editor.putInt("leavebed_time_h", leaveBedH);
			editor.putInt("leavebed_time_m", leaveBedM);
			// commit writes synchronously, so the values are stored before the toast and finish.
			editor.commit();
			Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
