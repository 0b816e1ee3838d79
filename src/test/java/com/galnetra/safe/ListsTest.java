/*
 * Opens each list screen reachable from the home menu and checks its rows, its paging and its
 * behaviour when empty. The front helper starts FrontActivity for a flags label and waits for its
 * rows. The other tests use the shared helpers page, rows, footer and dragToEnd. Paged lists are
 * pulled to the end until the NO_MORE footer appears, and a further pull must not add rows. Server
 * changes made with setPaid are applied before the screen that shows them is opened.
 */
package com.galnetra.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.galnetra.safe.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 5 (lists and records), 6 (training history), 7 (notices) and 8 (finished list), and their paging. */
public class ListsTest extends HomeBase {
    /**
     * The footer text a list shows once no further page is left to load.
     */
    static final String NO_MORE = "加载完成已经没有更多数据了...";

    /**
     * Opens the list for a flags label and returns it once it has exactly `rows` rows with at
     * least two titles bound. Callers read titles 0 and 1 straight away, which is why it also
     * waits for the titles.
     */
    static RecyclerView front(MainActivity main, String flags, int rows) throws Exception {
        Activity front = open(menu(main, flags));
        RecyclerView rv = front.findViewById(R.id.moreone);
        waitFor(() -> rows(rv) == rows && texts(rv, R.id.title).size() >= 2);
        return rv;
    }

