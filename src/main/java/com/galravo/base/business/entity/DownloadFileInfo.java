package com.galravo.base.business.entity;

import java.io.File;

/**
 * One entry of a file list download: where to get it and where to save it.
 */
public class DownloadFileInfo {
    private File file;
    private String fileUrl;

    public File getFile() {
        return file;
    }

    public DownloadFileInfo setFile(File file) {
        this.file = file;
        return this;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public DownloadFileInfo setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
        return this;
    }
}
