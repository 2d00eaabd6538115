/*
 * Maps Android BluetoothProfile connection-state codes onto the app's three connection states.
 */
package com.zendavia.smartpillow.bluetooth;

import android.bluetooth.BluetoothProfile;

/**
 * Ble连接状态枚举
 */
public enum CONNECTION_STATE {

    CONNECTING, // 连接中

    CONNECTED, // 连接成功

    DISCONNECT; // 断连

    /**
     * Any other code, such as STATE_DISCONNECTING, falls through the switch and returns null, so
     * callers must handle null.
     */
    public static CONNECTION_STATE getState(int status) {
        CONNECTION_STATE state = null;
        switch (status) {
            case BluetoothProfile.STATE_DISCONNECTED:
                state = CONNECTION_STATE.DISCONNECT;
                break;
            case BluetoothProfile.STATE_CONNECTING:
                state = CONNECTION_STATE.CONNECTING;
                break;
            case BluetoothProfile.STATE_CONNECTED:
                state = CONNECTION_STATE.CONNECTED;
                break;
        }
        return state;
    }

}
