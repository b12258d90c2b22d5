package com.galravo.sdk.util;

import com.galravo.base.database.StStorageDir;
import com.galravo.base.log.CLog;
import com.galravo.base.util.StDateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Appends log lines to "log/async.log" in the app's files folder (see StStorageDir). The writes
 * run one after another on a background thread, so lines keep their order.
 */
public final class AsyncLogger {
    private static final String LOG_DIR = "log";
    private static final String LOG_FILE_NAME = "async.log";
    private static final AsyncLogger INSTANCE = new AsyncLogger();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "async-logger");
        thread.setDaemon(true);
        return thread;
    });

    private AsyncLogger() {
    }

    public static AsyncLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Appends "time tag msg" as one line.
     */
    public void Log(String tag, String msg) {
        String line = StDateUtil.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS") + " " + tag + " " + msg + "\n";
        mExecutor.execute(() -> {
            File file = getLogFile();
            if (file == null) {
                return;
            }
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                CLog.e("AsyncLogger write failed: " + e);
            }
        });
    }

    /**
     * Deletes the log file after the lines already queued are written.
     */
    public void deleteFile() {
        mExecutor.execute(() -> {
            File file = getLogFile();
            if (file != null) {
                file.delete();
            }
        });
    }

    private static File getLogFile() {
        File dir = StStorageDir.getDir(LOG_DIR);
        return dir == null ? null : new File(dir, LOG_FILE_NAME);
    }
}
