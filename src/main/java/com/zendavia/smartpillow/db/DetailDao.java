/*
 * Stores and loads one night's per-minute readings in tbDetail. addDetail flattens the heart-rate
 * and breath-rate arrays into big-endian byte blobs with toBytes, and getDetail turns them back
 * with toShorts. The two helpers must therefore stay exact inverses. Rows are located by device SN
 * and the night's start time in seconds.
 */
package com.zendavia.smartpillow.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zendavia.smartpillow.bean.Detail;
import com.zendavia.smartpillow.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Singleton access to tbDetail. Heart and breath rates are stored as 2 bytes a minute, status and
 * status value as 1 byte a minute.
 */
public class DetailDao {
    private static final String TAG = DetailDao.class.getSimpleName();
    /**
     * Created on the first getInstance call; the context from that call builds the DBHelper.
     */
    private static DetailDao instance;
    private DBHelper dbHelper;
    private static final String SQL_INSERT = "insert into tbDetail(uid,sn,starttime,heartrate,breathrate,status,statusvalue,datastate) values (?,?,?,?,?,?,?,?)";

    private DetailDao(Context context) {
        this.dbHelper = new DBHelper(context);
    }

    public static synchronized DetailDao getInstance(Context context){
        if(instance==null){
            instance=new DetailDao(context);
        }
        return instance;
    }

    /**
     * 一个事务内写入全部明细, 同一 sn 和开始时间的旧行被替换.
     */
    public void addDetail(List<Detail> list){
        // A null or empty list returns without touching the database.
        int len=list==null?0:list.size();
        if(len>0){
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            SQLiteStatement stat = db.compileStatement(SQL_INSERT);
            // All rows commit together. An exception before setTransactionSuccessful makes
            // endTransaction roll back the whole batch.
            db.beginTransaction();
            try {
                for (int i = 0; i < len; i++) {
                    Detail detail = list.get(i);
                    stat.bindLong(1, detail.getUid());
                    stat.bindString(2, detail.getSN());
                    stat.bindLong(3, detail.getStartTime());
                    stat.bindBlob(4, toBytes(detail.getHeartRate()));
                    stat.bindBlob(5, toBytes(detail.getBreathRate()));
                    // status and statusvalue are already one byte per minute and are stored
                    // unchanged.
                    stat.bindBlob(6, detail.getStatus());
                    stat.bindBlob(7, detail.getStatusValue());
                    stat.bindLong(8, detail.getDataState());
                    // A row with the same sn and starttime replaces the earlier one under the
                    // table's conflict rule, so syncing a night again overwrites it.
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
     * 没有该晚的明细时返回 null.
     */
    public Detail getDetail(String sn, int starttime){
        LogUtil.log(TAG+" getDetail sn:"+sn+",starttime:"+starttime);
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        String sql="select uid,sn,starttime,heartrate,breathrate,status,statusvalue,datastate from tbDetail where sn = ? and starttime = ?";
        Cursor cur = db.rawQuery(sql, new String[]{sn, String.valueOf(starttime)});
        Detail detail=null;
        // At most one row can match, because sn and starttime are unique together.
        if (cur.moveToNext()) {
            detail=new Detail();
            detail.setUid(cur.getLong(0));
            detail.setSN(cur.getString(1));
            detail.setStartTime(cur.getInt(2));
            detail.setHeartRate(toShorts(cur.getBlob(3)));
            detail.setBreathRate(toShorts(cur.getBlob(4)));
            detail.setStatus(cur.getBlob(5));
            detail.setStatusValue(cur.getBlob(6));
            detail.setDataState((byte)cur.getInt(7));
        }
        cur.close();
        db.close();
        return detail;
    }

    private static byte[] toBytes(short[] values){
        // Two bytes per value in ByteBuffer's default big-endian order. For example, 72 becomes
        // 0x00 0x48 and 300 becomes 0x01 0x2C.
        ByteBuffer bf = ByteBuffer.allocate(values.length * 2);
        for (short v : values) {
            bf.putShort(v);
        }
        return bf.array();
    }

    private static short[] toShorts(byte[] data){
        ByteBuffer bf = ByteBuffer.wrap(data);
        // The length is data.length / 2, so an odd trailing byte is dropped and an empty blob
        // gives an empty array.
        short[] values = new short[data.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = bf.getShort();
        }
        return values;
    }
}
