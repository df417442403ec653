/*
 * Uploads the pending images of a post task and then publishes the task to the server, reporting
 * each step through local broadcasts and the task and image database tables. A started intent
 * carries a TaskInfoEntity; processTask reloads it from TaskInfoDB, loads its not-yet-uploaded
 * images into a Stack stored in uploadStacks, and hands the first one to startUpload. Each
 * finished image pops the next one from the same stack, and an empty stack leads to publishTask,
 * whose PublishHandler deletes or marks the task from the server reply. The taskId_type key into
 * uploadStacks is the state these steps share, and several of them remove the entry to end a run.
 */
package com.ralnevio.kunmingshenghuowang.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralnevio.kunmingshenghuowang.R;
import com.ralnevio.kunmingshenghuowang.config.Constant.TypeLable;
import com.ralnevio.kunmingshenghuowang.core.http.HttpConfig.RequestMode;
import com.ralnevio.kunmingshenghuowang.core.ui.ViewInject;
import com.ralnevio.kunmingshenghuowang.core.utils.NetUtil;
import com.ralnevio.kunmingshenghuowang.core.utils.OLog;
import com.ralnevio.kunmingshenghuowang.core.utils.StringUtils;
import com.ralnevio.kunmingshenghuowang.data.PublishSetBean;
import com.ralnevio.kunmingshenghuowang.data.database.ImgUploadDB;
import com.ralnevio.kunmingshenghuowang.data.database.TaskInfoDB;
import com.ralnevio.kunmingshenghuowang.data.entity.TaskInfoEntity;
import com.ralnevio.kunmingshenghuowang.data.entity.UploadImgEntity;
import com.ralnevio.kunmingshenghuowang.data.entity.UploadItem;
import com.ralnevio.kunmingshenghuowang.data.helper.HttpHelper;
import com.ralnevio.kunmingshenghuowang.data.helper.NetStatus;
import com.ralnevio.kunmingshenghuowang.data.helper.Param;
import com.ralnevio.kunmingshenghuowang.utils.UploadImgTask;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A started-only service: onBind returns null, so callers drive it with startService and follow
 * its progress by registering for the ACTION_UPLOAD_IMG and ACTION_UPLOAD_TASK local broadcasts.
 */
public class UploadImgService extends Service {

    /**
     * Set in onCreate, so broadcastItem must not run before the service is created.
     */
    private LocalBroadcastManager broadcastManager;
    private Handler handler = new Handler();

