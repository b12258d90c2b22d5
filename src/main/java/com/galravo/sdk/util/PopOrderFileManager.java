package com.galravo.sdk.util;

import android.content.Context;

import com.galravo.base.database.StStorageDir;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StFileUtil;
import com.galravo.base.util.StSharedPreferenceUtil;
import com.galravo.sdk.business.entity.pop.PopOrder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The pop orders kept on the device, in the app's files folder (see StStorageDir), one folder per
 * user name (prefs "username"; members taking a Context read it from there):
 * <pre>
 * popOrder/&lt;user&gt;/&lt;popRecordId&gt;/video.mp4      the recorded video
 * popOrder/&lt;user&gt;/&lt;popRecordId&gt;/video.txt      PopOrder.popOrder2Json, written when recording stops
 * popPic/&lt;user&gt;/                                the ID card photos of the order being created
 * </pre>
 * Only an order folder holding a video.txt is a recorded order. Every member returns null when
 * there is no storage.
 */
public final class PopOrderFileManager {
    private static final String POP_ORDER_DIR = "popOrder";
    private static final String POP_PIC_DIR = "popPic";
    private static final String VIDEO_FILE_NAME = "video.mp4";
    private static final String VIDEO_TXT_FILE_NAME = "video.txt";
    private static final PopOrderFileManager INSTANCE = new PopOrderFileManager();

    private PopOrderFileManager() {
    }

    public static PopOrderFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Deletes the user's ID card photos.
     */
    public void deletePopPicDir(Context context) {
        deleteDir(getPopPicDir(getUsername(context)));
    }

    /**
     * @return the path of the named file in the user's photo folder (the folder is created, the
     * file is not)
     */
    public File addFileInPopPicDir(Context context, String fileName) {
        return addFile(getPopPicDir(getUsername(context)), fileName);
    }

    /**
     * @return the path of the named file in the order's folder (the folder is created, the file is
     * not)
     */
    public File addFileInPopOrderDir(Context context, String recordId, String fileName) {
        return addFile(getPopOrderDir(getUsername(context), recordId), fileName);
    }

    /**
     * Writes (overwrites) the order's video.txt, which makes it a recorded order.
     */
    public void write2PopVideoTxtFile(Context context, String recordId, PopOrder popOrder) {
        File file = addFileInPopOrderDir(context, recordId, VIDEO_TXT_FILE_NAME);
        if (file == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(PopOrder.popOrder2Json(popOrder).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CLog.e("write " + file + " failed: " + e);
        }
    }

    /**
     * Deletes the order's folder with everything in it.
     */
    public void deletePopOrderDir(Context context, String recordId) {
        deletePopOrderDir(getUsername(context), recordId);
    }

    public void deletePopOrderDir(String userName, String recordId) {
        deleteDir(getPopOrderDir(userName, recordId));
    }

    /**
     * @return the user's recorded orders, newest (highest id) first; never null, and the caller
     * may add to it
     */
    public List<PopOrder> queryPopOrderList(String userName) {
        List<PopOrder> list = new ArrayList<>();
        File userDir = child(StStorageDir.getDir(POP_ORDER_DIR), userName);
        File[] orderDirs = userDir == null ? null : userDir.listFiles(dir -> new File(dir, VIDEO_TXT_FILE_NAME).isFile());
        if (orderDirs != null) {
            for (File orderDir : orderDirs) {
                String json = StFileUtil.getInstance().getJsonStringFromFile(new File(orderDir, VIDEO_TXT_FILE_NAME));
                PopOrder popOrder = json == null ? null : PopOrder.json2PopOrder(json);
                if (popOrder != null) {
                    list.add(popOrder);
                }
            }
        }
        list.sort((a, b) -> Integer.compare(b.getRecordId(), a.getRecordId()));
        return list;
    }

    /**
     * @return the order's video.mp4, null if absent
     */
    public File queryPopVideo(String userName, String recordId) {
        File file = child(getPopOrderDir(userName, recordId), VIDEO_FILE_NAME);
        return file != null && file.isFile() ? file : null;
    }

    private static String getUsername(Context context) {
        return StSharedPreferenceUtil.getInstance(context).getString("username", "");
    }

    private static File getPopPicDir(String username) {
        return child(StStorageDir.getDir(POP_PIC_DIR), username);
    }

    private static File getPopOrderDir(String username, String recordId) {
        return child(child(StStorageDir.getDir(POP_ORDER_DIR), username), recordId);
    }

    private static File child(File dir, String name) {
        return dir == null ? null : new File(dir, name);
    }

    private static File addFile(File dir, String fileName) {
        return dir != null && (dir.isDirectory() || dir.mkdirs()) ? new File(dir, fileName) : null;
    }

    private static void deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            StFileUtil.deleteDir(dir, true);
        }
    }
}
