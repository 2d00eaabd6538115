package com.zendavia.smartpillow.bluetooth;

/**
 * Ble基础回调
 */
public interface IBaseCallback {

    //连接状态改变回调
    void onStateChanged(CONNECTION_STATE state);

    //数据回调
    void onDataCallback(CallbackData data);
}
