/*
 * Stand-in for the app's server (the training platform's backend is not part of this project).
 * A small working server on the JDK's com.sun.net.httpserver, bound to loopback, holding real
 * state in memory: accounts with passwords and qualification categories, training plans of three
 * kinds (SafeTrain, PostTrain, RuleTrain) each with its videos (lengths in seconds), watched
 * seconds per user and video, each user's learned seconds per day, purchases, notices (system and
 * per company), train logs and the photos the app uploads.
 *
 * Protocol (see NetUtils/AesBase64): POST form with one field of empty name holding
 * Base64(AES/ECB/PKCS5(JSON map)), key "YOUR_AES_KEY" padded with '#' to 16; an empty value is an
 * empty map. Every path but /Login and /Invisible needs "Authorization: BasicAuth <token>".
 * Answer: {result, msg, data}; result >= 0 success, -1 refused (msg says why), -2 unknown or
 * expired token. Paged lists: curPage/pageSize -> data {rows, records}; without curPage the data
 * is the bare array. GetPeriod: 10 for a plan id (Main2/FrontActivity), 0 for a video code
 * (VideoListFragment); a plan not bought answers 1 when it is a SafeTrain plan (Main2's purchase
 * dialog) and -1 otherwise.
 *
 * Use: SafeServer.start(8090) (returns the running instance if one is already on that port),
 * or main(args) with the port as the first argument (default 8090).
 * Public API for tests (accounts, plan ids and video codes as seeded below):
 *   reset()                               back to the seed state (drops all tokens)
 *   expireSessions()                      every issued token becomes unknown (result -2)
 *   setDayLearned(account, seconds)       today's learned time of a user
 *   setWatched(account, videoCode, secs)  watched time of a user on a video
 *   setPaid(account, planId, paid)        whether a user has bought a plan
 *   setCheckMethod(planId, m)             identity check of a plan: 0 none, 1 captcha, 2 photo, 3 liveness
 *   setCheckPos(planId, pos)              CheckPos answered by UPDATE_CATCHPHOTO for that plan
 *   dayLearned(account), watched(account, videoCode), photos(account)   read back the state
 */
