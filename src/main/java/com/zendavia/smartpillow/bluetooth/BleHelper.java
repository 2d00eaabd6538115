/*
 * Runs one BLE link to a pillow device. It scans for advertised names, connects a GATT client, and
 * frames commands into CRC32-terminated packets that a background thread writes one at a time.
 * Notifications are decoded back into CallbackData for registered IBaseCallback listeners. Each
 * tracked command puts its callback type in cacheMethod and posts a Handler message with the same
 * number, so a reply clears both and a missing reply yields status 4. History summary and detail
 * replies span many notifications and are gathered into ByteBuffers under idle watchdogs. Firmware
 * update steps over the SPOTA service are reported as broadcast Intents.
 */
package com.zendavia.smartpillow.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.RealtimeData;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.fragment.MineFragment;
import com.zendavia.smartpillow.util.ByteUtil;
import com.zendavia.smartpillow.util.FirmwareFile;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.StringUtil;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * State is touched from the Handler's looper thread, from GATT callback threads and from
 * SendDataTask. Of the methods shown, only dataCallback, connect and disconnect are synchronized.
 */
public class BleHelper {

    private static final String TAG = BleHelper.class.getSimpleName();
    /**
     * Zero-length array used only as the monitor for the second null check in getInstance.
     */
    private static final byte[] mLock = new byte[0];
    private static BleHelper instance;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothGatt mBluetoothGatt;
    /**
     * Shared by every buildPacket call, which resets it before each checksum.
     */
    private CRC32 crc32 = new CRC32();
    private Context mContext;
    /**
     * Sent as the "error" extra of a BLUETOOTH_GATT_UPDATE broadcast when a GATT write or
     * descriptor write fails.
     */
    public static final int ERROR_COMMUNICATION = 0xFFFF;
    public static final int ERROR_SUOTA_NOT_FOUND = 0xFFFE;
    public static final int MEMORY_TYPE_EXTERNAL_SPI = 0x13;
    /**
     * Written as a UINT32 to the memory-device characteristic by sendEndSignal.
     */
    public static final int END_SIGNAL = 0xFE000000;
    /**
     * Written as a UINT32 to the memory-device characteristic by reboot; once sent, failed writes
     * no longer broadcast ERROR_COMMUNICATION.
     */
    public static final int REBOOT_SIGNAL = 0xFD000000;
    public static final String BLUETOOTH_GATT_UPDATE = "BluetoothGattUpdate";
    public static final String ACTION_UPGRADE_PROGRESS = "UpgradeProgress";
    public static final int CONNECT_TIMEOUT = 10000;//连接超时时间
    public static final int METHOD_TIMEOUT = 3000;//方法请求超时时间
    private static final int MSG_CONNECT_STATE = 1;//连接状态改变
    private static final int MSG_DATA = 2;// 有数据到来
    private static final int MSG_SYNC_DATA_PROGRESS = 3;//同步数据进度
    public static final int SCAN_PERIOD = 12000;//蓝牙扫描超时
    public static final int REQCODE_OPEN_BT = 0x100;

    public static final UUID UUID_SERVICE =
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC =
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFY_CHARACTERISTIC =
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFY_DESCRIPTOR =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private List<IBaseCallback> mListeners;
    /**
     * Callback types of commands still waiting for a reply. Each type doubles as a Handler message
     * "what", so an entry and its pending timeout message travel together: the reply path removes
     * both, and the Handler removes the entry and reports status 4 if the timeout fires first.
     */
    private ArrayList<Integer> cacheMethod = new ArrayList<Integer>();
    /**
     * Expected byte count of the summary download, read from the first reply packet.
     */
    private short summaryDataLen;
    /**
     * Collects summary payload across notifications; its position counts the bytes received so
     * far.
     */
    private ByteBuffer summaryData;
    private short readLen;
    private short contentLen;
    /**
     * Detail byte count, one more than the length field of the first detail packet.
     */
    private short detailDataLen;
    private ByteBuffer detailData;
    /**
     * Stays -1 until a 14-byte VERSION reply sets it from byte 9; disconnect resets it.
     * initCS_GPIO reads it to choose the chip-select pin.
     */
    private byte firmwareType = -1;
    /**
     * Longest silence, in ms, allowed between history notifications before the download watchdog
     * ends the transfer with status 5.
     */
    private int downloadTimeout = 3000;

    /**
     * Besides the timeout messages handled here, it also runs the posted scan-stop,
     * connect-timeout, discovery, notify-setup and download-watchdog tasks. All of these are
     * cancelled together by disconnect's removeCallbacksAndMessages(null).
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Boxed so that remove takes the object overload and does not remove by index. If the
            // reply already arrived, the entry is gone and no timeout is reported.
            Integer method = msg.what;
            if (cacheMethod.contains(method)) {
                cacheMethod.remove(method);
                CallbackData cd = new CallbackData();
                cd.setType(method);
                cd.setStatus(4);
                dataCallback(cd);
            }
        }
    };

    public byte getFirmwareType() {
        return firmwareType;
    }

    public void setFirmwareType(byte firmwareType) {
        this.firmwareType = firmwareType;
    }

    /**
     * Duplicates are rejected, so a listener registered twice is still called once per event, and
     * the second call returns false.
     */
    public boolean registListener(IBaseCallback listener) {
        if (!mListeners.contains(listener)) {
            return mListeners.add(listener);
        }
        return false;
    }

    public boolean unRegistListener(IBaseCallback listener) {
        return mListeners.remove(listener);
    }

