/*
 * Creates the app's SQLite file with three tables of nightly sleep data, each row tagged with user
 * id, device SN and the night's start time in seconds. tbSummary holds one row per night with its
 * record count and calendar date. tbDetail keeps the raw per-minute blobs, and tbAnalysis keeps
 * the computed results. A version change rebuilds all three tables.
 */
package com.zendavia.smartpillow.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 汇总, 明细和分析三张表. 明细和分析按 sn+starttime 唯一, 重复同步时替换旧行.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "smartpillow.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which discards every stored night.
     */
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tbSummary has no key besides _id, so unlike the other two tables it does not replace a
        // row with the same sn and starttime.
        db.execSQL("create table if not exists tbSummary(_id integer primary key autoincrement,uid integer,sn text,"
                + "starttime integer,recordcount integer,year integer,month integer,day integer)");
        // 心率和呼吸率每分钟2字节, 状态和状态值每分钟1字节
        db.execSQL("create table if not exists tbDetail(_id integer primary key autoincrement,uid integer,sn text,"
                + "starttime integer,heartrate blob,breathrate blob,status blob,statusvalue blob,datastate integer,"
                + "unique(sn,starttime) on conflict replace)");
        // Integer counters and times plus one sleepstate blob; AnalysisDao selects them by name,
        // so the order of columns here does not affect its cursor indexes.
        db.execSQL("create table if not exists tbAnalysis(_id integer primary key autoincrement,uid integer,sn text,"
                + "starttime integer,endtime integer,duration integer,avghr integer,avgbr integer,snorecount integer,"
                + "leavepillowcount integer,heartpausecount integer,breathpausecount integer,breathpausetime integer,"
                + "turnovercount integer,score integer,asleeptime integer,awaketime integer,lighttime integer,"
                + "deeptime integer,breathslowtime integer,breathfasttime integer,heartslowtime integer,"
                + "heartfasttime integer,sleepstate blob,bestquota integer,worstquota integer,"
                + "unique(sn,starttime) on conflict replace)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the tables before calling onCreate, because the "if not exists" clauses there
        // would otherwise keep the old schema.
        db.execSQL("drop table if exists tbSummary");
        db.execSQL("drop table if exists tbDetail");
        db.execSQL("drop table if exists tbAnalysis");
        onCreate(db);
    }
}
