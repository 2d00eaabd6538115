/*
 * Contract a BLE scan reports to: it starts, each device found is passed in, then it finishes.
 */
package com.zendavia.smartpillow.bluetooth;

import com.zendavia.smartpillow.bean.BleDevice;

public interface BleScanListener {

    void onScanStart();

    void onScanFinish();

    void onBleScan(BleDevice bleDevice);

}
