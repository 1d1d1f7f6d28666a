package com.telnedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What rests on the web servers, served by the test on 127.0.0.1:80, with the TV played on
 * 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

    /**
     * Three store entries in list order: cinema at vercode 15, kids at 3 and weather at 4. Their
     * sizes are given in bytes.
     */
    private static final String STORE = "["
            + "{\"name\":\"家庭影院\",\"pkg\":\"com.example.cinema\",\"version\":\"2.1\",\"vercode\":15,\"size\":1572864,"
            + "\"description\":\"电影\",\"download\":\"http://d/cinema.apk\",\"md5\":\"m15\"},"
            + "{\"name\":\"儿童乐园\",\"pkg\":\"com.example.kids\",\"version\":\"1.0\",\"vercode\":3,\"size\":8388608,"
            + "\"description\":\"儿歌\",\"download\":\"http://d/kids.apk\",\"md5\":\"m3\"},"
            + "{\"name\":\"天气\",\"pkg\":\"com.example.weather\",\"version\":\"1.4\",\"vercode\":4,\"size\":1536,"
            + "\"description\":\"预报\",\"download\":\"http://d/weather.apk\",\"md5\":\"m4\"}]";
    /**
     * The TV's installed apps as served at /getapplist: cinema at vercode 12 and weather at 4.
     * Kids is missing.
     */
    private static final String TV_APPS = "[{\"name\":\"家庭影院\",\"pkg\":\"com.example.cinema\",\"activityName\":\"c.Main\",\"vercode\":12},"
            + "{\"name\":\"天气\",\"pkg\":\"com.example.weather\",\"activityName\":\"w.Main\",\"vercode\":4}]";

    private AppHost host;
    private FakeWeb web;
    private FakeTv tv;

    @Before
    public void setUp() throws Exception {
        AppHost.setWifi(true, "127.0.0.1", "255.255.255.0", "02:00:00:00:00:01", "HomeWifi");
        web = new FakeWeb();
        tv = new FakeTv("127.0.0.2").startHttp();
        tv.appList = TV_APPS;
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
        web.close();
        tv.close();
    }

    /**
     * Finds a pager's page by the tag format FragmentPagerAdapter uses, android:switcher:<pager
     * id>:<index>. It gives null until that page exists.
     */
    private Fragment page(int pager, int index) {
        return host.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + index);
    }

    /**
     * Live pages are nested: page 3 of the main pager holds its own pager, R.id.pager, whose pages
     * sit in that fragment's child manager.
     */
    private Fragment livePage(int index) {
        return page(R.id.main_page, 3).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * ListView.getChildAt indexes the rows currently laid out, not adapter positions, and gives
     * null until that row exists.
     */
    private View storeRow(int position) {
        return ((ListView) host.get().findViewById(R.id.appstore_list)).getChildAt(position);
    }

    /**
     * Sends an updatestate message as the TV would, with client version 3 and command 0x20, the
     * same command that nextCommand waits for.
     */
    private void reportStatus(String pkg, String state) throws Exception {
        tv.send("3", "MiBox", 0x20, "{\"command\":\"updatestate\",\"pkg\":\"" + pkg + "\",\"appState\":\"" + state + "\"}");
    }

    @Test
    public void aNewerPhoneVersionOpensTheUpdateDialogAndAnEqualOneDoesNot() throws Exception {
        // Version 2 has to count as newer than the phone's build, and version 1 below has to count
        // as not newer.
        web.answers.put("/data/phonever.json", "{\"download\":\"http://d/phone.apk\",\"version\":\"2\",\"comment\":\"新功能\"}");
        host = new AppHost();
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新功能", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        Intent view = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://d/phone.apk", view.getDataString());
        host.destroy();

        // Clears the dialog left by the previous host so that runUntil waits for a new one.
        ShadowAlertDialog.reset();
        host = new AppHost();
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        // The negative button only has to dismiss the dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        host.destroy();

        ShadowAlertDialog.reset();
        web.answers.put("/data/phonever.json", "{\"download\":\"http://d/phone.apk\",\"version\":\"1\",\"comment\":\"旧\"}");
        host = new AppHost();
        // With no dialog to wait for, the test waits for the request instead, then allows 300 ms
        // for a dialog before checking that none came.
        assertTrue(host.runUntil(() -> web.requested("/data/phonever.json")));
        host.run(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storeRowsFollowTheTvsAppsAndItsStatusReportsAndATapInstalls() throws Exception {
        web.answers.put("/app/list.php", STORE);
        host = new AppHost();
        // Row 2 existing means all three entries are laid out, before any TV is connected.
        assertTrue(host.runUntil(() -> storeRow(2) != null));
        assertEquals("儿童乐园", text(storeRow(1), R.id.app_item_name));
        assertEquals("版本1.0", text(storeRow(1), R.id.app_item_version));
        // 8388608 bytes is 8 × 1048576, shown as 8M.
        assertEquals("8M", text(storeRow(1), R.id.app_item_size));
        assertEquals("儿歌", text(storeRow(1), R.id.app_item_info));
        host.connect(tv);
        // Once connected, each row compares its store vercode with the TV's list. Cinema at 15
        // over 12 gives upgrade, kids, which is absent, gives install, and weather at 4, equal to
        // 4, gives run.
        assertTrue(host.runUntil(() -> text(storeRow(0), R.id.app_item_action).equals("升级")));
        assertEquals("安装", text(storeRow(1), R.id.app_item_action));
        assertEquals("运行", text(storeRow(2), R.id.app_item_action));

        storeRow(1).findViewById(R.id.app_item_action).performClick();
        // The whole JSON is compared, so the field order matters. The install command carries the
        // entry's md5, its vercode as a string and its download URL as content.
        assertEquals("{\"command\":\"install\",\"md5\":\"m3\",\"vercode\":\"3\",\"pkg\":\"com.example.kids\","
                + "\"name\":\"儿童乐园\",\"content\":\"http://d/kids.apk\"}", tv.nextCommand());
        // Each pair is a state the TV reports and the label row 1 must then show; uninstalled
        // brings back the install label.
        String[][] reports = {{"downloading", "下载中"}, {"installing", "安装中"}, {"downloadfail", "下载失败"},
            {"uninstalled", "安装"}};
        for (String[] report : reports) {
            reportStatus("com.example.kids", report[0]);
            // report[0] names the state in the failure message.
            assertTrue(report[0], host.runUntil(() -> text(storeRow(1), R.id.app_item_action).equals(report[1])));
        }
        // The TV's list gains kids at vercode 3 before installed is reported, so anything the app
        // reads from the TV after the report already has it.
        tv.appList = TV_APPS.replace("]", ",{\"name\":\"儿童乐园\",\"pkg\":\"com.example.kids\",\"vercode\":3}]");
        reportStatus("com.example.kids", "installed");
        assertTrue(host.runUntil(() -> text(storeRow(1), R.id.app_item_action).equals("运行")));
        // an app gone from the TV's list is offered for install again
        tv.appList = TV_APPS.replaceFirst("\\{[^}]*weather[^}]*\\}", "").replace(",]", "]");
        // No report marks this change, so the test asks the activity to read the TV's list again.
        host.get().getApplistData();
        assertTrue(host.runUntil(() -> text(storeRow(2), R.id.app_item_action).equals("安装")));

        // pull to refresh loads the list again; with the server gone it says the load failed
        web.close();
        ((SwipeRefreshLayout.OnRefreshListener) page(R.id.main_page, 1)).onRefresh();
        TextView info = (TextView) host.get().findViewById(R.id.applist_info);
        assertTrue(host.runUntil(() -> info.getText().toString().equals("获取应用列表失败")));
    }

    @Test
    public void appsTheVendorServerListsAsNewerGetTheUpgradeBadgeAndATapUpgradesThem() throws Exception {
        // STORE.split("},")[0] is the cinema object with the leading [ and without its closing
        // brace. substring(1) drops the [, and the added "}]" closes the object, so check.php
        // answers with cinema alone.
        web.answers.put("/app/check.php", "[" + STORE.split("},")[0].substring(1) + "}]");
        host = new AppHost();
        host.connect(tv);
        assertTrue(host.runUntil(() -> web.requested("POST /app/check.php")));
        // The first POST is the check request. Its form body is URL-decoded so the JSON of
        // installed versions can be matched.
        String post = URLDecoder.decode(web.requests.stream().filter(r -> r.startsWith("POST")).findFirst().get(),
                StandardCharsets.UTF_8.name());
        // The posted versions, 12 and 4, are the TV's from TV_APPS, so the app must have read the
        // TV's list before posting.
        assertTrue(post, post.contains("\"com.example.cinema\":12") && post.contains("\"com.example.weather\":4"));
        assertTrue(post, post.contains("userid=" + JPushInterface.getRegistrationID(host.get())));
        // Only the presence of deviceid= is checked, not its value.
        assertTrue(post, post.contains("app=mobile") && post.contains("deviceid="));

        GridView grid = (GridView) host.get().findViewById(R.id.applist_grid);
        // The grid holds the TV's two apps, and only cinema, which check.php returned, shows the
        // upgrade note.
        assertTrue(host.runUntil(() -> grid.getChildCount() == 2
                && grid.getChildAt(0).findViewById(R.id.upgrade_note).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.upgrade_note).getVisibility());
        // Tapping cinema sends an install with the store's newer vercode 15 and md5 m15, not the
        // TV's 12.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("{\"command\":\"install\",\"md5\":\"m15\",\"vercode\":\"15\",\"pkg\":\"com.example.cinema\","
                + "\"name\":\"家庭影院\",\"content\":\"http://d/cinema.apk\"}", tv.nextCommand());
        assertEquals("开始升级您电视端的家庭影院", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveTagsBecomeTabsAndATapPushesTheChannel() throws Exception {
        String live = "[{\"tagName\":\"央视\",\"tagId\":1,\"channelList\":["
                + "{\"channelName\":\"CCTV-1\",\"channelIcon\":\"\"}]},{\"tagName\":\"卫视\",\"tagId\":2,\"channelList\":["
                + "{\"channelName\":\"湖南卫视\",\"channelIcon\":\"\"},{\"channelName\":\"浙江卫视\",\"channelIcon\":\"\"}]}]";
        web.answers.put("/live/apilist.php", live);
        host = new AppHost();
        host.connect(tv);
        // The indicator's first child holds one tab view per tag, in the order of the list.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) host.get().findViewById(R.id.indicator)).getChildAt(0);
        assertTrue(host.runUntil(() -> tabs.getChildCount() == 2));
        assertEquals("卫视", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        host.run(300);
        // Clicking the second tab moves the inner pager to page 1 and marks that tab selected.
        assertEquals(1, ((ViewPager) host.get().findViewById(R.id.pager)).getCurrentItem());
        assertEquals(host.get().getResources().getColor(R.color.text_tab_select), ((TextView) tabs.getChildAt(1)).getCurrentTextColor());

        ListView channels = (ListView) livePage(1).getView().findViewById(R.id.push_list);
        assertTrue(host.runUntil(() -> channels.getChildCount() == 2));
        assertEquals("浙江卫视", text(channels.getChildAt(1), R.id.push_page_name));
        channels.getChildAt(1).findViewById(R.id.push_page_action).performClick();
        // The push names the tag by tagId and the channel by its index in that tag's list, both as
        // strings: 浙江卫视 is the second channel of tag 2, so channelnum is 1.
        assertEquals("{\"command\":\"pushlive\",\"tagid\":\"2\",\"channelnum\":\"1\"}", tv.nextCommand());

        // a pull on the page loads the list again
        web.answers.put("/live/apilist.php", live.replace("{\"channelName\":\"湖南卫视\"", "{\"channelName\":\"东方卫视\",\"channelIcon\":\"\"},{\"channelName\":\"湖南卫视\""));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) livePage(1).getView().findViewById(R.id.swipe_container);
        // The spinner is set on before onRefresh, so the later !isRefreshing check shows that the
        // page turned it off once the new list came.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) livePage(1)).onRefresh();
        // The new list puts one extra channel ahead of 湖南卫视 in tag 2, giving three rows.
        assertTrue(host.runUntil(() -> channels.getChildCount() == 3 && !swipe.isRefreshing()));

        // the app opened again finds its live tabs again
        host.destroy();
        // Counts the requests made before the new host, so that only the new app's requests are
        // searched.
        int loads = web.requests.size();
        host = new AppHost();
        ViewGroup tabsAgain = (ViewGroup) ((ViewGroup) host.get().findViewById(R.id.indicator)).getChildAt(0);
        assertTrue(host.runUntil(() -> web.requests.subList(loads, web.requests.size()).stream()
                .anyMatch(r -> r.contains("/live/apilist.php"))));
        host.run(300);
        // After the reload, the tabs are built again from the same two tags.
        assertEquals(2, tabsAgain.getChildCount());
    }

    @Test
    public void aTvInTheMiDirectoryGetsItsKeysOverHttp() throws Exception {
        web.answers.put("/peer/fetchbyipopen/", "wantedlist({\"data\":[\"127.0.0.2:9900\"],\"status\":0})");
        host = new AppHost();
        host.connect(tv);
        assertTrue(host.runUntil(() -> web.requested("/peer/fetchbyipopen/")));
        // Gives the app 300 ms to take in the answer before any key is pressed.
        host.run(300);
        host.get().findViewById(R.id.controller_home).performClick();
        host.get().findViewById(R.id.controller_volume_add).performClick();
        // Home and volume up must arrive as /controller keyevent queries on the TV's HTTP port.
        assertTrue(host.runUntil(() -> tv.httpRequests.contains("/controller?action=keyevent&keycode=home")
                && tv.httpRequests.contains("/controller?action=keyevent&keycode=volumeup")));
        // No key goes over UDP: nextCommand waits out the socket's 3 s timeout and gives null.
        assertNull(tv.nextCommand());
    }
}
