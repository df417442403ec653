/*
 * Drives UploadImgService through the helpers of UploadExample against a local forum server that
 * ForumServer starts for each test. Each test saves task and picture rows, starts the service,
 * waits for the task broadcast, then checks the broadcasts, the files the server stored, both
 * databases and the last toast. Each start clears the shared tasks and imgs lists, so they hold
 * only the latest run.
 */
package com.ralnevio.kunmingshenghuowang.service;

import static com.ralnevio.kunmingshenghuowang.service.UploadExample.awaitTask;
import static com.ralnevio.kunmingshenghuowang.service.UploadExample.imgs;
import static com.ralnevio.kunmingshenghuowang.service.UploadExample.savePic;
import static com.ralnevio.kunmingshenghuowang.service.UploadExample.saveTask;
import static com.ralnevio.kunmingshenghuowang.service.UploadExample.start;
import static com.ralnevio.kunmingshenghuowang.service.UploadExample.tasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ralnevio.kunmingshenghuowang.core.http.HttpConfig;
import com.ralnevio.kunmingshenghuowang.data.PublishSetBean;
import com.ralnevio.kunmingshenghuowang.data.database.ImgUploadDB;
import com.ralnevio.kunmingshenghuowang.data.database.TaskInfoDB;
import com.ralnevio.kunmingshenghuowang.data.entity.TaskInfoEntity;
import com.ralnevio.kunmingshenghuowang.data.entity.UploadImgEntity;
import com.ralnevio.kunmingshenghuowang.data.entity.UploadItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubs.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class UploadImgServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private File stored;
    private TaskInfoDB taskDB;

    @Before
    public void startServer() throws IOException {
        stored = folder.newFolder("server");
        // Port 0 lets the system choose a free port; stored receives the files the server writes.
        server = ForumServer.start(0, stored);
        // serverUrl is static, so pointing it at this test's port here also undoes any change a
        // previous test made.
        HttpConfig.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        taskDB = TaskInfoDB.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private File picture(String name) throws IOException {
        File file = folder.newFile(name);
        // A real 300 by 200 PNG, so the server can read it and make a thumbnail.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static List<UploadItem> withStatus(List<UploadItem> items, int status) {
        return items.stream().filter(item -> item.getStatus() == status)
                .collect(Collectors.toList());
    }

    @Test
    public void postWithPicturesUploadsLastSavedFirstThenPublishes() throws Exception {
        TaskInfoEntity task = saveTask("101", "7", "1", null);
        int first = savePic(task, picture("a.png"));
        int last = savePic(task, picture("b.png"));
        start(task);
        awaitTask();

        // Status 4 marks a picture starting; the later-saved b goes first with one left, then a
        // with none.
        List<UploadItem> started = withStatus(imgs, 4);
        assertEquals(String.valueOf(last), started.get(0).getTasksubId());
        assertEquals(1, started.get(0).getLeftcount());
        assertEquals(String.valueOf(first), started.get(1).getTasksubId());
        assertEquals(0, started.get(1).getLeftcount());
        // A progress report of 100 shows a picture was sent whole.
        assertEquals(100, withStatus(imgs, 1).get(1).getProcess());
        assertEquals(2, withStatus(imgs, 2).size());
        for (String name : new String[] { "a.png", "thumb_a.png", "b.png", "thumb_b.png" }) {
            assertTrue(name, new File(stored, name).exists());
        }
        // The server's thumbnail of the 300-wide picture is 100 wide.
        assertEquals(100, ImageIO.read(new File(stored, "thumb_b.png")).getWidth());

        assertEquals(2, tasks.get(0).getStatus());
        assertEquals("101", tasks.get(0).getBean().bbsforumid);
        // After publishing, the task row and every picture row of the task are gone.
        assertNull(taskDB.queryObjByTaskId("101", "7", "1"));
        assertEquals(0, DatabaseUtils.queryNumEntries(
                ImgUploadDB.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(),
                "img_upload", "recorde_id=?", new String[] { "101" }));
        // The toast reports the points and experience from the publish answer, 5 and 10.
        assertEquals("发布成功,获得了5积分 10经验", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyIsSentUnderItsSubIdAndFoundByReplyId() throws Exception {
        // Type 2 with sub id 55 is a reply: 55 goes out as the forum id and the task id comes back
        // as replyid.
        start(saveTask("202", "7", "2", "55"));
        awaitTask();

        PublishSetBean bean = tasks.get(0).getBean();
        assertEquals("55", bean.bbsforumid);
        assertEquals("202", bean.replyid);
        assertEquals("202", tasks.get(0).getTaskId());
        assertNull(taskDB.queryObjByTaskId("202", "7", "2"));
        // The toast shows the success text alone, without points.
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineStartMarksSavedTaskFailedAndSendsNothing() throws Exception {
        // With no active network the service must not reach the server at all.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TaskInfoEntity task = saveTask("303", "7", "1", null);
        savePic(task, picture("c.png"));
        start(task);
        awaitTask();

        // The task fails both in its broadcast and in its saved row, while no picture is started
        // and the server stores nothing.
        assertEquals(3, tasks.get(0).getStatus());
        assertEquals(3, taskDB.queryObjByTaskId("303", "7", "1").getTaskStatus());
        assertTrue(imgs.isEmpty());
        assertEquals(0, stored.list().length);

        // A task with no saved row changes nothing.
        taskDB.delete(task);
        start(task);
        // Idling once is enough here, since no task broadcast is expected to wait for.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void refusedPictureFailsTaskAndRetrySendsOnlyPicturesNotUploaded() throws Exception {
        TaskInfoEntity task = saveTask("404", "7", "1", null);
        int rest = savePic(task, picture("d.png"));
        File bad = folder.newFile("e.png");
        // A file of plain text, which the server refuses as a picture.
        Files.write(bad.toPath(), "no picture".getBytes());
        int refused = savePic(task, bad);
        // Save order is d, e, f, so f goes first and e is refused before d is tried.
        savePic(task, picture("f.png"));
        start(task);
        awaitTask();

        assertEquals(3, tasks.get(0).getStatus());
        assertEquals(String.valueOf(refused), withStatus(imgs, 3).get(0).getTasksubId());
        assertEquals(3, taskDB.queryObjByTaskId("404", "7", "1").getTaskStatus());
        List<UploadImgEntity> waiting = ImgUploadDB.getInstance(RuntimeEnvironment.getApplication())
                .queryAllWithLoadFailureByTaskId("404", "1");
        // d stays at 0 because it was never tried; e is at 3; the uploaded f is left out.
        assertEquals(0, waiting.get(0).getUploadStatus());
        assertEquals(3, waiting.get(1).getUploadStatus());
        assertEquals(2, waiting.size());
        assertFalse(new File(stored, "d.png").exists());

        // Making e a readable PNG lets the retry succeed.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", bad);
        start(task);
        awaitTask();

        // The retry starts only e and d, again last saved first.
        List<UploadItem> started = withStatus(imgs, 4);
        assertEquals(String.valueOf(refused), started.get(0).getTasksubId());
        assertEquals(String.valueOf(rest), started.get(1).getTasksubId());
        assertEquals(2, started.size());
        assertEquals(2, tasks.get(0).getStatus());
    }

    @Test
    public void refusedOrUnreachablePublishLeavesTaskFailed() throws Exception {
        // An empty user id makes the server refuse the publish.
        start(saveTask("505", "", "1", null));
        awaitTask();
        assertEquals(3, tasks.get(0).getStatus());
        assertEquals(3, taskDB.queryObjByTaskId("505", "", "1").getTaskStatus());

        // Port 1 has no listener, so the publish request cannot connect.
        HttpConfig.serverUrl = "http://localhost:1/";
        start(saveTask("506", "7", "1", null));
        awaitTask();
        assertEquals(3, tasks.get(0).getStatus());
        assertEquals(3, taskDB.queryObjByTaskId("506", "7", "1").getTaskStatus());
    }

    @Test
    public void secondStartWhileUploadingIsIgnored() throws Exception {
        TaskInfoEntity task = saveTask("606", "7", "1", null);
        savePic(task, picture("g.png"));
        // A second start command arrives while the first upload is under way.
        start(task).startCommand(0, 2);
        awaitTask();

        // Only one picture start shows the second command started nothing new.
        assertEquals(1, withStatus(imgs, 4).size());
        assertEquals(2, tasks.get(0).getStatus());
    }

    @Test
    public void destroyMarksProcessingTasksFailed() {
        TaskInfoEntity processing = saveTask("707", "7", "1", null);
        // Setting status 1 through update mimics a task caught mid-upload.
        processing.setTaskStatus(1);
        taskDB.update(processing);
        saveTask("708", "7", "1", null);
        // Destroy alone, with no start command, turns status 1 into 3 and leaves 708 at 0.
        Robolectric.buildService(UploadImgService.class).create().destroy();

        assertEquals(3, taskDB.queryObjByTaskId("707", "7", "1").getTaskStatus());
        assertEquals(0, taskDB.queryObjByTaskId("708", "7", "1").getTaskStatus());
    }
}
