/*
 * The start: does the host's part and no more. Starts the receiver stand-in on 127.0.0.1, gives
 * the device a Wi-Fi network, launches MainActivity as the launcher would, delivers the services
 * it starts, lets the main looper run for a bounded time, then prints the screen's texts and
 * writes a screenshot to target/start-screen.png. Run: mvn test -Dtest=AppStart
 * System properties: prilenix.start.token (pairing code, default 246810),
 * prilenix.start.seconds (how long the looper runs, default 15).
 */
package com.prilenix.phototransfer.stubs;

import android.app.Activity;
import android.content.Intent;

import com.prilenix.phototransfer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String token = System.getProperty("prilenix.start.token", "246810");
        long seconds = Long.getLong("prilenix.start.seconds", 15L);
        File inbox = new File("target/receiver-inbox");
        try (ReceiverStandIn receiver = new ReceiverStandIn("127.0.0.1", 18888, token, inbox, 2121)) {
            System.out.println("Receiver stand-in: http://127.0.0.1:18888, pairing code " + token
                    + ", folder " + inbox.getAbsolutePath());
            AndroidHostStandIn host = new AndroidHostStandIn(RuntimeEnvironment.getApplication());
            host.giveWifi();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, launch).setup();
            Activity activity = controller.get();
            host.runUntil(() -> false, seconds * 1000L);
            System.out.println("---- screen ----");
            for (String text : AndroidHostStandIn.screenTexts(activity.getWindow().getDecorView())) {
                System.out.println(text);
            }
            File shot = new File("target/start-screen.png");
            AndroidHostStandIn.screenshot(activity, shot);
            System.out.println("---- screenshot: " + shot.getAbsolutePath());
            controller.pause().stop().destroy();
            host.destroyServices();
        }
    }
}
