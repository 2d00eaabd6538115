/*
 * Persists accounts, user profiles, bound devices, upload start times and loose settings in the
 * private "appConfig" SharedPreferences, with string keys made of a prefix plus an account, user
 * id or device serial number. Accounts form a 1-based list (account_list_1 to account_list_N, with
 * N stored in account_count) plus per-account fields keyed by account name. saveAccount appends to
 * the list, deleteAccount keeps it without gaps, and getAccount reads it back sorted by last
 * activity. Profiles and devices are stored as JSON through JsonParser, and getUser joins a
 * profile with its account's device. Every write commits synchronously.
 */
package com.zendavia.smartpillow.cofig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendavia.smartpillow.SmartPillowApp;
import com.zendavia.smartpillow.bean.AccountInfo;
import com.zendavia.smartpillow.bean.BleDevice;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.util.JsonParser;
import com.zendavia.smartpillow.util.LogUtil;
import com.zendavia.smartpillow.util.TimeUtil;

import java.util.Arrays;
import java.util.Comparator;

public class AppConfig {
    private static final String TAG = AppConfig.class.getSimpleName();

    /**
     * 根据时间排序
     */
    private static Comparator<AccountInfo> comparator = new Comparator<AccountInfo>() {

        @Override
        public int compare(AccountInfo lhs, AccountInfo rhs)
        {
            // Newest activity first: with lhs at 200 and rhs at 100 the difference is positive, so
            // -1 puts lhs ahead, and equal times give 0.
            return lhs.getLastActiveTime() - rhs.getLastActiveTime() > 0 ? -1 :
                    lhs.getLastActiveTime() - rhs.getLastActiveTime() < 0 ? 1 : 0;
        }
    };


    /**
     * Fetches the preferences through the application singleton on every call, so that instance
     * must already exist; an editor from getConfigEditor writes nothing until commit.
     */
    private static SharedPreferences getConfigHelper() {
        return SmartPillowApp.getInstance().getSharedPreferences("appConfig", Context.MODE_PRIVATE);
    }


    private static SharedPreferences.Editor getConfigEditor() {
        return getConfigHelper().edit();
    }

    public static int getAccountCount() {
        return getConfigHelper().getInt("account_count", 0);
    }

    /**
     * 保存账号
     */
    public static void saveAccount(String account, String pwd, int userId, String token, int expired)
    {
        // The account_ entry serves as an existence marker: an empty value means the account has
        // never been saved, so it is appended to the list.
        String key = "account_" + account;
        String temp = getConfigHelper().getString(key, "");
        if (TextUtils.isEmpty(temp)) {
            SharedPreferences.Editor editor = getConfigEditor();

            int count = getAccountCount();

            // With two saved accounts, the new one goes into account_list_3 and account_count
            // becomes 3.
            count = count + 1;
            editor.putString("account_list_" + count, account);
            editor.putInt("account_count", count);

            editor.putString(key, account);
            editor.putInt("userid_" + account, userId);
            editor.putString("password_" + account, pwd);
            editor.putString("token_" + account, token);
            editor.putInt("expired_" + account, expired);
            // Login time and active time both start at the current time, so a new account sorts as
            // most recent in getAccount.
            editor.putInt("login_time_" + account, TimeUtil.getCurrentTimeInt());
            editor.putInt("active_time_" + account, TimeUtil.getCurrentTimeInt());
            editor.commit();

            LogUtil.log(TAG + " saveAccount ok-------account:" + account + ",count:" + count);
        } else {
            // 已保存的账号重新登录: 更新密码、token和有效期
            getConfigEditor().putString("password_" + account, pwd).putString("token_" + account, token).putInt("expired_" + account, expired)
                    .putInt("login_time_" + account, TimeUtil.getCurrentTimeInt()).putInt("active_time_" + account, TimeUtil.getCurrentTimeInt()).commit();
        }
    }

    /**
     * Only updates accounts that are already saved; an unknown account is ignored, and no list
     * entry is added.
     */
    public static void updateAccount(String account, int lastActiveTime) {
        String key = "account_" + account;
        String temp = getConfigHelper().getString(key, "");
        if (!TextUtils.isEmpty(temp)) {
            SharedPreferences.Editor editor = getConfigEditor();
            editor.putInt("active_time_" + account, lastActiveTime);
            editor.commit();
        }
    }

    /**
     * Same existence check as updateAccount: the expiry is rewritten only when the account_ marker
     * is present.
     */
    public static void updateExpiredTime(String account, int expired) {
        String key = "account_" + account;
        String temp = getConfigHelper().getString(key, "");
        if (!TextUtils.isEmpty(temp)) {
            SharedPreferences.Editor editor = getConfigEditor();
            editor.putInt("expired_" + account, expired);
            editor.commit();
        }
    }

