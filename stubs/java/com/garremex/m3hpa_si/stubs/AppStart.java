package com.garremex.m3hpa_si.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.garremex.m3hpa_si.BluetoothService;
import com.garremex.m3hpa_si.Frag_common;
import com.garremex.m3hpa_si.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Starter, not a test and not product code: runs the app under Robolectric as Android would
 * (README: mvn test -Dtest=AppStart). It switches the amplifier stand-in on, launches
 * MainActivity, presses Link, lets the scan period pass, prints what the app read, and saves a
 * screenshot of each tab under target/screenshots. The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppStart {

    private static final String[] TABS = {"Volume", "Equalizer", "Power", "Subwoofer", "Reset", "Update", "ISP", "About"};

    @Test
    public void start() throws IOException {
        Amplifier amplifier = new Amplifier(RuntimeEnvironment.getApplication(), Frag_common.linkName);
        amplifier.switchOn();
        AppHost host = AppHost.launch();
        host.pressLink(amplifier);
        System.out.println("Linked to " + amplifier.name() + ", model shown: "
                + ((TextView) host.activity.findViewById(R.id.textView_Amp)).getText()
                + ", BLE " + BluetoothService.BLE_FW_REVISION_STRING + ", M0518 " + BluetoothService.M0518_VERSION);
        System.out.println("Parameters read: " + Arrays.toString(host.activity.get_all_parameter()));
        System.out.println("EQ gains read:   " + Arrays.toString(host.activity.get_all_eqparameter()));

        File folder = new File("target/screenshots");
        folder.mkdirs();
        for (String tab : TABS) {
            host.selectTab(tab);
            host.waitQuiet(amplifier);
            View root = host.activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(folder, tab + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
        amplifier.shutdown();
    }
}
