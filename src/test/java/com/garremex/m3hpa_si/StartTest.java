/*
 * Checks the app's start: the common panel, the started BluetoothService and the eight tabs. It
 * also checks the device spinner that reshapes the tabs when nothing is linked, and the versions
 * on the About tab.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void opensTheCommonPanelTheTabsAndTheService() {
        launch();
        assertTrue(host.activity.getFragmentManager().findFragmentById(R.id.function_common) instanceof Frag_common);
        assertEquals(BluetoothService.class.getName(), host.serviceIntent.getComponent().getClassName());
        String[] tabs = {"Volume", "Equalizer", "Power", "Subwoofer", "Reset", "Update", "ISP", "About"};
        int[] screens = {R.id.textView_input_linein, R.id.button_eq1, R.id.switch_limiter, R.id.switch_subout_on,
                R.id.button_reset, R.id.btn_RFB06BLE_update, R.id.btn_loadfile, R.id.appVersionView};
        ActionBar bar = host.activity.getActionBar();
        assertEquals(tabs.length, bar.getTabCount());
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], bar.getTabAt(i).getText());
            tab(tabs[i]);
            // Each tab is selected in turn, and one view from its screen must then be shown.
            assertTrue(tabs[i], view(screens[i]).isShown());
        }
    }

    @Test
    public void theDeviceSpinnerAdaptsTheTabsWhenNoAmplifierIsLinked() {
        launch();
        Spinner device = view(R.id.spinner_connect_device);
        device.setSelection(1);                                  // A100
        host.idle();
        // Frag_common.target takes the model code of the chosen device; 16 is 0x10.
        assertEquals(16, Frag_common.target);
        assertEquals(View.GONE, view(R.id.LRframeLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.textView_input_optical).getVisibility());
        tab("Equalizer");
        assertEquals(View.GONE, view(R.id.seekBar_eq_b10_layout).getVisibility());
        // The limit-volume label reads 20 for this model, and 32 again once D2.1 is chosen.
        assertEquals("20", text(R.id.textView_limit_volume));
        tab("Power");
        assertEquals(View.GONE, view(R.id.DCTriggerFrameLayout).getVisibility());
        tab("Subwoofer");
        assertEquals(View.GONE, view(R.id.switch_subout_on).getVisibility());

        device.setSelection(2);                                  // A300/A600
        host.idle();
        // 19 is 0x13, the A300 code; the DC trigger and sensitivity panels come back for it.
        assertEquals(19, Frag_common.target);
        tab("Power");
        assertEquals(View.VISIBLE, view(R.id.DCTriggerFrameLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.SensitivityFrameLayout).getVisibility());

        device.setSelection(0);                                  // D2.1
        host.idle();
        tab("Equalizer");
        assertEquals(View.VISIBLE, view(R.id.seekBar_eq_b10_layout).getVisibility());
        assertEquals("32", text(R.id.textView_limit_volume));
    }

    @Test
    public void aboutShowsTheAppAndTheAmplifierVersions() {
        launchLinked(0x02);
        tab("About");
        assertEquals("V1.0", text(R.id.appVersionView));
        // The BLE version is read from the firmware revision characteristic.
        assertEquals(amp.bleVersion, text(R.id.BleVersionView));
        // The M0518 version comes from the last two bytes of the link notification, 1 and 1. The
        // amplifier version comes from parameter 0x26, {2, 3}.
        assertEquals("V1.1", text(R.id.m0518VersionView));
        assertEquals("V2.3", text(R.id.ampVersionView));
    }
}
