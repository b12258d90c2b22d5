package com.galravo.base.database;

import com.galravo.base.util.StFileUtil;

import java.io.File;

/**
 * The AI resource folder, "resource" in the app's files folder (see StStorageDir). The resource
 * zip is saved there and unpacks beside itself into the model and ASR files.
 */
public final class StAiResourceFileManager {
    private static final String RESOURCE_DIR = "resource";
    private static final String RESOURCE_ZIP_FILE_NAME = "resource.zip";
    private static final String MODEL_FILE_NAME = "model.tflite";
    private static final String ASR_FILE_NAME = "asr.bin";
    private static final StAiResourceFileManager INSTANCE = new StAiResourceFileManager();

    private StAiResourceFileManager() {
    }

    public static StAiResourceFileManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the unpacked model file, null if absent
     */
    public File queryModelFileInFileDir() {
        return queryFile(MODEL_FILE_NAME);
    }

    /**
     * @return the unpacked ASR file, null if absent
     */
    public File queryAsrFileInFileDir() {
        return queryFile(ASR_FILE_NAME);
    }

    /**
     * Deletes the folder with everything in it.
     */
    public void deleteResourceDir() {
        File dir = StStorageDir.getDir(RESOURCE_DIR);
        if (dir != null) {
            StFileUtil.deleteDir(dir, true);
        }
    }

    /**
     * @return the path to save the resource zip at (the folder is created), null if there is no
     * storage
     */
    public File addResourceZipFileInFileDir() {
        File dir = StStorageDir.getDir(RESOURCE_DIR);
        return dir == null ? null : new File(dir, RESOURCE_ZIP_FILE_NAME);
    }

    private File queryFile(String name) {
        File dir = StStorageDir.getDir(RESOURCE_DIR);
        if (dir == null) {
            return null;
        }
        File file = new File(dir, name);
        return file.isFile() ? file : null;
    }
}
