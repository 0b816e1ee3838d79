/*
 * Holds one course of a plan as strings. learnTimeLen is the only field with a setter, so learned
 * time can change in place while the rest stays as built.
 */
package com.galnetra.safe.model;

/** One course of a training plan (SafeList, PostList, ... rows). Lengths are seconds, as strings. */
public class SafeList {

    private String stuPlanId;
    private String planTime;
    private String courseCode;
    private String courseName;
    private String totalTimeLen;
    private String learnTimeLen;
    private String vu;

    /**
     * Times stay strings, for example "600" for ten minutes, so callers parse them before doing
     * any arithmetic.
     */
    public SafeList(String stuPlanId, String planTime, String courseCode, String courseName,
                    String totalTimeLen, String learnTimeLen, String vu) {
        this.stuPlanId = stuPlanId;
        this.planTime = planTime;
        this.courseCode = courseCode;
        this.courseName = courseName;
        this.totalTimeLen = totalTimeLen;
        this.learnTimeLen = learnTimeLen;
        this.vu = vu;
    }

    public String getStuPlanId() {
        return stuPlanId;
    }

    public String getPlanTime() {
        return planTime;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getTotalTimeLen() {
        return totalTimeLen;
    }

    public String getLearnTimeLen() {
        return learnTimeLen;
    }

    public void setLearnTimeLen(String learnTimeLen) {
        this.learnTimeLen = learnTimeLen;
    }

    /** The video's address. */
    public String getVu() {
        return vu;
    }
}
