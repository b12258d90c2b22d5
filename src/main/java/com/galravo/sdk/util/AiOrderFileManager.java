package com.galravo.sdk.util;

import android.content.Context;

import com.galravo.base.database.StStorageDir;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.sdk.business.entity.Order;
import com.galravo.sdk.business.entity.Video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The AI orders kept on the device, in "aiOrder" in the app's files folder (see StStorageDir), one
 * folder per user name (prefs "username"; members taking a Context read it from there):
 * <pre>
 * aiOrder/sign.png                                 the downloaded sign image
 * aiOrder/&lt;user&gt;/&lt;orderRecordId&gt;/order.txt            Order.order2Json
 * aiOrder/&lt;user&gt;/&lt;orderRecordId&gt;/mp3.zip, mp3/        the TTS clips, zipped and unpacked
 * aiOrder/&lt;user&gt;/&lt;orderRecordId&gt;/pdf/                 the order's PDF files
 * aiOrder/&lt;user&gt;/&lt;orderRecordId&gt;/&lt;videoIndex&gt;/        one take: video.mp4, video.txt
 *                                                  (Video.video2Json) and pic/
 * </pre>
 * Every member returns null when there is no storage.
 */
public final class AiOrderFileManager {
    private static final String AI_ORDER_DIR = "aiOrder";
    private static final String ORDER_TXT_FILE_NAME = "order.txt";
    private static final String VIDEO_FILE_NAME = "video.mp4";
    private static final String VIDEO_TXT_FILE_NAME = "video.txt";
    private static final String PIC_DIR = "pic";
    private static final String MP3_DIR = "mp3";
    private static final String MP3_ZIP_FILE_NAME = "mp3.zip";
    private static final String PDF_DIR = "pdf";
    private static final String SIGN_FILE_NAME = "sign.png";
    private static final AiOrderFileManager INSTANCE = new AiOrderFileManager();

    private AiOrderFileManager() {
    }

    public static AiOrderFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Writes (overwrites) the order's order.txt.
     */
    public void write2AiOrderTxtFile(Context context, String orderRecordId, Order order) {
        File file = addFile(getOrderDir(getUsername(context), orderRecordId), ORDER_TXT_FILE_NAME);
        if (file != null) {
            writeText(file, Order.order2Json(order));
        }
    }

    /**
     * @return the user's orders that have at least one take, each with its takes in videoList;
     * never null
     */
    public List<Order> queryAiOrderList(String username) {
        List<Order> orderList = new ArrayList<>();
        File userDir = getUserDir(username);
        File[] orderDirs = userDir == null ? null : userDir.listFiles(File::isDirectory);
        if (orderDirs != null) {
            for (File orderDir : orderDirs) {
                Order order = readOrder(orderDir);
                if (order != null && !order.getVideoList().isEmpty()) {
                    orderList.add(order);
                }
            }
        }
        return orderList;
    }

    /**
     * @return the order with its takes, null if it has no readable order.txt
     */
    public Order queryAiOrder(String username, String orderRecordId) {
        File orderDir = getOrderDir(username, orderRecordId);
        return orderDir == null ? null : readOrder(orderDir);
    }

    /**
     * Deletes the order's folder with everything in it.
     */
    public void deleteAiOrderDir(String username, String orderRecordId) {
        deleteDir(getOrderDir(username, orderRecordId));
    }

    /**
     * @return the take's video.mp4, null if absent
     */
    public File queryAiVideo(String username, String orderRecordId, long videoIndex) {
        return queryFile(child(getAiVideoDir(username, orderRecordId, videoIndex), VIDEO_FILE_NAME));
    }

    /**
     * @return the take's video.txt, null if absent
     */
    public File queryAiVideoTxtFile(String username, String orderRecordId, long videoIndex) {
        return queryFile(child(getAiVideoDir(username, orderRecordId, videoIndex), VIDEO_TXT_FILE_NAME));
    }

    /**
     * @return the take's picture folder, null if absent
     */
    public File queryAiPicDir(String username, String orderRecordId, long videoIndex) {
        File dir = child(getAiVideoDir(username, orderRecordId, videoIndex), PIC_DIR);
        return dir != null && dir.isDirectory() ? dir : null;
    }

    /**
     * Deletes one take's folder with everything in it.
     */
    public void deleteAiVideoDir(String username, String orderRecordId, long videoIndex) {
        deleteDir(getAiVideoDir(username, orderRecordId, videoIndex));
    }

    /**
     * Writes (overwrites) the take's video.txt.
     */
    public void write2AiVideoTxtFile(Context context, String orderRecordId, long videoIndex, Video video) {
        File file = addFileInAiVideoDir(context, orderRecordId, videoIndex, VIDEO_TXT_FILE_NAME);
        if (file != null) {
            writeText(file, Video.video2Json(video));
        }
    }

