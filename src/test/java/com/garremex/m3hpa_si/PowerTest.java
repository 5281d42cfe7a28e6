/*
 * Checks the Power tab: its switches, check boxes, radio buttons and slider must show the values
 * reported at link. Each control must also write its own parameter packet on FFF3 and update
 * MainActivity's copy. The second test sets the auto on and auto off byte directly with report and
 * reopen. It then follows bits 7 and 6 through the two check boxes and the slider's enabled state.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;

public class PowerTest extends AppTest {

    @Test
    public void powerControlsShowTheReportedValuesAndSendTheirOwn() {
        launchLinked(0x16);
        tab("Power");
        assertTrue(this.<CompoundButton>view(R.id.switch_autodetect_off_on).isChecked());
        assertTrue(this.<CheckBox>view(R.id.checkBox_auto_off).isChecked());
        assertEquals("15 mins", text(R.id.textView_autooff));
        assertTrue(this.<CompoundButton>view(R.id.switch_limiter).isChecked());
        assertTrue(this.<RadioButton>view(R.id.radioButton_standby).isChecked());
        assertTrue(this.<CompoundButton>view(R.id.switch_DC_trigger_off_on).isChecked());
        assertTrue(this.<RadioButton>view(R.id.radioButton500mV).isChecked());

        click(R.id.switch_autodetect_off_on);
        // Turning auto detect off writes 0xFF as its low byte, and turning it back on writes 0x24.
        assertEquals(packet(1, 0, 0xFF), lastWrite());
        click(R.id.switch_autodetect_off_on);
        assertEquals(packet(1, 0, 0x24), lastWrite());
        this.<Spinner>view(R.id.spinner_autodetect).setSelection(3);
        settle();
        // The spinner's fourth entry writes 0x12, which MainActivity stores in slot 1.
        assertEquals(packet(1, 0, 0x12), lastWrite());
        assertEquals(0x12, host.activity.get_parameter(1));

        click(R.id.checkBox_auto_off);
        assertEquals(packet(36, 0, 0x0F), lastWrite());
        click(R.id.checkBox_auto_on);
        // Ticking auto on right after auto off was cleared writes 0xCF, with bits 7 and 6 both
        // set.
        assertEquals(packet(36, 0, 0xCF), lastWrite());
        drag((SeekBar) view(R.id.seekBar_autooff), 20);
        assertEquals(packet(36, 0, 0xD9), lastWrite());
        // get_parameter returns the signed byte, so the expected 0xD9 is cast to byte as well.
        assertEquals((byte) 0xD9, host.activity.get_parameter(37));

        click(R.id.switch_limiter);
        assertEquals(packet(34, 0, 0), lastWrite());
        click(R.id.radioButton_power_off);
        assertEquals(packet(23, 0, 0), lastWrite());
        click(R.id.switch_DC_trigger_off_on);
        assertEquals(packet(22, 0, 0), lastWrite());
        click(R.id.radioButton1V);
        assertEquals(packet(21, 0, 2), lastWrite());
        // Index 21 is stored in slot 22, one higher, as for the indexes from 0x10 on, and the
        // amplifier keeps 2 as the low byte.
        assertEquals(2, host.activity.get_parameter(22));
        assertEquals(2, amp.entry(21)[1]);
    }

    @Test
    public void autoOnAndAutoOffAreBitsSevenAndSix() {
        launch();
        report(0x24, 0, 0xCF);                                   // auto on and auto off, 15 minutes
        tab("Power");
        assertTrue(this.<CheckBox>view(R.id.checkBox_auto_on).isChecked());
        assertTrue(this.<CheckBox>view(R.id.checkBox_auto_off).isChecked());
        assertTrue(view(R.id.seekBar_autooff).isEnabled());
        click(R.id.checkBox_auto_on);                            // clears bit 7 only
        assertEquals(0x4F, host.activity.get_parameter(37));

        reopen(0x4F);
        click(R.id.checkBox_auto_on);                            // auto off already ticked
        assertEquals((byte) 0xCF, host.activity.get_parameter(37));

        reopen(0x4F);
        assertFalse(this.<CheckBox>view(R.id.checkBox_auto_on).isChecked());
        assertTrue(this.<CheckBox>view(R.id.checkBox_auto_off).isChecked());
        click(R.id.checkBox_auto_off);                           // clears bit 6 only
        assertEquals(0x0F, host.activity.get_parameter(37));
        assertEquals("Disable", text(R.id.textView_autooff));

        reopen(0x00);
        assertFalse(this.<CheckBox>view(R.id.checkBox_auto_on).isChecked());
        assertFalse(this.<CheckBox>view(R.id.checkBox_auto_off).isChecked());
        assertFalse(view(R.id.seekBar_autooff).isEnabled());
    }

    /**
     * Reports a new auto on and auto off byte, then leaves for Volume and comes back, so the
     * checks that follow read the Power tab after the report.
     */
    private void reopen(int autoOff) {
        report(0x24, 0, autoOff);
        tab("Volume");
        tab("Power");
    }
}
