/*
 * Shows live heart rate, breath rate, battery level and connection status from the shared
 * BleHelper, and lets the user start or stop a sleep session. The helper is fetched in initData.
 * The callback is registered in onResume and removed in onDestroyView. The realtime stream is
 * opened on resume or on reconnect and closed in onPause. Callback events are posted to the UI
 * thread, and each view update first checks isAdded. The static session start time is shared by
 * every instance of this fragment.
 */
package com.zendavia.smartpillow.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavia.smartpillow.activity.BindDeviceActivity;
import com.zendavia.smartpillow.activity.MainActivity;
import com.zendavia.smartpillow.activity.SetTargetSleepTimeActivity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.RealtimeData;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.CONNECTION_STATE;
import com.zendavia.smartpillow.bluetooth.CallbackData;
import com.zendavia.smartpillow.bluetooth.CallbackType;
import com.zendavia.smartpillow.bluetooth.IBaseCallback;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.view.GuideDialog;
import com.zendavia.smartpillow.view.TipsDialog;
import com.zendavia.smartpillow.view.YesNoDialog;
import com.zendavia.smartpillow2.R;

/**
 * 心跳
 * 
 */
public class HeartRateFragment extends BaseFragment {

	// 标记开始睡眠时间
	private static int startSleepTime;
	
	/**
	 * Data layout shown when a device is bound; the no-device layout replaces it when GlobalInfo
	 * has no user device.
	 */
	private View vContent;
	private View vNoDevice;
	private TextView tvHeartRate;
	private TextView tvBreathRate;
	private ImageView ivHeartIcon;
	private ImageView ivBreathIcon;
	private TextView tvHeartUnit;
	private TextView tvBreathUnit;
	private TextView tvClock;
	private TextView tvMonitorTips;
	private TextView tvBattery;
	private TextView tvSleepState;
	// 开始/停止
	private Button btnStartStop;
	/**
	 * Assigned in initData, so it must be set before onResume, onClick or the callback use it.
	 */
	private BleHelper bleHelper;

