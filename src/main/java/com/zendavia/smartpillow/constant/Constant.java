/*
 * App-wide constants. FIRMWARE_NAME is a mutable static, so SleepUtil.getFirmwareVersion reflects
 * whichever image name was last assigned.
 */
package com.zendavia.smartpillow.constant;

public class Constant {

    /**assets中的固件升级镜像，MineFragment按固件类型切换(0:dsp_app_141.img,1:dsp_app_313.img)*/
    public static String FIRMWARE_NAME = "dsp_app_141.img";

    /**本应用的签名级权限(清单中声明): 以它注册的升级广播接收器只收持有它的发送者(本应用)的广播*/
    public static final String RECEIVER_PERMISSION = "com.zendavia.smartpillow2.permission.RECEIVER";

}
