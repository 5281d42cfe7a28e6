package com.garremex.m3hpa_si.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;

import com.garremex.m3hpa_si.BluetoothService;
import com.garremex.m3hpa_si.MainActivity;
import com.garremex.m3hpa_si.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Stand-in, not product code: does the host's part that Android does for the app, under
 * Robolectric. It launches MainActivity, creates and starts BluetoothService from the intent
 * MainActivity sends, runs the main looper, lets time pass, and taps tabs and views as a user.
 */
public class AppHost {

    private static final long QUIET_MILLIS = 800;
    private static final long WAIT_LIMIT_MILLIS = 120000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Intent serviceIntent;
    public final BluetoothService service;

    private AppHost() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        serviceIntent = shadowOf(activity).getNextStartedService();
        service = Robolectric.buildService(BluetoothService.class, serviceIntent).create().startCommand(0, 1).get();
        idle();
    }

    public static AppHost launch() {
        return new AppHost();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper's clock. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the amplifier, the Bluetooth link and the app have been quiet for a while. */
    public void waitQuiet(Amplifier amplifier) {
        long quietSince = -1;
        long deadline = System.currentTimeMillis() + WAIT_LIMIT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            idle();
            boolean quiet = (amplifier == null || amplifier.isQuiet()) && !BluetoothService.gattIsBusy
                    && shadowOf(Looper.getMainLooper()).isIdle();
            long now = System.currentTimeMillis();
            if (!quiet) quietSince = -1;
            else if (quietSince < 0) quietSince = now;
            else if (now - quietSince >= QUIET_MILLIS) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new IllegalStateException("the app did not become quiet");
    }

    public void selectTab(String text) {
        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (text.contentEquals(bar.getTabAt(i).getText())) {
                bar.selectTab(bar.getTabAt(i));
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("no tab " + text);
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Presses Link, lets the scan period pass, and waits until the link and the reading are done. */
    public void pressLink(Amplifier amplifier) {
        click(R.id.button_link);
        waitQuiet(amplifier);
        idleFor(BluetoothService.SCAN_PERIOD);
        waitQuiet(amplifier);
    }
}
