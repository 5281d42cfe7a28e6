/*
 * Runs the three firmware updates of the Update tab on a linked model 0x02 amplifier and checks
 * that each ends with the DONE message. A further run shows that a renumbered reply makes
 * programming fail. The BLE module run compares what the amplifier received over OAD with a
 * bundled asset, while the gateway and amplifier runs expect exactly BLANK_HEX_DATA to be
 * programmed. The last test calls the private loadHexFile and reads its results through
 * reflection, so renaming that method or the fields hexData, datasize and checksum breaks it.
 */
package com.garremex.m3hpa_si;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Environment;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class FirmwareTest extends AppTest {

    private static final String DONE = "Program done! Please reboot DBT Taylor and restart APP.";
    private static final byte[] BLANK_HEX_DATA = new byte[100];           // the bundled placeholders

    static {
        // Every byte is set to 0xFF, the value both bundled hex programs are expected to write.
        Arrays.fill(BLANK_HEX_DATA, (byte) 0xFF);
    }

    @Test
    public void theBleModuleUpdateSendsTheOtherImageToDone() throws Exception {
        launchLinked(0x02);
        tab("Update");
        assertEquals("Update to V1.7", text(R.id.txtView_RFB06BLE));
        click(R.id.btn_RFB06BLE_update);
        assertEquals(DONE, text(R.id.txtView_RFB06BLE));
        assertEquals(16, this.<ProgressBar>view(R.id.pb_RFB06BLE).getProgress());
        byte[] image = asset("RFB06-OAD-ImageB-V17.bin");        // image A runs, so B is sent
        assertArrayEquals(image, amp.oadImage());
        // Arrays.copyOf pads to 12 bytes with zeros, so the expected header is image bytes 4 to 11
        // followed by four zero bytes.
        assertArrayEquals(Arrays.copyOf(Arrays.copyOfRange(image, 4, 12), 12), amp.oadHeader());
        assertEquals(Arrays.asList("0C000C0000003200"), received("CCC2"));
    }

    @Test
    public void theGatewayUpdateProgramsTheBundledHexToDone() throws Exception {
        launchLinked(0x02);
        tab("Update");
        assertEquals("Update to V1.2", text(R.id.txtView_RFB06M0));
        click(R.id.btn_RFB06M0_updtae);
        // Moves the looper clock 3 seconds ahead so that steps posted with a delay run before
        // settle waits for quiet.
        host.idleFor(3000);
        settle();
        assertEquals(DONE, text(R.id.txtView_RFB06M0));
        assertEquals(22, this.<ProgressBar>view(R.id.pb_RFB06M0).getProgress());
        assertArrayEquals(BLANK_HEX_DATA, amp.programmed());
    }

    @Test
    public void theAmplifierUpdateProgramsTheBundledHexToDone() throws Exception {
        launchLinked(0x02);
        tab("Update");
        assertEquals("Update to V0.6", text(R.id.txtView_AMPM0));
        click(R.id.btn_AMPM0_update);
        host.idleFor(6000);
        settle();
        assertEquals(DONE, text(R.id.txtView_AMPM0));
        assertArrayEquals(BLANK_HEX_DATA, amp.programmed());
    }

    @Test
    public void aReplyWithAWrongPacketNumberFailsTheProgram() {
        launchLinked(0x02);
        tab("Update");
        click(R.id.btn_RFB06M0_updtae);                          // connected
        // The newest Gatt object on the amplifier's device is the link that the click just opened.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(amp.address)).getBluetoothGatts();
        ShadowBluetoothGatt link = Shadow.extract(gatts.get(gatts.size() - 1));
        final BluetoothGattCallback app = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {      // the answer to packet 3 comes numbered 5, not 4
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                byte[] value = characteristic.getValue();
                // The value array is changed in place before the app's callback sees it, and only
                // 20-byte replies are touched.
                if (value.length == 20 && value[4] == 4) value[4] = 5;
                app.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Write completions pass through unchanged, so the app still sees each write
                // finish.
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        host.idleFor(3000);
        settle();
        assertEquals("Program failed! Please try again.", text(R.id.txtView_RFB06M0));
    }

    @Test
    public void loadHexFileKeepsDataRecordsTheirSizeAndTheLowSixteenBitsOfTheSum() throws Exception {
        launch();
        tab("Update");
        File file = madeHexFile(new File(Environment.getExternalStorageDirectory(), "made.hex"));
        Frag_firmware firmware = host.activity.frag_firmware;
        Method load = Frag_firmware.class.getDeclaredMethod("loadHexFile", String.class, boolean.class);
        load.setAccessible(true);
        assertEquals(true, load.invoke(firmware, file.getPath(), false));
        assertEquals(MADE_HEX_DATA, field(firmware, "hexData"));
        // Only the three 16-byte data records count, giving 48 bytes. The size is kept as a
        // decimal string, and the checksum as lower-case hex without a prefix.
        assertEquals("48", field(firmware, "datasize"));
        assertEquals("2b68", field(firmware, "checksum"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there, not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private byte[] asset(String name) throws Exception {
        InputStream stream = host.activity.getAssets().open(name);
        byte[] data = new byte[4096];
        // One read into a 4096-byte buffer; the copy keeps just the bytes that read returned.
        int length = stream.read(data);
        stream.close();
        return Arrays.copyOf(data, length);
    }
}