	/**
	 * Every UI change is posted through runOnUiThread, and each handler first checks isAdded so
	 * resources and views are not touched while the fragment is detached.
	 */
	private final IBaseCallback callback = new IBaseCallback() {

		@Override
		public void onDataCallback(final CallbackData callbackData) {
			if (isAdded()){
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Only realtime data packets change the numbers; start and stop sleep
						// results just refresh the button label.
						if (callbackData.getType() == CallbackType.TYPE_REALTIME_DATA_OPEN) {
						} else if (callbackData.getType() == CallbackType.TYPE_REALTIME_DATA) {
							RealtimeData realtimeData = (RealtimeData)callbackData.getResult();
							initRealtimeDataView(true, realtimeData);
						} else if (callbackData.getType() == CallbackType.TYPE_START_SLEEP || callbackData.getType() == CallbackType.TYPE_STOP_SLEEP) {
							initSleepBtnState();
						}
					}
				});
			}
		}

		@Override
		public void onStateChanged(final CONNECTION_STATE state) {
			LogUtil.log(TAG+" stateChanged state:"+state+",isAdd:"+isAdded());
			if (isAdded()){
				// Runs before the UI post, so the realtime stream is reopened on every transition
				// to CONNECTED, including reconnects.
				if (state == CONNECTION_STATE.CONNECTED) {
					LogUtil.log(TAG+" stateChanged openRealtimeData---------");
					bleHelper.openRealtimeData();
				}
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						initConnectStatus(state);
						initSleepBtnState();
					}
				});
			}
		}
	};

	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_heartrate;
	}

	@Override
	protected void initData() {
		bleHelper = BleHelper.getInstance(mActivity);
	}

	@Override
	protected void findView(View view) {
		vContent = view.findViewById(R.id.layout_data);
		vNoDevice = view.findViewById(R.id.layout_no_device);
		tvHeartRate = (TextView) view.findViewById(R.id.tv_heart_rate);
		tvBreathRate = (TextView) view.findViewById(R.id.tv_breath_rate);
		ivHeartIcon = (ImageView) view.findViewById(R.id.iv_heart_rate);
		ivBreathIcon = (ImageView) view.findViewById(R.id.iv_breath_rate);
		tvHeartUnit = (TextView) view.findViewById(R.id.tv_heart_rate_unit);
		tvBreathUnit = (TextView) view.findViewById(R.id.tv_breath_rate_unit);
		tvClock = (TextView) view.findViewById(R.id.tv_clock);
		tvMonitorTips = (TextView) view.findViewById(R.id.tv_monitor_tips);
		tvBattery = (TextView) view.findViewById(R.id.tv_battery);
		tvSleepState = (TextView) view.findViewById(R.id.tv_sleep_state);
		btnStartStop = (Button)view.findViewById(R.id.btn_start_stop);
	}

	@Override
	protected void initListener() {
		tvClock.setOnClickListener(this);
		btnStartStop.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		LogUtil.log(TAG+" initUI---------");
		
		setBackIconVisible(false);
		
		String key = "main_guide";
		// The guide dialog receives the same key and is shown only while that preference is false.
		boolean regGuide = mSetting.getBoolean(key, false);
		if (!regGuide) {
			GuideDialog guideDialog = new GuideDialog(mActivity, key, getString(R.string.guide_dialog_title), getString(R.string.guide_main_msg));
			guideDialog.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		bleHelper.registListener(callback);
		
		// Invokes the callback directly so the title and button match the current state at once,
		// without waiting for a state change. When already connected, this also opens the stream,
		// as the next lines do.
		callback.onStateChanged(CONNECTION_STATE.getState(bleHelper.getConnectionState()));
		LogUtil.log(TAG+" onResume isConnected:"+bleHelper.isConnected());
		if (bleHelper.isConnected()){
			bleHelper.openRealtimeData();
			// A null packet makes the views show "--" until the first TYPE_REALTIME_DATA arrives.
			initRealtimeDataView(true, null);
		} else {
			initRealtimeDataView(false, null);
		}
		initSleepBtnState();
		
		BleDevice device = GlobalInfo.getUserDevice();
		if (device == null) {
			setRightIconVisible(true, R.drawable.ic_add);
			// init connect status
			initConnectStatus(null);
			vContent.setVisibility(View.GONE);
			vNoDevice.setVisibility(View.VISIBLE);
		} else {
			// init connect status
			setRightIconVisible(false, 0);
			initConnectStatus(CONNECTION_STATE.getState(bleHelper.getConnectionState()));
			vContent.setVisibility(View.VISIBLE);
			vNoDevice.setVisibility(View.GONE);
		}

		// -1 is the default when no bedtime hour has been saved, and it selects the "set clock"
		// label.
		int go2bedH = mSetting.getInt("go2bed_time_h", -1);
		if (go2bedH == -1) {
			tvClock.setText(R.string.set_clock);
		} else {
			tvClock.setText(R.string.already_set_clock);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LogUtil.log(TAG+" onPause----------");
		// Pairs with the open in onResume; the listener itself stays registered until
		// onDestroyView.
		bleHelper.closeRealtimeData();
	}
	
	/**
	 * The label reads get_bed only when the device is both connected and sleeping; every other
	 * case shows start_sleep.
	 */
	private void initSleepBtnState(){
		if (isAdded()) {
			if (bleHelper.isConnected()){
				if (bleHelper.isSleeping()) {
					btnStartStop.setText(R.string.get_bed);
				} else {
					btnStartStop.setText(R.string.start_sleep);
				}
			} else {
				btnStartStop.setText(R.string.start_sleep);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// ivRight comes from the base fragment. It either binds a new device or asks MainActivity
		// to reconnect the bound one.
		if (v == ivRight){
			BleDevice device = GlobalInfo.getUserDevice();
			if (device == null) {
				Intent intent = new Intent(mActivity, BindDeviceActivity.class);
				startActivity(intent);
			} else {
				((MainActivity)mActivity).connectDeviceIfNeed();
			}
		} else if (v == tvClock) {
			Intent intent = new Intent(mActivity, SetTargetSleepTimeActivity.class);
			startActivity(intent);
		} else if (v == btnStartStop) {
			if (bleHelper.isConnected()) {
				if (bleHelper.isSleeping()) {
					// Times are whole seconds. For example, with startSleepTime 1000 and now 1500
					// the gap is 500, which is not over 600, so a confirm dialog appears. At 1700
					// the gap is 700, so sleep stops and the report tab opens. If no session was
					// started from this fragment, startSleepTime is 0, the gap is large and the
					// stop goes straight through.
					int endTime = (int) (System.currentTimeMillis() / 1000);
					if (endTime - startSleepTime > 10 * 60) {
						bleHelper.stopSleep();
						((MainActivity)mActivity).go2ReportTab();
					} else {
						String title = "";
						String msg = getString(R.string.no_report_tips);
						YesNoDialog dialog = new YesNoDialog(getActivity(), title, msg);
						dialog.setOkListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Confirming stops the session but stays on this tab.
								bleHelper.stopSleep();
							}
						});
						dialog.show();
					}
				} else {
					// Recorded before the start command, so the 10-minute check above measures
					// from this click.
					startSleepTime = (int) (System.currentTimeMillis() / 1000);
					bleHelper.startSleep();
				}
			} else {
				// With no connection, neither start nor stop is sent; only a tip dialog is shown.
				String title = getString(R.string.connect_device_dialog_title);
				String msg = getString(R.string.connect_device_dialog_msg);
				TipsDialog dialog = new TipsDialog(getActivity(), title, msg);
				dialog.show();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.log(TAG+" onDestroyView-----------");
		bleHelper.unRegistListener(callback);
	}
	
	/**
	 * connect picks the monitor tip and battery text. realtimeData then decides whether the rate
	 * figures or a status line are shown. When it is null, both rates show "--".
	 */
	private void initRealtimeDataView(boolean connect, RealtimeData realtimeData) {
		if (isAdded()) {
			if (connect){
				String pName = getString(R.string.mini_sleep);
				tvMonitorTips.setText(getString(R.string.tips_monitor, pName));
				String battery = "--";
				if (realtimeData != null) {
					// electr is shown as a percentage, for example 80 becomes "80%".
					battery = realtimeData.electr+"%";
				}
				tvBattery.setText(getString(R.string.battery_, battery));
			} else {
				tvMonitorTips.setText(getString(R.string.status_disconnect_, ""));
				tvBattery.setText(getString(R.string.battery_, "--"));
			}
			// All rate views are reset to visible on every call, so a leave-bed or body-movement
			// view from an earlier packet does not stick.
			tvHeartRate.setVisibility(View.VISIBLE);
			tvBreathRate.setVisibility(View.VISIBLE);
			ivHeartIcon.setVisibility(View.VISIBLE);
			ivBreathIcon.setVisibility(View.VISIBLE);
			tvHeartUnit.setVisibility(View.VISIBLE);
			tvBreathUnit.setVisibility(View.VISIBLE);
			tvSleepState.setVisibility(View.GONE);
			if (realtimeData != null) {
				if (!realtimeData.isLeaveBed()) {
					// Sleep state 6 replaces the figures with the body-movement text.
					if (realtimeData.sleepState == 6){
						tvHeartRate.setVisibility(View.GONE);
						tvBreathRate.setVisibility(View.GONE);
						ivHeartIcon.setVisibility(View.GONE);
						ivBreathIcon.setVisibility(View.GONE);
						tvHeartUnit.setVisibility(View.GONE);
						tvBreathUnit.setVisibility(View.GONE);
						tvSleepState.setVisibility(View.VISIBLE);
						tvSleepState.setText(R.string.bodymove);
					} else {
						// Masking keeps the low 8 bits as an unsigned value, so a stored -56
						// displays as 200.
						String hr = String.valueOf(realtimeData.heartRate & 0xff);
						tvHeartRate.setText(hr);
						String br = String.valueOf(realtimeData.breathRate & 0xff);
						tvBreathRate.setText(br);
					}
				} else {
					tvHeartRate.setVisibility(View.GONE);
					tvBreathRate.setVisibility(View.GONE);
					ivHeartIcon.setVisibility(View.GONE);
					ivBreathIcon.setVisibility(View.GONE);
					tvHeartUnit.setVisibility(View.GONE);
					tvBreathUnit.setVisibility(View.GONE);
					tvSleepState.setVisibility(View.VISIBLE);
					tvSleepState.setText(R.string.sleep_state_leave_bed);
				}
			} else {
				tvHeartRate.setText("--");
				tvBreathRate.setText("--");
			}
		}
	}
	
	/**
	 * Sets the title and right icon from the bound device and state. A null state with a bound
	 * device matches none of the branches and changes nothing.
	 */
	private void initConnectStatus(CONNECTION_STATE state) {
		BleDevice device = GlobalInfo.getUserDevice();
		if (device == null) {
			tvTitle.setText(R.string.no_device);
			setRightIconVisible(true, R.drawable.ic_add);
		} else {
			String deviceName = "";
			if (state == CONNECTION_STATE.CONNECTING) {
				tvTitle.setText(getString(R.string.status_connecting_, deviceName));
				setRightIconVisible(false, 0);
				// CONNECTING and DISCONNECT both reset the data views to placeholders. CONNECTED
				// leaves them for incoming packets to fill.
				initRealtimeDataView(false, null);
			} else if (state == CONNECTION_STATE.CONNECTED) {
				tvTitle.setText(getString(R.string.status_connect_, deviceName));
				setRightIconVisible(false, 0);
			} else if (state == CONNECTION_STATE.DISCONNECT) {
				tvTitle.setText(getString(R.string.status_disconnect_, deviceName));
				setRightIconVisible(true, R.drawable.ic_reconnect);
				initRealtimeDataView(false, null);
			}
		}
	}

}
