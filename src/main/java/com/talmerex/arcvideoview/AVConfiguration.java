/*
 * Holds playback options for a video view: a fast-open flag, two DRM id strings and three buffer
 * times, each written by a public setter and read back by a getter.
 */
package com.talmerex.arcvideoview;

public class AVConfiguration {

    public AVConfiguration() {
        // Buffer times start at -1 and the DRM ids at null, and each getter returns these values
        // until its setter runs.
        fastOpen = false;
        drmCustomId = null;
        drmContentId = null;
        initBufferTime = -1;
        playingBufferTime = -1;
        maxBufferTime = -1;
    }

    /**
     * The fast-open and DRM getters are package-private, so code outside this package can set
     * those values but not read them back.
     */
    boolean isFastOpen() {
        return fastOpen;
    }

    String getDrmCustomId() {
        return drmCustomId;
    }

    String getDrmContentId() {
        return drmContentId;
    }

    public int getInitBufferTime() {
        return initBufferTime;
    }

    public int getMaxBufferTime() {
        return maxBufferTime;
    }

    public int getPlayingBufferTime() {
        return playingBufferTime;
    }


    public void setDRMContentID(String contentID) {
        drmContentId = contentID;
    }

    public void setDRMCustomID(String customID) {
        drmCustomId = customID;
    }

    public void setFastOpen(boolean bFast) {
        fastOpen = bFast;
    }

    /**
     * No range check is made, so zero or negative values are stored as given.
     */
    public void setInitBufferTime(int initBufferTime) {
        this.initBufferTime = initBufferTime;
    }

    public void setMaxBufferTime(int maxBufferTime) {
        this.maxBufferTime = maxBufferTime;
    }

    public void setPlayingBufferTime(int playingBufferTime) {
        this.playingBufferTime = playingBufferTime;
    }

    private boolean fastOpen;
    private String drmCustomId;
    private String drmContentId;
    private int initBufferTime;
    private int playingBufferTime;
    private int maxBufferTime;
}
