/*
 * Reads and writes per-night sleep analyses in tbAnalysis through one shared DBHelper. Writes
 * reuse a single compiled insert inside a transaction. Reads go through one query helper that maps
 * each cursor row with fillBean, which takes its column indexes from the order of COLUMNS. Lookups
 * are keyed by device SN and the night's start time in seconds, the pair that tbAnalysis declares
 * unique.
 */
package com.zendavia.smartpillow.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zendavia.smartpillow.bean.Analysis;
import com.zendavia.smartpillow.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton access to tbAnalysis. Each method opens the database and closes it again before
 * returning.
 */
public class AnalysisDao {
    private static final String TAG = AnalysisDao.class.getSimpleName();
    /**
     * Created on the first getInstance call; that call's context builds the DBHelper, and contexts
     * passed later are ignored.
     */
    private static AnalysisDao instance;
    private DBHelper dbHelper;
    /**
     * Position in this list is the cursor index fillBean reads. Adding a column therefore means
     * changing COLUMNS, the insert placeholders, the bind indexes and fillBean together.
     */
    private static final String COLUMNS = "_id,uid,sn,starttime,endtime,duration,avghr,avgbr,snorecount,leavepillowcount,"
            + "heartpausecount,breathpausecount,breathpausetime,turnovercount,score,asleeptime,awaketime,lighttime,"
            + "deeptime,breathslowtime,breathfasttime,heartslowtime,heartfasttime,sleepstate,bestquota,worstquota";
    /**
     * substring(4) drops the leading "_id," so SQLite assigns _id itself. The remaining 25 names
     * match the 25 placeholders, and bind index i is COLUMNS entry i; for example, 23 is
     * sleepstate.
     */
    private static final String SQL_INSERT = "insert into tbAnalysis(" + COLUMNS.substring(4)
            + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private AnalysisDao(Context context) {
        this.dbHelper = new DBHelper(context);
    }

    /**
     * synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized AnalysisDao getInstance(Context context){
        if(instance==null){
            instance=new AnalysisDao(context);
        }
        return instance;
    }

    /**
     * 一个事务内写入全部分析结果, 同一 sn 和开始时间的旧行被替换.
     */
    public void addAnalysis(List<Analysis> list){
        // A null or empty list returns without opening the database.
        int len=list==null?0:list.size();
        if(len>0){
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Compiled once and rebound for each row. All 25 parameters are bound on every pass,
            // so no stale value from the previous row remains.
            SQLiteStatement stat = db.compileStatement(SQL_INSERT);
            // The transaction makes the batch all-or-nothing. If any insert throws, endTransaction
            // runs without setTransactionSuccessful, and rows already inserted in this call are
            // rolled back.
            db.beginTransaction();
            try {
                for (int i = 0; i < len; i++) {
                    Analysis an = list.get(i);
                    stat.bindLong(1, an.getUid());
                    stat.bindString(2, an.getSN());
                    stat.bindLong(3, an.getStartTime());
                    stat.bindLong(4, an.getEndTime());
                    stat.bindLong(5, an.getDuration());
                    stat.bindLong(6, an.getAvgHr());
                    stat.bindLong(7, an.getAvgBr());
                    stat.bindLong(8, an.getSnoreCount());
                    stat.bindLong(9, an.getLeavePillowCount());
                    stat.bindLong(10, an.getHeartPauseCount());
                    stat.bindLong(11, an.getBreathPauseCount());
                    stat.bindLong(12, an.getBreathPauseTime());
                    stat.bindLong(13, an.getTurnOverCount());
                    stat.bindLong(14, an.getScore());
                    stat.bindLong(15, an.getAsleepTime());
                    stat.bindLong(16, an.getAwakeTime());
                    stat.bindLong(17, an.getLightTime());
                    stat.bindLong(18, an.getDeepTime());
                    stat.bindLong(19, an.getBreathSlowTime());
                    stat.bindLong(20, an.getBreathFastTime());
                    stat.bindLong(21, an.getHeartSlowTime());
                    stat.bindLong(22, an.getHeartFastTime());
                    // A missing sleep-state array is stored as an empty blob, not SQL NULL.
                    stat.bindBlob(23, an.getSleepState() == null ? new byte[0] : an.getSleepState());
                    stat.bindLong(24, an.getBestQuota());
                    stat.bindLong(25, an.getWorstQuota());
                    // Under the unique(sn,starttime) replace rule, inserting a night that is
                    // already stored deletes the old row and inserts the new one with a fresh _id.
                    stat.executeInsert();
                }
                db.setTransactionSuccessful();
            } finally {
                // 插入失败也结束事务, 释放语句和数据库
                db.endTransaction();
                stat.close();
                db.close();
            }
        }
    }

