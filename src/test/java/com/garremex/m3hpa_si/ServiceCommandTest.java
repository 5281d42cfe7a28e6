/*
 * Sends the broadcasts that BluetoothService and MainActivity handle, and checks what each one
 * writes to the linked amplifier (FFF1 reads, FFF2 remote keys, FFF3 commands). It also checks
 * what comes back into the app's parameter arrays, toasts and progress dialogs. Most checks
 * broadcast through send, which calls settle before the assertions run.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceCommandTest extends AppTest {

    @Test
    public void theServicesOtherHandlersSendTheirPackets() {
        launchLinked(0x02);
        String[] keys = {"EQ1", "EQ2", "EQ3", "EQ4", "POWER", "FLAT", "PLAY", "BACKWARD", "FORWARD", "BACK",
                "SKIP", "PLUS", "MINUS", "MUTE", "INPUT1", "INPUT2", "INPUT3"};
        // Codes line up with keys by position. Each key goes out on FFF2 as two bytes, 02 then its
        // code; for example, MUTE (81) gives 0251.
        int[] codes = {1, 16, 6, 31, 20, 9, 8, 2, 4, 29, 89, 64, 13, 81, 5, 10, 11};
        int before = received("FFF2").size();
        for (String key : keys) host.activity.sendBroadcast(new Intent("com.garremex.m3hpa_si.ACTION_KEY_" + key));
        host.activity.sendBroadcast(new Intent(BleDefine.ACTION_GET_LED_UP));
        send(new Intent(BleDefine.ACTION_GET_LED_DOWN));
        List<String> remote = received("FFF2").subList(before, received("FFF2").size());
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], String.format("02%02X", codes[i]), remote.get(i));
        // The LED up and LED down broadcasts each write an empty value on FFF2, after the
        // seventeen keys.
        assertEquals(Arrays.asList("", ""), remote.subList(keys.length, remote.size()));

        host.activity.set_parameter(12, (byte) 0);
        send(new Intent(BleDefine.ACTION_READ).putExtra("VALUE", (byte) 0x0C));
        // The read request goes to FFF1 and the amplifier answers from its table, where index 12
        // holds 0x16.
        assertEquals(0x16, host.activity.get_parameter(12));

        send(new Intent("com.garremex.m3hpa_si.ACTION_SET_SURROUND_SWITCH").putExtra("BYTE_DATA", (byte) 1));
        assertEquals(packet(17, 0, 1), lastWrite());
        send(new Intent("com.garremex.m3hpa_si.ACTION_SET_SURROUND_MASTER").putExtra("BYTE_DATA", (byte) 7));
        assertEquals(packet(18, 0, 7), lastWrite());
        send(new Intent("com.garremex.m3hpa_si.ACTION_SET_SURROUND_CENTER").putExtra("BYTE_DATA", (byte) 8));
        assertEquals(packet(19, 0, 8), lastWrite());
        send(new Intent("com.garremex.m3hpa_si.ACTION_SET_SURROUND_GAIN").putExtra("BYTE_DATA", (byte) 9));
        assertEquals(packet(20, 0, 9), lastWrite());
        send(new Intent("com.garremex.m3hpa_si.ACTION_SET_FILTER_TYPE").putExtra("BYTE_DATA", (byte) 1));
        assertEquals(packet(14, 0, 1), lastWrite());
        send(new Intent("com.garremex.m3hpa_si.ACTION_SET_FILTER_FREQUENCY").putExtra("VALUES", new byte[]{(byte) 0xF4, 0x01}));
        // A two-byte frequency arrives low byte first: {0xF4, 0x01} is 0x01F4, which is 500, and
        // it is written as hi 1, lo 0xF4.
        assertEquals(packet(15, 1, 0xF4), lastWrite());

        byte[] gains = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        send(new Intent("com.garremex.m3hpa_si.ACTION_SET_EQ").putExtra("VALUES", gains));
        assertArrayEquals(new byte[]{10, 0}, amp.entry(54));
        host.activity.set_eq_parameter(0, (byte) 0);
        send(new Intent(BleDefine.ACTION_GET_EQ));
        assertEquals(Arrays.asList("2D", "2E", "2F", "30", "31", "32", "33", "34", "35", "36"),
                received("FFF1").subList(received("FFF1").size() - 10, received("FFF1").size()));
        assertArrayEquals(gains, host.activity.get_all_eqparameter());

        int reads = received("FFF1").size();
        send(new Intent(BleDefine.ACTION_CHECK_DPS));                 // answered 0x28: the app links again
        assertTrue(received("FFF3").contains(packet(40, 0, 1)));
        // The amplifier's 0x28 answer makes the app link again, which costs fifty more FFF1 reads.
        assertEquals(reads + 50, received("FFF1").size());
        send(new Intent(BleDefine.ACTION_POWER_OFF_STATUS));
        assertEquals(packet(44, 0, 1), lastWrite());
    }

    @Test
    public void mainActivitysMessageAndWaitingHandlersShowAndAsk() {
        launchLinked(0x02);
        send(new Intent(MainActivity.ACTION_SHOW_MESSAGE).putExtra("MESSAGE", "Hello"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        send(new Intent(MainActivity.ACTION_WAITING));
        assertEquals("Waiting....", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

        host.activity.set_all_eqparameter(new byte[10]);
        send(new Intent(MainActivity.ACTION_GET_EQ_PARAMETER));
        assertEquals("Getting EQ parameters....", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals(packet(42, 0, 1), lastWrite());
        // Write 42 (0x2A) makes the amplifier report all ten stored bands, here its reset gains.
        assertArrayEquals(new byte[]{12, 11, 10, 9, 10, 11, 12, 13, 12, 11}, host.activity.get_all_eqparameter());
    }

    @Test
    public void setAllResendsTheInputSourceInPlaceOfTheOtherInputsLevels() {
        launchLinked(0x02);
        byte[] all = new byte[53];
        for (int source = 0; source < 3; source++) {
            all[0] = (byte) source;
            int before = received("FFF3").size();
            send(new Intent("com.garremex.m3hpa_si.ACTION_SET_ALL").putExtra("VALUES", all));
            List<String> indexes = new ArrayList<String>();
            for (String write : received("FFF3").subList(before, before + 16)) indexes.add(write.substring(2, 4));
            String levels = source == 0 ? "01 02 03 04 05 00 00 00 00 00 00"
                    : source == 1 ? "01 02 00 00 00 06 07 08 00 00 00" : "01 02 00 00 00 00 00 00 09 0A 0B";
            // Among the first 16 writes, index 00 takes the place of every input level that does
            // not belong to the chosen source. Each source owns three levels: indexes 3-5, 6-8 and
            // 9-11.
            assertEquals("source " + source, "[00, " + levels.replace(" ", ", ") + ", 0C, 0D, 0E, 0F]", indexes.toString());
        }
        List<String> writes = received("FFF3");
        // The eleventh write from the end is index 39 with the array's zero, which leaves the ten
        // EQ gains as the last writes.
        assertEquals(packet(39, 0, 0), writes.get(writes.size() - 11));   // then the EQ gains 45..54
    }

    /**
     * Broadcasts and then calls settle before returning. The assertions after each send rely on
     * this for the packets written in answer.
     */
    private void send(Intent intent) {
        host.activity.sendBroadcast(intent);
        settle();
    }
}
