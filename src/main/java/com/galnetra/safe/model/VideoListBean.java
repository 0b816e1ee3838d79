/*
 * A mutable bean for a flat list that stands for a chapter tree. Every field starts null, false or
 * 0 and is filled by setters one by one, so a reader must look at viewType first to know which
 * fields are set. Several setters have no matching getter, which means those values are written
 * but never read back through this class.
 */
package com.galnetra.safe.model;

/**
 * One row of the chapter tree: a chapter title row (viewType 0, chapter fields) or a video row
 * (viewType 1, chapter fields plus the video's). Lengths are seconds, as strings.
 */
public class VideoListBean {

    private String chapterCode, title, type, chapterCourseNum, chapterTotalTL;
    private String videoCourseCode, videoChapterCode, videoTitle, videoTotalTL, videoLearnTL;
    private String videoType, videoIsLook, videoCourceType, videoUrl;
    /**
     * Defaults to 0, so a bean whose type is never set counts as a chapter title row.
     */
    private int viewType;
    /**
     * Defaults to false. This class only stores the flag and never reads it.
     */
    private boolean showLine;

    public void setChapterCode(String chapterCode) {
        this.chapterCode = chapterCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChapterCourseNum() {
        return chapterCourseNum;
    }

    public void setChapterCourseNum(String chapterCourseNum) {
        this.chapterCourseNum = chapterCourseNum;
    }

    public String getChapterTotalTL() {
        return chapterTotalTL;
    }

    public void setChapterTotalTL(String chapterTotalTL) {
        this.chapterTotalTL = chapterTotalTL;
    }

    public String getVideoCourseCode() {
        return videoCourseCode;
    }

    public void setVideoCourseCode(String videoCourseCode) {
        this.videoCourseCode = videoCourseCode;
    }

    public void setVideoChapterCode(String videoChapterCode) {
        this.videoChapterCode = videoChapterCode;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoTotalTL() {
        return videoTotalTL;
    }

    public void setVideoTotalTL(String videoTotalTL) {
        this.videoTotalTL = videoTotalTL;
    }

    public String getVideoLearnTL() {
        return videoLearnTL;
    }

    public void setVideoLearnTL(String videoLearnTL) {
        this.videoLearnTL = videoLearnTL;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public void setVideoIsLook(String videoIsLook) {
        this.videoIsLook = videoIsLook;
    }

    public void setVideoCourceType(String videoCourceType) {
        this.videoCourceType = videoCourceType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public boolean isShowLine() {
        return showLine;
    }

    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
    }
}
