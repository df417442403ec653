package com.ralnevio.kunmingshenghuowang.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevio.kunmingshenghuowang.data.database.ImgUploadDB;
import com.ralnevio.kunmingshenghuowang.data.database.TaskInfoDB;
import com.ralnevio.kunmingshenghuowang.data.entity.TaskInfoEntity;
import com.ralnevio.kunmingshenghuowang.data.entity.UploadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part and the saving screen's part. It saves a task and its pictures
 * (-Dtask, -Duser, -Dtype, -Dsub, -Dpics=a.png,b.jpg), starts UploadImgService as Android does
 * (-Doffline with the network off),
 * runs the main looper until a task broadcast comes and prints each broadcast and the toast.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    static final String TASK = "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK";
    static final List<UploadItem> tasks = new ArrayList<UploadItem>();
    static final List<UploadItem> imgs = new ArrayList<UploadItem>();

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UploadItem item = (UploadItem) intent.getSerializableExtra(intent.getAction() + "_DATA");
            (TASK.equals(intent.getAction()) ? tasks : imgs).add(item);
            System.out.println(intent.getAction() + " task=" + item.getTaskId()
                    + " picture=" + item.getTasksubId() + " status=" + item.getStatus()
                    + " left=" + item.getLeftcount() + " progress=" + item.getProcess()
                    + (item.getBean() == null ? "" : " points=" + item.getBean().add_jifen
                            + " experience=" + item.getBean().add_empiric));
        }
    };

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("offline")) {
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        TaskInfoEntity task = saveTask(System.getProperty("task", "1"),
                System.getProperty("user", "1"), System.getProperty("type", "1"),
                System.getProperty("sub"));
        for (String pic : System.getProperty("pics", "").split(",")) {
            if (!pic.isEmpty()) {
                savePic(task, new File(pic));
            }
        }
        ServiceController<UploadImgService> service = start(task);
        awaitTask();
        service.destroy();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Saves a task row as the app's screen does; gives the copy that the intent carries. */
    static TaskInfoEntity saveTask(String id, String user, String type, String sub) {
        ContentValues values = new ContentValues();
        values.put("task_id", id);
        values.put("user_id", user);
        values.put("type", type);
        values.put("sub_id", sub);
        values.put("info", "帖子 " + id);
        TaskInfoDB.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("task_info", null, values);
        return TaskInfoDB.getInstance(RuntimeEnvironment.getApplication())
                .queryObjByTaskId(id, user, type);
    }

    /** Saves a picture row for the task, the server names taken from the file's name. */
    static int savePic(TaskInfoEntity task, File pic) {
        ContentValues values = new ContentValues();
        values.put("recorde_id", task.getTaskId());
        values.put("recorde_type", task.getTasktype());
        values.put("local_pic", pic.getPath());
        values.put("server_pic", pic.getName());
        values.put("server_thumb", "thumb_" + pic.getName());
        return (int) ImgUploadDB.getInstance(RuntimeEnvironment.getApplication())
                .getWritableDatabase().insert("img_upload", null, values);
    }

    /** Starts the service with the task as Android does, listening to its broadcasts. */
    static ServiceController<UploadImgService> start(TaskInfoEntity task) {
        tasks.clear();
        imgs.clear();
        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(RuntimeEnvironment.getApplication());
        manager.unregisterReceiver(receiver);
        manager.registerReceiver(receiver, new IntentFilter(TASK));
        manager.registerReceiver(receiver, new IntentFilter(
                "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_IMG"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadImgService.class)
                .putExtra("com.ralnevio.kunmingshenghuowang.INTNET_PARAM_DATA_TASKID", task);
        return Robolectric.buildService(UploadImgService.class, intent).create()
                .startCommand(0, 1);
    }

    /** Runs the main looper until a task broadcast has come, for at most 10 seconds. */
    static void awaitTask() throws InterruptedException {
        for (int i = 0; i < 1000 && tasks.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
