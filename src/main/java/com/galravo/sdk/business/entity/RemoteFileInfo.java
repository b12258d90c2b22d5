/*
 * Describes a remote file by title, URL, resolution text and page count, with setters that return
 * this for chaining and no checks on the values.
 */
package com.galravo.sdk.business.entity;

import java.io.Serializable;

public class RemoteFileInfo implements Serializable {

    private String title;
    private String url;
    private String resolution;
    /**
     * Page count as given by the caller; stays 0 until setTotalPages is called.
     */
    private int totalPages;


    public String getResolution() {
        return resolution;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public String getUrl() {
        return url;
    }

    public RemoteFileInfo setResolution(String resolution) {
        this.resolution = resolution;
        return this;
    }

    public RemoteFileInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public RemoteFileInfo setTotalPages(int totalPages) {
        this.totalPages = totalPages;
        return this;
    }

    public RemoteFileInfo setUrl(String url) {
        this.url = url;
        return this;
    }
}
