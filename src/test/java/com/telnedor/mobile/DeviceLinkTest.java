package com.telnedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telnedor.mobile.ui.views.InputMidView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The TV link over UDP, with the TV played on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    /**
     * UDP message kinds: answer to an entry, entry broadcast, exit broadcast, connect accept and a
     * message carrying a payload.
     */
    private static final int ANSENTRY = 3, BR_ENTRY = 1, BR_EXIT = 2, ACPT_CONNECT = 0x31, SENDMSG = 0x20;
    private AppHost host;
    private FakeTv tv;

    @Before
    public void setUp() throws Exception {
        AppHost.setWifi(true, "127.0.0.1", "255.255.255.0", "02:00:00:00:00:01", "HomeWifi");
        tv = new FakeTv("127.0.0.2");
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
        tv.close();
    }

    @Test
    public void scanListsTheTvByBrandAndATapConnectsAndRemembersIt() throws Exception {
        host = new AppHost();
        host.connect(tv);
        TextView name = (TextView) host.devices().getChildAt(0).findViewById(R.id.device_item_name);
        assertEquals("小米盒子", name.getText().toString());
        assertEquals("成功连接到小米盒子", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, host.devices().getChildAt(0).findViewById(R.id.device_item_loading_progress).getVisibility());
        // The address is stored under the BSSID set in setUp with its colons removed.
        assertEquals("127.0.0.2", host.get().getSharedPreferences(CoreService.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getString("020000000001", ""));
        // the TV's app list is fetched on connect; this TV has no HTTP side
        TextView info = (TextView) host.get().findViewById(R.id.applist_info);
        // runUntil gives the failed fetch up to ten seconds to show.
        assertTrue(host.runUntil(() -> info.getText().toString().equals("获取应用列表失败")));
    }

    @Test
    public void aFailedConnectDropsTheAdbRetryThatItsUnansweredRequestQueued() throws Exception {
        host = new AppHost();
        tv.send("3", "MiBox", ANSENTRY, "");
        assertTrue(host.runUntil(() -> host.devices().getChildCount() == 1));
        // The connect request goes unanswered, which queues an adb retry for later.
        host.devices().getChildAt(0).findViewById(R.id.device_item_status).performClick();
        host.run(100);
        // Failing the pending device by hand must also drop that queued retry.
        host.service.get().connectFailed(host.service.get().getPendingDevice());
        host.run(100);
        assertEquals("发现1台设备", host.title());
        // Eleven seconds of looper time let any queued retry come due; had it run, a pending
        // device or a listed device on port 5555 would remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.run(100);
        assertNull(host.service.get().getPendingDevice());
        assertTrue(host.service.get().getDeviceList().get(0).getPort() != 5555);
    }

    @Test
    public void aTvFoundAtTheRememberedAddressConnectsWithoutATap() throws Exception {
        host = new AppHost();
        // The address is stored under this network's key and the app is rebuilt, so the new
        // instance starts with it.
        host.get().getSharedPreferences(CoreService.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("020000000001", "127.0.0.2").commit();
        host.destroy();
        host = new AppHost();
        // An answer from the remembered address starts the connect with no tap.
        tv.send("3", "MiBox", ANSENTRY, "");
        assertTrue(host.runUntil(() -> host.title().equals("正在连接小米盒子")));
        tv.send("3", "MiBox", ACPT_CONNECT, "");
        assertTrue(host.runUntil(() -> host.title().equals("已连接小米盒子")));
    }

    @Test
    public void keysGoToTheTvAsKeyEventsAndWithoutATvTheUserIsTold() throws Exception {
        host = new AppHost();
        host.get().findViewById(R.id.bar_frame).performClick();
        host.run(400);
        host.get().findViewById(R.id.controller_home).performClick();
        // Without a connected TV the home key raises this toast.
        assertEquals("未连接设备！", ShadowToast.getTextOfLatestToast());
        host.run(400);
        assertEquals(View.VISIBLE, host.get().findViewById(R.id.main_dropdown_frame).getVisibility());

        host.connect(tv);
        InputMidView pad = (InputMidView) host.get().findViewById(R.id.inputMidView);
        int width = pad.getWidth();
        pad.draw(new Canvas(Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        // A tap at the middle of the top eighth of the pad gives key code 19, Android's
        // KEYCODE_DPAD_UP.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width / 2f, width / 8f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, width / 2f, width / 8f, 0));
        assertEquals("{\"command\":\"keyevent\",\"keyCode\":\"19\"}", tv.nextCommand());
        // Home and volume-up go as Android's key codes 3 and 24.
        host.get().findViewById(R.id.controller_home).performClick();
        assertEquals("{\"command\":\"keyevent\",\"keyCode\":\"3\"}", tv.nextCommand());
        host.get().findViewById(R.id.controller_volume_add).performClick();
        assertEquals("{\"command\":\"keyevent\",\"keyCode\":\"24\"}", tv.nextCommand());
    }

    @Test
    public void theTvsOnlineBroadcastIsAnsweredAndItsExitRemovesIt() throws Exception {
        host = new AppHost();
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions uncaught on any thread are collected here until the old handler is restored,
        // and the list must stay empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // an empty message with its terminator, a null one and one cut short leave the link working
        tv.send("3", "MiBox", SENDMSG, "\0");
        tv.send("3", "MiBox", SENDMSG, "null");
        tv.send("3", "MiBox", SENDMSG, "{\"command\":\"updatestate\",\"pkg\":\"com.exa");
        host.run(200);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), uncaught);
        // The TV's entry broadcast must be answered with ANSENTRY, which tv.next waits for, and it
        // lists the TV.
        tv.send("3", "MiBox", BR_ENTRY, "");
        assertNotNull(tv.next(ANSENTRY));
        assertTrue(host.runUntil(() -> host.devices().getChildCount() == 1));
        // Its exit broadcast removes the row again.
        tv.send("3", "MiBox", BR_EXIT, "");
        assertTrue(host.runUntil(() -> host.devices().getChildCount() == 0));
    }

    @Test
    public void myAppsListsTheTvsAppsOpensThemAndUninstallsAllButTheClient() throws Exception {
        // startHttp gives this TV an HTTP side whose app list has the client first and one other
        // app.
        tv.startHttp().appList = "[{\"name\":\"TV客户端\",\"pkg\":\"com.telnedor.tv\",\"activityName\":\"a.Main\",\"vercode\":3},"
                + "{\"name\":\"天气\",\"pkg\":\"com.example.weather\",\"activityName\":\"w.Main\",\"vercode\":4}]";
        host = new AppHost();
        host.connect(tv);
        GridView grid = (GridView) host.get().findViewById(R.id.applist_grid);
        assertTrue(host.runUntil(() -> grid.getChildCount() == 2));
        assertEquals("天气", ((TextView) grid.getChildAt(1).findViewById(R.id.app_item_name)).getText().toString());
        // The list comes from the TV's /getapplist request.
        assertTrue(tv.httpRequests.contains("/getapplist"));

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // A tap opens the app, sending its package and its activity name as content.
        assertEquals("{\"command\":\"open\",\"pkg\":\"com.example.weather\",\"content\":\"w.Main\"}", tv.nextCommand());

        // A long press shows the uninstall mark, after which a tap sends uninstall with the app's
        // version, package and name instead of open.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        host.run(100);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.uninstall_note).getVisibility());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("{\"command\":\"uninstall\",\"vercode\":\"4\",\"pkg\":\"com.example.weather\",\"name\":\"天气\"}",
                tv.nextCommand());

        // The client's own package is refused: a toast and no command, so nextCommand returns
        // null.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("系统应用无法删除", ShadowToast.getTextOfLatestToast());
        assertNull(tv.nextCommand());
    }
}
