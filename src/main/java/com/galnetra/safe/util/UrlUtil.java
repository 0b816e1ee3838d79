package com.galnetra.safe.util;

/**
 * Server addresses. The base URL is a setting (system property "safe.server"), by default the
 * server on this machine; each endpoint is the base URL plus its name.
 */
public class UrlUtil {

    public static final String BASE_URL = System.getProperty("safe.server", "http://127.0.0.1:8090/");

    /**
     * Each constant is fixed at class load and will not follow a later change to the property.
     */
    public static final String Login = BASE_URL + "Login";
    public static final String Switch = BASE_URL + "Switch";
    public static final String OUTLOGIN = BASE_URL + "OUTLOGIN";
    /** An HTML page (privacy notice) shown in a WebView. */
    public static final String Invisible = BASE_URL + "Invisible";

    public static final String SafeList = BASE_URL + "SafeList";
    public static final String PostVideoList = BASE_URL + "PostVideoList";
    public static final String RuleVideoList = BASE_URL + "RuleVideoList";
    public static final String PostList = BASE_URL + "PostList";
    public static final String RulesList = BASE_URL + "RulesList";
    public static final String SafeLog = BASE_URL + "SafeLog";
    public static final String PostLog = BASE_URL + "PostLog";
    public static final String RulesLog = BASE_URL + "RulesLog";
    public static final String GetPeriod = BASE_URL + "GetPeriod";
    public static final String TrainLogPage = BASE_URL + "TrainLogPage";

    public static final String NoticeSys = BASE_URL + "NoticeSys";
    public static final String NoticeCompany = BASE_URL + "NoticeCompany";
    public static final String NoticeDetail = BASE_URL + "NoticeDetail";

    public static final String UPDATE = BASE_URL + "UPDATE";
    public static final String UPDATEPER = BASE_URL + "UPDATEPER";
    public static final String UPDATE_CATCHPHOTO = BASE_URL + "UPDATE_CATCHPHOTO";
}
