/*
 * Keeps per-night summary rows in tbSummary through one shared DAO. Rows are written singly or as
 * one batched transaction. Reads either list the months that have data for a device serial and
 * year, or build one summary per day of a month, joined with its analysis score. Each public
 * method opens its own handle from the shared DBHelper and closes it before returning.
 */
package com.zendavia.smartpillow.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zendavia.smartpillow.bean.Summary;
import com.zendavia.smartpillow.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SummaryDao {
    private static final String TAG = SummaryDao.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept afterwards, so the DBHelper stays bound to
     * the first context passed in.
     */
    private static SummaryDao instance;
    private DBHelper dbHelper;
    private static final String SQL_INSERT = "insert into tbSummary(uid,sn,starttime,recordcount,year,month,day) values (?,?,?,?,?,?,?)";

    private SummaryDao(Context context) {
        this.dbHelper = new DBHelper(context);
    }


    /**
     * Synchronized so that two threads cannot each build a DAO on first use. The context argument
     * is ignored once the instance exists.
     */
    public static synchronized SummaryDao getInstance(Context context){
        if(instance==null){
            instance=new SummaryDao(context);
        }
        return instance;
    }


    public void addSummary(long uid,String sn,int starttime,int recordCount,int year,int month,int day){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL(SQL_INSERT, new Object[] {uid,sn,starttime,recordCount,year,month,day});
        db.close();
    }

    /**
     * A null or empty list returns without opening the database. All rows share one transaction,
     * so if any insert throws, endTransaction rolls back every row of the batch.
     */
    public void addSummary(List<Summary> list){
        int len=list==null?0:list.size();// 获取集合长度
        if(len>0){// 判断集合是否为空
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The statement is compiled once and re-bound for each row instead of parsing
            // SQL_INSERT again.
            SQLiteStatement stat = db.compileStatement(SQL_INSERT);
            db.beginTransaction();
            try {
                for (int i = 0; i < len; i++) {
                    Summary summ = list.get(i);// 获取第i条汇总记录
                    // Every value, numbers included, is bound as text. Parameter indexes are
                    // 1-based and follow the column order of SQL_INSERT.
                    stat.bindString(1, String.valueOf(summ.getUid()));
                    stat.bindString(2, summ.getSN());
                    stat.bindString(3, String.valueOf(summ.getStartTime()));
                    stat.bindString(4, String.valueOf(summ.getRecordCount()));
                    stat.bindString(5, String.valueOf(summ.getYear()));
                    stat.bindString(6, String.valueOf(summ.getMonth()));
                    stat.bindString(7, String.valueOf(summ.getDay()));
                    stat.executeInsert();
                }
                db.setTransactionSuccessful();
            } finally {
                // A failed insert still ends the transaction and frees the statement and database.
                db.endTransaction();
                stat.close();
                db.close();
            }
        }
    }

    public List<Summary> getMonthData(String sn, int year, int month){
        LogUtil.log(TAG+" getMonthData addr:"+sn+",y:"+year+",m:"+month);
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        // The inner join keeps only summaries that have a tbAnalysis row with the same sn and
        // starttime, and that row supplies the score. Within one starttime, the row with the most
        // records comes first.
        String sql="select a._id,a.uid,a.sn,a.starttime,a.recordcount,a.year,a.month,a.day,b.score from tbSummary a,tbAnalysis b where a.starttime = b.starttime and a.sn = b.sn and a.sn = ? and a.year = ? and a.month = ? order by a.starttime asc, a.recordcount desc";
        Cursor cur = db.rawQuery(sql, new String[]{sn, String.valueOf(year), String.valueOf(month)});
        List<Summary> list=new ArrayList<Summary>();
        // 每天只保留记录数最多的一条
        HashMap<String, Summary> cache = new HashMap<String, Summary>();
        while (cur.moveToNext()) {
            Summary item=fillBean(cur);
            String date=item.getYear()+"-"+item.getMonth()+"-"+item.getDay();
            if(!cache.containsKey(date)){
                cache.put(date, item);
                list.add(item);
            }else{
                Summary temp=cache.get(date);
                // A later row for a day already seen replaces the kept one only if its record
                // count is strictly larger, so ties keep the earlier row. The replacement is
                // appended, so it moves to the end of the list.
                if(item.getRecordCount()>temp.getRecordCount()){
                    cache.put(date, item);
                    list.remove(temp);
                    list.add(item);
                }
            }
        }
        cur.close();
        db.close();
        return list;
    }

    public List<Integer> getMonthData(String sn, int year){
        LogUtil.log(TAG+" getMonthData addr:"+sn+",y:"+year);
        SQLiteDatabase db=dbHelper.getReadableDatabase();
        // With no order by, months come back in whatever order SQLite yields, each at most once.
        // An empty list means there are no summaries for that sn and year.
        String sql="select distinct month from tbSummary where sn = ? and year = ?";
        Cursor cur=db.rawQuery(sql, new String[]{sn, String.valueOf(year)});
        List<Integer> list=new ArrayList<Integer>();
        while(cur.moveToNext()){
            list.add(cur.getInt(0));
        }
        cur.close();
        db.close();
        LogUtil.log(TAG+" getMonthData list:"+list);
        return list;
    }

    /**
     * Reads columns by position 0 to 8, so it depends on the select order in
     * getMonthData(String,int,int). Month, day and score are narrowed to byte.
     */
    private Summary fillBean(Cursor cur){
        Summary summ=new Summary();
        summ.setId(cur.getInt(0));
        summ.setUid(cur.getLong(1));
        summ.setSN(cur.getString(2));
        summ.setStartTime(cur.getInt(3));
        summ.setRecordCount(cur.getInt(4));
        summ.setYear(cur.getShort(5));//如果超过32767就会变成负数
        summ.setMonth((byte)cur.getInt(6));
        summ.setDay((byte)cur.getInt(7));
        summ.setScore((byte)cur.getInt(8));
        return summ;
    }
}
