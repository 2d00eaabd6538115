/*
 * Builds the server endpoint URLs from one base host; the host and the websocket address can each
 * be overridden through a JVM system property.
 */
package com.zendavia.smartpillow.cofig;

public class WebConfig {

	/**
	 * System.getProperty returns the default when the property is unset. The URL constants below
	 * append their paths to this value once, at class initialization; the bind and unbind paths
	 * keep a %1$s slot for the device serial number.
	 */
	public final static String SERVER_HOST = System.getProperty("smartpillow.server", "http://api.pillow-service.example");

    /**
     * Contains a %1$s positional placeholder, so the string must go through String.format with one
     * argument before use.
     */
    public static final String WEB_SOCKET_SERVER = System.getProperty("smartpillow.websocket", "ws://203.0.113.38:90/api/bmsg/room?code=200002&username=D:%1$s");

    //字符图片网址
    public static final String URL_GET_CODE = SERVER_HOST+"/login/captcha";
    //登录
    public static final String URL_LOGIN = SERVER_HOST+"/login";
    //注册
    public static final String URL_REG = SERVER_HOST+"/api/user/register";
    //获取用户信息
    public static final String URL_GET_USERINFO = SERVER_HOST+"/api/user/me";
    //更新个人用户信息
    public static final String URL_EDIT_USERINFO = SERVER_HOST+"/user/update";
    //修改密码
    public static final String URL_CHANGE_PASSWORD = SERVER_HOST+"/api/user/me/password";
    //忘记密码
    public static final String URL_FORGET_PSW = SERVER_HOST+"/api/user/me/forgetPassword";
    //获取手机验证码
    public static final String URL_REG_VERIFICATION = SERVER_HOST+"/api/user/register/verification";
    //检查手机验证码
    public static final String URL_REG_CHAGE_VERIGICATION = SERVER_HOST+"/api/user/me/change/verification";

    public static final String URL_POST_FORGET_PWD_VERIFY_PHONE = SERVER_HOST+"/api/user/me/forgetPwdVerifyPhone";

    //修改密码
    public static final String URL_CHANGE_PSW = SERVER_HOST+"/api/user/me/password";

    //上传用户数据
    public static final String URL_DATA = SERVER_HOST+"/api/user";

    //上传头像
    public static final String URL_UPLOAD_IMAGE = SERVER_HOST+"/api/user/avatar";


    /**绑定设备 PathVariable(设备sn)*/
    public static final String URL_BIND_DEVICE = SERVER_HOST+"/api/device/%1$s/bindMe";

    /**解绑设备 PathVariable(设备sn)*/
    public static final String URL_UNBIND_DEVICE = SERVER_HOST+"/api/device/%1$s/unbindMe";

    /**我绑定的设备列表*/
    public static final String URL_DEVICE_LIST = SERVER_HOST+"/api/user/me/bind/devices";

    public static final String URL_REGIST_DEVICE = SERVER_HOST+"/api/device/upload";
}
