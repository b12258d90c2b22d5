/*
 * Checks the speech file flow end to end against the test server: the resource package and an
 * order's TTS clip package are downloaded, unzipped, checked against the MD5s kept in shared
 * preferences and played, and refusals, bad archives and a missing package address are made to
 * fail. Events implements all three listener interfaces, so one recorder serves every helper. Its
 * last() waits for a terminal event. unZip drives UnZippingFileHelper with a fresh recorder and
 * returns that event, so each step reads as a single string such as "success".
 */
package com.galravo.sdk.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galravo.app.AppTest;
import com.galravo.base.database.StAiResourceFileManager;
import com.galravo.base.util.StAudioPlayer;
import com.galravo.base.util.StMd5Util;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.sdk.business.listener.IResourceZipFileDownloadListener;
import com.galravo.sdk.business.listener.ITextToSpeechListener;
import com.galravo.sdk.business.listener.IUnZippingFileListener;
import com.galravo.sdk.util.AiOrderFileManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SpeechFilesTest extends AppTest {
    /** Records every callback of the three listeners as "event" or "event detail". */
    private static final class Events extends ArrayList<String>
            implements ITextToSpeechListener, IUnZippingFileListener, IResourceZipFileDownloadListener {
        @Override
        public void onStart() {
            add("start");
        }

        @Override
        public void onProgress(int progress) {
            add("progress " + progress);
        }

        @Override
        public void onSuccess() {
            add("success");
        }

        @Override
        public void onFailure(long code, String msg) {
            add("failure " + code + " " + msg);
        }

        @Override
        public void onLoginTimeout() {
            add("loginTimeout");
        }

        /**
         * Waits until the newest entry is neither "start" nor "progress …", so the value returned
         * is "success", a "failure code msg" or "loginTimeout".
         */
        String last() {
            waitFor(() -> !isEmpty() && !get(size() - 1).startsWith("start") && !get(size() - 1).startsWith("progress"));
            return get(size() - 1);
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new Events per call keeps the callbacks of one unzip apart from the download's callbacks.
     */
    private static String unZip(File zip, File dir) {
        Events events = new Events();
        UnZippingFileHelper.config(context()).addListener(events).unZipFile(zip.getAbsolutePath(), dir.getAbsolutePath());
        return events.last();
    }

    @Test
    public void theResourcePackageAndTheTtsClipsDownloadUnzipWithTheirMd5sAndPlay() throws Exception {
        byte[] model = "tflite model".getBytes(StandardCharsets.UTF_8);
        byte[] asr = "asr model".getBytes(StandardCharsets.UTF_8);
        SERVER.setResourceFiles(model, asr);
        loginAs("agent01", "pass1357");
        // The version check runs before the download, since the download needs the package address
        // it stores; the last test empties aiFileUrl to show the failure without it.
        checkVersion();

        File resourceZip = StAiResourceFileManager.getInstance().addResourceZipFileInFileDir();
        Events download = new Events();
        ResourceZipFileDownloadHelper.config(context()).addListener(download)
                .downloadResourceZipFile(resourceZip.getAbsolutePath());
        assertEquals("success", download.last());
        // The entry just before "success" must be "progress 100", so completion is reported before
        // success.
        assertEquals("progress 100", download.get(download.size() - 2));
        // Unpacks beside the zip, in the same directory where queryModelFileInFileDir and
        // queryAsrFileInFileDir look for the files.
        assertEquals("success", unZip(resourceZip, resourceZip.getParentFile()));
        // The MD5 saved under aiFileMd5 must match the unpacked model file, and the one under
        // asrFileMd5 must match the ASR file.
        assertEquals(StSharedPreferenceUtil.getInstance(context()).getString("aiFileMd5", ""),
                StMd5Util.getFileMd5(StAiResourceFileManager.getInstance().queryModelFileInFileDir()));
        assertEquals(StSharedPreferenceUtil.getInstance(context()).getString("asrFileMd5", ""),
                StMd5Util.getFileMd5(StAiResourceFileManager.getInstance().queryAsrFileInFileDir()));

        File mp3Zip = AiOrderFileManager.getInstance().addMp3ZipFile(context(), "10001");
        File mp3Dir = AiOrderFileManager.getInstance().addMp3Dir(context(), "10001");
        Events tts = new Events();
        TextToSpeechHelper.config(context()).addListener(tts)
                .textToSpeech(10001, System.currentTimeMillis(), 100, mp3Zip);
        assertEquals("success", tts.last());
        assertEquals("success", unZip(mp3Zip, mp3Dir));

        // Each phase's clips are <littlePhaseMp3Name>_0, _1, ... with no gap; each plays to its end.
        Map<String, Integer> clips = new TreeMap<>();
        for (String name : mp3Dir.list()) {
            // Strips everything from the last underscore on and counts per phase, e.g. "intro_0"
            // and "intro_1" give intro=2; the TreeMap plays phases in name order.
            clips.merge(name.substring(0, name.lastIndexOf('_')), 1, Integer::sum);
        }
        assertFalse(clips.isEmpty());
        // Every data source reports a 500 ms duration, so the 600 passed after each play outlasts
        // a clip.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        StAudioPlayer player = new StAudioPlayer();
        // A one-element array, so the completion lambda can increment it.
        int[] played = {0};
        for (Map.Entry<String, Integer> phase : clips.entrySet()) {
            for (int i = 0; i < phase.getValue(); i++) {
                // Names are rebuilt from the count, so a gap in the numbering points at a missing
                // file, whose length is 0, and fails the next assertion.
                File clip = new File(AiOrderFileManager.getInstance().getMp3FilePath(context(), "10001", phase.getKey() + "_" + i));
                assertTrue(clip.length() > 0);
                player.play(clip.getAbsolutePath(), () -> played[0]++);
                pass(600);
            }
        }
        // Each clip's completion callback must have fired once, so played equals the total clip
        // count.
        assertEquals(clips.values().stream().mapToInt(Integer::intValue).sum(), played[0]);
    }

    @Test
    public void aTtsRefusalGivesTheServersMessageOrTheLoginTimeoutAndLeavesNoZip() {
        loginAs("agent01", "pass1357");
        File mp3Zip = AiOrderFileManager.getInstance().addMp3ZipFile(context(), "99999");
        Events unknown = new Events();
        TextToSpeechHelper.config(context()).addListener(unknown).textToSpeech(99999, 1L, 100, mp3Zip);
        // An unknown order passes the server's code 1 and message straight to onFailure, and no
        // zip file is left behind.
        assertEquals("failure 1 订单不存在", unknown.last());
        assertFalse(mp3Zip.exists());

        // With tokens revoked the same request ends in onLoginTimeout instead of onFailure, again
        // without a zip.
        SERVER.revokeTokens();
        Events timedOut = new Events();
        TextToSpeechHelper.config(context()).addListener(timedOut).textToSpeech(10001, 1L, 100, mp3Zip);
        assertEquals("loginTimeout", timedOut.last());
        assertFalse(mp3Zip.exists());
    }

    @Test
    public void anEntryLeavingTheFolderOrAFileThatIsNoZipFailsTheUnzip() throws Exception {
        File dir = new File(context().getFilesDir(), "unzip/into");
        File zip = new File(context().getFilesDir(), "unzip/slip.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok.mp3"));
            out.write(1);
            // This entry resolves one level above dir, outside the target folder.
            out.putNextEntry(new ZipEntry("../escaped.mp3"));
            out.write(1);
        }
        // The whole unzip fails with 9003, and the escaping entry is not written next to dir.
        assertEquals("failure 9003 文件解压失败", unZip(zip, dir));
        assertFalse(new File(dir.getParentFile(), "escaped.mp3").exists());

        // Overwrites the archive with JSON text, so the file is not a zip at all; it fails with
        // the same code.
        Files.write(zip.toPath(), "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
        assertEquals("failure 9003 文件解压失败", unZip(zip, dir));
    }

    @Test
    public void withoutTheAddressFromTheVersionCheckTheResourceDownloadFails() {
        StSharedPreferenceUtil.getInstance(context()).setString("aiFileUrl", "");
        Events download = new Events();
        ResourceZipFileDownloadHelper.config(context()).addListener(download)
                .downloadResourceZipFile(StAiResourceFileManager.getInstance().addResourceZipFileInFileDir().getAbsolutePath());
        // Comparing the whole list proves the failure is the only callback, with no start or
        // progress before it.
        assertEquals(Arrays.asList("failure 9003 资源包地址获取失败，请重新登录"), download);
    }
}
