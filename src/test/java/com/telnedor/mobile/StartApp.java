package com.telnedor.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (see README): runs it under Robolectric in real time for run.seconds, with the
 * phone's Wi-Fi from the wifi.* properties, then writes one picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost.setWifi(true, System.getProperty("wifi.ip", "127.0.0.1"),
                System.getProperty("wifi.mask", "255.255.255.0"),
                System.getProperty("wifi.bssid", "02:00:00:00:00:01"),
                System.getProperty("wifi.ssid", "HomeWifi"));
        AppHost host = new AppHost();
        host.run(1000L * Integer.parseInt(System.getProperty("run.seconds", "20")));

        View root = host.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.destroy();
    }
}
