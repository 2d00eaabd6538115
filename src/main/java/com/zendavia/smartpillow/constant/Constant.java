package com.zendavia.smartpillow.constant;

public class Constant {

    /**assets中的固件升级镜像，MineFragment按固件类型切换(0:dsp_app_141.img,1:dsp_app_313.img)*/
    public static String FIRMWARE_NAME = "dsp_app_141.img";

}
