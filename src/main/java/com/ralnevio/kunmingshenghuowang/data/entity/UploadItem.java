/*
 * Bundles one progress report about a task or one of its pictures; being Serializable, it travels
 * as an Intent extra under the action name plus _DATA.
 */
package com.ralnevio.kunmingshenghuowang.data.entity;

import com.ralnevio.kunmingshenghuowang.data.PublishSetBean;

import java.io.Serializable;

/** What a broadcast tells of a task or a picture. Status: 1 progress, 2 done, 3 failed, 4 started. */
public class UploadItem implements Serializable {

    private String userId;
    private String type;
    private String taskId;
    /**
     * In picture reports, the img_upload row id of the picture concerned.
     */
    private String tasksubId;
    private int status;
    /**
     * Pictures still to go after this one; with two pictures the started reports carry 1, then 0.
     */
    private int leftcount;
    /**
     * Share of the picture sent, 0 to 100.
     */
    private int process;
    /**
     * The publish answer, present on a task report once the server accepted the post.
     */
    private PublishSetBean bean;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTasksubId() {
        return tasksubId;
    }

    public void setTasksubId(String tasksubId) {
        this.tasksubId = tasksubId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLeftcount() {
        return leftcount;
    }

    public void setLeftcount(int leftcount) {
        this.leftcount = leftcount;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public PublishSetBean getBean() {
        return bean;
    }

    public void setBean(PublishSetBean bean) {
        this.bean = bean;
    }
}
