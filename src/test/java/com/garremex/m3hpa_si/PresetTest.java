/*
 * Drives the preset panel end to end: a preset file is the 43 parameter bytes followed by the 10
 * EQ gains, saved in the AM235 folder on external storage, loaded back into the app and the linked
 * amplifier, and deleted. The tests check what reaches files, views and the amplifier's write log,
 * so their expectations also fix the file layout and the order of the load writes.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class PresetTest extends AppTest {

    /**
     * The folder the app saves presets in; the second test writes a file here before launch so
     * there is something to load.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "AM235");

    @Test
    public void saveAsksBeforeOverwritingLoadSendsEverythingAndDeleteRemoves() throws IOException {
        launchLinked(0x02);
        this.<EditText>view(R.id.editText_save_file_name).setText("evening");
        click(R.id.button_file_save);
        File file = new File(folder, "evening");
        byte[] saved = Util.readFileFromExternalStorage(file.getPath());
        // Byte 2 of the file is master volume, which after linking holds the amplifier's starting
        // value 40.
        assertEquals(40, saved[2]);
        assertEquals("evening", this.<Spinner>view(R.id.spinner_program_preset).getSelectedItem());

        drag((SeekBar) view(R.id.verticalSeekBar_volume_master), 9);
        this.<EditText>view(R.id.editText_save_file_name).setText("evening");
        click(R.id.button_file_save);
        AlertDialog same = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Has Same File Name", shadowOf(same).getMessage());
        same.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        // After the same-name dialog's negative button, the file holds the dragged master of 10
        // (progress 9 plus one), so this button leads to the overwrite.
        assertEquals(10, Util.readFileFromExternalStorage(file.getPath())[2]);

        Util.writeFileOnExternalStorage(saved, file.getPath());   // back to master 40
        click(R.id.button_file_load);
        assertTrue(dialogMessages().containsAll(Arrays.asList("Setting parameters....", "Setting EQ parameters....")));
        assertEquals(40, amp.entry(2)[1]);
        // Loading ends with the ten EQ gains at indexes 45 to 54, after the parameters: tenth from
        // last is band one from file byte 43 (12), and last is band ten from byte 52 (11).
        assertEquals(Arrays.asList(packet(45, 12, 0), packet(54, 11, 0)), Arrays.asList(
                received("FFF3").get(received("FFF3").size() - 10), lastWrite()));

        click(R.id.button_file_delete);
        assertFalse(file.exists());
        // With its only file deleted, the preset spinner lists nothing.
        assertEquals(0, this.<Spinner>view(R.id.spinner_program_preset).getCount());
    }

    @Test
    public void aPresetFileIsTheParametersThenTheEqGains() throws IOException {
        byte[] file = new byte[53];
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i + 1);
        folder.mkdirs();
        Util.writeFileOnExternalStorage(file, new File(folder, "made").getPath());
        launch();
        click(R.id.button_file_load);
        assertArrayEquals(Arrays.copyOfRange(file, 0, 43), host.activity.get_all_parameter());
        assertArrayEquals(Arrays.copyOfRange(file, 43, 53), host.activity.get_all_eqparameter());

        this.<EditText>view(R.id.editText_save_file_name).setText("copy");
        click(R.id.button_file_save);
        assertArrayEquals(file, Util.readFileFromExternalStorage(new File(folder, "copy").getPath()));
    }

    @Test
    public void loadWithNoFileChosenDoesNothing() {
        launch();
        byte[] before = host.activity.get_all_parameter().clone();
        click(R.id.button_file_load);
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(before, host.activity.get_all_parameter());
    }
}
