/*
 * Downloads a user's raw sleep recordings from the server one day-wide time window at a time,
 * decodes each Base64 record into summary, detail and analysis rows, and stores them through the
 * three DAOs. onPreExecute shows a progress dialog that cannot be dismissed, doInBackground runs
 * the window loop off the UI thread and returns one of the STATUS_ codes, and onPostExecute closes
 * the dialog and hands that code to the callback. After each window the last second covered is
 * saved with AppConfig; passed back in as lastStartTime, that value makes the loop resume one
 * second later.
 */
package com.zendavia.smartpillow.util;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.zendavia.smartpillow.activity.BaseActivity;
import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.bean.Detail;
import com.zendavia.smartpillow.bean.Summary;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;
import com.zendavia.smartpillow.cofig.WebConfig;
import com.zendavia.smartpillow.db.AnalysisDao;
import com.zendavia.smartpillow.db.DetailDao;
import com.zendavia.smartpillow.db.SummaryDao;
import com.zendavia.smartpillow2.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncDataTask extends AsyncTask<Void, Integer, Integer> {
    private static final String TAG = AsyncDataTask.class.getSimpleName();
    /**
     * Result codes: NO_DATA when every window was answered but none held usable records, SUCCESS
     * when at least one did, FAIL on no network, a reply that is not an array, or any exception.
     */
    public static final int STATUS_NO_DATA = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAIL = 2;
    private BaseActivity mActivity;
    private ProgressDialog mProgressDialog;
    private long userId;
    private String sn;
    /**
     * Seconds since the epoch; raised to the floor below if older, then moved forward one day per
     * loop pass.
     */
    private int startTime;
    private SyncDataCallback syDataCallback;

    public AsyncDataTask(BaseActivity mActivity, long userId, String deviceSN, int lastStartTime, SyncDataCallback syDataCallback) {
        this.mActivity = mActivity;
        this.userId = userId;
        this.sn = deviceSN;
        this.startTime = lastStartTime;
        this.syDataCallback = syDataCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setTitle(mActivity.getResources().getString(R.string.syn_data));
        mProgressDialog.setMessage(mActivity.getString(R.string.waiting));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Without a network nothing is requested and the result is STATUS_FAIL.
        if (PhoneTool.isNetworkConnected(this.mActivity)) {
            // sync data
            String syncApi = WebConfig.URL_DATA + "/" + this.userId + "/detail/raw_data";
            HashMap<String, String> queryParams = new HashMap<>();
            // Builds a fixed earliest start at local midnight of a hard-coded day (Calendar months
            // count from zero); any lastStartTime older than it is raised to it.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 2018);
            cal.set(Calendar.MONTH, 8);
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            int startOffset = (int) (cal.getTimeInMillis() / 1000L);
            if (startTime < startOffset) {
                startTime = startOffset;
            } else {
                startTime += 1; // continue after the last synced second
            }
            int oneDaySeconds = 60 * 60 * 24;
            int offsetTime = oneDaySeconds;
            int curTime = (int) (System.currentTimeMillis() / 1000L);

            // Number of windows, rounded up: a start 100000 s before now gives 100000/86400 ≈
            // 1.16, so 2 windows, the second cut off at now. If the start is not before now the
            // count is zero or below and no request is made; a count of zero yields
            // STATUS_NO_DATA.
            int days = (int) Math.ceil((float) (curTime - startTime) / oneDaySeconds);
            int loopCount = 0;
            int dataCount = 0;
            LogUtil.log(TAG + " sync data startTime:" + startTime + ",date:" +
                    StringUtil.getDateTime(startTime) + ",loopCount:" + loopCount + ",days:" + days);
            for (int i = 0; i < days; i++) {
                // The server takes the window bounds in milliseconds.
                long initOffset = startTime * 1000L;
                long termOffset = (startTime + offsetTime) * 1000L;
                long currentOffset = TimeUtil.getCurrentTimeInt() * 1000L;
                // Clips the last window so it never asks for time after now.
                if (termOffset > currentOffset) {
                    termOffset = currentOffset;
                }
                // The same map is reused; both keys are overwritten on each pass.
                queryParams.put("initOffset", String.valueOf(initOffset));
                queryParams.put("termOffset", String.valueOf(termOffset));
                try {
                    String ret = HttpUtil.sendGet(syncApi, queryParams);
                    // A reply that is not a JSON array stops the loop and leaves loopCount below
                    // days, so the result is STATUS_FAIL; windows already stored stay stored.
                    if (!StringUtil.isJsonArray(ret)) {
                        LogUtil.log(TAG + " sync data fail----------");
                        break;
                    }
                    loopCount++;
                    JSONArray ja = new JSONArray(ret);
                    int len = ja.length();
                    // Every entry is counted here; entries with no content or no samples are taken
                    // off below, so dataCount ends as the number of stored recordings.
                    dataCount += len;
                    if (len > 0) {
                        List<Summary> summaryList = new ArrayList<>();
                        List<Detail> detailList = new ArrayList<>();
                        List<Analysis> analysisList = new ArrayList<>();
                        int readTime1 = 0, readTime2 = 0, fileLen;
                        for (int j = 0; j < len; j++) {
                            JSONObject jo = ja.optJSONObject(j);
                            // Field i is a time in milliseconds, kept in seconds.
                            readTime1 = (int) (jo.optLong("i") / 1000L);
                            String con = jo.optString("d");
                            if(TextUtils.isEmpty(con)){
                                dataCount--;
                                continue;
                            }
                            // Record layout: a 4-byte big-endian start time, a 2-byte count that
                            // is only logged, then 4-byte samples. A record shorter than 6 bytes
                            // makes getInt or getShort throw, and the catch turns that into
                            // STATUS_FAIL.
                            byte[] record = Base64.decode(con, Base64.DEFAULT);
                            ByteBuffer bf = ByteBuffer.wrap(record);
                            readTime2 = bf.getInt();
                            int count = bf.getShort();
                            // 4-byte time and 2-byte length header, 4 bytes per record
                            fileLen = (record.length - 4 - 2) / 4;
                            // For example a 46-byte record gives (46 - 6) / 4 = 10 samples, while
                            // one holding only the 6 header bytes gives 0 and is counted out.
                            LogUtil.log(TAG + " sync data time1:" + readTime1 + ",time2:" + readTime2
                                    + ",bodyLen:" + count + ",count:" + fileLen);
                            // read body
                            if (fileLen > 0) {
                                Calendar calendar = Calendar.getInstance();
                                // The date is taken six hours (21600 s) before the start time, so
                                // a recording that starts before 06:00 local time is filed under
                                // the previous day; the month stays zero-based as Calendar returns
                                // it.
                                calendar.setTimeInMillis((readTime2 - 3600 * 6) * 1000L);
                                short year = (short) calendar.get(Calendar.YEAR);
                                byte month = (byte) calendar.get(Calendar.MONTH);
                                byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                                LogUtil.log(TAG + " dowload i:" + j + ",stime:" + readTime2 +
                                        ",date:" + StringUtil.DATE_FORMAT.format(new Date(readTime2 * 1000L)) +
                                        ",y:" + year + ",m:" + month + ",d:" + day);
                                // save summary
                                Summary summary = new Summary();
                                summary.setUid(userId);
                                summary.setSN(sn);
                                summary.setStartTime(readTime2);
                                summary.setRecordCount(fileLen);
                                summary.setYear(year);
                                summary.setMonth(month);
                                summary.setDay(day);
                                summaryList.add(summary);
                                // save detail
                                short[] heartRates = new short[fileLen];
                                short[] breathRates = new short[fileLen];
                                byte[] status = new byte[fileLen];
                                byte[] statusValue = new byte[fileLen];
                                // Each sample is four bytes in order: heart rate and breath rate
                                // read as unsigned 0 to 255, then status and status value kept as
                                // signed bytes.
                                for (int k = 0; k < fileLen; k++) {
                                    heartRates[k] = (short) (bf.get() & 0xFF);
                                    breathRates[k] = (short) (bf.get() & 0xFF);
                                    status[k] = bf.get();
                                    statusValue[k] = bf.get();
                                }
                                Detail detail = new Detail();
                                detail.setUid(userId);
                                detail.setSN(sn);
                                detail.setStartTime(readTime2);
                                detail.setHeartRate(heartRates);
                                detail.setBreathRate(breathRates);
                                detail.setStatus(status);
                                detail.setStatusValue(statusValue);
                                detailList.add(detail);
                                // save analysis
                                Analysis analysis = SleepUtil.sleepAnalysis(detail);
                                analysis.setUid(detail.getUid());
                                analysis.setSN(detail.getSN());
                                analysis.setStartTime(detail.getStartTime());
                                analysisList.add(analysis);
                            } else {
                                dataCount--;
                            }
                        }
                        // The three lists are written once per window, after every entry in it is
                        // decoded.
                        SummaryDao summaryDao = SummaryDao.getInstance(mActivity);
                        DetailDao detailDao = DetailDao.getInstance(mActivity);
                        AnalysisDao analysisDao = AnalysisDao.getInstance(mActivity);
                        summaryDao.addSummary(summaryList);
                        detailDao.addDetail(detailList);
                        analysisDao.addAnalysis(analysisList);
                        // the last record's start, or the last entry's time when none had data
                        AppConfig.saveServerReportStartTime(GlobalInfo.getUser().getAccount(), this.sn, readTime2 > 0 ? readTime2 : readTime1);
                    } else {
                        // no data, update start time
                        int stime = (int) (termOffset / 1000L) - 1;
                        // The saved value is one second before the window end, so the next run's
                        // +1 resumes exactly at termOffset; a window ending at 86400000 ms saves
                        // 86399.
                        AppConfig.saveServerReportStartTime(GlobalInfo.getUser().getAccount(), this.sn, stime);
                    }
                    // Moves on by a full day; the window clipped at now is always the last pass.
                    startTime += offsetTime;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, from HTTP, JSON, decoding or a DAO, ends the task at once
                    // with STATUS_FAIL.
                    return STATUS_FAIL;
                }
            }
            // Every window must have been answered; only then does dataCount choose between
            // SUCCESS and NO_DATA.
            if (loopCount == days) {
                return dataCount > 0 ? STATUS_SUCCESS : STATUS_NO_DATA;
            } else {
                return STATUS_FAIL;
            }
        }
        return STATUS_FAIL;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // The dialog is closed whatever the result, before the callback runs.
        mProgressDialog.dismiss();
        if (syDataCallback != null)
            syDataCallback.onResult(integer);
    }

    public interface SyncDataCallback {
        void onResult(int ret);
    }
}
