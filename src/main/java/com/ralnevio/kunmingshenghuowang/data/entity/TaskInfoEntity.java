/*
 * Carries one saved task between TaskInfoDB and the rest of the app; it is Serializable so it can
 * ride in an Intent extra.
 */
package com.ralnevio.kunmingshenghuowang.data.entity;

import java.io.Serializable;

/** A saved post or reply waiting to be published. Status: 1 processing, 3 failed. */
public class TaskInfoEntity implements Serializable {

    /**
     * taskId, userId and tasktype together pick the task's row in task_info.
     */
    private String taskId;
    private String userId;
    private String tasktype;
    /**
     * For a reply (type 2) this holds the id sent as bbsforumid; the tests read 55 back from a
     * reply saved with sub id 55.
     */
    private String taskSubId;
    private String taskInfo;
    private int taskStatus;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTasktype() {
        return tasktype;
    }

    public void setTasktype(String tasktype) {
        this.tasktype = tasktype;
    }

    public String getTaskSubId() {
        return taskSubId;
    }

    public void setTaskSubId(String taskSubId) {
        this.taskSubId = taskSubId;
    }

    public String getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(String taskInfo) {
        this.taskInfo = taskInfo;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }
}
