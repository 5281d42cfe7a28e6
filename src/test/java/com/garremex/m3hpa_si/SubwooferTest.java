/*
 * Checks what the subwoofer tab writes, and how it maps amplifier values to seek-bar positions in
 * both directions.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;

public class SubwooferTest extends AppTest {

    @Test
    public void subwooferControlsSendTheirValues() {
        launchLinked(0x02);
        tab("Subwoofer");
        click(R.id.switch_subout_on);
        // The amplifier starts with this switch on (parameter 25 is 1), so the first click writes
        // 0.
        assertEquals(packet(25, 0, 0), lastWrite());
        click(R.id.switch_subout_on);
        assertEquals(packet(25, 0, 1), lastWrite());
        click(R.id.switch_lfe_sub);
        assertEquals(packet(28, 0, 0), lastWrite());
        click(R.id.switch_lfe_sub);
        assertEquals(packet(28, 0, 1), lastWrite());
        drag((SeekBar) view(R.id.seekBar_subsonic_frequency), 8);
        // Subsonic runs backwards: the value is 40 minus progress, so 8 gives 32.
        assertEquals(packet(27, 0, 32), lastWrite());
        drag((SeekBar) view(R.id.seekBar_crossover_frequency), 80);
        // Crossover is progress plus 40, so 80 gives 120.
        assertEquals(packet(29, 0, 120), lastWrite());
        this.<Spinner>view(R.id.spinner_crossover_slope).setSelection(1);
        settle();
        assertEquals(packet(30, 0, 1), lastWrite());
        click(R.id.radio_phase_180);
        assertEquals(packet(31, 0, 4), lastWrite());
        click(R.id.switch_mains_hi_pass);
        assertEquals(packet(14, 0, 0), lastWrite());
        click(R.id.switch_mains_hi_pass);
        assertEquals(packet(14, 0, 1), lastWrite());
        drag((SeekBar) view(R.id.seekBar_mains_hi_pass), 460);
        assertEquals(packet(15, 1, 0xF4), lastWrite());
        MainActivity app = host.activity;
        // The app stores these one index above the write index; for example, write 27 lands in
        // parameter 28. The hi-pass hi and lo bytes sit at 15 and 16.
        assertEquals(32, app.get_parameter(28));
        assertEquals(120, app.get_parameter(30) & 0xFF);
        assertEquals(4, app.get_parameter(32));
        assertEquals(1, app.get_parameter(15));
        assertEquals((byte) 0xF4, app.get_parameter(16));
    }

    @Test
    public void subsonicRunsBackwardsAndHiPassTakesTwoBytes() {
        launch();
        report(0x1B, 0, 35);                                     // subsonic 35 Hz
        report(0x0E, 0, 1);                                      // hi-pass on
        report(0x0F, 1, 0x2C);                                   // hi-pass 300 Hz
        tab("Subwoofer");
        SeekBar subsonic = view(R.id.seekBar_subsonic_frequency);
        SeekBar hiPass = view(R.id.seekBar_mains_hi_pass);
        // 35 Hz sits at progress 5 (40 minus 35), and 0x012C, which is 300 Hz, sits at 260 (300
        // minus 40).
        assertEquals(5, subsonic.getProgress());
        assertEquals("35Hz", text(R.id.textView_subsonic_frequency));
        assertEquals(260, hiPass.getProgress());
        assertEquals("300Hz", text(R.id.textView_mains_hi_pass));

        drag(subsonic, 0);
        assertEquals(40, host.activity.get_parameter(28));
        drag(hiPass, 460);
        assertEquals(1, host.activity.get_parameter(15));
        // Progress 460 is 500 Hz, 0x01F4, kept as hi 1 and lo 0xF4.
        assertEquals((byte) 0xF4, host.activity.get_parameter(16));
    }
}
