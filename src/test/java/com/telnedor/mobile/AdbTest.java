/*
 * A separate JVM runs stubs/TvBox.java, which prints a line for each adb step it serves. The tests
 * wait for those lines and drive the app meanwhile. FakeTv plays the TV's UDP side. Each test
 * builds its own AppHost, which tearDown destroys along with the box process and FakeTv.
 */
package com.telnedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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
 * The adb side, with the TV box stand-in's adb on 127.0.0.2:5555. The phone holds UDP 2425 on
 * loopback, so the test answers the UDP connect itself from 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class AdbTest {

    /**
     * The message kinds FakeTv sends: the answer to an entry and the accept of a connect;
     * AppHost.connect uses the same two values.
     */
    private static final int ANSENTRY = 3, ACPT_CONNECT = 0x31;
    private AppHost host;
    private Process box;
    private final List<String> boxOutput = new CopyOnWriteArrayList<>();
    private FakeTv tv;

    @Before
    public void setUp() throws Exception {
        AppHost.setWifi(true, "127.0.0.1", "255.255.255.0", "02:00:00:00:00:01", "HomeWifi");
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
        if (box != null) {
            box.destroy();
            box.waitFor();
        }
        if (tv != null) {
            tv.close();
        }
    }

    private void startBox() throws Exception {
        box = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/TvBox.java", "--ip", "127.0.0.2", "--client", "absent").redirectErrorStream(true).start();
        // The output is drained on its own thread, so the box never blocks on a full pipe and
        // boxSaid can poll.
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(box.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    boxOutput.add(line);
                }
            } catch (Exception ignored) {
                // the box has ended
            }
        }).start();
        assertTrue(boxSaid("adb on 5555"));
    }

    /** Waits up to ten seconds for the box to print this, running the app meanwhile once it is up. */
    private boolean boxSaid(String fragment) throws Exception {
        // Up to 100 rounds of about 100 ms; with an AppHost each round also runs the app.
        for (int i = 0; i < 100 && boxOutput.stream().noneMatch(l -> l.contains(fragment)); i++) {
            if (host != null) {
                host.run(100);
            } else {
                Thread.sleep(100);
            }
        }
        return boxOutput.stream().anyMatch(l -> l.contains(fragment));
    }

    private String row(int id) {
        return ((TextView) host.devices().getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void aBoxFoundByItsAdbPortGetsTheClientInstalledAndStartedThenConnectsOverUdp() throws Exception {
        startBox();
        host = new AppHost();
        // The scan's device has an empty name, and its row is expected to show the address.
        assertTrue(host.runUntil(() -> host.devices().getChildCount() == 1));
        assertEquals("127.0.0.2", row(R.id.device_item_name));
        // Moves the main looper's clock nine seconds ahead so delayed messages due by then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        host.run(100);
        assertEquals("发现1台设备", host.title());

        host.devices().getChildAt(0).findViewById(R.id.device_item_status).performClick();
        // With the client absent, the tap leads to the package check, push, install and launch,
        // each seen in the box's output.
        assertTrue(boxSaid("adb shell pm list packages com.telnedor.tv"));
        assertTrue(boxSaid("adb push /data/local/tmp/telnedor_tv.apk"));
        assertTrue(boxSaid("TV client installed"));
        assertTrue(boxSaid("TV client started"));
        host.run(200);
        tv = new FakeTv("127.0.0.2");
        tv.send("3", "MiBox", ACPT_CONNECT, "");
        assertTrue(host.runUntil(() -> host.title().equals("已连接小米盒子")));
    }

    @Test
    public void anUnansweredUdpConnectFallsBackToAdbAndWithoutAdbTheRowOffersRetry() throws Exception {
        host = new AppHost();
        tv = new FakeTv("127.0.0.3");
        tv.send("3", "MiBox", ANSENTRY, "");
        assertTrue(host.runUntil(() -> host.devices().getChildCount() == 1));
        host.devices().getChildAt(0).findViewById(R.id.device_item_status).performClick();
        host.run(500);
        assertEquals("正在连接小米盒子", host.title());
        // Ten seconds on the looper clock let the unanswered UDP connect and then the adb attempt
        // both fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(host.runUntil(() -> row(R.id.device_item_status).equals("重试")));
        assertEquals("发现1台设备", host.title());
    }

    @Test
    public void aTvWithAnOldClientGetsTheCurrentOneOverAdb() throws Exception {
        startBox();
        host = new AppHost();
        tv = new FakeTv("127.0.0.2");
        // The first field is "2" where the other tests send "3"; it is the old client version this
        // test is about.
        tv.send("2", "MiBox", ANSENTRY, "");
        assertTrue(host.runUntil(() -> host.devices().getChildCount() == 1 && row(R.id.device_item_name).equals("小米盒子")));
        host.devices().getChildAt(0).findViewById(R.id.device_item_status).performClick();
        host.run(200);
        tv.send("2", "MiBox", ACPT_CONNECT, "");
        // The app shows this toast and reinstalls over adb, seen as the push and pm install -r.
        assertTrue(host.runUntil(() -> "正在升级TV客户端".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(boxSaid("adb push /data/local/tmp/telnedor_tv.apk"));
        assertTrue(boxSaid("adb shell pm install -r /data/local/tmp/telnedor_tv.apk"));
        assertTrue(boxSaid("TV client started"));
    }
}