    private void callbackState(CONNECTION_STATE state) {
        for (IBaseCallback listener : mListeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Gates querySummary: false while a query is outstanding, set back to true by any summary
     * callback in dataCallback.
     */
    private boolean isSummaryDownloadOver = true;
    /**
     * True while notifications are being collected into summaryData; every notification is then
     * treated as raw continuation bytes.
     */
    private boolean isSummaryData = false;

    /**
     * Any summary or detail callback, whether success, failure, timeout or a failed state check,
     * reopens its query by raising the matching DownloadOver flag before listeners run.
     * CopyOnWriteArrayList iterates over a snapshot, so removing a null entry mid-loop does not
     * throw.
     */
    protected synchronized void dataCallback(CallbackData cd) {
        if (cd.getType() == CallbackType.TYPE_QUERY_HISTORY_SUMMARY) {
            isSummaryDownloadOver = true;
        } else if (cd.getType() == CallbackType.TYPE_QUERY_HISTORY_DETAIL) {
            isDetailDownloadOver = true;
        }

        if (mListeners.size() > 0) {
            Iterator<IBaseCallback> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                IBaseCallback callback = iterator.next();
                if (callback == null) {
                    mListeners.remove(callback);
                } else {
                    callback.onDataCallback(cd);
                }
            }
        }
    }

    /**
     * The Context is kept for broadcasts and the package manager. getAdapter returns null on
     * hardware without Bluetooth, which isBluetoothOpen and the connect paths check.
     */
    private BleHelper(Context context) {
        mListeners = new CopyOnWriteArrayList<IBaseCallback>();
        mContext = context;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    //----------------------------扫描相关-------------------------
    private boolean mScanning;
    private BleScanListener bleScanListener;

    /**
     * Uses SCAN_PERIOD, so the scan stops itself after 12 s unless stopped earlier.
     */
    public void scanBleDevice(BleScanListener bleScanListener) {
        scanBleDevice(SCAN_PERIOD, bleScanListener);
    }

    public void setScanning(boolean mScanning) {
        this.mScanning = mScanning;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Silently ignored while a scan runs or Bluetooth is off, in which case the listener gets no
     * onScanStart. The address list is cleared so each scan reports a device once, and the stop
     * task is posted before scanning starts so the scan always has an end.
     */
    public void scanBleDevice(int timeout, BleScanListener bleScanListener) {
        if (isScanning() || !isBluetoothOpen()) {
            return;
        }
        setScanning(true);
        this.bleScanListener = bleScanListener;
        if (this.bleScanListener != null) {
            this.bleScanListener.onScanStart();
        }
        scanedDeviceAddress.clear();
        mHandler.postDelayed(stopScanTask, timeout);
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Ends a scan at its timeout through the same path as a manual stop, so onScanFinish is
     * called.
     */
    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public void stopScan() {
        stopScan(true);
    }

    /**
     * disconnect passes false to end a scan without onScanFinish, which would otherwise start a
     * connect from scanAndConnect. Removing the pending stop task keeps an early stop from firing
     * again at the timeout.
     */
    public void stopScan(boolean scanFinish) {
        if (isScanning()) {
            setScanning(false);
            LogUtil.log(TAG + " stopScan deviceCount:" + scanedDeviceAddress.size());

            scanedDeviceAddress.clear();
            mHandler.removeCallbacks(stopScanTask);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (scanFinish && bleScanListener != null) {
                bleScanListener.onScanFinish();
            }
        }
    }

    private ArrayList<String> scanedDeviceAddress = new ArrayList<String>();//保存已扫描到的设备地址
    /**
     * Only names starting with "DLG-OTA " or "LZ-OTA " are reported, and the serial is the text
     * after the first space. For example, "LZ-OTA 1234" gives sn "1234". A device seen again in
     * the same scan is skipped by address.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = //蓝牙扫描处理
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

                    String deviceName = device.getName();
                    if (bleScanListener != null && !TextUtils.isEmpty(deviceName)) {
                        if (deviceName.startsWith("DLG-OTA ") || deviceName.startsWith("LZ-OTA ")) {
                            if (scanedDeviceAddress.contains(device.getAddress())) {
                                return;
                            }
                            scanedDeviceAddress.add(device.getAddress());
                            BleDevice bleDevice = new BleDevice();
                            bleDevice.setDeviceName(deviceName);
                            bleDevice.setSn(deviceName.split(" ")[1]);
                            bleDevice.setAddress(device.getAddress());
                            bleScanListener.onBleScan(bleDevice);
                        }
                    }
                }
            };

    //----------------------------连接蓝牙的相关-------------------------
    public static final UUID SPOTA_SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristics of the firmware-update service, looked up in onServicesDiscovered and
     * written by the upgrade methods further down.
     */
    private static final UUID SPOTA_MEM_DEV_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    private static final UUID SPOTA_PATCH_DATA_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    private static final UUID SPOTA_PATCH_LEN_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    private static final UUID SPOTA_GPIO_MAP_UUID = UUID.fromString("724249f0-5eC3-4b5f-8804-42345af08651");
    private static final UUID SPOTA_SERV_STATUS_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
    private static final UUID SPOTA_MEM_INFO_UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
    public static final UUID SUOTA_VERSION_UUID = UUID.fromString("64B4E8B5-0DE5-401B-A21D-ACC8DB3B913A");
    public static final UUID SUOTA_PATCH_DATA_CHAR_SIZE_UUID = UUID.fromString("42C3DFDD-77BE-4D9C-8454-8F875267FB3B");
    public static final UUID SUOTA_MTU_UUID = UUID.fromString("B7DE1EEA-823D-43BB-A3AF-C4903DFCE23C");
    public static final UUID SUOTA_L2CAP_PSM_UUID = UUID.fromString("61C8849C-F639-4765-946E-5C3419BEBB2A");
    /**
     * Standard Device Information service and characteristic UUIDs; four of the string ones are
     * queued by queueReadDeviceInfo and mapped to indexes 0 to 3 in onCharacteristicRead.
     */
    private static final UUID ORG_BLUETOOTH_SERVICE_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SYSTEM_ID = UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb");
    private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_IEEE_11073 = UUID.fromString("00002A2A-0000-1000-8000-00805f9b34fb");
    private static final UUID ORG_BLUETOOTH_CHARACTERISTIC_PNP_ID = UUID.fromString("00002A50-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic gcDevNotify;
    private BluetoothGattCharacteristic gcUpgrade;
    private BluetoothGattCharacteristic gcLen;
    private BluetoothGattCharacteristic gcMemInfo;
    private BluetoothGattCharacteristic gcGPIO;
    private BluetoothGattCharacteristic gcReboot;
    /**
     * Outgoing packets, at most 100. sendData uses offer, so a packet is dropped when the queue is
     * full. Static, and cleared each time a SendDataTask is created.
     */
    private static final BlockingQueue<byte[]> SEND_DATA_QUEUE = new ArrayBlockingQueue<byte[]>(100);
    /**
     * Set by onCharacteristicWrite and polled by SendDataTask's retry loop; volatile because the
     * two run on different threads.
     */
    private volatile boolean mSendOk;
    private BluetoothGattCharacteristic gcWrite;
    private BluetoothGattCharacteristic gcNotify;


    //--------------------异步操作蓝牙---------------------
    public static final Queue<BluetoothGattCharacteristic>
            characteristicsQueue = new ArrayDeque<BluetoothGattCharacteristic>();

    private String bleAddress;

    /**
     * The Context of the first call is the one kept; later calls return the same instance until
     * release clears it.
     */
    public static BleHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (mLock) {
                if (instance == null) {
                    instance = new BleHelper(context);
                }
            }
        }
        return instance;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * 蓝牙是否开启
     */
    public boolean isBluetoothOpen() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * 是否支持BLE
     */
    public boolean isSupportBle() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 获取之前连接的设备地址
     */
    public String getAddress() {
        return bleAddress;
    }

    public void setAddress(String address) {
        bleAddress = address;
    }

    /**
     * Holds BluetoothProfile state constants; -1 means no connect has been tried since the
     * instance was built.
     */
    private int mConnectionState = -1;//默认为-1状态

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * 设置连接状态
     *
     * @param connectionState
     */
    public void setConnectionState(int connectionState) {
        // The field is set before the rest runs so that syncTime's isConnected check passes.
        // Entering CONNECTED resets the retry count and starts a fresh sender thread, which exits
        // once the state leaves CONNECTED. It then queues a time sync with the current Unix
        // seconds and the user id, or 0 when no user is known.
        this.mConnectionState = connectionState;
        LogUtil.log(TAG + " setConnectionState connS:" + connectionState);
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            retryCount = 0;
            sendDataTask = new SendDataTask();
            sendDataTask.start();
            int time = (int) (System.currentTimeMillis() / 1000);
            long userId = 0L;
            if (GlobalInfo.getUser() != null) {
                userId = Long.valueOf(GlobalInfo.getUser().getId());
            }
            syncTime(time, userId);
        }
    }

    private SendDataTask sendDataTask;

    /**
     * 重新扫描后连接
     *
     * @param sn 设备的sn
     */
    public void scanAndConnect(final String sn) {
        LogUtil.log(TAG + " scanAndConnect mBluetoothAdapter:" + (mBluetoothAdapter == null)
                + ",scan:" + isScanning());
        if (mBluetoothAdapter == null || isScanning()) {
            return;
        }
        scanBleDevice(new BleScanListener() {

            boolean scaned = false;
            String macAddress = null;

            @Override
            public void onScanStart() {
                scaned = false;
                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                callbackState(CONNECTION_STATE.CONNECTING);
                LogUtil.log(TAG + " scanAndConnect start----------");
            }

            @Override
            public void onScanFinish() {
                LogUtil.log(TAG + " scanAndConnect finish scaned:" + scaned);
                if (scaned) {
                    AppConfig.saveDeviceAddress(sn, macAddress);
                    connectDevice(macAddress);
                } else {
                    macAddress = AppConfig.getDeviceAddress(sn);
                    LogUtil.log(TAG + " scanAndConnect finish cache address:" + macAddress);
                    if (!TextUtils.isEmpty(macAddress)) {
                        connectDevice(macAddress);
                    } else {
                        disconnect(true);
                    }
                }
            }

            @Override
            public void onBleScan(BleDevice device) {
                LogUtil.log(TAG + " scanAndConnect sn:" + sn + ",device:" + device);
                // stopScan calls onScanFinish on this same listener straight away, so the connect
                // starts from inside this callback.
                if (sn.equals(device.getSn())) {
                    scaned = true;
                    macAddress = device.getAddress();
                    stopScan();
                }
            }
        });
    }

    /**
     * 根据地址连接设备
     *
     * @param addr
     * @return
     */
    public boolean connectDevice(String addr) {
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(addr)) {
            return false;
        }
        LogUtil.log(TAG + " connectDevice addr1:" + addr + ",cacheAddr:" + getAddress()
                + ",connS:" + getConnectionState());
        if (addr.equals(getAddress()) && getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                callbackState(CONNECTION_STATE.CONNECTED);
            } else {
                return false;
            }
        } else {
            disconnect(false);
            // Blocks the calling thread for 100 ms between tearing down the old client and opening
            // the new one.
            SystemClock.sleep(100);
            return connect(addr);
        }

        return true;
    }

    private int retryCount = 0;

    /**
     * Sets CONNECTING and arms a 10 s timeout. Only setNotifyTask (success) or disconnect removes
     * that timeout; otherwise it calls disconnect(true). autoConnect is false, so this is a direct
     * attempt rather than a background wait.
     */
    private synchronized boolean connect(String address) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        LogUtil.log(TAG + " connect address:" + address + ",device:" + (device == null));
        if (device == null) {
            disconnect(true);
            return false;
        }
        setAddress(address);
        setConnectionState(BluetoothProfile.STATE_CONNECTING);
        callbackState(CONNECTION_STATE.CONNECTING);
        mHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
        // A reconnect replaces the client of the dropped link, which is closed first.
        closeGatt();
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        return true;
    }

