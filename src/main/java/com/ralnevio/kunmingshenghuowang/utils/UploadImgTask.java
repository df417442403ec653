/*
 * Sends one picture file to the server's upload address as a raw request body, reporting how much
 * has gone out. The work runs on a background thread in doInBackground; progress and the final
 * answer are passed on the main thread to the two abstract callbacks a subclass supplies.
 * uploadImg and task are stored here for that subclass to read back.
 */
package com.ralnevio.kunmingshenghuowang.utils;

import android.os.AsyncTask;

import com.ralnevio.kunmingshenghuowang.core.http.HttpConfig;
import com.ralnevio.kunmingshenghuowang.data.entity.TaskInfoEntity;
import com.ralnevio.kunmingshenghuowang.data.entity.UploadImgEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads one picture: execute(local file, server picture name, server thumbnail name). It ends in
 * onUploadFinished with the server's answer ("1" when stored), or null when the file cannot be
 * read or the request fails.
 */
public abstract class UploadImgTask extends AsyncTask<String, Integer, String> {

    private UploadImgEntity uploadImg;
    private TaskInfoEntity task;

    /** @param process the share sent so far, 0 to 100 */
    public abstract void onUploadProgress(Integer process);

    public abstract void onUploadFinished(String result);

    @Override
    protected String doInBackground(String... params) {
        try {
            File file = new File(params[0]);
            InputStream in = new FileInputStream(file);
            // Both server names are URL-encoded into the query, so names with spaces or & keep
            // their meaning.
            HttpURLConnection conn = (HttpURLConnection) new URL(HttpConfig.serverUrl
                    + "upload?pic=" + URLEncoder.encode(params[1], "UTF-8") + "&thumb="
                    + URLEncoder.encode(params[2], "UTF-8")).openConnection();
            conn.setDoOutput(true);
            // Fixed-length streaming sends Content-Length up front and keeps the connection from
            // buffering the whole file.
            conn.setFixedLengthStreamingMode(file.length());
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[8192];
            long sent = 0;
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                sent += count;
                // The long product avoids int overflow; e.g. a 20000-byte file reports 40, 81,
                // then 100. An empty file reports nothing.
                publishProgress((int) (sent * 100 / file.length()));
            }
            in.close();
            out.close();
            // A failed HTTP status makes getInputStream throw, so that case also ends in null.
            InputStream answer = conn.getInputStream();
            String result = new String(answer.readAllBytes(), "UTF-8").trim();
            answer.close();
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onUploadProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        onUploadFinished(result);
    }

    public UploadImgEntity getUploadImg() {
        return uploadImg;
    }

    public void setUploadImg(UploadImgEntity uploadImg) {
        this.uploadImg = uploadImg;
    }

    public TaskInfoEntity getTask() {
        return task;
    }

    public void setTask(TaskInfoEntity task) {
        this.task = task;
    }
}
