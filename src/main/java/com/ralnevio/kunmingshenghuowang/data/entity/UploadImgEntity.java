/*
 * Mirrors one img_upload row: where the picture lies on the device, the names it takes on the
 * server, and how far its upload got.
 */
package com.ralnevio.kunmingshenghuowang.data.entity;

/** A saved picture of a task. Status: 1 uploading, 2 uploaded, 3 failed. */
public class UploadImgEntity {

    /**
     * The row's _id, which ImgUploadDB.update uses to find it again.
     */
    private int id;
    /**
     * Match the owning task's taskId and tasktype.
     */
    private String recordeId;
    private String recordeType;
    /**
     * Path of the file UploadImgTask reads.
     */
    private String localPic;
    private String serverPicUrl;
    private String serverThumbPicUrl;
    /**
     * 0 when the row was saved and never tried, besides the values listed above.
     */
    private int uploadStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRecordeId() {
        return recordeId;
    }

    public void setRecordeId(String recordeId) {
        this.recordeId = recordeId;
    }

    public String getRecordeType() {
        return recordeType;
    }

    public void setRecordeType(String recordeType) {
        this.recordeType = recordeType;
    }

    public String getLocalPic() {
        return localPic;
    }

    public void setLocalPic(String localPic) {
        this.localPic = localPic;
    }

    public String getServerPicUrl() {
        return serverPicUrl;
    }

    public void setServerPicUrl(String serverPicUrl) {
        this.serverPicUrl = serverPicUrl;
    }

    public String getServerThumbPicUrl() {
        return serverThumbPicUrl;
    }

    public void setServerThumbPicUrl(String serverThumbPicUrl) {
        this.serverThumbPicUrl = serverThumbPicUrl;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }
}