    /**
     * Fires when discovery and notification setup have not finished within CONNECT_TIMEOUT, ending
     * the attempt with a DISCONNECT callback.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.log(TAG + " connect timeout-----------");
            disconnect(true);
        }
    };

    /**
     * Retries only from a dropped link, not from a failed attempt. connect sets CONNECTING, so if
     * the retry itself fails, the next disconnect event finds CONNECTING here, returns false, and
     * the caller falls through to disconnect(true). retryCount is reset on every successful
     * connect and on disconnect.
     */
    private boolean tryReconnect() {
        LogUtil.log(TAG + " tryReconnect retryCount:" + retryCount
                + ",connS:" + getConnectionState());
        if (retryCount >= 3
                || !isBluetoothOpen()
                || getConnectionState() == BluetoothProfile.STATE_CONNECTING) {
            return false;
        }
        connect(bleAddress);
        retryCount++;
        return true;
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(
                final BluetoothGatt gatt, int status, final int newState) {
            // Events from a client that connect already replaced (and closed) are ignored by
            // identity.
            if (gatt != mBluetoothGatt) {
                return;
            }

            String log = TAG + " onConnectionStateChange status:" + status
                    + ",newState:" + newState + ",connS:" + getConnectionState();
            LogUtil.log(log);
            // Discovery is delayed 200 ms. The earlier post is removed first, so repeated
            // connected events start only one discovery.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                mHandler.removeCallbacks(discoverTask);
                mHandler.postDelayed(discoverTask, 200);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Drops a pending notify setup so a link lost during setup is never reported
                // CONNECTED.
                mHandler.removeCallbacks(setNotifyTask);
                if (!tryReconnect()) {
                    disconnect(true);
                }
            }
        }

        // Last step of a connect. It cancels the timeout, enables notifications on the reply
        // characteristic, then sets CONNECTED, which starts the sender and the time sync, and
        // tells listeners.
        private Runnable setNotifyTask = new Runnable() {
            @Override
            public void run() {
                LogUtil.log(TAG + " connect device ok----------");
                mHandler.removeCallbacks(connectTimeoutTask);
                setCharacteristicNotification(gcNotify, true);
                setConnectionState(BluetoothProfile.STATE_CONNECTED);
                callbackState(CONNECTION_STATE.CONNECTED);
            }
        };

        // Reads mBluetoothGatt when it runs, so it acts on the client current after the 200 ms
        // delay.
        private Runnable discoverTask = new Runnable() {
            @Override
            public void run() {
                boolean result = mBluetoothGatt.discoverServices();
                LogUtil.log(TAG + " discoverServices res:" + result);
            }
        };

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery status does nothing here, leaving the connect timeout to end the
            // attempt.
            if (gatt == mBluetoothGatt) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The update service is optional; upgradeAble reports whether the
                    // characteristics it needs were found.
                    BluetoothGattService upgradeService = gatt.getService(SPOTA_SERVICE_UUID);
                    if (upgradeService != null) {
                        gcReboot = upgradeService.getCharacteristic(SPOTA_MEM_DEV_UUID);
                        gcGPIO = upgradeService.getCharacteristic(SPOTA_GPIO_MAP_UUID);
                        gcMemInfo = upgradeService.getCharacteristic(SPOTA_MEM_INFO_UUID);
                        gcLen = upgradeService.getCharacteristic(SPOTA_PATCH_LEN_UUID);
                        gcUpgrade = upgradeService.getCharacteristic(SPOTA_PATCH_DATA_UUID);
                        gcDevNotify = upgradeService.getCharacteristic(SPOTA_SERV_STATUS_UUID);
                        LogUtil.log(TAG + " find upgrade service-------------");
                    }