    public static void deleteAccount(String account)
    {
        int count = getAccountCount();
        SharedPreferences.Editor editor = getConfigEditor();

        // Scans the 1-based list. With count 3 and the match in slot 1, slot 1 takes slot 3's
        // value, slot 3 is removed and count drops to 2. If nothing matches, the list and the
        // count stay as they are.
        for(int i=1;i<=count;i++){
            String key = "account_list_" + i;
            String accVal = getConfigHelper().getString(key, "");
            if (accVal.equals(account)){
                // 将最后一项移入空位，保持列表连续
                String lastKey = "account_list_" + count;
                // When the match is already the last slot, there is nothing to move; it is only
                // removed.
                if (i < count) {
                    editor.putString(key, getConfigHelper().getString(lastKey, ""));
                }
                editor.remove(lastKey);
                count--;
                editor.putInt("account_count", count);
                break;
            }
        }

        // The per-account fields are removed whether or not a list slot matched.
        editor.remove("account_" + account);
        editor.remove("userid_" + account);
        editor.remove("password_" + account);
        editor.remove("token_" + account);
        editor.remove("expired_" + account);
        editor.remove("login_time_" + account);
        editor.remove("active_time_" + account);
        //绑定设备信息
        BleDevice bleDevice = getUserDevice(account);
        if(bleDevice!=null){
            editor.remove("device_" + account);
            //上传数据时间
            editor.remove("start_time_"+ account+"_"+bleDevice.getSn());
        }
        editor.commit();
    }

    /**
     * Removes only the account's device_ JSON; the start_time_ entries for that device stay.
     */
    public static void deleteDevice(String account) {
        SharedPreferences.Editor editor = getConfigEditor();
        //绑定设备信息
        editor.remove("device_" + account);
        editor.commit();
    }

    /**
     * 获取账号
     */
    public static AccountInfo[] getAccount()
    {
        int count = getAccountCount();
        // The array length equals account_count, so zero accounts gives an empty array and the
        // sort is skipped.
        AccountInfo[] accs = new AccountInfo[count];

        SharedPreferences mSetting = getConfigHelper();
        for (int i = 1; i <= count; i++){
            AccountInfo acc = new AccountInfo();

            String account = mSetting.getString("account_list_" + i, "");
            acc.setAccount(account);
            // Fields missing from storage default to an empty string or 0.
            acc.setPwd(mSetting.getString("password_" + account, ""));
            acc.setToken(mSetting.getString("token_" + account, ""));
            acc.setUserId(mSetting.getInt("userid_" + account, 0));
            acc.setExpired(mSetting.getInt("expired_" + account, 0));
            acc.setLoginTime(mSetting.getInt("login_time_" + account, 0));
            acc.setLastActiveTime(mSetting.getInt("active_time_" + account, 0));

            accs[i - 1] = acc;
        }

        if (count > 0) {
            // Sorting replaces the stored slot order with most-recently-active first.
            Arrays.sort(accs, comparator);
        }
        return accs;
    }

    /**
     * 获取指定账号信息
     */
    public static AccountInfo getAccount(String act)
    {
        int count = getAccountCount();

        SharedPreferences mSetting = getConfigHelper();
        // Linear search that returns the first matching slot, or null when none matches, including
        // when act is null.
        for (int i = 1; i <= count; i++) {
            String account = mSetting.getString("account_list_" + i, "");
            if(account.equals(act)){
                AccountInfo acc = new AccountInfo();
                acc.setAccount(account);
                acc.setPwd(mSetting.getString("password_" + account, ""));
                acc.setToken(mSetting.getString("token_" + account, ""));
                acc.setUserId(mSetting.getInt("userid_" + account, 0));
                acc.setExpired(mSetting.getInt("expired_" + account, 0));
                acc.setLoginTime(mSetting.getInt("login_time_" + account, 0));
                acc.setLastActiveTime(mSetting.getInt("active_time_" + account, 0));
                return acc;
            }
        }
        return null;
    }

    /**
     * 保存用户信息
     */
    public static void saveUserInfo(UserInfo user) {
        if (user != null) {
            String key = "user_" + user.getId();
            String temp = getConfigHelper().getString(key, "");
            // A profile is written only when nothing is stored yet under user_<id>. Later calls
            // with the same id do not overwrite it, and a null user is ignored.
            if (TextUtils.isEmpty(temp)) {
                String json = JsonParser.obj2Json(user);
                getConfigEditor().putString("user_" + user.getId(), json).commit();
            }
        }
    }

