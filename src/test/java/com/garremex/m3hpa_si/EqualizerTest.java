/*
 * Checks the Equalizer tab against a linked model 0x02 amplifier, through the packets written on
 * FFF3 and the gains shown. Each mode button writes parameter 13 with its mode number in the low
 * byte: EQ1 as 0, EQ4 as 3, EQ5 as 5 and off as 4. Dragging a band bar writes that band's own
 * index, with the dragged gain as the high byte.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;

import org.junit.Test;

import java.util.List;

public class EqualizerTest extends AppTest {

    @Test
    public void modeButtonsSendTheModeAndShowItsGainsAndBandBarsSendTheirGain() {
        launchLinked(0x02);
        tab("Equalizer");
        click(R.id.button_eq1);
        assertEquals(packet(13, 0, 0), lastWrite());
        assertEquals("EQ1", text(R.id.textView_current_eq));
        assertEquals("3dB", text(R.id.textView_eq_g8));
        click(R.id.button_eq_off);
        assertEquals(packet(13, 0, 4), lastWrite());
        assertEquals("0dB", text(R.id.textView_eq_g8));
        assertEquals(4, host.activity.get_parameter(13));

        click(R.id.button_eq4);                                  // mode 3 shows the user gains
        assertEquals(packet(13, 0, 3), lastWrite());
        assertEquals("2dB", text(R.id.textView_eq_g1));
        drag((SeekBar) view(R.id.verticalSeekBar_eq_b2), 15);
        // Band two writes index 46 with a fixed low byte of 0x8D, and the amplifier keeps both
        // bytes.
        assertEquals(packet(46, 15, 0x8D), lastWrite());
        assertEquals(15, host.activity.get_eq_parameter(1));
        assertArrayEquals(new byte[]{15, (byte) 0x8D}, amp.entry(46));

        click(R.id.button_eq5);                                  // the user button pushes its gains
        List<String> writes = received("FFF3");
        // The user button sends its mode packet twice, as the last two writes.
        assertEquals(packet(13, 0, 5), writes.get(writes.size() - 2));
        assertEquals(packet(13, 0, 5), writes.get(writes.size() - 1));
        assertArrayEquals(new byte[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10}, host.activity.get_all_eqparameter());
        drag((SeekBar) view(R.id.verticalSeekBar_eq_b10), 13);
        // Band ten writes index 54, eight above band two.
        assertEquals(packet(54, 13, 0x8D), lastWrite());
    }

    @Test
    public void theUserButtonReturnsWhileTheLinkIsBusy() {
        launchLinked(0x02);
        tab("Equalizer");
        clickWhileTheLinkIsBusy(R.id.button_eq5);
        List<String> writes = received("FFF3");
        assertEquals(packet(13, 0, 5), writes.get(writes.size() - 2));
        assertEquals(packet(13, 0, 5), writes.get(writes.size() - 1));
    }
}
