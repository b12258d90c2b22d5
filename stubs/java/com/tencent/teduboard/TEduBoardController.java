// Stand-in for the Tencent interactive whiteboard SDK's TEduBoardController (native whiteboard):
// a board that holds image files page by page. It starts with init (the user's signature must be
// valid) and reports on the main thread through its callbacks; board ids name the page as
// "<fileId>_<page>_#<n>".
package com.tencent.teduboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.trtc.TRTCRoom;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TEduBoardController {
    public static final int TEDU_BOARD_ERROR_AUTH = 2;
    public static final int TEDU_BOARD_ERROR_INIT = 3;

    public static class TEduBoardColor {
        /**
         * The four components are dropped in this stub, while the SDK's colour holds them.
         */
        public TEduBoardColor(int red, int green, int blue, int alpha) {
        }
    }

    public static class TEduBoardInitParam {
        public TEduBoardColor brushColor;
        public float smoothLevel;
        public boolean drawEnable = true;
        public int toolType;
        public int contentFitMode;
    }

    public static class TEduBoardAuthParam {
        public int sdkAppId;
        public String userId;
        public String userSig;

        public TEduBoardAuthParam(int sdkAppId, String userId, String userSig) {
            this.sdkAppId = sdkAppId;
            this.userId = userId;
            this.userSig = userSig;
        }
    }

    public static class TEduBoardTranscodeFileResult {
    }

    public interface TEduBoardCallback {
        void onTEBError(int code, String msg);

        void onTEBWarning(int code, String msg);

        void onTEBInit();

        void onTEBHistroyDataSyncCompleted();

        void onTEBSyncData(String data);

        void onTEBUndoStatusChanged(boolean canUndo);

        void onTEBRedoStatusChanged(boolean canRedo);

        void onTEBImageStatusChanged(String boardId, String url, int status);

        void onTEBSetBackgroundImage(String url);

        void onTEBAddImageElement(String url);

        void onTEBAddElement(String elementId, String url);

        void onTEBBackgroundH5StatusChanged(String boardId, String url, int status);

        void onTEBAddBoard(List<String> boardIds, String fileId);

        void onTEBDeleteBoard(List<String> boardIds, String fileId);

        void onTEBGotoBoard(String boardId, String fileId);

        void onTEBGotoStep(int currentStep, int totalStep);

        void onTEBRectSelected();

        void onTEBRefresh();

        void onTEBAddTranscodeFile(String fileId);

        void onTEBAddImagesFile(String fileId);

        void onTEBVideoStatusChanged(String fileId, int status, float progress, float duration);

        void onTEBAudioStatusChanged(String elementId, int status, float progress, float duration);

        void onTEBSnapshot(String path, int code, String msg);

        void onTEBH5PPTStatusChanged(int statusCode, String fid, String describeMsg);

        void onTEBDeleteFile(String fileId);

        void onTEBSwitchFile(String fileId);

        void onTEBFileUploadProgress(String path, int currentBytes, int totalBytes, int uploadSpeed, float percent);

        void onTEBFileUploadStatus(String path, int status, int errorCode, String errorMsg);

        void onTEBFileTranscodeProgress(String path, String errorCode, String errorMsg, TEduBoardTranscodeFileResult result);

        void onTEBH5FileStatusChanged(String fileId, int status);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<TEduBoardCallback> callbacks = new CopyOnWriteArrayList<>();
    private final FrameLayout renderView;
    private final List<List<String>> files = new ArrayList<>();
    private boolean initialized;
    private int currentFile = -1;
    private int currentPage;

    public TEduBoardController(Context context) {
        // The view is an empty FrameLayout that never draws pages or strokes, unlike the SDK's
        // view, which renders the whiteboard.
        renderView = new FrameLayout(context);
    }

    /**
     * This stub gives a fixed string, while the SDK reports its own version.
     */
    public static String getVersion() {
        return "stand-in 1.0";
    }

    public void addCallback(TEduBoardCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * initParam is ignored here, unlike the SDK, which applies its brush colour, tool, drawing and
     * fit settings.
     */
    public void init(TEduBoardAuthParam authParam, int classId, TEduBoardInitParam initParam) {
        String why = authParam == null ? "authParam为空" : TRTCRoom.checkUserSig(authParam.sdkAppId, authParam.userId, authParam.userSig);
        if (why != null) {
            post(c -> c.onTEBError(TEDU_BOARD_ERROR_AUTH, why));
            return;
        }
        if (classId <= 0) {
            post(c -> c.onTEBError(TEDU_BOARD_ERROR_INIT, "课堂号无效"));
            return;
        }
        initialized = true;
        post(c -> {
            c.onTEBInit();
            c.onTEBHistroyDataSyncCompleted();
        });
    }

    public View getBoardRenderView() {
        return renderView;
    }

    /** Adds a file of one page per image and shows its first page; returns the file id, null before init. */
    public String addImagesFile(List<String> urls) {
        if (!initialized || urls == null || urls.isEmpty()) {
            post(c -> c.onTEBError(TEDU_BOARD_ERROR_INIT, initialized ? "文件为空" : "白板未初始化"));
            return null;
        }
        files.add(new ArrayList<>(urls));
        currentFile = files.size() - 1;
        currentPage = 1;
        String fileId = fileId(currentFile);
        List<String> boards = new ArrayList<>();
        for (int page = 1; page <= urls.size(); page++) {
            boards.add(boardId(currentFile, page));
        }
        post(c -> {
            c.onTEBAddImagesFile(fileId);
            c.onTEBAddBoard(boards, fileId);
        });
        gotoCurrent();
        return fileId;
    }

    public void nextStep() {
        if (currentFile >= 0 && currentPage < files.get(currentFile).size()) {
            currentPage++;
            gotoCurrent();
        }
    }

    public void prevStep() {
        if (currentFile >= 0 && currentPage > 1) {
            currentPage--;
            gotoCurrent();
        }
    }

    /** Removes every file. */
    public void reset() {
        files.clear();
        currentFile = -1;
        post(TEduBoardCallback::onTEBRefresh);
    }

    private void gotoCurrent() {
        String fileId = fileId(currentFile), boardId = boardId(currentFile, currentPage);
        int page = currentPage, total = files.get(currentFile).size();
        post(c -> {
            c.onTEBGotoBoard(boardId, fileId);
            c.onTEBGotoStep(page - 1, total);
        });
    }

    private static String fileId(int index) {
        return "imagesFile" + (index + 1);
    }

    private static String boardId(int index, int page) {
        return fileId(index) + "_" + page + "_#" + page;
    }

    private interface Event {
        void fire(TEduBoardCallback callback);
    }

    private void post(Event event) {
        mainHandler.post(() -> {
            for (TEduBoardCallback callback : callbacks) {
                event.fire(callback);
            }
        });
    }
}
