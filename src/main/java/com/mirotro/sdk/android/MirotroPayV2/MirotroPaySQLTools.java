/*
 * Stores pay orders in a local SQLite table, order_list, through one shared helper instance.
 * getInstance builds that instance. getWriteDBLink or getReadDBLink then opens a handle and caches
 * it in mWriteDB or mReadDB. insert and queryParam use those cached fields directly, so the
 * matching link method must be called before them. closeLink closes both handles and clears the
 * fields, so the next link call reopens them.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MirotroPaySQLTools extends SQLiteOpenHelper {

    private static final String DB_NAME = "MirotroPay.db"; //数据库名称
    private static final int DB_VERSION = 1;
    private final static String TAG = "[mirotro]";
    private SQLiteDatabase mReadDB = null;
    private SQLiteDatabase mWriteDB = null;
    private static final String TABLE_NAME = "order_list";

    private static MirotroPaySQLTools mSQLTools = null;

    //取得数据库操作实例
    public static MirotroPaySQLTools getInstance(Context context){
        // The instance is created only on the first call; the context passed to any later call is
        // ignored.
        if(mSQLTools == null){
            mSQLTools = new MirotroPaySQLTools(context);
        }
        return mSQLTools;
    }

    private MirotroPaySQLTools(Context context) {
        //调用父类SQLiteOpenHelper的构造函数
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void closeLink(){
        if(mReadDB != null && mReadDB.isOpen()){
            mReadDB.close();
            mReadDB = null;
        }
        if(mWriteDB != null && mWriteDB.isOpen()){
            mWriteDB.close();
            mWriteDB = null;
        }
    }

    public SQLiteDatabase getReadDBLink(){
        // Reuses the cached handle while it is open, and asks the helper for a new one after
        // closeLink or any other close.
        if(mReadDB == null || !mReadDB.isOpen()){
            mReadDB = mSQLTools.getReadableDatabase();
        }
        return mReadDB;
    }

    public SQLiteDatabase getWriteDBLink(){
        if(mWriteDB == null || !mWriteDB.isOpen()){
            mWriteDB = mSQLTools.getWritableDatabase();
        }
        return mWriteDB;
    }

    //插入一个数据
    public long insert(MirotroPaySQLParam mirotroPaySQLParam){
        ContentValues newValues = new ContentValues();
        newValues.put("mirotro_product_id", mirotroPaySQLParam.mirotroProductId);
        newValues.put("ext", mirotroPaySQLParam.ext);
        newValues.put("create_time", mirotroPaySQLParam.getTime());
        newValues.put("mirotro_order_id", mirotroPaySQLParam.mirotroOrderId);
        // SQLiteDatabase.insert returns the new _id, or -1 when the row is rejected, for example
        // when mirotroProductId or ext is null and breaks a NOT NULL column.
        return mWriteDB.insert(TABLE_NAME,null,newValues);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: ");

        // IF NOT EXISTS keeps this harmless if the table is already there. mirotro_order_id is the
        // only nullable column.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id                INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "mirotro_product_id  VARCHAR NOT NULL,"
                + "ext                VARCHAR NOT NULL,"
                + "mirotro_order_id    VARCHAR,"
                + "create_time        INTEGER NOT NULL" + ");";
        db.execSQL(sql);
    }

    /**
     * Empty, so raising DB_VERSION would open the database without changing the existing table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public List<MirotroPaySQLParam> queryParam(String orderId) {
        List<MirotroPaySQLParam> mirotroPaySQLParamList = new ArrayList<>();
        // The column = ? test never matches rows stored with a null mirotro_order_id, and no sort
        // order is requested, so the list follows whatever order SQLite returns.
        Cursor cursor = mReadDB.query(TABLE_NAME, null, "mirotro_order_id=?", new String[]{orderId}, null, null, null);
        while (cursor.moveToNext()) {
            MirotroPaySQLParam param = new MirotroPaySQLParam();
            // Indices 0 to 4 follow the CREATE TABLE order: _id, mirotro_product_id, ext,
            // mirotro_order_id, create_time.
            param._id = cursor.getInt(0);
            param.mirotroProductId = cursor.getString(1);
            param.ext = cursor.getString(2);
            param.mirotroOrderId = cursor.getString(3);
            param.setTime(cursor.getInt(4));
            mirotroPaySQLParamList.add(param);
        }
        cursor.close();
        return mirotroPaySQLParamList;
    }
}