    /**
     * Image queues of the tasks being worked on, keyed by taskId + "_" + tasktype, for example
     * task 42 of type 3 gives "42_3". A key that is present marks the task as running, and
     * processTask ignores a second start for it.
     */
    Map<String, Stack<UploadImgEntity>> uploadStacks = new HashMap<String, Stack<UploadImgEntity>>();

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only inside this app's process, which is why all
        // receivers must register through it as well.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays null when the intent has no task extra; processTask then does nothing.
        TaskInfoEntity task = null;
        // The intent can be null when Android restarts the service after killing it.
        if (intent != null) {
            Serializable serializable = intent
                    .getSerializableExtra("com.ralnevio.kunmingshenghuowang.INTNET_PARAM_DATA_TASKID");
            if (serializable != null) {
                // The extra must hold a TaskInfoEntity; any other Serializable would throw
                // ClassCastException here.
                task = (TaskInfoEntity) serializable;
            }
        }
        processTask(task);
        // Keeps the default start mode of Service, so the service keeps running after each command
        // until it is stopped.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs whether or not uploads were still going, so any task left mid-upload is marked
        // failed in the database.
        TaskInfoDB.getInstance(this).updateUploadStatusToFailure();// 服务销毁时将未完成的上传状态置为失败
    }

    /**
     * @param task
     *            TaskInfoEntity
     * function 新增发布任务到service上传图片列表中
     */
    private void processTask(final TaskInfoEntity task) {
        // The passed task is used only for its keys; the current row is always reread from
        // TaskInfoDB before anything is changed.
        if (task != null) {
            // With no network nothing is queued; the stored task gets status 3, which is also what
            // the failure paths set, and an ACTION_UPLOAD_TASK broadcast tells listeners.
            if (!NetUtil.isNetworkAvailable(this)) {// 无网络
                TaskInfoEntity tempTask = TaskInfoDB.getInstance(this)
                        .queryObjByTaskId(task.getTaskId(), task.getUserId(),
                                task.getTasktype());
                if (tempTask != null) {
                    OLog.log("test", "更改任务发布状态");
                    tempTask.setTaskStatus(3);
                    TaskInfoDB.getInstance(this).update(tempTask);

                    UploadItem item = new UploadItem();
                    item.setUserId(tempTask.getUserId());
                    item.setType(tempTask.getTasktype());
                    item.setTaskId(tempTask.getTaskId());
                    item.setStatus(3);
                    broadcastItem(
                            "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK",
                            "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK_DATA",
                            item);
                }
            } else {
                // Same key format used everywhere uploadStacks is read or cleared.
                String taskInfoKey = task.getTaskId() + "_" + task.getTasktype();
                Stack<UploadImgEntity> stack = uploadStacks.get(taskInfoKey);
                // A non-null stack means this task is already uploading, so the repeated start is
                // dropped without a broadcast.
                if (stack == null) {// 防止同一条数据重复发布
                    TaskInfoEntity tempTask = TaskInfoDB.getInstance(this)
                            .queryObjByTaskId(task.getTaskId(),
                                    task.getUserId(), task.getTasktype());
                    if (tempTask != null) {
                        Log.d("test",
                                "最新任务" + tempTask.getTaskId() + "=="
                                        + tempTask.getTaskInfo());
                        // Only images that still need uploading come back, so a task that failed
                        // part way resumes with the images it has left.
                        List<UploadImgEntity> imgList = ImgUploadDB
                                .getInstance(this).queryAllWithLoadFailureByTaskId(
                                        tempTask.getTaskId(),
                                        tempTask.getTasktype());
                        // With no images left to send, the task goes straight to publishing; no
                        // stack is stored for it, so the duplicate check above does not cover this
                        // path.
                        if (imgList == null || imgList.isEmpty()) {
                            // 不用再上传图片
                            uploadStacks.remove(tempTask.getTaskId() + "_"
                                    + tempTask.getTasktype());
                            // Status 1 is set before any network work starts.
                            tempTask.setTaskStatus(1);// 改为正在处理中
                            TaskInfoDB.getInstance(this).update(tempTask);
                            publishTask(tempTask);
                        } else {
                            // Pushing in list order means pop returns the last image first; for a
                            // list a, b, c the uploads run c, b, a.
                            stack = new Stack<UploadImgEntity>();
                            for (int i = 0; i < imgList.size(); i++) {
                                stack.push(imgList.get(i));
                            }
                            uploadStacks.put(tempTask.getTaskId() + "_"
                                    + tempTask.getTasktype(), stack);
                            tempTask.setTaskStatus(1);// 改为正在处理中
                            TaskInfoDB.getInstance(this).update(tempTask);
                            // The first pop happens before the upload task's onPreExecute reads
                            // the stack size, so for three images that reads 2, then 1, then 0.
                            startUpload(tempTask, stack.pop());
                        }

                    } else {
                        Log.d("test",
                                "数据库中找不到任务=" + task.getTaskId() + "=="
                                        + task.getTaskInfo());
                    }
                }
            }
        }
    }

    /**
     * @param task
     *            TaskInfoEntity
     * @param imgInfo
     *            UploadImgEntity function 开始对每一条图片上传
     */
    final void startUpload(final TaskInfoEntity task,
            final UploadImgEntity imgInfo) {
        // 上传图片
        UploadImgTask uploadTask = new UploadImgTask() {
            // Shared by every callback of this one image's upload; onPreExecute fills it, and
            // onUploadFinished reuses it, changing only its status, for the final broadcast.
            private UploadItem uploadItem = new UploadItem();

            @Override
            public void onUploadProgress(Integer process) {
                // 更新进度条处理
                UploadItem item = new UploadItem();
                // Status 1 marks a progress update, and each one goes out as a new UploadItem.
                item.setStatus(1);
                item.setUserId(getTask().getUserId());
                item.setTaskId(getTask().getTaskId());
                item.setTasksubId(String.valueOf(getUploadImg().getId()));
                item.setType(getTask().getTasktype());
                // The leftcount was captured in onPreExecute and does not change while the image
                // is uploading.
                item.setLeftcount(uploadItem.getLeftcount());
                item.setProcess(process);
                OLog.log("test", "process=" + process);
                broadcastItem(
                        "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_IMG",
                        "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_IMG_DATA", item);
            }

            @Override
            public void onUploadFinished(String result) {
                // 更新内部上传列表中刚才完成的图片
                UploadImgEntity img = getUploadImg();
                // Any result other than the string "1", null included, counts as a failed upload.
                if ("1".equals(result)) {
                    // Image status 2 is saved before the next image starts, so a later run's
                    // failure query skips this image.
                    img.setUploadStatus(2);
                    ImgUploadDB.getInstance(UploadImgService.this).update(
                            img);

                    uploadItem.setStatus(2);
                    broadcastItem(
                            "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_IMG",
                            "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_IMG_DATA", uploadItem);

                    OLog.log("test", img.getServerPicUrl() + "上传成功");

                    // The key is built from the image's record id and type, which must equal the
                    // task's id and type used by processTask.
                    Stack<UploadImgEntity> stack = uploadStacks.get(img
                            .getRecordeId() + "_" + img.getRecordeType());
                    // When images remain, the next upload starts only from this callback, so at
                    // most one image per task is uploading at a time.
                    if (!stack.isEmpty()) {
                        startUpload(getTask(), stack.pop());
                    } else {// 任务图片已上传完毕
                        OLog.log("test", img.getRecordeId() + "任务图片已上传完成了");
                        publishTask(getTask());
                    }
                } else {
                    // 图片上传失败，暂停任务上传服务
                    uploadStacks.remove(getTask().getTaskId() + "_"
                            + getTask().getTasktype());

                    // Removing the stack entry above, before these writes, lets a later start
                    // command queue this task again; marking the image 3 keeps it in the retry
                    // query.
                    img.setUploadStatus(3);
                    ImgUploadDB.getInstance(UploadImgService.this).update(
                            img);

                    // 更新任务发布状态失败
                    TaskInfoEntity upTask = TaskInfoDB.getInstance(
                            UploadImgService.this).queryObjByTaskId(
                            getTask().getTaskId(), getTask().getUserId(),
                            getTask().getTasktype());
                    // The task row may have been deleted meanwhile; its status then stays
                    // unchanged, but the failure broadcasts still go out.
                    if (upTask != null) {
                        OLog.log("test", "更改任务发布状态");
                        upTask.setTaskStatus(3);
                        TaskInfoDB.getInstance(UploadImgService.this)
                                .update(upTask);
                    }

                    OLog.log("test", img.getServerPicUrl() + "上传失败");

                    // The same item is sent on both channels, so task listeners and image
                    // listeners each see status 3.
                    uploadItem.setStatus(3);
                    broadcastItem(
                            "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK",
                            "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK_DATA",
                            uploadItem);

                    broadcastItem(
                            "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_IMG",
                            "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_IMG_DATA", uploadItem);
                }
            }

            @Override
            protected void onPreExecute() {
                // 更改当前图片的上传状态
                super.onPreExecute();
                // Status 1 is written for the image before any bytes are sent.
                UploadImgEntity img = getUploadImg();
                img.setUploadStatus(1);
                ImgUploadDB.getInstance(UploadImgService.this).update(img);

                // 服务上传状态广播处理
                uploadItem.setUserId(getTask().getUserId());
                uploadItem.setTaskId(getTask().getTaskId());
                uploadItem.setTasksubId(String.valueOf(getUploadImg().getId()));
                uploadItem.setType(getTask().getTasktype());
                // Looks up the stack this task's processTask or previous callback popped from; the
                // size read is how many images remain after this one.
                Stack<UploadImgEntity> stack = uploadStacks.get(img
                        .getRecordeId() + "_" + img.getRecordeType());
                uploadItem.setLeftcount(stack.size());

                UploadItem item = new UploadItem();
                // Status 4 with progress 0 announces that this image's upload is starting.
                item.setStatus(4);
                item.setUserId(getTask().getUserId());
                item.setTaskId(getTask().getTaskId());
                item.setTasksubId(String.valueOf(getUploadImg().getId()));
                item.setType(getTask().getTasktype());
                item.setLeftcount(uploadItem.getLeftcount());
                item.setProcess(0);
                broadcastItem(
                        "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_IMG",
                        "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_IMG_DATA", item);
            }
        };
        // The image and task must be set before execute, because every callback reads them through
        // getUploadImg and getTask.
        uploadTask.setUploadImg(imgInfo);
        uploadTask.setTask(task);
        // Passes the local file path and the two server URLs, in that order, to the upload task.
        uploadTask.execute(imgInfo.getLocalPic(),
                imgInfo.getServerPicUrl(),
                imgInfo.getServerThumbPicUrl());

    }

    /**
     * Builds a fresh intent whose action is the channel name and whose extra key is the data name,
     * so a receiver reads the UploadItem under the matching DATA key.
     */
    final void broadcastItem(String action, String actionData, UploadItem result) {
        Intent intent = new Intent(action);
        intent.putExtra(actionData, result);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param task
     *            TaskInfoEntity function 开始发布任务
     */
    final void publishTask(TaskInfoEntity task) {
        // 有子ID时作为回复发布
        Param param = new Param("bbsforumpublish");
        // A task with a sub id is published as a reply: bbsforumid takes the sub id and replyid
        // the task id; otherwise bbsforumid holds the task id and no replyid is sent.
        if (!StringUtils.isEmpty(task.getTaskSubId())) {
            param.add("bbsforumid", task.getTaskSubId());
            param.add("replyid", task.getTaskId());
        } else {
            param.add("bbsforumid", task.getTaskId());
        }
        param.add("userid", task.getUserId());
        param.add("type", task.getTasktype());

        // Keeps a reference to the task so that a failed or unclear reply can still find the
        // stored row.
        PublishHandler handler = new PublishHandler();
        handler.setTask(task);

        // The reply arrives as a Message on PublishHandler, with msg.what picking the branch and
        // msg.obj holding a NetStatus.
        HttpHelper.send(null, this, "", RequestMode.SOAP, false, param.getParams(),
                PublishSetBean.class, false, 16389,
                handler);
    }

    /**
     * Inner class, so it can clear uploadStacks and send broadcasts through the service that
     * created it.
     */
    class PublishHandler extends Handler {

        /**
         * Null only if setTask was never called; each branch checks it before use.
         */
        private TaskInfoEntity task = null;

        public void setTask(TaskInfoEntity task) {
            this.task = task;
        }

        @Override
        public void handleMessage(Message msg) {

            // Cast before the switch, so every message sent here must carry a NetStatus in obj.
            NetStatus returnValue = (NetStatus) msg.obj;
            switch (msg.what) {
                case 1:// 任务发布，有可能发布成功了
                    // The entry is cleared whatever the reply says, which ends this run and allows
                    // the task to be sent again.
                    if (task != null) {
                        uploadStacks.remove(task.getTaskId() + "_"
                                + task.getTasktype());
                    }

                    // Only an info of "500" takes the success path; every other value in a what-1
                    // reply is handled as a failed publish.
                    if ("500".equals(returnValue.info)) {
                        OLog.log("test", "任务发布成功了");
                        PublishSetBean bean = (PublishSetBean) returnValue.object;
                        // The server's reply, not the local task, supplies the ids; a reply id,
                        // when present, replaces the forum id, matching how publishTask put the
                        // task id into replyid.
                        String id = bean.bbsforumid;
                        if (!StringUtils.isEmpty(bean.replyid)) {
                            id = bean.replyid;
                        }

                        // When found, the task and its image rows are both deleted, so a published
                        // task cannot be uploaded again.
                        TaskInfoEntity tempTask = TaskInfoDB.getInstance(
                                UploadImgService.this).queryObjByTaskId(id,
                                bean.userid, bean.type);
                        if (tempTask != null) {
                            OLog.log("test", "更改任务发布状态(删除该任务所有信息)");
                            TaskInfoDB.getInstance(UploadImgService.this)
                                    .delete(tempTask);
                            ImgUploadDB
                                    .getInstance(UploadImgService.this)
                                    .deleteByTaskId(tempTask.getTaskId(),
                                            tempTask.getTasktype());
                        }

                        // The toast text adds points and experience only when either is positive;
                        // for example 5 points and 0 experience gives the success tip followed by
                        // ",获得了5" and the points label.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(R.string.publish_success_tip));
                        if (bean != null) {
                            if (bean.add_jifen > 0 || bean.add_empiric > 0) {
                                sb.append(",获得了");
                                if (bean.add_jifen > 0) {
                                    sb.append(bean.add_jifen)
                                            .append(TypeLable.pointsLabel + " ");
                                }
                                if (bean.add_empiric > 0) {
                                    sb.append(bean.add_empiric).append(
                                            getString(R.string.experience));
                                }
                            }
                        }
                        ViewInject.toast(sb.toString());

                        // The item takes its task id the same way as the lookup above, so
                        // listeners receive the id their task was stored under.
                        UploadItem item = new UploadItem();
                        item.setUserId(bean.userid);
                        item.setType(bean.type);
                        if (!StringUtils.isEmpty(bean.replyid)) {
                            item.setTaskId(bean.replyid);
                        } else {
                            item.setTaskId(bean.bbsforumid);
                        }
                        item.setStatus(2);
                        item.setBean(bean);

                        broadcastItem(
                                "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK",
                                "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK_DATA",
                                item);

                    } else {
                        OLog.log("test", "任务发布失败了");
                        // Same steps as the what 2 branch: clear the stack, set the stored task to
                        // status 3 and broadcast it on the task channel.
                        if (task != null) {
                            uploadStacks.remove(task.getTaskId() + "_"
                                    + task.getTasktype());
                            TaskInfoEntity tempTask = TaskInfoDB
                                    .getInstance(UploadImgService.this)
                                    .queryObjByTaskId(task.getTaskId(),
                                            task.getUserId(),
                                            task.getTasktype());
                            if (tempTask != null) {
                                OLog.log("test", "更改任务发布状态");
                                tempTask.setTaskStatus(3);
                                TaskInfoDB.getInstance(UploadImgService.this)
                                        .update(tempTask);

                                UploadItem item = new UploadItem();
                                item.setUserId(tempTask.getUserId());
                                item.setType(tempTask.getTasktype());
                                item.setTaskId(tempTask.getTaskId());
                                item.setStatus(3);
                                broadcastItem(
                                        "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK",
                                        "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK_DATA",
                                        item);
                            }
                        }

                    }
                    break;
                // Here the request itself failed; the task is marked 3 only if it is still in the
                // database, with a broadcast only then.
                case 2:// 任务完全失败了
                    OLog.log("test", "任务发布失败了");
                    if (task != null) {
                        uploadStacks.remove(task.getTaskId() + "_"
                                + task.getTasktype());
                        TaskInfoEntity tempTask = TaskInfoDB.getInstance(
                                UploadImgService.this).queryObjByTaskId(
                                task.getTaskId(), task.getUserId(),
                                task.getTasktype());
                        if (tempTask != null) {
                            OLog.log("test", "更改任务发布状态");
                            tempTask.setTaskStatus(3);
                            TaskInfoDB.getInstance(UploadImgService.this)
                                    .update(tempTask);

                            UploadItem item = new UploadItem();
                            item.setUserId(tempTask.getUserId());
                            item.setType(tempTask.getTasktype());
                            item.setTaskId(tempTask.getTaskId());
                            item.setStatus(3);
                            broadcastItem(
                                    "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK",
                                    "com.ralnevio.kunmingshenghuowang.UploadImgService.ACTION_UPLOAD_TASK_DATA",
                                    item);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
