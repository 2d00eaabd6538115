/*
 * Drives the settings screen: it shows the app and firmware versions, opens the account and
 * information screens, logs the user out, and runs an over-the-air firmware upgrade of the paired
 * Bluetooth device. A version reply arriving through the helper callback sets the firmware type
 * and image name, then compares the device version with the bundled one and offers an upgrade.
 * upgradeFirmware loads the image, clears the per-upgrade counters and flags, and broadcasts step
 * 1. After that, each BLUETOOTH_GATT_UPDATE broadcast reaches processStep, which issues the next
 * helper write, while progress broadcasts move the dialog. The static step, the loaded file and
 * the MTU and error flags are shared across those broadcasts, so they must be reset before each
 * run.
 */
package com.zendavia.smartpillow.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavia.smartpillow.activity.AboutUsActivity;
import com.zendavia.smartpillow.activity.ChangePasswordActivity;
import com.zendavia.smartpillow.activity.DeviceInfoActivity;
import com.zendavia.smartpillow.activity.LoginActivity;
import com.zendavia.smartpillow.activity.ProductIntroduceActivity;
import com.zendavia.smartpillow.activity.UseHelpActivity;
import com.zendavia.smartpillow.activity.UserAgreementActivity;
import com.zendavia.smartpillow.activity.UserInfoActivity;
import com.zendavia.smartpillow.activity.YinSiZhengCeActivity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.CONNECTION_STATE;
import com.zendavia.smartpillow.bluetooth.CallbackData;
import com.zendavia.smartpillow.bluetooth.CallbackType;
import com.zendavia.smartpillow.bluetooth.IBaseCallback;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.constant.Constant;
import com.zendavia.smartpillow.util.FirmwareFile;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.PhoneUtil;
import com.zendavia.smartpillow.util.SleepUtil;
import com.zendavia.smartpillow2.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MineFragment extends BaseFragment {
	
	private BleHelper bleHelper;
	private FirmwareFile file;
	/**
	 * Holds the upgrade step last received. A value of -1 makes the switch in processStep do
	 * nothing. A broadcast whose step is negative leaves this value unchanged.
	 */
	public static int step = -1;
    private View vDevice,vAboutUs,vUseHelp,vProductIntro,vUserInfo,btnLogout,vUserAgreement,vChangePswd,vYinSiZhengCe;
    private TextView tvDevice;
    private TextView tvAppVer,tvFirmwareVer;
    private ProgressDialog progressDialog;
    /**
     * Maps device and helper error codes to the messages onError shows. It is filled once by
     * initErrorMap.
     */
    private HashMap<Integer, String> errors;
    private View lineAboutUs,lineUserAgreement;
    
	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_mine;
	}

	@Override
	protected void initData() {
		bleHelper = BleHelper.getInstance(mActivity);
		// Built here so that onError can look up codes before any upgrade broadcast arrives.
		initErrorMap();
		step = -1;
	}

	@Override
	protected void findView(View view) {
		vDevice = view.findViewById(R.id.tv_my_device);
		tvDevice = (TextView)view.findViewById(R.id.tv_device);
        vAboutUs = view.findViewById(R.id.tv_about_us);
        vUseHelp = view.findViewById(R.id.tv_use_help);
        vProductIntro = view.findViewById(R.id.tv_product_introduce);
        vUserAgreement = view.findViewById(R.id.tv_user_agreement);
        vYinSiZhengCe = view.findViewById(R.id.tv_yinsi_zhengce);
        tvAppVer = (TextView)view.findViewById(R.id.tv_app_ver);
        tvFirmwareVer = (TextView)view.findViewById(R.id.tv_firmware_ver);
        vUserInfo = view.findViewById(R.id.tv_user_info);
        btnLogout = view.findViewById(R.id.btn_logout);
        vChangePswd = view.findViewById(R.id.tv_change_password);
        lineAboutUs = view.findViewById(R.id.line_about_us);
        lineUserAgreement = view.findViewById(R.id.line_user_agreement);
	}

	@Override
	protected void initListener() {
		// The helper callback is removed in onDestroy. The receiver registered below is removed in
		// onDestroyView, so the two registrations follow different lifecycles.
		bleHelper.registListener(callback);
		vDevice.setOnClickListener(this);
		vAboutUs.setOnClickListener(this);
		vUseHelp.setOnClickListener(this);
		vProductIntro.setOnClickListener(this);
		vUserAgreement.setOnClickListener(this);
		vYinSiZhengCe.setOnClickListener(this);
		tvFirmwareVer.setOnClickListener(this);
		vUserInfo.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		vChangePswd.setOnClickListener(this);
		// One filter covers both step broadcasts and progress broadcasts. The receiver tells them
		// apart by action.
		IntentFilter filter = new IntentFilter(
				BleHelper.BLUETOOTH_GATT_UPDATE);
		filter.addAction(BleHelper.ACTION_UPGRADE_PROGRESS);
		registerUpgradeReceiver(filter);
	}

	/**
	 * Only broadcasts from this app reach the receiver: on API 33 and up it is registered as not
	 * exported, below that it takes only senders holding this app's signature permission.
	 */
	@SuppressLint({"NewApi", "UnspecifiedRegisterReceiverFlag"})
	private void registerUpgradeReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(receiver, filter, Constant.RECEIVER_PERMISSION, null);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with registerUpgradeReceiver, which initListener calls.
		mActivity.unregisterReceiver(receiver);
	}

	@Override
	protected void initUI() {
		this.setBackIconVisible(false);
		tvTitle.setText(R.string.mine);
		// The name gets a "V" prefix, so "1.2.0" is shown as "V1.2.0".
		tvAppVer.setText("V"+PhoneUtil.getAppVersionName(mActivity));
		BleDevice device = GlobalInfo.getUserDevice();
		if(device!=null){
			// Shows the cached version at once. queryVersion then asks the device, and its answer
			// replaces the text in the TYPE_QUERY_VERSION branch of the callback.
			tvFirmwareVer.setText(device.getVersion());
			bleHelper.queryVersion();
		}
		// The dialog is built once and reused for every upgrade. It cannot be cancelled, so only
		// onSuccess or onError dismisses it. Its maximum of 100 is the scale for the progress
		// extra.
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setIcon(android.R.drawable.ic_dialog_info);
		progressDialog.setTitle(R.string.upgrade);
		progressDialog.setMessage(getString(R.string.tips_upgrade));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the label always shows the serial of the
		// currently cached device, or the no-device text.
		BleDevice device = GlobalInfo.getUserDevice();
		if(device!=null){
			tvDevice.setText(device.getSn());
		}else{
			tvDevice.setText(R.string.no_device);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v==vDevice){
			Intent intent = new Intent(mActivity,DeviceInfoActivity.class);
			startActivity(intent);
		}else if(v==vAboutUs){
			Intent intent = new Intent(mActivity,AboutUsActivity.class);
			startActivity(intent);
		}else if(v==vUseHelp){
			Intent intent = new Intent(mActivity,UseHelpActivity.class);
			startActivity(intent);
		}else if(v==vProductIntro){
			Intent intent = new Intent(mActivity,ProductIntroduceActivity.class);
			startActivity(intent);
		}else if(v==vYinSiZhengCe){
			Intent intent = new Intent(mActivity,YinSiZhengCeActivity.class);
			startActivity(intent);
		}else if(v==vUserAgreement){
			Intent intent = new Intent(mActivity,UserAgreementActivity.class);
			startActivity(intent);
		}else if(v==tvFirmwareVer){
			GlobalInfo.getUserDevice();
		}else if(v==vUserInfo){
			Intent intent = new Intent(mActivity,UserInfoActivity.class);
			startActivity(intent);
		}else if(v==btnLogout){
			logout();
		}else if(v==vChangePswd){
			Intent intent = new Intent(mActivity,ChangePasswordActivity.class);
			startActivity(intent);
		}
	}
	
	private void logout(){
		// Clears the cached data and drops the Bluetooth link before opening login. CLEAR_TOP plus
		// finish keeps the user from going back to this screen.
		GlobalInfo.clearCache();
		bleHelper.disconnect(false);
		Intent intent = new Intent(mActivity,LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		mActivity.finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		bleHelper.unRegistListener(callback);
	}
	
	private IBaseCallback callback = new IBaseCallback() {
		@Override
		public void onDataCallback(final CallbackData cd) {
			// The reply can arrive after the fragment is detached or off the main thread. The
			// guard and runOnUiThread keep view updates to a live fragment on the UI thread.
			if(isAdded()){
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(cd.getType()==CallbackType.TYPE_QUERY_VERSION&&cd.isSuccess()){
							String oldVer = cd.getResult().toString();
							tvFirmwareVer.setText(oldVer);
							byte firmwareType = bleHelper.getFirmwareType();
							LogUtil.log(TAG+" callback oldVer:"+oldVer+",firmwareType:"+firmwareType);
							// Unknown firmware type: derive it from the major version number
							if(firmwareType==-1){
								// For example "V3.1.0" becomes ["3","1","0"], so major 3 gives
								// type 1. A major above 6 leaves the type at -1, and a non-numeric
								// major makes Integer.valueOf throw NumberFormatException.
								String[] vers = oldVer.replace("V", "").split("\\.");
								if(Integer.valueOf(vers[0])<=2){
									firmwareType = 0;
								}else if(Integer.valueOf(vers[0])<=4){
									firmwareType = 1;
								}else if(Integer.valueOf(vers[0])<=6){
									firmwareType = 2;
								}
							}
							// The type is stored before initCS_GPIO, so the helper sets itself up
							// for the type found here.
							bleHelper.setFirmwareType(firmwareType);
							bleHelper.initCS_GPIO();
							// Only types 0 and 1 choose an image. For any other type,
							// FIRMWARE_NAME keeps its earlier value.
							if(firmwareType == 0){
								Constant.FIRMWARE_NAME = "dsp_app_141.img";
							}else if(firmwareType == 1){
								Constant.FIRMWARE_NAME = "dsp_app_313.img";
							}
							String newVer = SleepUtil.getFirmwareVersion();
							LogUtil.log(TAG+" callback firmwareType:"+firmwareType+",Constant.FIRMWARE_NAME:"+Constant.FIRMWARE_NAME+",newVer:"+newVer);
							// The dialog appears only when the bundled version is numerically
							// higher than the device version.
							if(checkFirmwareVersion(oldVer,newVer)){
								LogUtil.log(TAG+" callback has newVer---------");
								showUpgradeTips(newVer);
							}else{
								LogUtil.log(TAG+" callback no newVer---------");
							}
						}
					}
				});
			}
		}
		@Override
		public void onStateChanged(CONNECTION_STATE state) {
			// Every new connection triggers a fresh version query, so the upgrade check runs
			// again.
			if(state == CONNECTION_STATE.CONNECTED){
				bleHelper.queryVersion();
			}
		}
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BleHelper.BLUETOOTH_GATT_UPDATE.equals(action)) {
				processStep(intent);
			} else {
				// Progress broadcasts without the extra reset the bar to 0.
				int progress = intent.getIntExtra("progress", 0);
				String log = TAG+" onReceive progress:"+progress;
				LogUtil.log(log);
				progressDialog.setProgress(progress);
			}
		}
	};
	
	private void showUpgradeTips(String newVer){
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getString(R.string.title_upgrade_title))
				.setMessage(getString(R.string.tips_new_firmware,newVer))
	            .setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(getString(R.string.upgrade), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						upgradeFirmware();
					}
				}).create();
		dialog.show();
	}
	
	private void upgradeFirmware() {
		// Checks run in order: link first, then whether the helper allows an upgrade, then loading
		// the image. Any failure shows a toast and starts nothing.
		if(!bleHelper.isConnected()){
			Toast.makeText(mActivity, getString(R.string.status_disconnect_,""), Toast.LENGTH_SHORT).show();
		}else if(!bleHelper.upgradeAble()){
			Toast.makeText(mActivity, getString(R.string.upgrade_fail), Toast.LENGTH_SHORT).show();
		}else{
			try {
				file = FirmwareFile.getByFileName(Constant.FIRMWARE_NAME);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(mActivity, getString(R.string.upgrade_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			// These counters and flags are per upgrade. Without this reset, a second run would
			// skip the GPIO write, the MTU request or the error dialog.
			gpioMapPrereq = 0;
			hasError = mtuRequestSent = mtuReadAfterRequest = false;
			progressDialog.show();
			// Uses 240-byte blocks. Step 5 compares the image size against this value, so a
			// 1000-byte image gives four full blocks plus a 40-byte last block.
			file.setFileBlockSize(240);
			bleHelper.setFile(file);
			// Step 1 is sent as a broadcast to this fragment's own receiver, so it enters
			// processStep the same way later steps do.
			Intent intent = new Intent();
			intent.setAction(BleHelper.BLUETOOTH_GATT_UPDATE);
			intent.putExtra("step", 1);
			mActivity.sendBroadcast(intent);
		}
	}
	
	@SuppressLint("NewApi")
	public void processStep(Intent intent) {

		// A value of -1 means the extra is absent. An error takes priority over any step in the
		// same intent.
		int newStep = intent.getIntExtra("step", -1);
		int error = intent.getIntExtra("error", -1);
		LogUtil.log(TAG+" processStep newStep: "+newStep+",error:"+error);
		if (error != -1) {
			onError(error);
			return;
		}
		// A negative step means the broadcast carries characteristic data or SUOTA information
		// rather than a new step.
		if (newStep >= 0) {
			step = newStep;
		}else {

			if (intent.getIntExtra("characteristic", -1) != -1) {
				intent.getStringExtra("value");
			} else if (intent.hasExtra("suotaVersion")) {
				int suotaVersion = intent.getIntExtra("suotaVersion", 0);
				LogUtil.log(TAG+" SUOTA version: " + suotaVersion);
			} else if (intent.hasExtra("suotaPatchDataSize")) {
				int patchDataSize = intent.getIntExtra(
						"suotaPatchDataSize", 0);
				LogUtil.log(TAG+" SUOTA patch data size: "
						+ patchDataSize);
				// The chunk size depends on both the patch data size and the MTU, so it is
				// recalculated whenever either one changes.
				file.setPatchDataSize(patchDataSize);
				file.updateFileChunkSize();
			} else if (intent.hasExtra("suotaMtu")) {
				int oldMtu = file.getMtu();
				int mtu = intent.getIntExtra("suotaMtu", 0);
				file.setMtu(mtu);
				LogUtil.log(TAG+" SUOTA MTU: " + mtu);
				file.updateFileChunkSize();

				if (mtuRequestSent && !mtuReadAfterRequest && mtu != oldMtu) {
					// MTU request has been sent but MTU value has changed
					mtuReadAfterRequest = true;
					if (android.os.Build.MANUFACTURER.equals("Xiaomi")
							&& (new File("/system/lib/libbtsession.so"))
									.exists()) {
						// Workaround for an MTU issue on some Xiaomi devices:
						// read the MTU again.
						Log.d(TAG, "Workaround for Xiaomi MTU issue. Read MTU again.");
						BluetoothGattCharacteristic mtuChar = bleHelper
							.getGatt()
							.getService(BleHelper.SPOTA_SERVICE_UUID)
							.getCharacteristic(BleHelper.SUOTA_MTU_UUID);
						if (mtuChar != null) {
							BleHelper.characteristicsQueue
								.add(mtuChar);
						}
					}
				}
			} else if (intent.hasExtra("suotaL2capPsm")) {
				int psm = intent.getIntExtra("suotaL2capPsm", 0);
				Log.d(TAG, "SUOTA L2CAP PSM: " + psm);
			}
			// Check if MTU request can be sent
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
					&& !mtuRequestSent
					&& BleHelper.characteristicsQueue.isEmpty()
					&& file.getMtu() == FirmwareFile.DEFAULT_MTU
					&& file.getMtu() < file.getPatchDataSize() + 3) {
				// Set MTU greater or equal to the patch data size plus
				// ATT_HDR_LEN (3).
				LogUtil.log(TAG+" Sending MTU request");
				// The flag is set before the request, so the request is sent at most once per
				// upgrade. For example, a patch data size of 240 asks for an MTU of 243.
				mtuRequestSent = true;
				bleHelper.getGatt().requestMtu(
						file.getPatchDataSize() + 3);
			}
			// Continues draining the characteristic read queue after each information broadcast.
			bleHelper.readNextCharacteristic();
		}
		LogUtil.log(TAG+" step:" + step);
		switch (step) {
		case 0:
			// Queues the device and SUOTA information reads and starts them. Setting step to -1
			// stops the information broadcasts that follow from re-entering this case.
			bleHelper.queueReadDeviceInfo();
			bleHelper.queueReadSuotaInfo();
			bleHelper.readNextCharacteristic();
			step = -1;
			break;
		case 1:
			// High priority is kept for the transfer. onSuccess brings it back to balanced.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				LogUtil.log(TAG+" step 1 Connection parameters update request (high)");
				bleHelper
						.getGatt()
						.requestConnectionPriority(
								BluetoothGatt.CONNECTION_PRIORITY_HIGH);
			}
			bleHelper.reset();
			bleHelper.enableDevNotification();
			break;
		case 2:
			// Logs the image size, then writes the memory device. This is the first of the setup
			// writes in steps 2 to 4.
			String fwSizeMsg = TAG+" step 2 Upload size: " + file.getNumberOfBytes() + " bytes";
			LogUtil.log(fwSizeMsg);
			bleHelper.setSpotaMemDev();
			break;
		case 3:
			LogUtil.log(TAG+" step 3 gpioMapPrereq: " + gpioMapPrereq);
			// Step 3 has to arrive twice. The GPIO map is written only on the second arrival; the
			// counter is cleared when upgradeFirmware starts an upgrade.
			if (++gpioMapPrereq == 2) {
				bleHelper.setSpotaGpioMap();
			}
			break;
		case 4:
			LogUtil.log(TAG+" step 4 setPatchLength--------");
			bleHelper.setPatchLength();
			break;
		case 5:
			// Full blocks are sent until the helper flags the last one. If the image size is not a
			// multiple of the block size, the patch length is written again for the shorter last
			// block. For example, 1000 % 240 = 40, so a 40-byte length is set. Then the last block
			// is sent, then the end signal, and finally onSuccess runs.
			if (!bleHelper.lastBlock) {
				LogUtil.log(TAG+" processStep 5 sendBlock------");
				bleHelper.sendBlock();
			} else if (!bleHelper.preparedForLastBlock
					&& (file.getNumberOfBytes() % file
							.getFileBlockSize() != 0)) {
				LogUtil.log(TAG+" processStep 5 setPatchLength------");
				bleHelper.setPatchLength();
			} else if (!bleHelper.lastBlockSent) {
				LogUtil.log(TAG+" processStep 5 not lastBlockSent------");
				bleHelper.sendBlock();
			} else if (!bleHelper.endSignalSent) {
				LogUtil.log(TAG+" processStep 5 endSignalSent------");
				bleHelper.sendEndSignal();
			} else {
				onSuccess();
			}
			break;
		}
	}

	/**
	 * gpioMapPrereq counts step 3 arrivals. hasError allows a single error dialog. The MTU flags
	 * limit the MTU request to once per upgrade. finished and refreshPending are set only in
	 * onSuccess.
	 */
	private int gpioMapPrereq = 0;
	private boolean finished = false, refreshPending = false, hasError = false;
	private boolean mtuRequestSent = false, mtuReadAfterRequest = false;

	@SuppressLint("NewApi")
	protected void onSuccess() {
		finished = true;
		refreshPending = true;
		progressDialog.dismiss();
		LogUtil.log(TAG+" onSuccess 1---------");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			LogUtil.log(TAG+" onSuccess Connection parameters update request (balanced)");
			bleHelper
					.getGatt()
					.requestConnectionPriority(
							BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
		}
		if(isAdded()){
			LogUtil.log(TAG+" onSuccess sdk:"+Build.VERSION.SDK_INT+",release:"+Build.VERSION.RELEASE);
			tvDevice.postDelayed(new Runnable() {
				@Override
				public void run() {
					LogUtil.log(TAG+" onSuccess reboot---------");
					bleHelper.reboot();
				}
			}, 1500);
		}
	}

	public void onError(int error) {
		String msg = errors.get(error);
		LogUtil.log(TAG+" Error: " + error + " " + msg);
		// Only the first error of an upgrade opens a dialog; upgradeFirmware clears hasError. Codes
		// missing from the map show a null message.
		if((!isAdded()) || hasError)
			return;
		// Marking the error, closing progress and dropping the link stop further steps from
		// running against a failed transfer.
		hasError = true;
		progressDialog.dismiss();
		bleHelper.disconnect(false);
		new AlertDialog.Builder(mActivity)
			.setTitle("An error occurred.")
			.setIcon(
				android.R.drawable.ic_dialog_info)
			.setMessage(msg)
			.setPositiveButton(
				android.R.string.yes,
				new DialogInterface.OnClickListener() {
	
				public void onClick(
					DialogInterface dialog,
						int which) {
			
					dialog.dismiss();
				}
			})
			.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			})
			.show();
	}
	
	private void initErrorMap() {
		// Codes 3 to 9 are SPOTA errors, codes 1 and 17 to 22 are SUOTA errors, and the last two
		// come from the helper.
		errors = new HashMap<Integer, String>();
		errors.put(
			3,
			"Forced exit of SPOTA service.");
		errors.put(
			4,
			"Patch Data CRC mismatch.");
		errors.put(
			5,
			"Received patch Length not equal to PATCH_LEN characteristic value.");
		errors.put(
			6,
			"External Memory Error. Writing to external device failed.");
		errors.put(
			7,
			"Internal Memory Error. Not enough internal memory space for patch.");
		errors.put(
			8,
			"Invalid memory device.");
		errors.put(
			9,
			"Application error.");

		// Suota errors
		errors.put(
			1,
			"SPOTA service started instead of SUOTA.");
		errors.put(
			17,
			"Invalid image bank.");
		errors.put(
			18,
			"Invalid image header.");
		errors.put(
			19,
			"Invalid image size.");
		errors.put(
			20,
			"Invalid product header.");
		errors.put(
			21,
			"Same Image Error.");
		errors.put(
			22,
			"Failed to read from external memory device.");

		// New errors
		errors.put(BleHelper.ERROR_COMMUNICATION, "Communication error.");
		errors.put(BleHelper.ERROR_SUOTA_NOT_FOUND,
				"The remote device does not support SUOTA.");
	}
	
	/**
	 * Returns false if either version is empty. Otherwise it drops the first character and all
	 * dots, then compares the results as integers. For example, "V1.4.1" gives 141 and "V1.5.0"
	 * gives 150, so the result is true. Non-digit characters make Integer.valueOf throw
	 * NumberFormatException.
	 */
	private boolean checkFirmwareVersion(String oldV,String newV){
		LogUtil.log(TAG+" checkFirmwareVersion oldV:"+oldV+",newV:"+newV);
		if(TextUtils.isEmpty(oldV)||TextUtils.isEmpty(newV)){
			return false;
		}
		oldV = oldV.substring(1).replace(".", "");
		newV = newV.substring(1).replace(".", "");
		int lastV = Integer.valueOf(oldV);
		int currentV = Integer.valueOf(newV);
		if(currentV>lastV){
			return true;
		}else{
			return false;
		}
	}
}
