/*
 * Holds one notice row as strings set once in the constructor. There are no setters, so a row
 * never changes.
 */
package com.galnetra.safe.model;

/** One notice (NoticeSys / NoticeCompany row). */
public class NewsList {

    private String id;
    private String category;
    private String fullHead;
    private String releaseTime;

    public NewsList(String id, String category, String fullHead, String releaseTime) {
        this.id = id;
        this.category = category;
        this.fullHead = fullHead;
        this.releaseTime = releaseTime;
    }

    public String getId() {
        return id;
    }

    public String getFullHead() {
        return fullHead;
    }

    public String getReleaseTime() {
        return releaseTime;
    }
}
