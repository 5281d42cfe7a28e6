/*
 * Drives the ISP tab of a linked model 0x02 amplifier from file choice through connect to
 * programming. The first test runs the real FileActivity twice, once left by Back and once
 * confirmed on a row. It then checks the shown size, checksum and data, the five connect commands
 * on FFF5, and the programmed bytes. The second test uses choose, which answers the picker's
 * request directly, to show that a missing file leaves start disabled and that a later readable
 * file enables it.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

public class IspTest extends AppTest {

    @Test
    public void theIspScreenLoadsAHexFileConnectsAndProgramsIt() {
        launchLinked(0x02);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        madeHexFile(new File(downloads, "fw.hex"));
        // A .txt file beside the .hex checks that the ISP picker filters by extension, so only one
        // row appears.
        Util.writeFileOnExternalStorage("notes".getBytes(), new File(downloads, "notes.txt").getPath());
        tab("ISP");

        click(R.id.btn_loadfile);                                // Back returns nothing
        ShadowActivity.IntentForResult pick = shadowOf(host.activity).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FileActivity.class, pick.intent).setup().get();
        // Back sets no result, so receiveResult hands back RESULT_CANCELED with no data and the
        // file name stays empty.
        picker.onBackPressed();
        shadowOf(host.activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        host.idle();
        assertEquals("", text(R.id.filename_txtView));

        click(R.id.btn_loadfile);
        pick = shadowOf(host.activity).getNextStartedActivityForResult();
        picker = Robolectric.buildActivity(FileActivity.class, pick.intent).setup().get();
        ListView files = picker.findViewById(R.id.lw_file);
        assertEquals(1, files.getCount());
        // The item click records row 0, and the confirm click then finishes the picker with that
        // file's path.
        files.performItemClick(null, 0, 0);
        picker.findViewById(R.id.btn_confirm).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(host.activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        host.idle();
        assertEquals("fw.hex", text(R.id.filename_txtView));
        assertEquals("48 Bytes", text(R.id.filesize_txtView));
        // The sum is shown upper-case, with 0x and four digits, unlike the lower-case field
        // checked in FirmwareTest.
        assertEquals("0x2B68", text(R.id.checksum_txtview));
        assertEquals(MADE_HEX_DATA, text(R.id.hexDataTxtView));

        click(R.id.btn_connect);
        assertEquals("ConnectDone!!!", text(R.id.ConnectState_txtView));
        // The connect commands carry the odd packet numbers 1, 3, 5, 7 and 9, in that order.
        assertEquals(Arrays.asList(isp(0xA4, 1, 1), isp(0xA4, 3, 3), isp(0xA6, 5, 0), isp(0xB1, 7, 0), isp(0xA2, 9, 0)),
                received("FFF5"));

        click(R.id.btn_startprogram);
        assertEquals("Please Reboot RFB06 and Connect Again...Program Done!!!!", text(R.id.programStatus_txtView));
        assertArrayEquals(host.activity.frag_firmware.hexStringToBytes(MADE_HEX_DATA), amp.programmed());
    }

    @Test
    public void aFileThatCannotBeReadKeepsStartOffAndASmallSumKeepsFourDigits() {
        launchLinked(0x02);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        tab("ISP");
        choose(new File(downloads, "missing.hex"));
        click(R.id.btn_connect);
        assertEquals("ConnectDone!!!", text(R.id.ConnectState_txtView));
        assertFalse(view(R.id.btn_startprogram).isEnabled());

        File small = new File(downloads, "small.hex");
        Util.writeFileOnExternalStorage(":0400000001020304F2\r\n:00000001FF\r\n".getBytes(), small.getPath());
        choose(small);
        // The data bytes 01 to 04 sum to 0x0A, which is shown padded to four digits.
        assertEquals("0x000A", text(R.id.checksum_txtview));
        assertTrue(view(R.id.btn_startprogram).isEnabled());
    }

    /** Load file, then the picker answers with this file. */
    private void choose(File file) {
        click(R.id.btn_loadfile);
        ShadowActivity.IntentForResult pick = shadowOf(host.activity).getNextStartedActivityForResult();
        // Skips FileActivity and returns its result directly, under the same key as
        // FileActivity.EXTRA_FILENAME.
        shadowOf(host.activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("ti.android.ble.devicemonitor.FILENAME", file.getPath()));
        host.idle();
    }

    private static String isp(int command, int number, int argument) {
        // Hex of a 20-byte packet: command, three zero bytes, number, three zero bytes, argument,
        // then eleven zero bytes. isp(0xA4, 3, 3) starts A4000000030000000300.
        return String.format("%02X000000%02X000000%02X", command, number, argument) + "0000000000000000000000";
    }
}
