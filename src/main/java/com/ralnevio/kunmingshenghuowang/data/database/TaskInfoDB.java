/*
 * Keeps each saved post or reply in an SQLite table keyed by task id, user id and type, with no
 * primary key. Callers read a task with queryObjByTaskId, write its sub id, info and status back
 * with update, and delete it; updateUploadStatusToFailure turns every row left in status 1 into 3.
 * All callers share one instance, since the constructor is private.
 */
package com.ralnevio.kunmingshenghuowang.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnevio.kunmingshenghuowang.data.entity.TaskInfoEntity;

/** The saved tasks, one row each, keyed by task id, user id and type. */
public class TaskInfoDB extends SQLiteOpenHelper {

    /**
     * The three placeholders are filled by key() in this same order.
     */
    private static final String KEY = "task_id=? AND user_id=? AND type=?";
    private static TaskInfoDB instance;

    private TaskInfoDB(Context context) {
        super(context, "task_info.db", null, 1);
    }

    /**
     * Made once on the application context; synchronized so concurrent callers share one helper.
     */
    public static synchronized TaskInfoDB getInstance(Context context) {
        if (instance == null) {
            instance = new TaskInfoDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE task_info (task_id TEXT, user_id TEXT, type TEXT, sub_id TEXT,"
                + " info TEXT, status INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the first matching row, or null when none matches.
     */
    public TaskInfoEntity queryObjByTaskId(String taskId, String userId, String type) {
        Cursor cursor = getReadableDatabase().query("task_info", null, KEY,
                new String[] { taskId, userId, type }, null, null, null);
        TaskInfoEntity task = null;
        if (cursor.moveToFirst()) {
            task = new TaskInfoEntity();
            task.setTaskId(cursor.getString(cursor.getColumnIndexOrThrow("task_id")));
            task.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
            task.setTasktype(cursor.getString(cursor.getColumnIndexOrThrow("type")));
            task.setTaskSubId(cursor.getString(cursor.getColumnIndexOrThrow("sub_id")));
            task.setTaskInfo(cursor.getString(cursor.getColumnIndexOrThrow("info")));
            task.setTaskStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        }
        cursor.close();
        return task;
    }

    /**
     * The key columns are not written, so changing taskId, userId or tasktype on the entity makes
     * the update miss its row.
     */
    public void update(TaskInfoEntity task) {
        ContentValues values = new ContentValues();
        values.put("sub_id", task.getTaskSubId());
        values.put("info", task.getTaskInfo());
        values.put("status", task.getTaskStatus());
        getWritableDatabase().update("task_info", values, KEY, key(task));
    }

    public void delete(TaskInfoEntity task) {
        getWritableDatabase().delete("task_info", KEY, key(task));
    }

    /** Tasks still processing (1) are marked failed (3). */
    public void updateUploadStatusToFailure() {
        // E.g. rows in status 1 and 0 end as 3 and 0.
        ContentValues values = new ContentValues();
        values.put("status", 3);
        getWritableDatabase().update("task_info", values, "status=?", new String[] { "1" });
    }

    private static String[] key(TaskInfoEntity task) {
        return new String[] { task.getTaskId(), task.getUserId(), task.getTasktype() };
    }
}
