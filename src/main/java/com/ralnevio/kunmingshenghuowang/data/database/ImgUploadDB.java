/*
 * Stores each task's pictures in an SQLite table and reads back the ones still to send. Rows are
 * found by the task's id and type, a picture's status is written back by its row id through
 * update, and deleteByTaskId drops every row of a task at once. All callers go through one shared
 * instance, since the constructor is private.
 */
package com.ralnevio.kunmingshenghuowang.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnevio.kunmingshenghuowang.data.entity.UploadImgEntity;

import java.util.ArrayList;
import java.util.List;

/** The saved pictures, each under its task's id and type (recorde_id, recorde_type). */
public class ImgUploadDB extends SQLiteOpenHelper {

    private static ImgUploadDB instance;

    private ImgUploadDB(Context context) {
        super(context, "img_upload.db", null, 1);
    }

    /**
     * Built once on the application context, so the helper does not keep the Context it was first
     * given; synchronized keeps two threads from making two helpers.
     */
    public static synchronized ImgUploadDB getInstance(Context context) {
        if (instance == null) {
            instance = new ImgUploadDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the file is first opened; _id grows with each insert, so ordering by it gives
        // save order, and status starts at 0 for a picture never tried.
        db.execSQL("CREATE TABLE img_upload (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " recorde_id TEXT, recorde_type TEXT, local_pic TEXT, server_pic TEXT,"
                + " server_thumb TEXT, status INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The task's pictures not yet uploaded, in the order they were saved. */
    public List<UploadImgEntity> queryAllWithLoadFailureByTaskId(String taskId, String type) {
        // status<>2 keeps 0 (never tried), 1 and 3 and leaves out uploaded pictures; e.g. rows
        // saved as d, e, f where only f was uploaded give d then e.
        Cursor cursor = getReadableDatabase().query("img_upload", null,
                "recorde_id=? AND recorde_type=? AND status<>2", new String[] { taskId, type },
                null, null, "_id");
        List<UploadImgEntity> list = new ArrayList<UploadImgEntity>();
        while (cursor.moveToNext()) {
            UploadImgEntity img = new UploadImgEntity();
            img.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            img.setRecordeId(cursor.getString(cursor.getColumnIndexOrThrow("recorde_id")));
            img.setRecordeType(cursor.getString(cursor.getColumnIndexOrThrow("recorde_type")));
            img.setLocalPic(cursor.getString(cursor.getColumnIndexOrThrow("local_pic")));
            img.setServerPicUrl(cursor.getString(cursor.getColumnIndexOrThrow("server_pic")));
            img.setServerThumbPicUrl(cursor.getString(cursor.getColumnIndexOrThrow("server_thumb")));
            img.setUploadStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
            list.add(img);
        }
        cursor.close();
        return list;
    }

    /**
     * Writes only the status column, matched by the row's _id; the other fields of img are not
     * saved.
     */
    public void update(UploadImgEntity img) {
        ContentValues values = new ContentValues();
        values.put("status", img.getUploadStatus());
        getWritableDatabase().update("img_upload", values, "_id=?",
                new String[] { String.valueOf(img.getId()) });
    }

    public void deleteByTaskId(String taskId, String type) {
        getWritableDatabase().delete("img_upload", "recorde_id=? AND recorde_type=?",
                new String[] { taskId, type });
    }
}