    @Test
    public void eachFlagShowsItsListAndAnEmptyOneCloses() throws Exception {
        MainActivity main = home();
        // Each entry holds a flags label, the expected row count, and the first two titles.
        String[][] lists = {
                {"岗前", "3", "岗前安全教育", "车辆安全检查"},
                {"违章", "2", "道路交通违法案例警示", "违章驾驶行为纠正"},
                {"安全记录", "3", "安全生产法律法规", "消防安全知识"}, // SP04 is not bought
                {"岗前记录", "2", "岗前安全教育", "车辆安全检查"},
                {"违章记录", "2", "道路交通违法案例警示", "违章驾驶行为纠正"}};
        for (String[] l : lists) {
            RecyclerView rv = front(main, l[0], Integer.parseInt(l[1]));
            assertEquals(Arrays.asList(l[2], l[3]), texts(rv, R.id.title).subList(0, 2));
        }
        // a record shows done when all its videos are watched: the second safety plan is
        RecyclerView safe = front(main, "安全记录", 3);
        assertEquals(Arrays.asList("未完成", "已完成"), texts(safe, R.id.plan).subList(0, 2));

        // Marking both records unpaid leaves 违章记录 with nothing to show. That screen then toasts
        // 暂无培训视频 and finishes itself.
        server.setPaid(A, "RP01", false);
        server.setPaid(A, "RP02", false);
        Activity empty = open(menu(main, "违章记录"));
        waitFor(() -> empty.isFinishing());
        assertEquals("暂无培训视频", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void safetyRecordsLoadMoreAtTheEndAndUnpagedListsDoNot() throws Exception {
        server.setPaid(B, "SP04", true);
        MainActivity main = homeOfB(2); // the hazardous-goods category also sees SP05: five records
        // The first page holds 4 records. Pulling to the end loads the fifth, SP05, and a second
        // pull adds nothing and shows NO_MORE.
        RecyclerView safe = front(main, "安全记录", 4);
        dragToEnd(safe);
        waitFor(() -> rows(safe) == 5 && texts(safe, R.id.title).contains("危险货物运输安全"));
        dragToEnd(safe);
        assertEquals(5, rows(safe));
        assertEquals(NO_MORE, footer(safe));

        RecyclerView post = front(main, "岗前", 3); // one request for the whole list
        dragToEnd(post);
        // The sleep and idle give any request started by the drag time to return and be handled
        // before checking that the count stays at 3.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, rows(post));
        assertEquals(NO_MORE, footer(post));
    }

    @Test
    public void historyShowsTheUsersTrainLogsNewestFirst() throws Exception {
        MainActivity main = home();
        Activity history = open(menu(main, "培训历史"));
        RecyclerView rv = history.findViewById(R.id.newslist);
        // Also waits for two bound rows, because their texts are read right after.
        waitFor(() -> rows(rv) == 3 && texts(rv, R.id.textView1).size() >= 2);
        assertEquals(Arrays.asList("签到时间：2024-05-10 07:40:00", "签到时间：2024-05-08 19:02:10"),
                texts(rv, R.id.textView1).subList(0, 2));
        assertEquals(Arrays.asList("岗前", "安全"), texts(rv, R.id.textView15).subList(0, 2));
        // the log from 0.0.0.0 shows no address
        assertEquals(Arrays.asList("(192.168.1.20)", "(192.168.1.20)"), texts(rv, R.id.model).subList(0, 2));
        dragToEnd(rv); // all 3 of 3 are there: no further page
        assertEquals(3, rows(rv));
        assertEquals(NO_MORE, footer(rv));
    }

    @Test
    public void noticesPageByFourAndOpenTheirDetail() throws Exception {
        MainActivity main = home();
        menu(main, "公告");
        // Notices arrive four per page: 4 rows at first, then 6 after one pull to the end, and 6
        // is the whole set.
        RecyclerView rv = page(main);
        waitFor(() -> rows(rv) == 4 && texts(rv, R.id.i_title).size() >= 2);
        assertEquals(Arrays.asList("关于更新继续教育课程的公告", "节假日道路运输安全提示"), texts(rv, R.id.i_title).subList(0, 2));

        tap(rv, 1);
        // Tapping row 1 starts a detail screen whose "id" extra is that notice's id. The detail
        // then loads the notice into its WebView as HTML data.
        Intent detail = started(main);
        assertEquals("N105", detail.getStringExtra("id"));
        Activity notice = open(detail);
        waitFor(() -> text(notice, R.id.title_name).equals("节假日道路运输安全提示"));
        String html = shadowOf((WebView) notice.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("2024-05-14") && html.contains("请各位学员认真阅读本公告"));

        dragToEnd(rv);
        waitFor(() -> rows(rv) == 6);
        dragToEnd(rv);
        assertEquals(6, rows(rv));
        assertEquals(NO_MORE, footer(rv));
    }

    @Test
    public void finishedListPagesBySixOnItsOwnTotal() throws Exception {
        MainActivity main = home();
        menu(main, "已完成");
        RecyclerView finished = page(main);
        assertEquals(0, rows(finished)); // loads when pulled up: twice within 2.5 s is one page
        // A 1 px scroll counts as a first pull. The drag about 1 s later falls within the same 2.5
        // s window, so together they fetch one page of 6.
        finished.smoothScrollBy(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        dragToEnd(finished);
        waitFor(() -> rows(finished) == 6 && !texts(finished, R.id.i_title).isEmpty());
        // Lets any second request come back, to show that the two pulls did not load two pages.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, rows(finished));
        assertEquals("星河运输公司安全例会纪要（第7期）", texts(finished, R.id.i_title).get(0));

        // the notices' total (6) is not the finished list's (7)
        menu(main, "公告");
        waitFor(() -> rows(page(main)) == 4);
        menu(main, "已完成");
        // After a visit to the notices, one pull adds just the seventh row and the next pull shows
        // NO_MORE. The finished list pages on its own total of 7, not on the notices' 6.
        dragToEnd(finished);
        waitFor(() -> rows(finished) == 7);
        dragToEnd(finished);
        assertEquals(7, rows(finished));
        assertEquals(NO_MORE, footer(finished));

        // closed within 2.5 s of a pull: no page is loaded for the closed screen
        MainActivity again = home();
        menu(again, "已完成");
        RecyclerView left = page(again);
        // Pulls once and closes every screen before 2.5 s have passed. The clock then moves 3 s
        // on, and the closed list must still have 0 rows.
        left.smoothScrollBy(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        closeScreens();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(left));
    }
}