    /**
     * 最近一晚(开始时间最大)的分析, 没有则返回 null.
     */
    public Analysis getLastAnalysis(String sn){
        LogUtil.log(TAG+" getLastAnalysis sn:"+sn);
        // Sorting descending with limit 1 yields the night with the greatest starttime. Two rows
        // cannot tie, because sn and starttime are unique together.
        List<Analysis> list = query("select " + COLUMNS + " from tbAnalysis where sn = ? order by starttime desc limit 1", new String[]{sn});
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 指定开始时间那一晚的分析, 没有则返回 null.
     */
    public Analysis getAnalysis(String sn, int starttime){
        LogUtil.log(TAG+" getAnalysis sn:"+sn+",starttime:"+starttime);
        // starttime is passed as text; the column's integer affinity converts it before the
        // comparison.
        List<Analysis> list = query("select " + COLUMNS + " from tbAnalysis where sn = ? and starttime = ?", new String[]{sn, String.valueOf(starttime)});
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 给定开始时间的各晚分析, 按开始时间升序.
     */
    public List<Analysis> getMonthData(String sn, int[] starttimes){
        LogUtil.log(TAG+" getMonthData sn:"+sn+",count:"+starttimes.length);
        // Builds one placeholder per start time so the values stay bound parameters. For example,
        // {100, 200} gives "in (?,?)" with args [sn, "100", "200"].
        StringBuilder in = new StringBuilder();
        String[] args = new String[starttimes.length + 1];
        args[0] = sn;
        for (int i = 0; i < starttimes.length; i++) {
            in.append(i == 0 ? "?" : ",?");
            args[i + 1] = String.valueOf(starttimes[i]);
        }
        // Start times with no stored row are simply absent, so the result can be shorter than
        // starttimes.
        return query("select " + COLUMNS + " from tbAnalysis where sn = ? and starttime in (" + in + ") order by starttime asc", args);
    }

    /**
     * Shared by all reads. It collects every row through fillBean, so no match gives an empty
     * list, never null.
     */
    private List<Analysis> query(String sql, String[] args){
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery(sql, args);
        List<Analysis> list=new ArrayList<Analysis>();
        while (cur.moveToNext()) {
            list.add(fillBean(cur));
        }
        cur.close();
        db.close();
        return list;
    }

    /**
     * Column indexes follow COLUMNS.
     */
    private Analysis fillBean(Cursor cur){
        Analysis an=new Analysis();
        an.setId(cur.getInt(0));
        an.setUid(cur.getLong(1));
        an.setSN(cur.getString(2));
        an.setStartTime(cur.getInt(3));
        an.setEndTime(cur.getInt(4));
        an.setDuration(cur.getInt(5));
        an.setAvgHr(cur.getInt(6));
        an.setAvgBr(cur.getInt(7));
        an.setSnoreCount(cur.getInt(8));
        an.setLeavePillowCount(cur.getInt(9));
        an.setHeartPauseCount(cur.getInt(10));
        an.setBreathPauseCount(cur.getInt(11));
        an.setBreathPauseTime(cur.getInt(12));
        an.setTurnOverCount(cur.getInt(13));
        // score, bestquota and worstquota are narrowed to byte, so stored values must lie within
        // -128..127 to read back unchanged.
        an.setScore((byte)cur.getInt(14));
        an.setAsleepTime(cur.getInt(15));
        an.setAwakeTime(cur.getInt(16));
        an.setLightTime(cur.getInt(17));
        an.setDeepTime(cur.getInt(18));
        an.setBreathSlowTime(cur.getInt(19));
        an.setBreathFastTime(cur.getInt(20));
        an.setHeartSlowTime(cur.getInt(21));
        an.setHeartFastTime(cur.getInt(22));
        an.setSleepState(cur.getBlob(23));
        an.setBestQuota((byte)cur.getInt(24));
        an.setWorstQuota((byte)cur.getInt(25));
        return an;
    }
}