    public static UserInfo getUser(int userId) {
        String key = "user_" + userId;
        String temp = getConfigHelper().getString(key, "");
        UserInfo user = null;
        if (!TextUtils.isEmpty(temp)) {
            // Whatever device the parsed profile holds is replaced by the one saved under the
            // profile's account, which may be null.
            user = JsonParser.parseObject(temp, UserInfo.class);
            BleDevice device = getUserDevice(user.getAccount());
            user.setDevice(device);
        }
        LogUtil.log(TAG + " getUser uid:" + userId + ",user:" + user);
        return user;
    }

    public static void saveUserDevice(String account, BleDevice bleDevice) {
        // A null device is ignored rather than clearing the saved one; clearing is done by
        // deleteDevice.
        if (bleDevice != null) {
            String key = "device_" + account;
            String json = JsonParser.obj2Json(bleDevice);
            getConfigEditor().putString(key, json).commit();
        }
    }

    public static BleDevice getUserDevice(String account) {
        String key = "device_" + account;
        String temp = getConfigHelper().getString(key, "");
        BleDevice device = null;
        // Returns null when no device JSON is saved for the account.
        if (!TextUtils.isEmpty(temp)) {
            device = JsonParser.parseObject(temp, BleDevice.class);
        }
        LogUtil.log(TAG + " getUserDevice account:" + account + ",device:" + device);
        return device;
    }

    /**
     * 保存上传数据时间
     */
    public static void saveReportStartTime(String account,String sn,int starttime) {
        // The key combines account and serial number, so each account keeps a separate upload
        // start time per device; getReportStartTime returns 0 when none is saved.
        String key = "start_time_"+account+"_"+sn ;
        getConfigEditor().putInt(key, starttime).commit();
    }

    /**
     * 获取上传数据时间
     * @param sn    设备序列号
     */
    public static int getReportStartTime(String account,String sn) {
        String key = "start_time_"+account+"_"+sn ;
        return getConfigHelper().getInt(key, 0);
    }


    /**
     * 保存上传数据服务时间
     */
    public static void saveServerReportStartTime(String account,String sn,int starttime) {
        // Uses a server_start_time_ prefix, separate from the local upload start time, with the
        // same account-plus-serial key and a default of 0.
        String key = "server_start_time_"+account+"_"+sn ;
        getConfigEditor().putInt(key, starttime).commit();
    }

    /**
     * 获取上传数据服务时间
     * @param sn    设备序列号
     */
    public static int getServerReportStartTime(String account,String sn) {
        String key = "server_start_time_"+account+"_"+sn ;
        return getConfigHelper().getInt(key, 0);
    }

    /**
     * 保存设备地址
     */
    public static void saveDeviceAddress(String sn,String address) {
        // Addresses are keyed by serial number alone, so they are shared across accounts;
        // getDeviceAddress returns an empty string when none is saved.
        String key = "device_address_" + sn;
        getConfigEditor().putString(key, address).commit();
    }

    /**
     * 获取设备地址
     * @param sn    设备序列号
     */
    public static String getDeviceAddress(String sn) {
        String key = "device_address_" + sn;
        return getConfigHelper().getString(key, "");
    }

    public static void saveConfig(String key, Object val) {
        SharedPreferences.Editor editor = getConfigEditor();
        // Only String and Integer values are stored; any other type, or null, leaves the editor
        // empty, so the commit writes nothing.
        if (val instanceof String) {
            editor.putString(key, (String) val);
        } else if (val instanceof Integer) {
            editor.putInt(key, (Integer) val);
        }
        editor.commit();
    }

    public static <T> T getConfig(String key, T defValue) {
        T val = null;
        // The stored type is chosen from defValue: getConfig("k", 0) reads an int and returns an
        // Integer, and getConfig("k", "") reads a string. Any other default type, or null, returns
        // null.
        if (defValue instanceof String) {
            val = (T) getConfigHelper().getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            val = (T) Integer.valueOf(getConfigHelper().getInt(key, (Integer) defValue));
        }
        return val;
    }

    public static void clearDeviceInfo(int userId){
        SharedPreferences.Editor editor = getConfigEditor();
        // Removes the name and address entries keyed by numeric user id; the account-keyed device_
        // JSON is left alone.
        editor.remove("dName"+userId);
        editor.remove("dAddr"+userId);
        editor.commit();
    }

    /**
     * A single global flag, not stored per account; isRegType reports false until it is set, and
     * again after clearRegType removes it.
     */
    public static void setRegType(boolean regType){
        getConfigEditor().putBoolean("regType",regType).commit();
    }
    public static boolean isRegType(){
        return getConfigHelper().getBoolean("regType",false);
    }
    public static void clearRegType(){
        SharedPreferences.Editor editor = getConfigEditor();
        editor.remove("regType");
        editor.commit();
    }
}
