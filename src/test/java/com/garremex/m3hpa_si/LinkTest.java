/*
 * Covers finding, linking to and losing the amplifier, and how reported parameters are stored in
 * MainActivity. The scan tests switch the amplifier on and press link themselves, wait out
 * BluetoothService.SCAN_PERIOD, and then check the toasts, the dialogs, the reads on FFF1 and the
 * shown values. The disconnect tests check that target, link status and both version strings are
 * reset. The last test sends reports straight to MainActivity and checks which parameter slot each
 * index lands in.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.widget.EditText;

import com.garremex.m3hpa_si.stubs.Amplifier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class LinkTest extends AppTest {

    @Test
    public void linkScansConnectsReadsAndShowsTheAmplifier() {
        // Set up by hand instead of with launchLinked, so the test itself drives the scan from the
        // link button.
        amp = new Amplifier(RuntimeEnvironment.getApplication(), Frag_common.linkName);
        amp.switchOn();
        launch();
        click(R.id.button_link);
        ProgressDialog scanning = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(scanning.isShowing());
        assertEquals("Scanning....", shadowOf(scanning).getMessage());

        // Advancing the clock by the scan period ends the scan; settle then waits for the connect
        // and the parameter reads.
        host.idleFor(BluetoothService.SCAN_PERIOD);
        settle();
        assertEquals("Find Device " + amp.name(), ShadowToast.getTextOfLatestToast());
        // By now the parameter dialog has been shown and closed again, so it is looked up among
        // all the dialogs shown.
        assertTrue(dialogMessages().contains("Getting parameters...."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Exactly 50 reads on FFF1 are expected for one full parameter fetch.
        assertEquals(50, received("FFF1").size());
        assertEquals("D2.1", text(R.id.textView_Amp));
        assertEquals(40, host.activity.get_parameter(2));
        assertEquals("-10dB", text(R.id.textView_volume_master));
        assertArrayEquals(new byte[]{12, 11, 10, 9, 10, 11, 12, 13, 12, 11}, host.activity.get_all_eqparameter());
    }

    @Test
    public void theModelByteChoosesThePanelsName() {
        launchLinked(0x16);
        assertEquals("A300/A600", text(R.id.textView_Amp));
        assertEquals(0x16, Frag_common.target);                  // the device spinner keeps it
    }

    @Test
    public void linkUsesATypedNameAndSkipsShortAdvertisements() {
        amp = new Amplifier(RuntimeEnvironment.getApplication(), "Den Amp");
        amp.switchOn();
        launch();
        this.<EditText>view(R.id.editText_link_name).setText("Den Amp");
        click(R.id.button_link);
        // A nearby device named Phone advertises short manufacturer data. The scan must skip it
        // and still link to the typed name.
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(phone).setName("Phone");
        byte[] shortManufacturerData = {3, (byte) 0xFF, 0x7A, 0x14, 0};
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            scan.onLeScan(phone, -30, shortManufacturerData);
        host.idleFor(BluetoothService.SCAN_PERIOD);
        settle();
        assertEquals("Find Device Den Amp", ShadowToast.getTextOfLatestToast());
        assertEquals("Den Amp", text(R.id.textView_Ble));
    }

    @Test
    public void disconnectSaysSoAndClearsTargetAndVersions() {
        launchLinked(0x02);
        amp.switchOff();
        settle();
        assertEquals("Disconnected to Device " + amp.name(), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Frag_common.target);
        assertEquals(0, BluetoothService.ble_link_status);
        // The version strings become empty, not null.
        assertEquals("", BluetoothService.BLE_FW_REVISION_STRING);
        assertEquals("", BluetoothService.M0518_VERSION);
        assertEquals(0, host.activity.get_parameter(40));
        assertEquals(0, host.activity.get_parameter(41));
    }

    @Test
    public void aLinkLostWithAnErrorStatusIsDisconnected() {
        launchLinked(0x02);
        // A non-zero status together with a disconnected state must also clear the link status.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(amp.address))
                .simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);   // 8: link timeout
        settle();
        assertEquals(0, BluetoothService.ble_link_status);
    }

    @Test
    public void reportedIndexesLandInTheirParameterSlots() {
        launch();
        report(0x05, 0x00, 0x07);                                // 0x00..0x0E: same slot, low byte
        report(0x0F, 0x01, 0x2C);                                // hi-pass frequency: two slots
        report(0x10, 0x00, 0x03);                                // from 0x10 on: one slot higher
        report(0x24, 0x00, 0x4F);
        report(0x25, 0x01, 0x02);                                // model: two slots
        report(0x26, 0x02, 0x05);                                // firmware: two slots
        report(0x27, 0x00, 0x01);                                // mute
        report(0x2D, 0x0E, 0x00);                                // EQ gain 1 from the hi byte
        report(0x36, 0x05, 0x00);                                // EQ gain 10
        // Slots shift as multi-slot indexes pass. 0x0F, 0x25 and 0x26 each take two slots, so
        // index 0x27, which is 39, lands in slot 42.
        MainActivity app = host.activity;
        assertEquals(7, app.get_parameter(5));
        assertEquals(1, app.get_parameter(15));
        assertEquals(0x2C, app.get_parameter(16));
        assertEquals(3, app.get_parameter(17));
        assertEquals(0x4F, app.get_parameter(37));
        assertEquals(1, app.get_parameter(38));
        assertEquals(2, app.get_parameter(39));
        assertEquals(2, app.get_parameter(40));
        assertEquals(5, app.get_parameter(41));
        assertEquals(1, app.get_parameter(42));
        // EQ reports fill get_eq_parameter from 0x2D upward, with 0x2D as gain 0 and 0x36 as gain
        // 9.
        assertEquals(0x0E, app.get_eq_parameter(0));
        assertEquals(0x05, app.get_eq_parameter(9));
    }
}
