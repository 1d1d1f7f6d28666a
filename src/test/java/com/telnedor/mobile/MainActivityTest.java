/*
 * Drives the main activity under Robolectric through AppHost. The tests cover tab switching and
 * the scan title at start, the Wi-Fi prompt and its recovery on a connectivity broadcast, the
 * dropdown panel with the two-press exit, and the guide link. Each test sets the phone's Wi-Fi
 * through start before the host exists, and view looks ids up in the host's current activity.
 */
package com.telnedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen, the Wi-Fi prompt, the device panel and the guide link.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppHost host;

    private AppHost start(boolean wifi) throws Exception {
        AppHost.setWifi(wifi, "127.0.0.1", "255.255.255.0", "02:00:00:00:00:01", "HomeWifi");
        host = new AppHost();
        return host;
    }

    /**
     * Uses the host that start assigned, so each test has to call start before anything in it can
     * fail.
     */
    @After
    public void tearDown() throws Exception {
        host.destroy();
    }

    private View view(int id) {
        return host.get().findViewById(id);
    }

    /**
     * Resolves a colour resource to its ARGB int, the same form that getCurrentTextColor returns.
     */
    private int color(int id) {
        return host.get().getResources().getColor(id);
    }

    @Test
    public void startsWithTitleBarAndFourTabsThatSwitchThePages() throws Exception {
        start(true);
        assertTrue(ImageLoader.getInstance().isInited());
        assertFalse(JPushInterface.getRegistrationID(host.get()).isEmpty());
        assertEquals("正在扫描", ((TextView) view(R.id.action_bar_text)).getText().toString());
        ViewPager pages = (ViewPager) view(R.id.main_page);
        int[] tabs = {R.id.remote_controller_frame, R.id.app_recommend_frame, R.id.my_app_frame, R.id.live_push_frame};
        // The pages are visited as 2, 1, 3, 0, so every click moves the pager off the page it is
        // on. After each click, only the clicked tab may carry the selected colour.
        for (int page : new int[] {2, 1, 3, 0}) {
            view(tabs[page]).performClick();
            // Runs the host for 100 ms so the click's page change is done before the pager is
            // read.
            host.run(100);
            assertEquals(page, pages.getCurrentItem());
            for (int tab = 0; tab < 4; tab++) {
                assertEquals(color(tab == page ? R.color.text_tab_select : R.color.text_tab_normal),
                        ((TextView) view(tabs[tab])).getCurrentTextColor());
            }
        }
        for (int id : new int[] {R.id.inputMidView, R.id.appstore_list, R.id.applist_grid, R.id.indicator}) {
            assertNotNull(view(id));
        }
        // the service was started and bound: the scan it runs ends with the found-devices title
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // After the looper is moved 9 s ahead, nothing on this network has answered the scan, so
        // the count reads 0.
        host.run(100);
        assertEquals("发现0台设备", ((TextView) view(R.id.action_bar_text)).getText().toString());
    }

    @Test
    public void withoutWifiAsksForItAndOpensTheWifiSettings() throws Exception {
        start(false);
        assertEquals("请确保手机连上Wi-Fi", ((TextView) view(R.id.action_bar_text)).getText().toString());
        assertEquals(View.GONE, view(R.id.action_refresh).getVisibility());
        View panel = view(R.id.main_dropdown_frame);
        // The no-Wi-Fi line is the panel's first child; clicking it must start the system Wi-Fi
        // settings.
        TextView noWifi = (TextView) ((android.view.ViewGroup) panel).getChildAt(0);
        assertEquals(host.get().getString(R.string.no_wifi), noWifi.getText().toString());
        noWifi.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.get()).getNextStartedActivity().getAction());

        // a connectivity change checks again; the scan panel that follows opens no settings
        AppHost.setWifi(true, "127.0.0.1", "255.255.255.0", "02:00:00:00:00:01", "HomeWifi");
        // Wi-Fi is switched on before the broadcast so the check it triggers sees the new state.
        host.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(100);
        assertEquals("正在扫描", ((TextView) view(R.id.action_bar_text)).getText().toString());
        panel.performClick();
        // getNextStartedActivity removes what it returns, so the settings intent read above is
        // gone; null here means this panel click started nothing.
        assertNull(shadowOf(host.get()).getNextStartedActivity());
    }

    private boolean panelOpen() throws Exception {
        // Waits 400 ms before reading the visibility so that a toggle made just before has taken
        // effect.
        host.run(400);
        return view(R.id.main_dropdown_frame).getVisibility() == View.VISIBLE;
    }

    @Test
    public void titleBarTogglesThePanelPagesAndBackCloseItThenTwoBacksLeave() throws Exception {
        start(true);
        assertTrue(panelOpen());
        view(R.id.bar_frame).performClick();
        assertFalse(panelOpen());
        view(R.id.bar_frame).performClick();
        assertTrue(panelOpen());

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point of the pager make a tap outside the panel, which
        // closes it.
        view(R.id.main_page).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        view(R.id.main_page).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 400, 0));
        assertFalse(panelOpen());

        // Reopens the panel; back then only closes it, and the activity stays.
        view(R.id.bar_frame).performClick();
        host.get().onBackPressed();
        assertFalse(panelOpen());
        assertFalse(host.get().isFinishing());

        host.get().onBackPressed();
        assertEquals("再按一次返回键退出小鹰助手", ShadowToast.getTextOfLatestToast());
        Thread.sleep(3100); // the app reads the wall clock
        // Clears the recorded toasts so the next assertion can only match a new one.
        ShadowToast.reset();
        // More than 3 s after the last press, that press no longer counts, so this press only
        // shows the toast again; the next one, made at once, finishes the activity.
        host.get().onBackPressed();
        assertEquals("再按一次返回键退出小鹰助手", ShadowToast.getTextOfLatestToast());
        assertFalse(host.get().isFinishing());
        host.get().onBackPressed();
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void guideLinkOpensTheConnectGuide() throws Exception {
        start(true);
        view(R.id.connect_guide).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConnectGuideActivity.class.getName(), started.getComponent().getClassName());
    }
}
