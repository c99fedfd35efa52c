/*
 * Runs the app's jobs under Robolectric through Start's helpers, against a ChartServer started
 * once per class on a temporary directory. Before each test the JVM-wide HTTP proxy is pointed at
 * that server and chart 1 is rewritten, so every test begins from the same two rows. Each test
 * writes chart files, opens MainActivity, taps, settles and compares screen lines. The ad tests
 * depend on the wall clock: they sleep into a chosen epoch second and check afterwards that they
 * stayed in it.
 */
package com.dorroto.kpop01;

import static com.dorroto.kpop01.Start.open;
import static com.dorroto.kpop01.Start.screen;
import static com.dorroto.kpop01.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import chartserver.ChartServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the app, one test each, then the rules they rest on, against the chart server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * search() returns the started intent as action, a space, then data, so the expected value is
     * this prefix plus the query, e.g. "Alpha Ann".
     */
    private static final String VIDEO = Intent.ACTION_VIEW + " https://m.youtube.com/results?q=";
    private static final String PHOTO = Intent.ACTION_VIEW
            + " https://m.search.daum.net/search?w=img&period=a&SortType=recency&DA=STC&nvType=Y&q=";
    /**
     * These are rows as screen() prints them: single-digit ranks expect five spaces before the
     * singer, while the ranks 10 and 100 in later tests expect seven.
     */
    private static final String ALPHA = "1. Alpha\n     Ann\n    photo: none";
    private static final String BETA = "2. Beta\n     Ben\n    photo: none";
    private static Path charts;
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // The server answers a GET with the file at that path under this directory, so a photo URL
        // ending in /p/1.png gets the copied icon.
        charts = Files.createTempDirectory("charts");
        Files.createDirectory(charts.resolve("p"));
        Files.copy(Paths.get("src/main/res/drawable/ic_menu_noprofile.png"), charts.resolve("p/1.png"));
        // Port 0 lets the system choose a free port; tests read the real one from getAddress().
        server = ChartServer.start(0, charts);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void proxyToServer() throws IOException {
        // This runs before every test because one test moves the proxy elsewhere and several
        // overwrite chart 1; resetting both keeps the tests independent of their order.
        proxyTo(server.getAddress().getPort());
        chart(1, "[{'Rank':1,'Title':'Alpha','Singer':'Ann','Img':''},{'Rank':2,'Title':'Beta','Singer':'Ben','Img':''}]");
    }

    private static void proxyTo(int port) {
        // These are system properties, so they hold for the whole JVM until set again.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Writes chart n for the server, with ' for " so that the JSON reads plainly here. */
    private static void chart(int n, String json) throws IOException {
        // For example, chart(2, ...) writes DIR/2.json, which the server returns for a POST to
        // /kchart_proc/2; a title with an apostrophe can't be written this way.
        Files.writeString(charts.resolve(n + ".json"), json.replace('\'', '"'));
    }

    private static String stamp() {
        // The expected info-line prefix holds the current date and hour, with minutes always given
        // as 00.
        return new SimpleDateFormat("yyyy/MM/dd HH").format(new Date()) + ":00 - ";
    }

    @Test
    public void startShowsTheMelonChartBehindALoadingDialog() throws InterruptedException {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Straight after setup() and before settle(), the latest dialog is the chart-loading one.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Top 50", shadowOf(loading).getTitle());
        assertEquals("Chart Loading...", shadowOf((ProgressDialog) loading).getMessage());
        assertFalse(shadowOf(loading).isCancelable());
        settle();
        assertFalse(loading.isShowing());
        assertEquals(List.of(stamp() + "Melon Top50", ALPHA, BETA), screen(app));
    }

    @Test
    public void buttonsSwitchTheChart() throws Exception {
        chart(2, "[{'Rank':1,'Title':'Bee','Singer':'Bo','Img':''}]");
        chart(3, "[{'Rank':1,'Title':'Emm','Singer':'Mo','Img':''}]");
        MainActivity app = open();
        Start.tap(app, "bugs");
        // Until the load ends on the main thread, the list and its adapter agree on the count, or
        // ListView's next layout throws.
        CountDownLatch read = new CountDownLatch(1);
        // A task on the serial executor runs only after the tasks queued before it, so await()
        // returns once any work queued there earlier has run, while the main looper has not yet
        // been idled.
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
        read.await();
        ListView list = app.findViewById(R.id.chart_listview);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        settle();
        assertEquals(List.of(stamp() + "Bugs Top50", "1. Bee\n     Bo\n    photo: none"), screen(app));
        Start.tap(app, "mnet");
        settle();
        assertEquals(List.of(stamp() + "Mnet Top50", "1. Emm\n     Mo\n    photo: none"), screen(app));
        Start.tap(app, "melon");
        settle();
        assertEquals(List.of(stamp() + "Melon Top50", ALPHA, BETA), screen(app));
    }

    @Test
    public void anAnswerOfNullOrNothingOrAFailureKeepsTheRows() throws Exception {
        MainActivity app = open();
        // Without 2.json the server answers "null" for bugs; the empty chart 3 gives mnet a
        // response with no body.
        Files.deleteIfExists(charts.resolve("2.json"));
        chart(3, "");
        HttpServer failing = HttpServer.create(new InetSocketAddress(0), 0);
        // Length -1 sends the 500 status with no body.
        failing.createContext("/", exchange -> exchange.sendResponseHeaders(500, -1));
        failing.start();
        int closed;
        // The port is released when the socket closes, so connecting to it is expected to be
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        int port = server.getAddress().getPort();
        // In turn, the four cases are a "null" answer, an empty answer, a 500 status and a refused
        // connection.
        int[] proxies = {port, port, failing.getAddress().getPort(), closed};
        String[] taps = {"bugs", "mnet", "bugs", "mnet"};
        for (int i = 0; i < taps.length; i++) {
            proxyTo(proxies[i]);
            Start.tap(app, taps[i]);
            settle();
            List<String> shown = screen(app);
            // Only the rows are compared, skipping the info line at index 0; the message names the
            // proxy port so a failure shows which case broke.
            assertEquals("proxy " + proxies[i], List.of(ALPHA, BETA), shown.subList(1, shown.size()));
        }
        failing.stop(0);
    }

    @Test
    public void ranksMayBeStringsOnlyOneTo100StayAndABadElementEndsTheParse() throws Exception {
        // Traced: rank 0 and 101 are dropped, '1' is read as 1, 100 stays, and 'two' ends the
        // parse, so Late never appears.
        chart(1, "[{'Rank':0,'Title':'Zero','Singer':'Z','Img':''},{'Rank':'1','Title':'Alpha','Singer':'Ann','Img':''},"
                + "{'Rank':100,'Title':'Top','Singer':'T','Img':''},{'Rank':101,'Title':'Over','Singer':'O','Img':''},"
                + "{'Rank':'two','Title':'Bad','Singer':'B','Img':''},{'Rank':3,'Title':'Late','Singer':'L','Img':''}]");
        assertEquals(List.of(stamp() + "Melon Top50", ALPHA, "100. Top\n       T\n    photo: none"), screen(open()));
    }

    @Test
    public void aRowShowsRankTitleSingerAndPhoto() throws InterruptedException, IOException {
        // The host name is irrelevant behind the proxy: /p/1.png exists and is shown as loaded,
        // while /p/none.png gets a 404 and shows the placeholder.
        chart(1, "[{'Rank':9,'Title':'Nine','Singer':'N','Img':'http://img.example/p/1.png'},"
                + "{'Rank':10,'Title':'Ten','Singer':'T','Img':'http://img.example/p/none.png'}]");
        assertEquals(List.of(stamp() + "Melon Top50", "9. Nine\n     N\n    photo: loaded",
                "10. Ten\n       T\n    photo: ic_menu_noprofile"), screen(open()));
    }

    @Test
    public void aRowOrItsVideoButtonOpensTheVideoSearch() throws InterruptedException {
        MainActivity app = open();
        // This waits for a second that is not a multiple of 5, so no ad is expected; the last
        // assertion checks the taps stayed inside that second.
        long second = waitForSecond(false);
        assertEquals(VIDEO + "Alpha Ann", search(app, "row 1"));
        assertEquals(VIDEO + "Beta Ben", search(app, "video 2"));
        assertEquals(second, System.currentTimeMillis() / 1000);
    }

    @Test
    public void thePhotoButtonOpensTheImageSearch() throws InterruptedException {
        MainActivity app = open();
        long second = waitForSecond(false);
        assertEquals(PHOTO + "Beta Ben", search(app, "photo 2"));
        assertEquals(second, System.currentTimeMillis() / 1000);
    }

    /** The ad stand-in closes at once; the second tap of each kind shows an ad only if the first requested one. */
    @Test
    public void inAnAdSecondTheInterstitialShowsAndItsCloseOpensTheSearch() throws InterruptedException {
        MainActivity app = open();
        long second = waitForSecond(true);
        assertEquals("ad, " + VIDEO + "Alpha Ann", search(app, "video 1"));
        assertEquals("ad, " + VIDEO + "Alpha Ann", search(app, "video 1"));
        assertEquals("ad, " + PHOTO + "Beta Ben", search(app, "photo 2"));
        assertEquals("ad, " + PHOTO + "Beta Ben", search(app, "photo 2"));
        assertEquals(second, System.currentTimeMillis() / 1000);
    }

    /** Makes the tap and tells whether an ad (a dialog) showed and what address the app opened. */
    private static String search(MainActivity app, String tap) {
        // Counting dialogs before the tap means that any dialog added by the tap shows an ad was
        // displayed.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Start.tap(app, tap);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // This asserts that the tap started exactly one activity at most.
        assertNull(shadowOf(app).getNextStartedActivity());
        String ad = ShadowDialog.getShownDialogs().size() > dialogs ? "ad, " : "";
        return ad + (opened == null ? "nothing" : opened.getAction() + " " + opened.getDataString());
    }

    /** Sleeps into the next epoch second that divides by 5 (the ads') or that doesn't, and returns it. */
    private static long waitForSecond(boolean adSecond) throws InterruptedException {
        long now = System.currentTimeMillis();
        // Worked example: now = 12345678 gives second 12346; for an ad second it rises to 12350,
        // and the sleep is 12350000 - 12345678 + 10 = 4332 ms.
        long second = now / 1000 + 1;
        // This loops at most four times for an ad second and at most once otherwise.
        while ((second % 5 == 0) != adSecond) {
            second++;
        }
        // The extra 10 ms lands just past the boundary, inside the target second.
        Thread.sleep(second * 1000 - now + 10);
        return second;
    }
}
