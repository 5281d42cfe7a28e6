package com.garremex.m3hpa_si;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garremex.m3hpa_si.stubs.Amplifier;
import com.garremex.m3hpa_si.stubs.AppHost;
import com.garremex.m3hpa_si.vseebar.VerticalSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a user does: launched by the host, linked to the amplifier stand-in when a job
 * needs one, driven by clicks and drags.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Amplifier amp;
    protected AppHost host;

    @Before
    public void newProcess() {
        // static fields start from their class defaults, as in a new process
        BluetoothService.ble_link_status = 0;
        BluetoothService.gattIsBusy = false;
        BluetoothService.CONNECTED_ADDRESS = "";
        BluetoothService.BLE_FW_REVISION_STRING = null;
        BluetoothService.M0518_VERSION = null;
        BluetoothService.BLE_IMAGE_TYPE = 'C';
        Frag_common.target = 0;
        Frag_common.linkName = BleDefine.BLE_NAME;
    }

    @After
    public void switchOff() {
        if (amp != null) amp.shutdown();
    }

    protected void launch() {
        host = AppHost.launch();
    }

    protected void launchLinked(int model) {
        amp = new Amplifier(RuntimeEnvironment.getApplication(), Frag_common.linkName);
        amp.setModel((byte) model);
        amp.switchOn();
        host = AppHost.launch();
        host.pressLink(amp);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) host.activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void tab(String name) {
        host.selectTab(name);
        settle();
    }

    protected void click(int id) {
        host.click(id);
        settle();
    }

    /** Clicks while a write is still pending: the click must return at once. Then the write ends. */
    protected void clickWhileTheLinkIsBusy(int id) {
        BluetoothService.gattIsBusy = true;
        long start = System.currentTimeMillis();
        view(id).performClick();
        assertTrue(System.currentTimeMillis() - start < 5000);
        BluetoothService.gattIsBusy = false;
        settle();
    }

    protected void settle() {
        host.waitQuiet(amp);
    }

    /** What the amplifier received on the characteristic with this short UUID, e.g. "FFF3". */
    protected List<String> received(String characteristic) {
        List<String> lines = new ArrayList<String>();
        for (String line : amp.received()) {
            if (line.startsWith(characteristic + " ")) lines.add(line.substring(5));
        }
        return lines;
    }

    protected String lastWrite() {
        List<String> writes = received("FFF3");
        return writes.get(writes.size() - 1);
    }

    /** Delivers a parameter report [model, index, hi, lo] to MainActivity, as BluetoothService does. */
    protected void report(int index, int hi, int lo) {
        host.activity.sendBroadcast(new Intent(MainActivity.ACTION_GET_ALL_PARAMETER)
                .putExtra("PARAMETER", new byte[]{0x02, (byte) index, (byte) hi, (byte) lo}));
        host.idle();
    }

    /** The messages of the progress dialogs shown so far. */
    protected static List<CharSequence> dialogMessages() {
        List<CharSequence> messages = new ArrayList<CharSequence>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) messages.add(shadowOf((ProgressDialog) dialog).getMessage());
        }
        return messages;
    }

    /** The parameter packet [target, index, hi, lo] in the amplifier log's form. */
    protected static String packet(int index, int hi, int lo) {
        return String.format("%02X%02X%02X%02X", Frag_common.target & 0xFF, index, hi & 0xFF, lo & 0xFF);
    }

    /** 48 data bytes D0..FF (byte sum 0x2B68) in three data records, after an address record. */
    protected static final String MADE_HEX_DATA = "D0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";

    protected static File madeHexFile(File file) {
        file.getParentFile().mkdirs();
        String hex = ":020000040000FA\r\n"
                + ":10000000D0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF78\r\n"
                + ":10001000E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEF68\r\n"
                + ":10002000F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF5A\r\n"
                + ":00000001FF\r\n";
        Util.writeFileOnExternalStorage(hex.getBytes(), file.getPath());
        return file;
    }

    /** Drags a bar with a finger to the given progress and lifts it. */
    protected void drag(SeekBar bar, int progress) {
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        float share = progress / (float) bar.getMax();
        if (bar instanceof VerticalSeekBar) {
            y = bar.getHeight() - bar.getPaddingBottom() - (bar.getHeight() - bar.getPaddingTop() - bar.getPaddingBottom()) * share;
        } else {
            x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * share;
        }
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