package com.galnetra.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SafeServer implements HttpHandler {
    static final String SAFE = "SafeTrain", POST = "PostTrain", RULE = "RuleTrain";
    static final long SESSION_MS = 12 * 3600 * 1000L;
    private static SafeServer running;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static class Account {
        String id, pwd, name, stuNum, org, checkTimeLen, cert = "";
        int dayLimit, minTime;
        Map<String, String> certs = new LinkedHashMap<>();
    }

    static class Video {
        String code, title;
        int len;
        Plan plan;
    }

    static class Plan {
        String id, kind, time, course, name, cert;
        int checkMethod, checkPos;
        List<Video> videos = new ArrayList<>();
    }

    static class Notice {
        String id, head, content, time, cat, org;
    }

    static class Session {
        String acct, cert, lastVid;
        long expires;
    }

    private final HttpServer http;
    private final int port;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Plan> plans = new LinkedHashMap<>();
    private final Map<String, Video> videos = new HashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Integer> watched = new HashMap<>();    // account|video -> seconds
    private final Map<String, Integer> dayLearned = new HashMap<>(); // account|yyyy-MM-dd -> seconds
    private final Set<String> paid = new HashSet<>();                // account|plan
    private final List<Map<String, Object>> logs = new ArrayList<>();
    private final List<Map<String, Object>> photos = new ArrayList<>();

    private SafeServer(int port) throws IOException {
        this.port = port;
        seed();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static synchronized SafeServer start(int port) throws IOException {
        if (running == null || running.port != port) {
            running = new SafeServer(port);
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("SafeServer (stand-in) on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/");
    }

    // ---- test API ----

    public synchronized void reset() {
        seed();
    }

    public synchronized void expireSessions() {
        sessions.clear();
    }

    public synchronized void setDayLearned(String account, int seconds) {
        dayLearned.put(account + "|" + today(), seconds);
    }

    public synchronized void setWatched(String account, String videoCode, int seconds) {
        watched.put(account + "|" + videoCode, seconds);
    }

    public synchronized void setPaid(String account, String planId, boolean isPaid) {
        if (isPaid) paid.add(account + "|" + planId); else paid.remove(account + "|" + planId);
    }

    public synchronized void setCheckMethod(String planId, int method) {
        plans.get(planId).checkMethod = method;
    }

    public synchronized void setCheckPos(String planId, int pos) {
        plans.get(planId).checkPos = pos;
    }

    public synchronized int dayLearned(String account) {
        return today(account);
    }

    public synchronized int watched(String account, String videoCode) {
        Integer w = watched.get(account + "|" + videoCode);
        return w == null ? 0 : w;
    }

    /** Photos stored by UPDATE_CATCHPHOTO / UPDATEPER: maps with kind, vid, fileType, file1, file2, period, time. */
    public synchronized List<Map<String, Object>> photos(String account) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : photos) if (account.equals(p.get("acct"))) out.add(p);
        return out;
    }

    // ---- seed ----

    private void seed() {
        accounts.clear(); plans.clear(); videos.clear(); notices.clear(); sessions.clear();
        watched.clear(); dayLearned.clear(); paid.clear(); logs.clear(); photos.clear();
        // one category: logs straight in; several and none chosen: the app asks for one (ChooseType)
        account("420102199001011234", "123456", "张伟", "S2024001", "星河运输公司", "0", 7200, 60,
                "K1", "道路旅客运输驾驶员");
        account("420102198505052345", "abc12345", "李娜", "S2024002", "江城物流公司", "2-5", 3600, 120,
                "K1", "道路旅客运输驾驶员", "K2", "道路货物运输驾驶员", "K3", "危险货物运输驾驶员");
        plan(SAFE, "SP01", "2024", "C1001", "安全生产法律法规", "", 1, 0,
                "V1011", "安全生产法概述", 600, "V1012", "从业人员的权利和义务", 900);
        plan(SAFE, "SP02", "202405", "C1002", "消防安全知识", "", 2, 0,
                "V1021", "火灾的预防", 300, "V1022", "灭火器的使用", 480);
        plan(SAFE, "SP03", "202405", "C1003", "应急救援与自救", "", 3, 120,
                "V1031", "事故现场处置", 720, "V1032", "心肺复苏", 540);
        plan(SAFE, "SP04", "202406", "C1004", "职业健康防护", "", 1, 0,
                "V1041", "职业病危害因素", 600, "V1042", "个人防护用品", 420);
        plan(SAFE, "SP05", "202406", "C1005", "危险货物运输安全", "K3", 2, 2,
                "V1051", "危险货物分类", 660, "V1052", "泄漏应急处置", 420);
        plan(POST, "PP01", "2024", "C2001", "岗前安全教育", "", 2, 1,
                "V2011", "企业安全规章", 600, "V2012", "岗位风险辨识", 600);
        plan(POST, "PP02", "202403", "C2002", "车辆安全检查", "", 1, 0,
                "V2021", "出车前检查", 450, "V2022", "收车后检查", 300);
        plan(POST, "PP03", "202404", "C2003", "货物装载与加固", "", 3, 90,
                "V2031", "装载规范", 540, "V2032", "加固方法", 360);
        plan(RULE, "RP01", "2024", "C3001", "道路交通违法案例警示", "", 1, 0,
                "V3011", "超速驾驶案例", 540, "V3012", "疲劳驾驶案例", 600);
        plan(RULE, "RP02", "202405", "C3002", "违章驾驶行为纠正", "", 2, 0,
                "V3021", "违章行为分析", 300, "V3022", "安全驾驶习惯", 360);
        for (String a : accounts.keySet()) {
            for (String p : plans.keySet()) if (!p.equals("SP04") && !p.equals("PP03")) paid.add(a + "|" + p);
        }
        String a = "420102199001011234", b = "420102198505052345";
        setWatched(a, "V1011", 600); setWatched(a, "V1012", 300);
        setWatched(a, "V1021", 300); setWatched(a, "V1022", 480);
        setWatched(a, "V2011", 120); setWatched(b, "V1011", 200);
        log(a, "2024-05-06 08:30:00", "2024-05-06 08:45:00", 15, "192.168.1.20", "MI 8", SAFE);
        log(a, "2024-05-08 19:02:10", "2024-05-08 19:10:10", 8, "0.0.0.0", "", SAFE);
        log(a, "2024-05-10 07:40:00", "2024-05-10 07:42:00", 2, "192.168.1.20", "MI 8", POST);
        log(b, "2024-05-09 20:00:00", "2024-05-09 20:03:20", 3, "10.0.0.8", "HUAWEI P30", SAFE);
        log(b, "2024-05-11 12:15:00", "2024-05-11 12:30:00", 15, "0.0.0.0", "", RULE);
        String[] sys = {"关于开展安全生产月活动的通知", "平台系统升级维护公告", "关于加强夏季高温作业安全管理的通知",
                "关于规范学员在线学习行为的通知", "节假日道路运输安全提示", "关于更新继续教育课程的公告"};
        for (int i = 0; i < sys.length; i++) {
            notice("N" + (101 + i), sys[i], "2024-05-" + (10 + i), "系统公告", null);
        }
        for (int i = 1; i <= 7; i++) notice("C" + (200 + i), "星河运输公司安全例会纪要（第" + i + "期）", "2024-04-" + (10 + i), "企业公告", "星河运输公司");
        for (int i = 1; i <= 2; i++) notice("C" + (300 + i), "江城物流公司安全培训安排（第" + i + "期）", "2024-04-" + (20 + i), "企业公告", "江城物流公司");
    }

    private void account(String id, String pwd, String name, String stuNum, String org, String checkTimeLen,
                         int dayLimit, int minTime, String... certs) {
        Account a = new Account();
        a.id = id; a.pwd = pwd; a.name = name; a.stuNum = stuNum; a.org = org;
        a.checkTimeLen = checkTimeLen; a.dayLimit = dayLimit; a.minTime = minTime;
        for (int i = 0; i < certs.length; i += 2) a.certs.put(certs[i], certs[i + 1]);
        accounts.put(id, a);
    }

    private void plan(String kind, String id, String time, String course, String name, String cert, int method,
                      int pos, Object... vs) {
        Plan p = new Plan();
        p.kind = kind; p.id = id; p.time = time; p.course = course; p.name = name; p.cert = cert;
        p.checkMethod = method; p.checkPos = pos;
        for (int i = 0; i < vs.length; i += 3) {
            Video v = new Video();
            v.code = (String) vs[i]; v.title = (String) vs[i + 1]; v.len = (Integer) vs[i + 2]; v.plan = p;
            p.videos.add(v);
            videos.put(v.code, v);
        }
        plans.put(id, p);
    }

    private void log(String acct, String start, String end, int minutes, String ip, String model, String type) {
        logs.add(0, m("acct", acct, "StartTime", start, "EndTime", end, "TimeLen", "" + minutes,
                "IPAddr", ip, "TerminalModel", model, "TrainType", type));
    }

    private void notice(String id, String head, String time, String cat, String org) {
        Notice n = new Notice();
        n.id = id; n.head = head; n.time = time; n.cat = cat; n.org = org;
        n.content = head + "\n\n请各位学员认真阅读本公告，按要求安排学习与工作，确保安全生产。\n发布日期：" + time;
        notices.add(0, n); // newest first
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        try {
            if (name.equals("Invisible")) {
                send(ex, 200, "text/html; charset=utf-8", PRIVACY);
                return;
            }
            String out;
            try {
                Map<String, String> p = decode(read(ex.getRequestBody()));
                synchronized (this) {
                    out = route(name, p, ex);
                }
            } catch (Exception e) {
                out = res(-1, "请求数据无效", null);
            }
            if (out == null) send(ex, 404, "text/plain; charset=utf-8", "Not found: /" + name);
            else send(ex, 200, "application/json; charset=utf-8", out);
        } finally {
            ex.close();
        }
    }

    private String route(String name, Map<String, String> p, HttpExchange ex) {
        if (name.equals("Login")) return login(p);
        if (!ROUTES.contains(name)) return null;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^BasicAuth\\s*", "").trim();
        Session s = sessions.get(token);
        if (s != null && s.expires < System.currentTimeMillis()) {
            sessions.remove(token);
            s = null;
        }
        if (s == null) return res(-2, "登录已过期，请重新登录", null);
        Account a = accounts.get(s.acct);
        String host = ex.getRequestHeaders().getFirst("Host");
        switch (name) {
            case "Switch": return doSwitch(a, token, p);
            case "OUTLOGIN": sessions.remove(token); return res(0, "退出成功", null);
            case "SafeList": return list(s, SAFE, false, p, host);
            case "PostVideoList": case "PostList": return list(s, POST, false, p, host);
            case "RuleVideoList": case "RulesList": return list(s, RULE, false, p, host);
            case "SafeLog": return list(s, SAFE, true, p, host);
            case "PostLog": return list(s, POST, true, p, host);
            case "RulesLog": return list(s, RULE, true, p, host);
            case "TrainLogPage": {
                List<Object> mine = new ArrayList<>();
                for (Map<String, Object> l : logs) {
                    if (a.id.equals(l.get("acct"))) {
                        Map<String, Object> c = new LinkedHashMap<>(l);
                        c.remove("acct");
                        mine.add(c);
                    }
                }
                return res(0, "成功", page(mine, p));
            }
            case "NoticeSys": case "NoticeCompany": {
                List<Object> rows = new ArrayList<>();
                for (Notice n : notices) {
                    if (name.equals("NoticeSys") ? n.org == null : a.org.equals(n.org)) {
                        rows.add(m("NewsId", n.id, "Category", n.cat, "FullHead", n.head, "ReleaseTime", n.time));
                    }
                }
                return res(0, "成功", page(rows, p));
            }
            case "NoticeDetail":
                for (Notice n : notices) {
                    if (n.id.equals(p.get("id")) && (n.org == null || n.org.equals(a.org))) {
                        return res(0, "成功", m("NewsId", n.id, "Category", n.cat, "FullHead", n.head,
                                "ReleaseTime", n.time, "Content", n.content));
                    }
                }
                return res(-1, "公告不存在", null);
            case "GetPeriod": return period(s, a, p);
            case "UPDATE": return credit(s, a, p, ex, null);
            case "UPDATE_CATCHPHOTO": {
                if (empty(p.get("file1")) || empty(p.get("file2"))) return res(-1, "未检测到人脸，请重新识别", null);
                photo(a, "catch", s.lastVid, p);
                Plan pl = planOf(s.lastVid);
                return res(0, "验证通过", m("CheckPos", pl == null ? 0 : pl.checkPos));
            }
            case "UPDATEPER":
                if (empty(p.get("file1")) || empty(p.get("file2"))) return res(-1, "照片无效，请重新拍照", null);
                return credit(s, a, p, ex, "signout");
            default: return null;
        }
    }

    static final Set<String> ROUTES = new HashSet<>(Arrays.asList("Switch", "OUTLOGIN", "SafeList",
            "PostVideoList", "RuleVideoList", "PostList", "RulesList", "SafeLog", "PostLog", "RulesLog",
            "TrainLogPage", "NoticeSys", "NoticeCompany", "NoticeDetail", "GetPeriod", "UPDATE",
            "UPDATE_CATCHPHOTO", "UPDATEPER"));

    private String login(Map<String, String> p) {
        Account a = accounts.get(p.get("strIdCard"));
        if (a == null || !a.pwd.equals(p.get("strPwd"))) return res(-1, "身份证号或密码错误", null);
        String t = p.get("strType");
        if (!empty(t)) {
            if (!a.certs.containsKey(t)) return res(-1, "从业资格类别不存在", null);
            a.cert = t;
        } else if (a.cert.isEmpty() && a.certs.size() == 1) {
            a.cert = a.certs.keySet().iterator().next();
        }
        List<Object> types = new ArrayList<>();
        for (Map.Entry<String, String> e : a.certs.entrySet()) types.add(m("Key", e.getKey(), "Value", e.getValue()));
        return res(0, "登录成功", m("Account", a.id, "UserName", a.name, "HeadIcon", "", "Token", newSession(a),
                "CertType", a.cert, "CertTypeStr", a.cert.isEmpty() ? "" : a.certs.get(a.cert), "StuNum", a.stuNum,
                "OrganizeName", a.org, "CheckTimeLen", a.checkTimeLen, "CertTypeList", types));
    }

    private String doSwitch(Account a, String token, Map<String, String> p) {
        String t = p.get("certType");
        if (empty(t) || !a.certs.containsKey(t)) return res(-1, "从业资格类别不存在", null);
        a.cert = t;
        sessions.remove(token);
        return res(0, "切换成功", newSession(a));
    }

    private String newSession(Account a) {
        Session s = new Session();
        s.acct = a.id;
        s.cert = a.cert;
        s.expires = System.currentTimeMillis() + SESSION_MS;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, s);
        return token;
    }

    /** Plans of a kind the session's category sees; a log lists only the plans the user has bought. */
    private String list(Session s, String kind, boolean bought, Map<String, String> p, String host) {
        List<Object> rows = new ArrayList<>();
        for (Plan pl : plans.values()) {
            if (pl.kind.equals(kind) && visible(s, pl) && (!bought || paid.contains(s.acct + "|" + pl.id))) {
                rows.add(item(s.acct, pl, host));
            }
        }
        return res(0, "成功", page(rows, p));
    }

    /** One plan in both shapes: Main2/FrontActivity's plan row and VideoListFragment's chapter with Children. */
    private Map<String, Object> item(String acct, Plan pl, String host) {
        List<Object> children = new ArrayList<>();
        int total = 0, learned = 0;
        Video next = null;
        for (Video v : pl.videos) {
            int w = learned(acct, v);
            total += v.len;
            learned += w;
            if (next == null && w < v.len) next = v;
            children.add(m("CourseCode", v.code, "ChapterCode", pl.id, "Title", v.title, "TotalTL", "" + v.len,
                    "LearnTL", "" + w, "Type", "mp4", "IsLook", w > 0 ? "1" : "0", "CourceType", pl.kind,
                    "Url", url(host, v)));
        }
        return m("StuPlanId", pl.id, "PlanTime", pl.time, "CourseCode", pl.course, "CourseName", pl.name,
                "TotalTimeLen", "" + total, "LearnTimeLen", "" + learned,
                "VU", url(host, next != null ? next : pl.videos.get(0)),
                "ChapterCode", pl.id, "Title", pl.name, "Type", pl.kind, "ChapterCourseNum", "" + pl.videos.size(),
                "ChapterTotalTL", "" + total, "Children", children);
    }

    private String period(Session s, Account a, Map<String, String> p) {
        String vid = p.get("vid");
        Plan pl = planOf(vid);
        if (pl == null || !visible(s, pl)) return res(-1, "课程不存在", null);
        boolean isPlan = plans.containsKey(vid);
        if (!paid.contains(a.id + "|" + pl.id)) {
            return res(isPlan && pl.kind.equals(SAFE) ? 1 : -1, "该课程尚未购买", null);
        }
        s.lastVid = vid;
        int learned = 0;
        for (Video v : pl.videos) if (isPlan || v.code.equals(vid)) learned += learned(a.id, v);
        return res(isPlan ? 10 : 0, "成功", m("VideoLearnLen", learned, "DayLearnLen", today(a.id),
                "DayLimitLen", a.dayLimit, "MinTimeLen", a.minTime, "CheckMethod", "" + pl.checkMethod));
    }

    /** UPDATE / UPDATEPER: credits the period (seconds) to the video (or the plan's videos in order), capped by what is left of them and of today's limit. */
    private String credit(Session s, Account a, Map<String, String> p, HttpExchange ex, String photoKind) {
        String vid = p.get("vid");
        Plan pl = planOf(vid);
        if (pl == null || !visible(s, pl)) return res(-1, "课程不存在", null);
        if (!paid.contains(a.id + "|" + pl.id)) return res(-1, "该课程尚未购买", null);
        int period;
        try {
            period = Integer.parseInt(p.get("period").trim());
        } catch (Exception e) {
            period = -1;
        }
        if (period < 0) return res(-1, "学时数据无效", null);
        if (photoKind != null) photo(a, photoKind, vid, p);
        int left = Math.min(period, Math.max(0, a.dayLimit - today(a.id))), added = 0;
        for (Video v : pl.videos) {
            if (!plans.containsKey(vid) && !v.code.equals(vid)) continue;
            int d = Math.min(left, v.len - learned(a.id, v));
            if (d > 0) {
                watched.put(a.id + "|" + v.code, learned(a.id, v) + d);
                left -= d;
                added += d;
            }
        }
        dayLearned.put(a.id + "|" + today(), today(a.id) + added);
        if (period > 0) {
            long now = System.currentTimeMillis();
            log(a.id, time(now - period * 1000L), time(now), Math.round(added / 60f),
                    ex.getRemoteAddress().getAddress().getHostAddress(), p.get("model") == null ? "" : p.get("model"), pl.kind);
        }
        return res(0, (photoKind != null ? "签退成功" : "提交成功") + "，本次计入学时" + added + "秒",
                m("LearnLen", added, "DayLearnLen", today(a.id)));
    }

    private void photo(Account a, String kind, String vid, Map<String, String> p) {
        photos.add(m("acct", a.id, "kind", kind, "vid", vid, "fileType", p.get("fileType"), "file1", p.get("file1"),
                "file2", p.get("file2"), "period", p.get("period"), "time", time(System.currentTimeMillis())));
    }

    // ---- helpers ----

    private Plan planOf(String vid) {
        if (vid == null) return null;
        if (plans.containsKey(vid)) return plans.get(vid);
        Video v = videos.get(vid);
        return v == null ? null : v.plan;
    }

    private boolean visible(Session s, Plan pl) {
        return pl.cert.isEmpty() || pl.cert.equals(s.cert);
    }

    private int learned(String acct, Video v) {
        Integer w = watched.get(acct + "|" + v.code);
        return w == null ? 0 : Math.min(w, v.len);
    }

    private int today(String acct) {
        Integer d = dayLearned.get(acct + "|" + today());
        return d == null ? 0 : d;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static String url(String host, Video v) {
        return "http://" + (host == null ? "localhost" : host) + "/video/" + v.code + ".mp4";
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** curPage present: {rows, records} of that page (pageSize default 10); absent: the bare array. */
    private static Object page(List<Object> all, Map<String, String> p) {
        if (p.get("curPage") == null) return all;
        int cur = Math.max(1, num(p.get("curPage"), 1)), size = Math.max(1, num(p.get("pageSize"), 10));
        int from = Math.min(all.size(), (cur - 1) * size), to = Math.min(all.size(), from + size);
        return m("rows", new ArrayList<>(all.subList(from, to)), "records", all.size());
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String res(int result, String msg, Object data) {
        return GSON.toJson(m("result", result, "msg", msg, "data", data == null ? "" : data));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The form field of empty name: Base64 (MIME, with line breaks) of AES/ECB/PKCS5 of a JSON map. */
    static Map<String, String> decode(String form) throws Exception {
        String enc = null;
        for (String part : form.split("&")) {
            int i = part.indexOf('=');
            if (URLDecoder.decode(i < 0 ? part : part.substring(0, i), "UTF-8").isEmpty()) {
                enc = i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), "UTF-8");
            }
        }
        Map<String, String> map = new HashMap<>();
        if (empty(enc)) return map;
        String key = ("YOUR_AES_KEY" + "################").substring(0, 16);
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        String json = new String(c.doFinal(Base64.getMimeDecoder().decode(enc)), StandardCharsets.UTF_8);
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            if (!v.isJsonNull()) map.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        OutputStream o = ex.getResponseBody();
        o.write(b);
        o.close();
    }

    static final String PRIVACY = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>隐私政策</title></head>"
            + "<body style=\"font-family:sans-serif;padding:12px;line-height:1.6\"><h2>隐私政策</h2>"
            + "<p>本政策说明我们在您使用安全教育培训服务时如何收集、使用和保护您的个人信息。</p>"
            + "<h3>一、我们收集的信息</h3><p>身份证号与密码（用于登录）、从业资格类别、学习记录（观看时长、签到签退时间）、"
            + "设备型号与系统版本、学习过程中的验证照片。</p>"
            + "<h3>二、信息的使用</h3><p>仅用于身份核验、学时统计与培训记录，不会用于其他用途，也不会出售给第三方。</p>"
            + "<h3>三、信息的保存与保护</h3><p>信息加密传输并妥善保存，保存期限为法律法规要求的最短期限。</p>"
            + "<h3>四、您的权利</h3><p>您可以查询、更正您的个人信息，或通过所在单位申请注销账号。</p>"
            + "</body></html>";
}
