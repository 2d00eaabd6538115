/*
 * Runs a firmware upgrade of the connected Bluetooth LE device behind a full-screen progress ring.
 * When a device is connected, a background task moves the ring through ten timed steps, waits up
 * to about a minute for the link, then enables device notifications. After that the upgrade is
 * driven by GATT step broadcasts: processStep answers each one with the next BleHelper request.
 * Transfer progress broadcasts move the ring on from 40. Success reboots the device and closes the
 * screen; a failure closes it after three seconds.
 */
package com.zendavia.smartpillow.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.constant.Constant;
import com.zendavia.smartpillow.util.FirmwareFile;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.view.RoundProgressBar;

public class UpgradeActivity extends BaseActivity {

	/**
	 * Opened in processStep step 4 and handed to BleHelper for block sending; closed in onDestroy,
	 * so it stays open for the whole transfer.
	 */
	private FirmwareFile file;
	private BleHelper bleHelper;
	private RoundProgressBar roundBar;
	private TextView tvProgress, tvUpgradeTitle, tvUpgradeTip;
	/**
	 * Stays null when no device was connected at initUI; onKeyDown and onDestroy both rely on
	 * that.
	 */
	private UpgradeTask upgradeTask;
	private String filename;
	
	@Override
	protected int getActivityLayout() {
		return 0;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both the GATT step broadcasts and the progress broadcasts go to one receiver, which is
		// unregistered in onDestroy. Only senders holding this app's signature permission reach it.
		IntentFilter filter = new IntentFilter(BleHelper.BLUETOOTH_GATT_UPDATE);
		filter.addAction(BleHelper.ACTION_UPGRADE_PROGRESS);
		registerReceiver(receiver, filter, Constant.RECEIVER_PERMISSION, null);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initUI() {
		bleHelper = BleHelper.getInstance(this);
		// Without a connection no task starts, nothing drives the step broadcasts, and the screen
		// just shows an empty ring.
		if(bleHelper.isConnected())
		{
			upgradeTask = new UpgradeTask();
			upgradeTask.execute();
		}
	}

	@Override
	protected void findView() {
		// There is no layout: the progress ring is the screen's content.
		roundBar = new RoundProgressBar(this);
		setContentView(roundBar);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(upgradeTask != null)
		{
			// cancel(false) does not interrupt the sleeps; both loops test isCancelled, so the
			// task ends within one sleep (at most 3 s). A cancelled AsyncTask skips onPostExecute,
			// so onError does not run after the screen is gone.
			upgradeTask.cancel(false);
		}
		if(file != null)
		{
			file.close();
		}
		unregisterReceiver(receiver);
	}
	class UpgradeTask extends AsyncTask<Void, Integer, Boolean>
	{
		int curProgress = 0;
		@Override
		protected Boolean doInBackground(Void... params) {
			String url = "";
			
			filename = url.substring(url.lastIndexOf("/") + 1);
			try {
				LogUtil.log(TAG+" upgrade 1-----------");
				// Ten rounds of 3 s publish progress 1 to 10, about 30 s in all, unless the screen
				// closes first.
				int count = 10;
				while(count > 0 && !isCancelled())
				{
					SystemClock.sleep(3000);
					curProgress++;
					publishProgress(curProgress);
					count--;
				}
				LogUtil.log(TAG+" upgrade 2-----------");
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
					}
				});
				// The counter is reused for the reconnect wait: up to 61 one-second checks before
				// giving up.
				count = 0;
				LogUtil.log(TAG+" wait reconnect count:"+count+",connS:"+bleHelper.getConnectionState());
				// wait up to about a minute for the device to reconnect
				while(!bleHelper.isConnected() && count <= 60 && !isCancelled())
				{
					count++;
					LogUtil.log(TAG+" wait reconnect count:"+count+",connS:"+bleHelper.getConnectionState());
					SystemClock.sleep(1000);
				}
				LogUtil.log(TAG+" wait timeout count:"+count+",connS:"+bleHelper.getConnectionState());
				// Checks the connection again because the wait loop can also end by running out of
				// tries, or by the screen closing.
				if(!bleHelper.isConnected() || isCancelled())
				{
					return false;
				}
				// Step broadcasts are expected to start only once notifications are on, so this is
				// the last action before the broadcast-driven phase.
				bleHelper.enableDevNotification();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.log(TAG+" upgrade exception----------");
				return false;
			}
			
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(values[0] >= 0)
			{
				LogUtil.log(TAG+" onProgressUpdate p:"+values[0]);
				updateProgress(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			LogUtil.log(TAG+" onPostExecute res:"+result);
			// Only a false result is handled here; on true the screen waits for step broadcasts.
			if(!result)
			{
				onError();
			}
		}
		
	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(BleHelper.BLUETOOTH_GATT_UPDATE.equals(action))
			{
				processStep(intent); 
			}else
			{
				// The transfer progress is offset by 40, so a broadcast with progress 25 sets the
				// ring to 65; a missing extra gives 40.
				int progress = intent.getIntExtra("progress", 0);
				int p = 40 + progress;
				LogUtil.log(TAG+" onReceive progress:"+progress+",p:"+p);
				updateProgress(p);
			}
		}
	};
	
	private void updateProgress(int progress)
	{
		roundBar.setProgress(progress);
	}

	/**
	 * Called on the main thread by the receiver. A negative error (including the default -1 when
	 * the extra is missing) means no error; with any other value, or a step outside 2 to 5,
	 * nothing is sent and the upgrade waits.
	 */
	public void processStep(Intent intent) {
		int newStep = intent.getIntExtra("step", -1);
		int error = intent.getIntExtra("error", -1);
		int memDevValue = intent.getIntExtra("memDevValue", -1);
		LogUtil.log(TAG+" processStep step:"+newStep+",err:"+error+",devvalue:"+memDevValue);
		if (error < 0) {
			switch (newStep) {
			case 2:
				bleHelper.setSpotaMemDev();
				break;
			case 3:
				bleHelper.setSpotaGpioMap();
				break;
			case 4:
				try {
					file = FirmwareFile.getByFileName(Constant.FIRMWARE_NAME);
					// Blocks of 240 are set before the file reaches BleHelper, since
					// setPatchLength and sendBlock work from it.
					file.setFileBlockSize(240);
					bleHelper.setFile(file);
					bleHelper.setPatchLength();
				} catch (Exception e) {
					e.printStackTrace();
					onError();
				}
				break;
			case 5:
				// Step 5 arrives again after each request, and the checks run in this order, so
				// each arrival does exactly one thing: send normal blocks until the last one, set
				// the patch length for the last block, send it, send the end signal, then finish.
				if (!bleHelper.isLastBlock()) {
					bleHelper.sendBlock();
				} else if (!bleHelper.isPreparedForLastBlock()) {
					bleHelper.setPatchLength();
				} else if (!bleHelper.isLastBlockSent()) {
					bleHelper.sendBlock();
				} else if (!bleHelper.isEndSignalSent()) {
					bleHelper.sendEndSignal();
				} else
					onSuccess();
				break;
			}
		}
	}

	/**
	 * Delayed on the ring's view so the final progress stays visible for 3 s before the screen
	 * closes.
	 */
	private void onError() {
		roundBar.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				finish();
			}
		}, 3000);
		
	}
	private void onSuccess() {
		LogUtil.log(TAG+" onSuccess-------1");
		// The device is rebooted 1 s after the end signal is acknowledged, and the screen closes 3
		// s after that.
		roundBar.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				LogUtil.log(TAG+" onSuccess-------2");
				bleHelper.reboot();
				roundBar.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						finish();
					}
				}, 3000);
				
			}
		}, 1000);
		

	}

	@Override
	protected void initListener() {

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the upgrade screen cannot be left part way; with no upgrade running
		// (no device was connected) it leaves the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK && upgradeTask != null)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