    /**
     * @return the path of the named file in the take's folder (the folder is created, the file is
     * not)
     */
    public File addFileInAiVideoDir(Context context, String orderRecordId, long videoIndex, String fileName) {
        return addFile(getAiVideoDir(getUsername(context), orderRecordId, videoIndex), fileName);
    }

    /**
     * @return the path of the named file in the take's picture folder (the folder is created, the
     * file is not)
     */
    public File addPicFileInAiPicDir(Context context, String orderRecordId, long videoIndex, String fileName) {
        return addFile(child(getAiVideoDir(getUsername(context), orderRecordId, videoIndex), PIC_DIR), fileName);
    }

    /**
     * @return the path of the clip "&lt;name&gt;.mp3" in the order's unpacked TTS folder, whether
     * it exists or not
     */
    public String getMp3FilePath(Context context, String orderRecordId, String name) {
        File file = child(child(getOrderDir(getUsername(context), orderRecordId), MP3_DIR), name + ".mp3");
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * @return the path to download the TTS zip to (the order's folder is created)
     */
    public File addMp3ZipFile(Context context, String orderRecordId) {
        return addFile(getOrderDir(getUsername(context), orderRecordId), MP3_ZIP_FILE_NAME);
    }

    /**
     * @return the folder to unpack the TTS zip into, created
     */
    public File addMp3Dir(Context context, String orderRecordId) {
        return makeDir(child(getOrderDir(getUsername(context), orderRecordId), MP3_DIR));
    }

    /**
     * @return the names in the order's PDF folder, null if the folder does not exist
     */
    public List<String> queryFileNameListInPdfOrderDir(Context context, String orderRecordId) {
        File dir = child(getOrderDir(getUsername(context), orderRecordId), PDF_DIR);
        String[] names = dir == null ? null : dir.list();
        return names == null ? null : Arrays.asList(names);
    }

    /**
     * @return the path of the named file in the order's PDF folder (the folder is created, the
     * file is not)
     */
    public File addFileInPdfOrderDir(Context context, String orderRecordId, String fileName) {
        return addFile(child(getOrderDir(getUsername(context), orderRecordId), PDF_DIR), fileName);
    }

    /**
     * @return the files in the order's PDF folder; never null
     */
    public List<File> queryFileListInPdfOrderDir(Context context, String orderRecordId) {
        File dir = child(getOrderDir(getUsername(context), orderRecordId), PDF_DIR);
        File[] files = dir == null ? null : dir.listFiles(File::isFile);
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    /**
     * @return the path to download the sign image to, shared by all users
     */
    public File addSignFile() {
        return child(StStorageDir.getDir(AI_ORDER_DIR), SIGN_FILE_NAME);
    }

    /**
     * Reads order.txt and every take folder holding a video.txt. A take's videoIndex is its
     * folder name, so it always finds its own files again.
     */
    private Order readOrder(File orderDir) {
        File orderTxtFile = new File(orderDir, ORDER_TXT_FILE_NAME);
        Order order = orderTxtFile.isFile() ? Order.json2Order(readText(orderTxtFile)) : null;
        if (order == null) {
            return null;
        }
        File[] videoDirs = orderDir.listFiles(dir -> new File(dir, VIDEO_TXT_FILE_NAME).isFile());
        if (videoDirs != null) {
            for (File videoDir : videoDirs) {
                Video video = Video.json2Video(readText(new File(videoDir, VIDEO_TXT_FILE_NAME)));
                if (video != null) {
                    order.getVideoList().add(video.setVideoIndex(Long.parseLong(videoDir.getName())));
                }
            }
        }
        return order;
    }

    private static String getUsername(Context context) {
        return StSharedPreferenceUtil.getInstance(context).getString("username", "");
    }

    private static File getUserDir(String username) {
        return child(StStorageDir.getDir(AI_ORDER_DIR), username);
    }

    private static File getOrderDir(String username, String orderRecordId) {
        return child(getUserDir(username), orderRecordId);
    }

    private static File getAiVideoDir(String username, String orderRecordId, long videoIndex) {
        return child(getOrderDir(username, orderRecordId), String.valueOf(videoIndex));
    }

    private static File child(File dir, String name) {
        return dir == null ? null : new File(dir, name);
    }

    private static File makeDir(File dir) {
        return dir != null && (dir.isDirectory() || dir.mkdirs()) ? dir : null;
    }

    private static File addFile(File dir, String fileName) {
        return child(makeDir(dir), fileName);
    }

    private static File queryFile(File file) {
        return file != null && file.isFile() ? file : null;
    }

    private static void deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            StFileUtil.deleteDir(dir, true);
        }
    }

    private static String readText(File file) {
        return StFileUtil.getInstance().getJsonStringFromFile(file);
    }

    private static void writeText(File file, String text) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CLog.e("write " + file + " failed: " + e);
        }
    }
}