                    // The command service is required: if it or either characteristic is missing,
                    // the link is dropped at once. If the reply characteristic lacks the notify
                    // property, nothing is posted and the connect timeout ends the attempt.
                    BluetoothGattService gattService = gatt.getService(UUID_SERVICE);
                    if (gattService != null) {
                        gcWrite = gattService.getCharacteristic(UUID_WRITE_CHARACTERISTIC);
                        gcNotify = gattService.getCharacteristic(UUID_NOTIFY_CHARACTERISTIC);

                        if (gcWrite == null || gcNotify == null) {
                            LogUtil.log(TAG + " onServicesDiscovered gattService----------write:"
                                    + (gcWrite == null)
                                    + ",notifi:" + (gcNotify == null));
                            disconnect(true);//service error,disconnect
                        } else {
                            int delay = 200;
                            int charaRxProp = gcNotify.getProperties();
                            if ((charaRxProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                mHandler.postDelayed(setNotifyTask, delay);
                            }
                        }
                    } else {
                        LogUtil.log(TAG + " onServicesDiscovered fail----------");
                        disconnect(true);//service error,disconnect
                    }
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.log(TAG + " MTU request success mtu:" + mtu);
                Intent intent = new Intent();
                intent.setAction(BLUETOOTH_GATT_UPDATE);
                intent.putExtra("suotaMtu", mtu);
                mContext.sendBroadcast(intent);
            } else {
                LogUtil.log(TAG + " MTU request failure status:" + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            boolean update = true;
            int characteristicIndex = -1;
            int step = -1;
            String suotaInfo = null;
            int suotaInfoValue = -1;

            final UUID uuid = characteristic.getUuid();
            if (uuid.equals(ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
                characteristicIndex = 0;
            } else if (uuid.equals(ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
                characteristicIndex = 1;
            } else if (uuid.equals(ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                characteristicIndex = 2;
            } else if (uuid.equals(ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
                characteristicIndex = 3;
            } else if (uuid.equals(SUOTA_VERSION_UUID)) {
                suotaInfo = "suotaVersion";
                suotaInfoValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if (uuid.equals(SUOTA_PATCH_DATA_CHAR_SIZE_UUID)) {
                suotaInfo = "suotaPatchDataSize";
                suotaInfoValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            } else if (uuid.equals(SUOTA_MTU_UUID)) {
                suotaInfo = "suotaMtu";
                suotaInfoValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            } else if (uuid.equals(SUOTA_L2CAP_PSM_UUID)) {
                suotaInfo = "suotaL2capPsm";
                suotaInfoValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            } else if (characteristic.getUuid().equals(SPOTA_MEM_INFO_UUID)) {
                step = 5;
            } else {
                update = false;
            }

            if (update) {
                LogUtil.log(TAG + " onCharacteristicRead: " + characteristicIndex);
                Intent intent = new Intent();
                intent.setAction(BLUETOOTH_GATT_UPDATE);
                if (characteristicIndex >= 0) {
                    intent.putExtra("characteristic", characteristicIndex);
                    intent.putExtra("value", new String(characteristic.getValue()));
                } else if (suotaInfo != null) {
                    intent.putExtra(suotaInfo, suotaInfoValue);
                } else {
                    intent.putExtra("step", step);
                    intent.putExtra("value", characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
                }

                mContext.sendBroadcast(intent);
            }

            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (gatt == mBluetoothGatt && status == BluetoothGatt.GATT_SUCCESS) {
                mRssi = rssi;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            int msgType = -1;
            int status = -1;
            Integer method = 0;
            String result = null;
            byte[] data = characteristic.getValue();
            int len = data == null ? 0 : data.length;
            if (gatt == mBluetoothGatt && UUID_NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid())) {
                if (len > 0) {
                    // The hex strings are built only for the log line.
                    String[] ss = new String[len];
                    for (int i = 0; i < len; i++) {
                        ss[i] = String.format("%02x", data[i]);
                    }
                    LogUtil.log(TAG + " receive ble data len:" + len + ",isSummaryData:" + isSummaryData
                            + ",isDetailData:" + isDetailData + ",data:" + Arrays.toString(ss));

                    // While a summary is being collected, every notification counts as payload
                    // whatever its first byte is, and each one pushes the watchdog forward. Bytes
                    // past the expected length are cut. For example, with 50 expected and 15 held,
                    // a 20-byte packet is copied whole, leaving 15.
                    if (isSummaryData) {
                        mHandler.removeCallbacks(downloadSummaryTask);
                        mHandler.postDelayed(downloadSummaryTask, downloadTimeout);
                        int leftLen = summaryDataLen - summaryData.position();
                        if (leftLen > 0) {
                            summaryData.put(data, 0, (leftLen > len) ? len : leftLen);
                            // Completion is checked only when the bytes that remained before this
                            // packet, plus 4, fit within MAX_PACKET_SIZE. returnSummaryDataIfNeed
                            // still delivers only once the position reaches summaryDataLen.
                            if ((leftLen + 4) <= DataPacket.MAX_PACKET_SIZE) {
                                returnSummaryDataIfNeed();
                            }
                        } else {
                            // A packet arriving after the buffer is full just triggers delivery.
                            returnSummaryDataIfNeed();
                        }
                        return;
                    } else if (isDetailData) {
                        mHandler.removeCallbacks(downloadDetailTask);
                        mHandler.postDelayed(downloadDetailTask, downloadTimeout);
                        int leftLen = detailDataLen - detailData.position();
                        if (leftLen > 0) {
                            detailData.put(data, 0, (leftLen > len) ? len : leftLen);
                            // Same as the summary path but with 3 added; delivery still waits
                            // until the position reaches detailDataLen.
                            if ((leftLen + 3) <= DataPacket.MAX_PACKET_SIZE) {
                                returnDetailDataIfNeed();
                            }
                        } else {
                            returnDetailDataIfNeed();
                        }
                        return;
                    } else if (data[0] == DataPacket.HEADER && len >= 5) {
                        if (data[1] == DataPacket.MsgType.QUERY_HISTORY_SUMMARY && !isSummaryData) {
                            isSummaryData = true;

                            // The first packet gives at most 15 payload bytes from offset 5, and
                            // fewer when it is shorter. For example, a 20-byte packet with length
                            // 100 copies 15 bytes and waits for 85 more, while length 10 completes
                            // and is delivered at once.
                            short packetDataLen = ByteUtil.byte2short(data, 2);
                            if (data[4] == DataPacket.STATUS_OK && packetDataLen >= 0) {
                                summaryDataLen = packetDataLen;
                                summaryData = ByteBuffer.allocate(summaryDataLen);
                                int tempLen = Math.min(15, len - 5);
                                summaryData.put(data, 5, (summaryDataLen > tempLen) ? tempLen : summaryDataLen);
                                returnSummaryDataIfNeed();
                            } else {
                                isSummaryData = false;
                                CallbackData cd = new CallbackData();
                                cd.setType(CallbackType.TYPE_QUERY_HISTORY_SUMMARY);
                                cd.setStatus(0);
                                dataCallback(cd);
                            }
                            return;
                        } else if (data[1] == DataPacket.MsgType.QUERY_HISTORY_DETAIL && !isDetailData) {
                            isDetailData = true;
                            // One byte beyond the stated length is collected, so a length field of
                            // 99 gives a 100-byte buffer. The cast keeps 16 bits, so a field of
                            // 32767 wraps negative and takes the failure branch.
                            short packetDataLen = (short) (ByteUtil.byte2short(data, 2) + 1);
                            if (data[4] == DataPacket.STATUS_OK && packetDataLen >= 0) {
                                detailDataLen = packetDataLen;
                                detailData = ByteBuffer.allocate(detailDataLen);
                                int tempLen = Math.min(15, len - 5);
                                detailData.put(data, 5, (detailDataLen > tempLen) ? tempLen : detailDataLen);
                                returnDetailDataIfNeed();
                            } else {
                                isDetailData = false;
                                CallbackData cd = new CallbackData();
                                cd.setType(CallbackType.TYPE_QUERY_HISTORY_DETAIL);
                                cd.setStatus(0);
                                dataCallback(cd);
                            }
                            return;
                        }

                        // Responses reuse the command byte as their type: 10 answers syncTime
                        // (1000), 11 the realtime on/off requests, 14 queryVersion, 20
                        // setDataState (1008) and 30 start/stop collection.
                        msgType = data[1];
                        switch (msgType) {
                            case DataPacket.MsgType.SYNC_TIME:
                                method = CallbackType.TYPE_SYNC_TIME;
                                status = data[4];
                                break;
                            // The reply does not say whether it answers on or off, so it is
                            // matched to whichever request is pending, checking OPEN first.
                            case DataPacket.MsgType.REQUEST_REALTIME_DATA:
                                if (cacheMethod.contains(CallbackType.TYPE_REALTIME_DATA_OPEN)) {
                                    method = CallbackType.TYPE_REALTIME_DATA_OPEN;
                                } else if (cacheMethod.contains(CallbackType.TYPE_REALTIME_DATA_CLOSE)) {
                                    method = CallbackType.TYPE_REALTIME_DATA_CLOSE;
                                }
                                status = data[4];
                                break;
                            case DataPacket.MsgType.VERSION:
                                // Bytes 5 to 8 are taken as single characters and joined as
                                // "ab.c.d". For example, the bytes for '0','1','2','3' give
                                // "01.2.3".
                                method = CallbackType.TYPE_QUERY_VERSION;
                                status = data[4];
                                if (len >= 9) {
                                    char ch1 = (char) data[5];
                                    char ch2 = (char) data[6];
                                    char ch3 = (char) data[7];
                                    char ch4 = (char) data[8];
                                    result = String.valueOf(ch1) + String.valueOf(ch2) + "." + String.valueOf(ch3) + "." + String.valueOf(ch4);
                                }

                                if (data.length == 14) {
                                    firmwareType = data[9];
                                }

                                break;
                            case DataPacket.MsgType.SET_DATA_STATE:
                                method = CallbackType.TYPE_SET_DATA_STATE;
                                status = data[4];
                                break;
                            // A status of 0 updates collectStatus, which isSleeping returns; any
                            // other status leaves it unchanged.
                            case DataPacket.MsgType.START_STOP_SLEEP:
                                status = data[4];
                                if (cacheMethod.contains(CallbackType.TYPE_START_SLEEP)) {
                                    method = CallbackType.TYPE_START_SLEEP;
                                    if (status == 0) {
                                        collectStatus = true;
                                    }
                                } else if (cacheMethod.contains(CallbackType.TYPE_STOP_SLEEP)) {
                                    method = CallbackType.TYPE_STOP_SLEEP;
                                    if (status == 0) {
                                        collectStatus = false;
                                    }
                                }
                                break;

                        }

                        // Types that matched no case leave method at 0, and unrequested replies
                        // are not in cacheMethod, so neither reaches listeners. Removing the
                        // Handler message cancels that command's timeout.
                        if (cacheMethod.contains(method)) {
                            cacheMethod.remove(method);
                            mHandler.removeMessages(method);

                            CallbackData cd = new CallbackData();
                            cd.setType(method);
                            cd.setStatus(status);
                            cd.setResult(result);
                            dataCallback(cd);
                        }
                        // Realtime readings are pushed without a request entry. Bytes 4 and 5
                        // always give heart and breath rate. An 18-byte frame adds sleep state,
                        // electr, a 6-byte sn from offset 8 and a timestamp from offset 14.
                        if (msgType == DataPacket.MsgType.POST_REALTIME_DATA && len >= 6) {
                            RealtimeData realtimeData = new RealtimeData();
                            realtimeData.heartRate = data[4];
                            realtimeData.breathRate = data[5];
                            if (data.length == 18) {
                                realtimeData.sleepState = data[6];
                                realtimeData.electr = data[7];
                                byte[] snBuf = new byte[6];
                                System.arraycopy(data, 8, snBuf, 0, snBuf.length);
                                realtimeData.sn = new String(snBuf);
                                realtimeData.timestamp = ByteUtil.byte2Int(data, 14);
                            }

                            CallbackData cd = new CallbackData();
                            cd.setType(CallbackType.TYPE_REALTIME_DATA);
                            cd.setStatus(0);
                            cd.setResult(realtimeData);
                            dataCallback(cd);
                        }
                    }
                }
            } else if (gatt == mBluetoothGatt &&
                    SPOTA_SERV_STATUS_UUID.equals(characteristic.getUuid())) {
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int spotaMemIRq = -1;
                int errorState = -1;
                int supportedMemType = -1;
                boolean isSuota = true;

                if (value == 16) {
                    spotaMemIRq = 3;
                } else if (value == 2) {
                    if (isSuota) {
                        spotaMemIRq = 5;
                    } else {
                        spotaMemIRq = 8;
                    }
                } else if (!isSuota && (value == 1 || value == 3)) {
                    supportedMemType = value;
                } else {
                    errorState = value;
                }

                if (spotaMemIRq >= 0 || errorState >= 0 || supportedMemType >= 0) {
                    Intent intent = new Intent();
                    intent.setAction(BLUETOOTH_GATT_UPDATE);
                    intent.putExtra("step", spotaMemIRq);
                    intent.putExtra("error", errorState);
                    intent.putExtra("status", supportedMemType);
                    mContext.sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            mSendOk = true;
            if (status == BluetoothGatt.GATT_SUCCESS) {

                int step = -1;
                if ((characteristic.getUuid().equals(SPOTA_MEM_DEV_UUID))) {
                    // The memory-device write reports step 3 only while MineFragment.step is 2 or
                    // 3; END_SIGNAL and REBOOT_SIGNAL writes to the same characteristic at other
                    // steps broadcast nothing.
                    if (MineFragment.step == 2 || MineFragment.step == 3) {
                        step = 3;
                    }
                } else if ((characteristic.getUuid().equals(SPOTA_GPIO_MAP_UUID))) {
                    step = 4;
                } else if ((characteristic.getUuid().equals(SPOTA_PATCH_LEN_UUID))) {
                    step = 5;
                } else if (characteristic.getUuid().equals(SPOTA_PATCH_DATA_UUID)
                        && BleHelper.instance.chunkCounter != -1) {
                    BleHelper.this.sendBlock();
                }
                if (step > 0) {
                    Intent intent = new Intent();
                    intent.setAction(BLUETOOTH_GATT_UPDATE);
                    intent.putExtra("step", step);
                    mContext.sendBroadcast(intent);
                }
            } else {
                // After the reboot signal, failed writes are not broadcast as communication
                // errors.
                if (!BleHelper.instance.rebootsignalSent) {
                    Intent intent = new Intent();
                    intent.setAction(BLUETOOTH_GATT_UPDATE);
                    intent.putExtra("error", ERROR_COMMUNICATION);
                    mContext.sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(BLUETOOTH_GATT_UPDATE);
                intent.putExtra("error", ERROR_COMMUNICATION);
                mContext.sendBroadcast(intent);
            } else {
                if (descriptor.getCharacteristic().getUuid().equals(SPOTA_SERV_STATUS_UUID)) //SUOTA
                {
                    int step = 2;
                    Intent intent = new Intent();
                    intent.setAction(BLUETOOTH_GATT_UPDATE);
                    intent.putExtra("step", step);
                    mContext.sendBroadcast(intent);
                }
            }
        }
    };



    /**
     * Summary watchdog: fires after downloadTimeout ms with no new packet, discards partial data
     * and reports status 5, which also reopens querySummary.
     */
    private Runnable downloadSummaryTask = new Runnable() {
        @Override
        public void run() {
            isSummaryData = false;
            summaryDataLen = 0;
            summaryData = null;
            CallbackData cd = new CallbackData();
            cd.setType(CallbackType.TYPE_QUERY_HISTORY_SUMMARY);
            cd.setStatus(5);
            dataCallback(cd);
        }
    };

    private Runnable downloadDetailTask = new Runnable() {
        @Override
        public void run() {
            isDetailData = false;
            detailDataLen = 0;
            detailData = null;
            CallbackData cd = new CallbackData();
            cd.setType(CallbackType.TYPE_QUERY_HISTORY_DETAIL);
            cd.setStatus(5);
            dataCallback(cd);
        }
    };

    /**
     * Wraps the backing array again so listeners get position 0 and little-endian order for
     * parsing, and cancels the watchdog first so a finished download is not also reported as timed
     * out.
     */
    private void returnSummaryDataIfNeed() {
        if (summaryData != null && summaryData.position() >= summaryDataLen) {
            isSummaryData = false;
            mHandler.removeCallbacks(downloadSummaryTask);
            summaryData = ByteBuffer.wrap(summaryData.array());
            summaryData.order(ByteOrder.LITTLE_ENDIAN);

            CallbackData cd = new CallbackData();
            cd.setType(CallbackType.TYPE_QUERY_HISTORY_SUMMARY);
            cd.setStatus(0);
            cd.setResult(summaryData);
            dataCallback(cd);
        }
    }

    private void returnDetailDataIfNeed() {
        if (detailData != null && detailData.position() >= detailDataLen) {
            isDetailData = false;
            mHandler.removeCallbacks(downloadDetailTask);
            detailData = ByteBuffer.wrap(detailData.array());
            detailData.order(ByteOrder.LITTLE_ENDIAN);

            CallbackData cd = new CallbackData();
            cd.setType(CallbackType.TYPE_QUERY_HISTORY_DETAIL);
            cd.setStatus(0);
            cd.setResult(detailData);
            dataCallback(cd);
        }
    }

    private int mRssi = 0;
    /**
     * Queues the same ON packet as openRealtimeData but adds no cacheMethod entry, so its reply is
     * not delivered as an open result.
     */
    private Runnable realtimeTask = new Runnable() {
        @Override
        public void run() {
            byte[] args = new byte[1];
            args[0] = DataPacket.RealtimeDataStatus.ON;
            byte[] data = buildPacket(DataPacket.MsgType.REQUEST_REALTIME_DATA, args);// 1获取,0停止
            sendData(data);
        }
    };

    /**
     * 关闭蓝牙连接
     */
    public synchronized void disconnect(boolean callback) {
        String log = TAG + " disconnect needCallback:" + callback
                + ",mBluetoothGatt:" + mBluetoothGatt;
        LogUtil.log(log);

        retryCount = 0;
        collectStatus = false;
        cacheMethod.clear();
        mHandler.removeCallbacksAndMessages(null);
        // The download watchdogs go with them, so a download in progress or awaiting its first
        // packet ends here and the next query starts afresh.
        isSummaryData = isDetailData = false;
        isSummaryDownloadOver = isDetailDownloadOver = true;

        firmwareType = -1;

        setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        stopScan(false);
        closeGatt();
        if (callback) {
            callbackState(CONNECTION_STATE.DISCONNECT);
        }
    }

    /**
     * Nulling the field makes callbacks still arriving for the closed client fail the identity
     * checks in mGattCallback. Exceptions from close are only printed.
     */
    public void closeGatt() {
        try {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭蓝牙
     */
    public void release() {
        LogUtil.log(TAG + " release------------");
        closeGatt();
        disconnect(false);
        instance = null;
    }

    /**
     * Enabling locally only routes notifications to the app. Writing the 0x2902 descriptor tells
     * the device to send them, and its result arrives in onDescriptorWrite.
     */
    private void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID_NOTIFY_DESCRIPTOR);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean res = mBluetoothGatt.writeDescriptor(descriptor);
        LogUtil.log(TAG + " setCharacteristicNotification res:" + res);
    }

    public boolean isConnected() {
        return getConnectionState() == BluetoothProfile.STATE_CONNECTED;
    }

    // 已发现SUOTA服务及升级要写的特征
    public boolean upgradeAble() {
        return gcReboot != null && gcGPIO != null && gcLen != null && gcUpgrade != null && gcDevNotify != null;
    }

    public int getRssiVal() {
        return mRssi;
    }

    /**
     * The result arrives later in onReadRemoteRssi; getRssiVal returns the last stored value, or 0
     * before any read.
     */
    public boolean readRssi() {
        return mBluetoothGatt != null ? mBluetoothGatt.readRemoteRssi() : false;
    }

    /**
     * 发送数据
     *
     * @param send_buf
     */
    private void sendData(byte[] send_buf) {
        SEND_DATA_QUEUE.offer(send_buf);
    }


    /**
     * One thread per connection. It polls every 10 ms so it notices promptly when the state leaves
     * CONNECTED and exits.
     */
    class SendDataTask extends Thread {

        SendDataTask() {
            SEND_DATA_QUEUE.clear();
        }

        @Override
        public void run() {
            while (isConnected()) {
                try {
                    byte[] send_buf = SEND_DATA_QUEUE.poll(10, TimeUnit.MILLISECONDS);
                    if (send_buf != null) {
                        String[] ss = new String[send_buf.length];
                        for (int i = 0; i < send_buf.length; i++) {
                            ss[i] = String.format("%02x", send_buf[i]);
                        }
                        boolean res = false;
                        // Up to 10 writes 150 ms apart, about 1.5 s per packet. The loop stops as
                        // soon as the write callback raises mSendOk; after the last attempt the
                        // packet is dropped and the next one taken.
                        int nRetry = 10;

                        // disconnect may null the field meanwhile on another thread
                        BluetoothGatt gatt = mBluetoothGatt;
                        if (gatt != null && gcWrite != null) {
                            gcWrite.setValue(send_buf);
                            mSendOk = false;
                            // retry until the write callback confirms delivery
                            while (nRetry-- > 0 && mBluetoothGatt != null && gcWrite != null && mSendOk == false) {
                                res = gatt.writeCharacteristic(gcWrite);
                                SystemClock.sleep(150);
                            }
                            LogUtil.log(TAG + " sendData res:" + res + ",nRetry:" + (10 - nRetry) + ",mSendOk:" + mSendOk + ",data:" + Arrays.toString(ss));
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * q.同步时间
     *
     * @param time   时间戳
     * @param userId 用户id
     */
    private void syncTime(int time, long userId) {
        LogUtil.log(TAG + " syncTime time:" + time + ",date:" + StringUtil.DATE_FORMAT.format(new Date(time * 1000L))
                + ",userId:" + userId);
        Integer method = CallbackType.TYPE_SYNC_TIME;
        if (!checkBluetoothState(method)) {
            return;
        }
        cacheMethod.remove(method);
        mHandler.removeMessages(method);
        cacheMethod.add(method);
        mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);

        byte[] temp = new byte[12];
        byte[] args = ByteUtil.int2byte(time);
        byte[] uids = ByteUtil.long2byte(userId);
        System.arraycopy(args, 0, temp, 0, args.length);
        System.arraycopy(uids, 0, temp, 4, uids.length);

        byte[] data = buildPacket(DataPacket.MsgType.SYNC_TIME, temp);
        sendData(data);
    }


    /**
     * j.设置数据采集状态
     *
     * @param startTime1 第一个时间戳
     * @param startTime2 第二个时间戳
     * @param state      状态
     */
    public void setDataState(int startTime1, int startTime2, byte state) {
        LogUtil.log(TAG + " setDataState time1:" + startTime1 + ",date:" + StringUtil.DATE_FORMAT.format(new Date(startTime1 * 1000L))
                + ",startTime2:" + startTime2 + ",date:" + StringUtil.DATE_FORMAT.format(new Date(startTime2 * 1000L))
                + ",state:" + state);

        Integer method = CallbackType.TYPE_SET_DATA_STATE;
        if (!checkBluetoothState(method)) {
            return;
        }
        cacheMethod.remove(method);
        mHandler.removeMessages(method);
        cacheMethod.add(method);
        mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);

        byte[] temp = new byte[9];
        byte[] time1 = ByteUtil.int2byte(startTime1);
        byte[] time2 = ByteUtil.int2byte(startTime2);
        System.arraycopy(time1, 0, temp, 0, time1.length);
        System.arraycopy(time2, 0, temp, 4, time2.length);
        temp[temp.length - 1] = state;
        byte[] data = buildPacket(DataPacket.MsgType.SET_DATA_STATE, temp);
        sendData(data);
    }

    /**
     * k.获取版本号
     */
    public void queryVersion() {
        Integer method = CallbackType.TYPE_QUERY_VERSION;
        if (!checkBluetoothState(method)
                || cacheMethod.contains(method)) {
            return;
        }
        cacheMethod.add(method);
        mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);

        byte[] args = null;
        byte[] data = buildPacket(DataPacket.MsgType.VERSION, args);
        sendData(data);
    }

    /**
     * 获取实时数据
     */
    public void openRealtimeData() {
        Integer method = CallbackType.TYPE_REALTIME_DATA_OPEN;
        if (!checkBluetoothState(method)
                || cacheMethod.contains(method)) {
            return;
        }
        cacheMethod.add(method);
        mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);

        byte[] args = new byte[1];
        args[0] = DataPacket.RealtimeDataStatus.ON;
        byte[] data = buildPacket(DataPacket.MsgType.REQUEST_REALTIME_DATA, args);
        sendData(data);
    }

    private boolean collectStatus;

    /**
     * 是否正在数据采集
     */
    public boolean isSleeping() {
        return collectStatus;
    }

    /**
     * 开始数据采集
     */
    public void startSleep() {
        // Like the other tracked commands, a duplicate call while pending is dropped silently;
        // state errors still report status 1 or 2.
        Integer method = CallbackType.TYPE_START_SLEEP;
        if (!checkBluetoothState(method)
                || cacheMethod.contains(method)) {
            return;
        }
        cacheMethod.add(method);
        mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);

        byte[] args = new byte[1];
        args[0] = DataPacket.SleepAction.START;
        byte[] data = buildPacket(DataPacket.MsgType.START_STOP_SLEEP, args);
        sendData(data);
    }

    /**
     * 结束数据采集
     */
    public void stopSleep() {
        Integer method = CallbackType.TYPE_STOP_SLEEP;
        if (!checkBluetoothState(method)
                || cacheMethod.contains(method)) {
            return;
        }
        cacheMethod.add(method);
        mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);

        byte[] args = new byte[1];
        args[0] = DataPacket.SleepAction.STOP;
        byte[] data = buildPacket(DataPacket.MsgType.START_STOP_SLEEP, args);
        sendData(data);
    }

    /**
     * l.关闭实时数据
     */
    public void closeRealtimeData() {
        Integer method = CallbackType.TYPE_REALTIME_DATA_CLOSE;
        if (!checkBluetoothState(method)
                || cacheMethod.contains(method)) {
            return;
        }
        cacheMethod.add(method);
        mHandler.sendEmptyMessageDelayed(method, METHOD_TIMEOUT);

        byte[] args = new byte[1];
        byte[] data = buildPacket(DataPacket.MsgType.REQUEST_REALTIME_DATA, args);
        sendData(data);
    }

    /**
     * m.获取总结数据
     */
    public void querySummary(int starttime) {
        if (!isSummaryDownloadOver) {
            return;
        }
        isSummaryDownloadOver = false;
        Integer method = CallbackType.TYPE_QUERY_HISTORY_SUMMARY;
        if (!checkBluetoothState(method)) {
            return;
        }

        byte[] args = ByteUtil.int2byte(starttime);
        byte[] data = buildPacket(DataPacket.MsgType.QUERY_HISTORY_SUMMARY, args);
        LogUtil.log(TAG + " querySummary starttime:" + starttime
                + ",args:" + Arrays.toString(args));
        sendData(data);
    }

    private boolean isDetailDownloadOver = true;
    private boolean isDetailData = false;

    /**
     * n.获取详细数据
     */
    public void queryDetail(int starttime) {
        LogUtil.log(TAG + " queryDetail isDetailDownloadOver:" + isDetailDownloadOver);
        if (!isDetailDownloadOver) {
            return;
        }
        isDetailDownloadOver = false;
        Integer method = CallbackType.TYPE_QUERY_HISTORY_DETAIL;
        if (!checkBluetoothState(method)) {
            return;
        }

        byte[] args = ByteUtil.int2byte(starttime);
        byte[] data = buildPacket(DataPacket.MsgType.QUERY_HISTORY_DETAIL, args);
        LogUtil.log(TAG + " queryDetail starttime:" + starttime
                + ",args:" + Arrays.toString(args));
        sendData(data);
    }

    /**
     * Bluetooth being off is checked first and reports status 1; otherwise not being connected
     * reports status 2. Both go through dataCallback.
     */
    private boolean checkBluetoothState(int method) {
        return checkBluetoothOpen(method) && checkConnectState(method);
    }

    private boolean checkBluetoothOpen(int method) {
        if (!isBluetoothOpen()) {
            CallbackData cd = new CallbackData();
            cd.setType(method);
            cd.setStatus(1);
            dataCallback(cd);
            return false;
        }
        return true;
    }

    private boolean checkConnectState(int method) {

        if (!isConnected()) {
            CallbackData cd = new CallbackData();
            cd.setType(method);
            cd.setStatus(2);
            dataCallback(cd);
            return false;
        }
        return true;
    }

    /**
     * Layout is header, command, two-byte argument length, arguments, then a four-byte CRC32 of
     * everything before it. For example, a 4-byte argument gives a 12-byte packet whose CRC covers
     * the first 8 bytes, and null args give 8 bytes with the CRC over 4.
     */
    private byte[] buildPacket(byte cmd, byte[] args) {

        short argsLen = (args == null) ? 0 : (short) args.length;
        int len = 4 + argsLen + 4;
        byte[] data = new byte[len];
        data[0] = DataPacket.HEADER;
        data[1] = cmd;
        byte[] lenBytes = ByteUtil.short2byte(argsLen);
        System.arraycopy(lenBytes, 0, data, 2, 2);
        if (argsLen > 0) {
            System.arraycopy(args, 0, data, 4, argsLen);
        }

        crc32.reset();
        crc32.update(data, 0, len - 4);
        // The mask keeps the low 32 bits of the long CRC before narrowing to int.
        int checkCode = (int) (crc32.getValue() & 0xffffffffL);
        byte[] checkCodeBytes = ByteUtil.int2byte(checkCode);
        System.arraycopy(checkCodeBytes, 0, data, len - 4, checkCodeBytes.length);
        return data;
    }

    /**
     * Clears the internal cache and forces a refresh of the services from the
     * remote device.
     */
    public boolean refreshDeviceCache() {
        if (mBluetoothGatt != null) {
            try {
                BluetoothGatt gatt = mBluetoothGatt;
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    boolean res = (Boolean) refresh.invoke(gatt);
                    LogUtil.log(TAG + " refreshDeviceCache res:" + res);
                    return res;
                }
            } catch (Exception e) {
                LogUtil.log(TAG + " refreshDeviceCache err:" + e.getMessage());
            }

        }
        return false;
    }

    /**
     * Pin numbers packed by getMemParamsSPI; CS_GPIO alone is changed, by initCS_GPIO.
     */
    int MISO_GPIO = 5;
    int MOSI_GPIO = 6;
    int CS_GPIO = 3;
    int SCK_GPIO = 0;

    /**
     * Memory type goes in the top byte and bank 1 in the low byte: 0x13 << 24 | 0x1 = 0x13000001.
     */
    protected int getSpotaMemDev() {
        byte SPOTAR_MEM_SPI = 0x13;    // SPI Flash memory
        byte SPOTAR_MEM_TYPE_BANK_1 = 0x1;
        int memType = SPOTAR_MEM_TYPE_BANK_1 | (SPOTAR_MEM_SPI << 24);
        return memType;
    }


    /**
     * 设置Spot
     */
    public void setSpotaMemDev() {
        // A successful write gives step 3 in onCharacteristicWrite only while MineFragment.step is
        // 2 or 3.
        if (gcReboot != null && mBluetoothGatt != null) {
            int memInfoDataSPI = getSpotaMemDev();
            gcReboot.setValue(memInfoDataSPI, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            boolean res = mBluetoothGatt.writeCharacteristic(gcReboot);
            LogUtil.log(TAG + " setSpotaMemDev res:" + res);
        }
    }

    /**
     * Must run after the VERSION reply. firmwareType 0 selects pin 3 and 1 selects pin 7; -1 or
     * any other value leaves CS_GPIO as it was.
     */
    public void initCS_GPIO() {
        if (firmwareType == 0) {
            CS_GPIO = 3;
        } else if (firmwareType == 1) {
            CS_GPIO = 7;
        }
        LogUtil.log(TAG + " init firmwareType:" + firmwareType + ",CS_GPIO:" + CS_GPIO);
    }

    private int getMemParamsSPI() {
        // One pin per byte, high to low MISO, MOSI, CS, SCK. The defaults give 0x05060300, or
        // 0x05060700 with CS 7.
        int memInfoData = (MISO_GPIO << 24) | (MOSI_GPIO << 16) | (CS_GPIO << 8) | SCK_GPIO;
        return memInfoData;
    }

    /**
     * Sets the GPIO map
     */
    public void setSpotaGpioMap() {
        // A successful write is reported as step 4 by onCharacteristicWrite.
        int memInfoData = getMemParamsSPI();
        gcGPIO.setValue(memInfoData, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        boolean res = mBluetoothGatt.writeCharacteristic(gcGPIO);
        LogUtil.log(TAG + " setSpotaGpioMap res:" + res);
    }

    /**
     * Set once the block now being sent is the file's final one, so setPatchLength announces the
     * remainder size.
     */
    public boolean lastBlock = false;
    /**
     * Set when the final chunk of the final block has been written; sendBlock then sends nothing
     * more.
     */
    public boolean lastBlockSent = false;
    public boolean preparedForLastBlock = false;
    public boolean endSignalSent = false;
    private boolean rebootsignalSent = false;
    private FirmwareFile file;
    private int blockCounter = 0;
    /**
     * -1 between blocks. onCharacteristicWrite chains the next chunk only while it is not -1, so a
     * block's last chunk stops the chain.
     */
    private int chunkCounter = -1;

    public boolean isLastBlock() {
        return lastBlock;
    }

    public boolean isLastBlockSent() {
        return lastBlockSent;
    }

    public boolean isPreparedForLastBlock() {
        return preparedForLastBlock;
    }

    public boolean isEndSignalSent() {
        return endSignalSent;
    }


    public void setFile(FirmwareFile file) {
        this.file = file;
    }

    private int gpioMapPrereq = 0;

    /**
     * Every block but the last is announced with the full block size. The last one uses the
     * rest of the file, so 1000 bytes in 240-byte blocks gives 40 and 960 bytes a full 240.
     */
    public void setPatchLength() {
        int blocksize = file.getFileBlockSize();
        if (lastBlock) {
            blocksize = (file.getNumberOfBytes() - 1) % file.getFileBlockSize() + 1;
            preparedForLastBlock = true;
        }
        // A successful write is reported as step 5 by onCharacteristicWrite.
        gcLen.setValue(blocksize, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        boolean res = mBluetoothGatt.writeCharacteristic(gcLen);
        String log = TAG + " setPatchLength blocksize:" + blocksize
                + ",lastBlock:" + lastBlock + ",preparedForLastBlock:" + preparedForLastBlock
                + ",res:" + res;
        LogUtil.log(log);
    }


    private int upgradeProgress = 0;

    public int sendBlock() {
        // Progress counts the current block as done. For example, block index 4 of 10 gives 5 / 10
        // * 100 = 50. It is broadcast only when the whole-percent value changes.
        int progress = (int) ((float) (blockCounter + 1) / (float) file.getNumberOfBlocks() * 100);
        if (progress != upgradeProgress) {
            upgradeProgress = progress;
            Intent intent = new Intent(ACTION_UPGRADE_PROGRESS);
            intent.putExtra("progress", upgradeProgress);
            mContext.sendBroadcast(intent);
        }
        if (!lastBlockSent) {
            byte[][] block = file.getBlock(blockCounter);

            chunkCounter++;
            int chunkIndex = chunkCounter;
            boolean lastChunk = false;
            // For a block of 3 chunks, the counter runs 0, 1, 2; at 2 the chunk is marked last and
            // the counter returns to -1.
            if (chunkCounter == (block.length - 1)) {
                lastChunk = true;
                chunkCounter = -1;
            }
            byte[] chunk = block[chunkIndex];
            boolean res = sendBlock(chunk);
            String log = TAG + " sendBlock res:" + res
                    + ",lastChunk:" + lastChunk + ",lastBlock:" + lastBlock
                    + ",blockCounter:" + blockCounter + ",fileBlocks:" + file.getNumberOfBlocks();
            LogUtil.log(log);

            if (lastChunk) {
                if (!lastBlock)
                    blockCounter++;
                else {
                    lastBlockSent = true;
                }

                // After moving on, reaching the final index marks the block as last. For example,
                // with 5 blocks, finishing index 3 gives blockCounter 4 and 4 + 1 == 5.
                if (blockCounter + 1 == file.getNumberOfBlocks()) {
                    lastBlock = true;
                }
            }
        }
        return progress;
    }

    public void sendEndSignal() {
        // Like reboot, it assumes the update characteristics were found; upgradeAble reports that.
        gcReboot.setValue(END_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        boolean res = mBluetoothGatt.writeCharacteristic(gcReboot);
        endSignalSent = true;
        String log = TAG + " sendEndSignal res:" + res;
        LogUtil.log(log);
    }

    /**
     * Write-without-response is set on every call, since the type is stored on the shared
     * characteristic object.
     */
    public boolean sendBlock(byte[] mValue) {
        boolean res = false;
        if (mBluetoothGatt != null && gcUpgrade != null) {
            gcUpgrade.setValue(mValue);
            gcUpgrade.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            res = mBluetoothGatt.writeCharacteristic(gcUpgrade);
        }
        return res;
    }


    /**
     * Sends the reboot signal
     */
    public void reboot() {
        // Sets rebootsignalSent so failed writes after this point are not broadcast as
        // communication errors.
        gcReboot.setValue(REBOOT_SIGNAL, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        boolean res = mBluetoothGatt.writeCharacteristic(gcReboot);
        rebootsignalSent = true;
        LogUtil.log(TAG + " sendRebootSignal res:" + res);
    }


    /**
     * Enables notifications on the SPOTA service status characteristic.
     */
    public void enableDevNotification() {
        // A successful descriptor write on this characteristic is broadcast as step 2.
        setCharacteristicNotification(gcDevNotify, true);
    }

    /**
     * Only queues the four Device Information strings, in the order the services list them;
     * readNextCharacteristic issues the reads.
     */
    public void queueReadDeviceInfo() {
        List<BluetoothGattService> services = mBluetoothGatt.getServices();


        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (characteristic.getUuid().equals(ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
                    characteristicsQueue.add(characteristic);
                } else if (characteristic.getUuid().equals(ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
                    characteristicsQueue.add(characteristic);
                } else if (characteristic.getUuid().equals(ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
                    characteristicsQueue.add(characteristic);
                } else if (characteristic.getUuid().equals(ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
                    characteristicsQueue.add(characteristic);
                }
            }
        }
    }

    /**
     * Each SUOTA info characteristic the device offers is queued, and a missing one is skipped;
     * onCharacteristicRead broadcasts each value under its own extra name.
     */
    public void queueReadSuotaInfo() {
        BluetoothGattService suota = mBluetoothGatt.getService(SPOTA_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic;
        characteristic = suota.getCharacteristic(SUOTA_VERSION_UUID);
        if (characteristic != null)
            characteristicsQueue.add(characteristic);
        characteristic = suota.getCharacteristic(SUOTA_PATCH_DATA_CHAR_SIZE_UUID);
        if (characteristic != null)
            characteristicsQueue.add(characteristic);
        characteristic = suota.getCharacteristic(SUOTA_MTU_UUID);
        if (characteristic != null)
            characteristicsQueue.add(characteristic);
        characteristic = suota.getCharacteristic(SUOTA_L2CAP_PSM_UUID);
        if (characteristic != null)
            characteristicsQueue.add(characteristic);
    }

    /**
     * Returns mBluetoothGatt instance
     *
     * @return Bluetooth GATT instance
     */
    public BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    /**
     * Reads the characteristic at the head of the queue, if the queue is not empty,
     * and removes it from the queue.
     */
    public void readNextCharacteristic() {

        if (characteristicsQueue.size() >= 1) {
            BluetoothGattCharacteristic characteristic = characteristicsQueue.poll();
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Returns the block and chunk counters and end flags to their start values for a new transfer;
     * file and upgradeProgress are left unchanged.
     */
    public void reset() {
        lastBlock = false;
        lastBlockSent = false;
        preparedForLastBlock = false;
        endSignalSent = false;
        rebootsignalSent = false;
        blockCounter = 0;
        chunkCounter = -1;
        gpioMapPrereq = 0;
    }

}
