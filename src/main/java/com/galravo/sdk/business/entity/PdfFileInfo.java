package com.galravo.sdk.business.entity;

import java.io.File;
import java.io.Serializable;

/**
 * A PDF file of an order as the server lists it, plus the local file it is saved to. Setters
 * return this for chaining.
 */
public class PdfFileInfo implements Serializable {

    private String fileSize;//文件大小,如"2.3M"
    private String fileName;
    private String fileMd5;
    private int oufId;
    private String ossUrl;//下载地址
    private File file;//本地文件

    public String getFileSize() {
        return fileSize;
    }

    public PdfFileInfo setFileSize(String fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public PdfFileInfo setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public PdfFileInfo setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
        return this;
    }

    public int getOufId() {
        return oufId;
    }

    public PdfFileInfo setOufId(int oufId) {
        this.oufId = oufId;
        return this;
    }

    public String getOssUrl() {
        return ossUrl;
    }

    public PdfFileInfo setOssUrl(String ossUrl) {
        this.ossUrl = ossUrl;
        return this;
    }

    public PdfFileInfo setFileSource(int fileSource) {
        return this;
    }

    public File getFile() {
        return file;
    }

    public PdfFileInfo setFile(File file) {
        this.file = file;
        return this;
    }

    /**
     * The local path, or null while no local file is set.
     */
    public String getFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }
}
