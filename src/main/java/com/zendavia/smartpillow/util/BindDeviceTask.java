/*
 * Registers a device with the server and binds it to the current user, first connecting over
 * Bluetooth to read its version unless the bind is by serial number. The constructor registers a
 * BleHelper listener and builds the progress dialog; onPreExecute starts the Bluetooth connect,
 * and doInBackground waits on lock until the listener calls answer(). Once connected the listener
 * asks for the version, and the version result or a disconnect sets canBind and answers. The
 * background thread then checks the network and posts the registration and bind requests.
 * onPostExecute saves the device on success or disconnects and shows the error, then removes the
 * listener and reports to the callback.
 */
package com.zendavia.smartpillow.util;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.zendavia.smartpillow.activity.BaseActivity;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bluetooth.BleHelper;
import com.zendavia.smartpillow.bluetooth.CONNECTION_STATE;
import com.zendavia.smartpillow.bluetooth.CallbackData;
import com.zendavia.smartpillow.bluetooth.CallbackType;
import com.zendavia.smartpillow.bluetooth.IBaseCallback;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow2.R;

import java.util.HashMap;

public class BindDeviceTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = BindDeviceTask.class.getSimpleName();
    /**
     * Monitor for the hand-off between the Bluetooth callbacks on the UI thread and the waiting
     * background thread.
     */
    private byte[] lock = new byte[0];
    private BaseActivity mActivity;
    private BleHelper bleHelper;
    private ProgressDialog mProgressDialog;
    private BleDevice bleDevice;
    /**
     * canBind is true at once for a bind by serial number, and otherwise only after a successful
     * version query.
     */
    private boolean bindBySN, canBind;
    // set with the notify: the connect/version result has come, even before the thread waits
    private boolean answered;
    /**
     * Holds the reply of a bind that did not return ok; it is shown instead of the default failure
     * text.
     */
    private String errMsg;
    private BindResultCallback bindResultCallback;

    public BindDeviceTask(BaseActivity activity, BleDevice bleDevice, boolean bindBySn,
                          BindResultCallback bindResultCallback) {
        mActivity = activity;
        bleHelper = BleHelper.getInstance(mActivity);
        // The listener is registered before execute, so onPostExecute or release must remove it.
        bleHelper.registListener(callback);
        this.bleDevice = bleDevice;
        this.bindBySN = bindBySn;
        this.bindResultCallback = bindResultCallback;
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setTitle(mActivity.getString(R.string.status_connecting_, ""));
        mProgressDialog.setMessage(mActivity.getString(R.string.waiting));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog.show();
        if (!bindBySN) {
            canBind = false;
            // The outcome comes back through the listener; doInBackground waits for it.
            bleHelper.connectDevice(bleDevice.getAddress());
        } else {
            canBind = true;
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (!bindBySN) {
            synchronized (lock) {
                try {
                    // Looping on the flag also ignores spurious wakeups.
                    while (!answered) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and canBind keeps whatever value it has.
                    e.printStackTrace();
                }
            }
        }
        // canBind is written on the UI thread before answer() releases the lock, so taking the
        // same lock above makes that write visible here.
        if (canBind) {
            // check network available
            if (!PhoneTool.isNetworkConnected(mActivity)) {
                // -1 makes onProgressUpdate close the dialog, warn and disconnect; false is then
                // returned and onPostExecute shows the failure too.
                publishProgress(-1);
            } else {
                publishProgress(1);
                try {
                    // upload device
                    LogUtil.log(TAG + " bind background---------");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("code", "200002");
                    params.put("model", "SleepBelt");
                    // The serial number is sent as both mac and sn.
                    params.put("mac", bleDevice.getSn());
                    params.put("sn", bleDevice.getSn());
                    params.put("ver", bleDevice.getVersion());
                    params.put("netType", String.valueOf(5));
                    params.put("currentUserId", String.valueOf(GlobalInfo.getUser().getId()));
                    // Registers the device first; its reply does not stop the bind step.
                    String registDeviceRes = HttpUtil.sendPost(WebConfig.URL_REGIST_DEVICE, params);
                    StringUtil.isJsonObject(registDeviceRes);
                    // bind device
                    params.clear();
                    // The bind URL is URL_BIND_DEVICE with the serial number formatted in, posted
                    // with an empty parameter map.
                    String bindDeviceUrl = String.format(WebConfig.URL_BIND_DEVICE, bleDevice.getSn());
                    String bindDeviceRes = HttpUtil.sendPost(bindDeviceUrl, params);
                    // Only a body of exactly ok counts as success; any other body becomes the
                    // error message, while an exception leaves it empty so the default text shows.
                    if ("ok".equals(bindDeviceRes)) {
                        return true;
                    } else {
                        this.errMsg = bindDeviceRes;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (values.length > 0) {
            // Runs on the UI thread: -1 means no network, 1 means the requests are starting.
            if (values[0] == -1) {
                mProgressDialog.dismiss();
                Toast.makeText(mActivity, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
                bleHelper.disconnect(false);
            } else if (values[0] == 1) {
                mProgressDialog.setTitle(mActivity.getString(R.string.tips_bind_device));
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mProgressDialog.dismiss();
        bleHelper.unRegistListener(callback);
        // On success the device becomes the user's current device and is saved under the account;
        // on failure the Bluetooth link is dropped.
        if (result) {
            ViewUtils.showCenterToast(mActivity, mActivity.getString(R.string.tips_bind_device_success));
            // save device
            GlobalInfo.setUserDevice(bleDevice);
            AppConfig.saveUserDevice(GlobalInfo.getUser().getAccount(), bleDevice);
        } else {
            bleHelper.disconnect(false);
            if (TextUtils.isEmpty(errMsg)) {
                errMsg = mActivity.getString(R.string.tips_bind_device_fail);
            }
            ViewUtils.showCenterToast(mActivity, errMsg);
        }
        if (bindResultCallback != null) {
            bindResultCallback.onBindResult(result);
        }
    }

    private IBaseCallback callback = new IBaseCallback() {
        @Override
        public void onDataCallback(final CallbackData cd) {
            // If the screen is gone the task is released instead of touching the dialog.
            if (!ActivityUtil.isActivityAlive(mActivity)) {
                release();
                return;
            }
            // version query result
            if (cd.getType() == CallbackType.TYPE_QUERY_VERSION) {
                LogUtil.log(TAG + " onDataCallback " + cd);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches call answer(), so the waiting thread always goes on; only
                        // success sets canBind.
                        if (cd.isSuccess()) {
                            canBind = true;
                            bleDevice.setVersion(cd.getResult().toString());
                            answer();
                        } else {
                            mProgressDialog.dismiss();
                            bleHelper.disconnect(false);
                            Toast.makeText(mActivity, R.string.connect_fail, Toast.LENGTH_SHORT).show();
                            answer();
                        }
                    }
                });
            }
        }

        @Override
        public void onStateChanged(final CONNECTION_STATE state) {
            if (!ActivityUtil.isActivityAlive(mActivity)) {
                release();
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A connect leads to a version query, whose result arrives later through
                    // onDataCallback.
                    if (state == CONNECTION_STATE.CONNECTED) {
                        bleHelper.queryVersion();
                    } else if (state == CONNECTION_STATE.DISCONNECT) {
                        // Answering on a disconnect leaves canBind false, so doInBackground
                        // returns false.
                        mProgressDialog.dismiss();
                        Toast.makeText(mActivity, R.string.connect_fail, Toast.LENGTH_SHORT).show();
                        answer();
                    }
                }
            });
        }
    };

    /**
     * The screen is gone: the task is cancelled (nothing goes back to the screen), the listener
     * removed and the waiting thread let go.
     */
    private void release() {
        bleHelper.unRegistListener(callback);
        // cancel(false) does not interrupt doInBackground; answer() below wakes it, and because
        // the task is cancelled AsyncTask then calls onCancelled instead of onPostExecute.
        cancel(false);
        answer();
    }

    /**
     * The connect/version result has come (or none will): the waiting thread goes on.
     */
    private void answer() {
        // notify wakes the one thread that can be waiting; answered stays true, so later calls
        // change nothing.
        synchronized (lock) {
            answered = true;
            lock.notify();
        }
    }

    public interface BindResultCallback {
        void onBindResult(boolean result);
    }
}
