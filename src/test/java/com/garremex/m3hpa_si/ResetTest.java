/*
 * Covers the reset tab: the confirmed factory reset, and the set-ID field that renames the linked
 * amplifier over FFF5.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;

import com.garremex.m3hpa_si.stubs.Amplifier;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class ResetTest extends AppTest {

    @Test
    public void resetAsksSendsWaitsAndShowsTheFactoryValuesAgain() {
        launchLinked(0x02);
        drag((SeekBar) view(R.id.verticalSeekBar_volume_master), 9);
        assertEquals(10, amp.entry(2)[1]);
        tab("Reset");
        click(R.id.button_reset);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset to default?", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Index 43 (0x2B) is the reset command. The amplifier restores its table and answers 0x2A
        // so the app reads everything again, which brings master back to 40, shown as 40 minus 50,
        // -10dB.
        assertTrue(received("FFF3").contains(packet(43, 0, 1)));
        assertTrue(dialogMessages().contains("Waiting...."));
        assertEquals(40, host.activity.get_parameter(2));
        tab("Volume");
        assertEquals("-10dB", text(R.id.textView_volume_master));
    }

    @Test
    public void setIdSendsTheNameAndAnEmptyFieldClearsIt() {
        launchLinked(0x02);
        tab("Reset");
        EditText field = view(R.id.editText_setid);
        field.setText("Living Room");
        click(R.id.button_setid);
        List<String> names = received("FFF5");
        // The set-ID packet is 20 bytes: five zero bytes, the name's 11 bytes, then zeros. The
        // amplifier takes its name from bytes 5 to 19, up to the first zero.
        assertEquals("0000000000" + "4C6976696E6720526F6F6D" + "00000000", names.get(names.size() - 1));
        assertEquals("Living Room", amp.name());
        assertEquals("Living Room", text(R.id.textView_Ble));
        // The new name is also kept in shared preferences under the link-name key.
        assertEquals("Living Room", host.activity.getSharedPreferences("com.garremex.m3hpa_si.SP_DATA", Context.MODE_PRIVATE)
                .getString("com.garremex.m3hpa_si.SP_DATA_LINK_NAME", null));

        click(R.id.button_setid);                                // the field was cleared: empty sends 0xFF
        names = received("FFF5");
        assertEquals("0000000000" + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", names.get(names.size() - 1));
        assertEquals(Amplifier.CLEARED_NAME, amp.name());
        // When all fifteen name bytes are 0xFF, the amplifier advertises its cleared name, and the
        // app shows that name.
        assertEquals("Demo Amplifier", text(R.id.textView_Ble));
    }
}
