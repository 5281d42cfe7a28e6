/*
 * Checks the volume tab: choosing an input with its levels, the level bars, mute and night mode,
 * and the rule that the limit caps the shown master.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class VolumeTest extends AppTest {

    @Test
    public void inputsBarsMuteAndNightSendAndStoreTheirValues() {
        launchLinked(0x02);
        MainActivity app = host.activity;
        click(R.id.textView_input_linein);
        List<String> writes = received("FFF3");
        assertEquals(Arrays.asList(packet(0, 0, 0), packet(3, 0, 25), packet(4, 0, 26)),
                writes.subList(writes.size() - 3, writes.size()));
        assertEquals(0, app.get_parameter(0));
        assertEquals(0, amp.entry(0)[1]);

        drag((SeekBar) view(R.id.verticalSeekBar_volume_master), 19);
        // Master writes progress plus one, so 19 gives 20.
        assertEquals(packet(2, 0, 20), lastWrite());
        assertEquals(20, app.get_parameter(2));
        drag((SeekBar) view(R.id.verticalSeekBar_volume_lch), 12);
        assertEquals(packet(3, 0, 12), lastWrite());
        assertEquals(12, app.get_parameter(3));
        drag((SeekBar) view(R.id.verticalSeekBar_volume_rch), 14);
        assertEquals(packet(4, 0, 14), lastWrite());
        assertEquals(14, app.get_parameter(4));
        drag((SeekBar) view(R.id.verticalSeekBar_volume_subwoofer), 5);
        // Subwoofer writes progress plus 15, so 5 gives 20.
        assertEquals(packet(12, 0, 20), lastWrite());
        assertEquals(20, app.get_parameter(12));
        drag((SeekBar) view(R.id.seekBar_limit_volume), 29);
        assertEquals(packet(24, 0, 30), lastWrite());
        // The limit goes out as index 24 but is kept at app parameter 25. Likewise, mute below is
        // written as 39 and kept at 42.
        assertEquals(30, app.get_parameter(25));

        click(R.id.imageButton_mute);
        assertEquals(packet(39, 0, 1), lastWrite());
        assertEquals(1, app.get_parameter(42));
        click(R.id.imageButton_night_mode);
        assertEquals(packet(35, 0, 1), lastWrite());
        assertEquals(1, app.get_parameter(36));
        assertEquals(1, amp.entry(35)[1]);
    }

    @Test
    public void anInputClickReturnsWhileTheLinkIsBusyAndSendsTheLevelsItShows() {
        launchLinked(0x10);                                      // A100: bluetooth is source 1
        clickWhileTheLinkIsBusy(R.id.textView_input_bluetooth);
        List<String> writes = received("FFF3");
        // Source 1's levels are indexes 6 and 7, sent with 23 and 24.
        assertEquals(Arrays.asList(packet(0, 0, 1), packet(6, 0, 23), packet(7, 0, 24)),
                writes.subList(writes.size() - 3, writes.size()));
        // A channel level of 23 is shown as -7dB.
        assertEquals("-7dB", text(R.id.textView_volume_lch));
    }

    @Test
    public void theLimitClampsMasterOnlyWhileMasterIsAbove() {
        launch();
        Frag_volume volume = host.activity.frag_volume;
        SeekBar master = view(R.id.verticalSeekBar_volume_master);
        SeekBar limit = view(R.id.seekBar_limit_volume);

        drag(limit, 29);                                         // limit 30, master 50 above it
        assertEquals("-20dB", text(R.id.textView_volume_master));
        // Only the bar and the label are clamped to the limit: 30 shows as -20dB (30 minus 50) at
        // progress 29, while the stored master stays 50.
        assertEquals(29, master.getProgress());
        assertEquals(50, volume.volume_master);
        assertEquals(30, host.activity.get_parameter(25));

        drag(master, 9);                                         // master 10
        drag(limit, 39);                                         // limit 40, master below it
        assertEquals("-40dB", text(R.id.textView_volume_master));
        assertEquals(9, master.getProgress());
        // The master bar's max follows the limit, so 40 gives 39. A master of 10, below the limit,
        // is left as it is and shows -40dB.
        assertEquals(39, master.getMax());
        assertEquals(10, volume.volume_master);
    }
}
