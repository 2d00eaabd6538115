/*
 * Runs two 60-second countdowns that tick each second for a verification-code screen and sends
 * their text to a VerifyCodeView. The constructor builds both timers, so startCount may run at
 * once. stopCount cancels both and resets the code text.
 */
package com.zendavia.smartpillow.view;

import android.content.Context;
import android.os.CountDownTimer;

import com.zendavia.smartpillow2.R;

public class VerifyCodeHelper {

	private Context context;
	private CountDownTimer countDownTimer;
	private CountDownTimer voiceTimer;
	private VerifyCodeView mView;
	private String uuid;
	private String codeType;
	
	public VerifyCodeHelper(VerifyCodeView mView,Context context) {
		this.context = context;
		this.mView = mView;
		initTimer();
	}
	
	public void stopCount(){
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (mView != null) {
			mView.stopCountText(true, "获取验证码");
		}
		if (voiceTimer != null) {
			voiceTimer.cancel();
		}
	}
	
	public void startCount(){
		countDownTimer.start();
	}
	
	
	public void initTimer(){
		countDownTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Seconds are truncated, so 59,400 ms left shows 59. The flag is false while
				// counting and true at the end.
				mView.setCountText(false,context.getString(R.string.get_code_time,millisUntilFinished / 1000 + ""));
			}

			@Override
			public void onFinish() {
				mView.setCountText(true, "重新获取");
			}
		};
		
		voiceTimer = new CountDownTimer(60000,1000){
			@Override
			public void onTick(long millisUntilFinished) {
				// While the voice countdown runs, the line margin is 100, and it goes back to 70
				// when the countdown ends.
				mView.setVoiceCountText(false, "重新获取(" + millisUntilFinished / 1000 + ")");
				mView.changeLineMarginLeft(100);
			}
			@Override
			public void onFinish() {
				mView.setVoiceCountText(true, "获取语音验证码");
				mView.changeLineMarginLeft(70);
			}
		};
		
	}
	
	public interface VerifyCodeView {
		public void setCountText(boolean flag,String text);
		public void stopCountText(boolean flag,String text);
		public void setVoiceCountText(boolean flag,String text);
		public void changeLineMarginLeft(int leftMargin);
	}
}
