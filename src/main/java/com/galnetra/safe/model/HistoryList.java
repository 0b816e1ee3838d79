/*
 * Holds one training session as strings that are set once in the constructor. It has getters only,
 * so a row never changes after it is built.
 */
package com.galnetra.safe.model;

/** One training log entry (TrainLogPage row). */
public class HistoryList {

    private String start_time;
    private String end_time;
    private String time_len;
    private String ip;
    private String model;
    private String type;

    public HistoryList(String start_time, String end_time, String time_len, String ip, String model, String type) {
        this.start_time = start_time;
        this.end_time = end_time;
        this.time_len = time_len;
        this.ip = ip;
        this.model = model;
        this.type = type;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getTime_len() {
        return time_len;
    }

    public String getIp() {
        return ip;
    }

    public String getModel() {
        return model;
    }

    /** SafeTrain, PostTrain or RuleTrain. */
    public String getType() {
        return type;
    }
}
