/*
 * Result of one Bluetooth operation, handed to listeners as an operation type, a status code and
 * an untyped payload that the receiver casts according to type.
 */
package com.zendavia.smartpillow.bluetooth;

/**
 * Ble回调数据：type见CallbackType，status 0为成功，result为返回内容
 */
public class CallbackData {

    private int type;

    private int status;

    private Object result;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Any non-zero status counts as failure. A freshly created object reports success, because
     * status defaults to 0.
     */
    public boolean isSuccess() {
        return status == 0;
    }

    @Override
    public String toString() {
        return "CallbackData [type=" + type + ", status=" + status + ", result=" + result + "]";
    }

}
