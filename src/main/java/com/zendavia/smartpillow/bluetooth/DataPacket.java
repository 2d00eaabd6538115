/*
 * Byte constants for the device packet protocol: a packet size limit, the header byte, status
 * codes and message-type codes, plus value groups for realtime data and sleep commands.
 */
package com.zendavia.smartpillow.bluetooth;

/**
 * 硬件数据常量
 */

public class DataPacket {

    public static final byte MAX_PACKET_SIZE = 20;
    /**
     * Java bytes are signed, so this header is written as a negative value cast to byte.
     */
    public static final byte HEADER = (byte) -51;

    public static final byte STATUS_OK = (byte) 0;
    public static final byte STATUS_ERR = (byte) 1;

    public static class MsgType {
        public static final byte SYNC_TIME = 0x0A;
        public static final byte REQUEST_REALTIME_DATA = 0x0B;
        public static final byte QUERY_HISTORY_SUMMARY = 0x0C;
        public static final byte QUERY_HISTORY_DETAIL = 0x0D;
        public static final byte VERSION = 0x0E;
        public static final byte POST_REALTIME_DATA = 0x0F;
        public static final byte RECOVERY = 0x10;
        public static final byte SET_DATA_STATE = 0x14;
        public static final byte START_STOP_SLEEP = 0x1E;
    }

    public static class RealtimeDataStatus {
        public static final byte ON = 0x01;
        public static final byte OFF = 0x00;
    }

    /**
     * Start and stop share the single START_STOP_SLEEP message type, and this value tells them
     * apart.
     */
    public static class SleepAction {
        public static final byte STOP = 0x01;
        public static final byte START = 0x02;
    }

}
