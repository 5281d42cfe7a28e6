/*
 * Each GATT call that the shadow link forwards gets a latch from answer(), and the answer runs on
 * the single radio thread only after that latch is counted down. The pending counter behind
 * isQuiet() covers every queued answer until it has run. The parameter table, refilled by
 * factoryReset() with the model kept at 0x25, backs the reads and stores. Notifications go out
 * only on characteristics whose client-config descriptor was written with the enable value, and
 * the rest are dropped silently.
 */
package com.garremex.m3hpa_si.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in, not product code: the Bluetooth LE amplifier is a device and is not rebuilt. This is a
 * plain replacement that runs through Robolectric's Bluetooth shadows and does the device's part
 * from its own state: it advertises, serves its GATT services, keeps a parameter table, answers
 * reads, link, EQ, reset and power-off commands, takes remote keys and a new name, and bridges
 * the M0518 ISP programming and the BLE image (OAD) update. Its answers come on its own thread,
 * in order, after the call that caused them has returned; a notification caused by a write comes
 * before that write's response. It keeps a log of what it received.
 */
public class Amplifier {

    /** The name it advertises once its name has been cleared (all 0xFF). */
    public static final String CLEARED_NAME = "Demo Amplifier";

    static final UUID SERVICE = shortUuid(0xFF00);
    static final UUID NOTIFY = shortUuid(0xFF01);
    static final UUID READ = shortUuid(0xFFF1);
    static final UUID REMOTE = shortUuid(0xFFF2);
    static final UUID WRITE = shortUuid(0xFFF3);
    static final UUID ISP_COMMAND = shortUuid(0xFFF4);
    static final UUID ISP_DATA = shortUuid(0xFFF5);
    static final UUID DEVICE_INFORMATION = shortUuid(0x180A);
    static final UUID FIRMWARE_REVISION = shortUuid(0x2A26);
    static final UUID CLIENT_CONFIG = shortUuid(0x2902);
    static final UUID OAD = vendorUuid(0xFFC0);
    static final UUID IMAGE_IDENTIFY = vendorUuid(0xFFC1);
    static final UUID IMAGE_BLOCK = vendorUuid(0xFFC2);
    static final UUID CONNECTION_CONTROL = vendorUuid(0xCCC0);
    static final UUID CONNECTION_REQUEST = vendorUuid(0xCCC2);

    private static final int TABLE_SIZE = 0x37;
    private static final int CHECK_DSP = 0x28, READ_USER_EQ = 0x2A, FACTORY_RESET = 0x2B;
    private static final int POWER_OFF_STATUS = 0x2C, EQ_GAIN_1 = 0x2D, EQ_BANDS = 10;
    private static final int ISP_CONNECT = 0xAE, ISP_SYNC = 0xA4, ISP_VERSION = 0xA6;
    private static final int ISP_DEVICE_ID = 0xB1, ISP_CONFIG = 0xA2, ISP_PROGRAM = 0xA0;
    private static final int RSSI = -52;

    public final String address = "00:11:22:33:44:55";
    public final String bleVersion = "V1.6";
    private final byte m0518Major = 1, m0518Minor = 1;
    private final short imageVersion = 0x0020;                   // low bit 0: image A runs
    private final byte[] ispConfig0 = {(byte) 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private final byte[] ispConfig1 = {(byte) 0x00, (byte) 0xF0, (byte) 0x01, (byte) 0x00};
    private final byte[] ispVersion = {0x1B, 0x00, 0x00, 0x00};
    private final byte[] ispDeviceId = {0x40, 0x05, 0x18, 0x00};

    private final Context context;
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger pending = new AtomicInteger();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Set<BluetoothAdapter.LeScanCallback> scannersServed = new HashSet<BluetoothAdapter.LeScanCallback>();
    private final Set<UUID> notifying = new HashSet<UUID>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
    private final byte[][] table = new byte[TABLE_SIZE][];
    private ScheduledFuture<?> advertising;
    private ShadowAmplifierGatt link;
    private volatile byte model = 0x02;
    private volatile String name;
    private int programSize = -1;
    private ByteArrayOutputStream programData;
    private byte[] programmed = new byte[0];
    private byte[] oadHeader = new byte[0];
    private byte[] oadImage = new byte[0];

    public Amplifier(Context context, String name) {
        this.context = context;
        this.name = name;
        factoryReset();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                connect((ShadowAmplifierGatt) Shadow.extract(gatt), gatt);
            }
        });
    }

    /** 0x02 D2.1, 0x10 A100, 0x13 A300, 0x16 A600. */
    public void setModel(byte model) {
        this.model = model;
        table[0x25] = new byte[]{0x01, model};
    }

    public void switchOn() {
        advertising = radio.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                advertise();
            }
        }, 0, 20, TimeUnit.MILLISECONDS);
    }

    /** Stops advertising; a linked phone loses the GATT link and the system reports ACL_DISCONNECTED. */
    public void switchOff() {
        if (advertising != null) advertising.cancel(false);
        final ShadowAmplifierGatt lost = link;
        link = null;
        if (lost == null) return;
        answer(new Runnable() {
            @Override
            public void run() {
                lost.notifyDisconnection(address);
                Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                context.sendBroadcast(intent);
            }
        }).countDown();
    }

    public void shutdown() {
        radio.shutdownNow();
    }

    /** True when no answer is waiting to be sent. */
    public boolean isQuiet() {
        return pending.get() == 0;
    }

    /** What it received, one line each: the characteristic's short UUID and the bytes in hex. */
    public List<String> received() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    public String name() {
        return name;
    }

    /** The {hi, lo} pair stored at a parameter index. */
    public byte[] entry(int index) {
        return table[index].clone();
    }

    public byte[] programmed() {
        return programmed.clone();
    }

    public byte[] oadHeader() {
        return oadHeader.clone();
    }

    public byte[] oadImage() {
        return oadImage.clone();
    }

    private void factoryReset() {
        byte[] values = {
                0x01, 0x24, 0x28, 0x19, 0x1A, 0x1E, 0x17, 0x18, 0x1E, 0x15, 0x16, 0x1E,  // 0x00..0x0B
                0x16, 0x01, 0x01, 0x78, 0x02, 0x00, 0x06, 0x0C, 0x12, 0x01, 0x01, 0x01,  // 0x0C..0x17
                0x2D, 0x01, 0x01, 0x23, 0x01, 0x64, 0x03, 0x02, 0x02, 0x00, 0x01, 0x00,  // 0x18..0x23
                0x4F, 0x00, 0x00, 0x00};                                                 // 0x24..0x27
        for (int i = 0; i < TABLE_SIZE; i++) table[i] = new byte[2];
        for (int i = 0; i < values.length; i++) table[i][1] = values[i];
        table[0x25] = new byte[]{0x01, model};                       // device model
        table[0x26] = new byte[]{0x02, 0x03};                        // firmware V2.3
        byte[] gains = {12, 11, 10, 9, 10, 11, 12, 13, 12, 11};
        for (int i = 0; i < EQ_BANDS; i++) table[EQ_GAIN_1 + i] = new byte[]{gains[i], 0};
    }

    private void advertise() {
        Set<BluetoothAdapter.LeScanCallback> scanners;
        try {
            scanners = new HashSet<BluetoothAdapter.LeScanCallback>(
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return;
        }
        scannersServed.retainAll(scanners);
        for (BluetoothAdapter.LeScanCallback scanner : scanners) {
            if (scannersServed.add(scanner)) scanner.onLeScan(device, RSSI, scanRecord());
        }
    }

    /** Flags, 16-bit service UUID FF00, service data 04 B0, manufacturer data 7A 14 04 B0, name. */
    private byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x00, (byte) 0xFF, 3, 0x16, 0x04, (byte) 0xB0,
                5, (byte) 0xFF, 0x7A, 0x14, 0x04, (byte) 0xB0, (byte) (nameBytes.length + 1), 0x09};
        byte[] record = Arrays.copyOf(head, 62);
        System.arraycopy(nameBytes, 0, record, head.length, Math.min(nameBytes.length, 62 - head.length));
        return record;
    }

    /** Called inside connectGatt: serves the services, and connects once connectGatt has returned. */
    private void connect(final ShadowAmplifierGatt gatt, BluetoothGatt realGatt) {
        gatt.attach(this, realGatt);
        serve(gatt);
        link = gatt;
        final CountDownLatch returned = answer(new Runnable() {
            @Override
            public void run() {
                gatt.notifyConnection(address);
            }
        });
        // connectGatt runs on the main looper: it has returned once the looper takes the next message
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                returned.countDown();
            }
        });
    }

    private void serve(ShadowAmplifierGatt gatt) {
        characteristics.clear();
        notifying.clear();
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        BluetoothGattService main = service(gatt, SERVICE);
        characteristic(gatt, main, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        for (UUID uuid : new UUID[]{READ, REMOTE, WRITE, ISP_COMMAND, ISP_DATA})
            characteristic(gatt, main, uuid, write, false);
        characteristic(gatt, service(gatt, DEVICE_INFORMATION), FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, false);
        BluetoothGattService oad = service(gatt, OAD);
        characteristic(gatt, oad, IMAGE_IDENTIFY, write | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        characteristic(gatt, oad, IMAGE_BLOCK, write, false);
        characteristic(gatt, service(gatt, CONNECTION_CONTROL), CONNECTION_REQUEST, write, false);
    }

    private BluetoothGattService service(ShadowAmplifierGatt gatt, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gatt.addDiscoverableService(service);
        return service;
    }

    private void characteristic(ShadowAmplifierGatt gatt, BluetoothGattService service, UUID uuid, int properties, boolean notifies) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            gatt.allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
    }

    CountDownLatch discover(final ShadowAmplifierGatt gatt) {
        return answer(new Runnable() {
            @Override
            public void run() {
                gatt.deliverDiscovery();
            }
        });
    }

    CountDownLatch writeDescriptor(final ShadowAmplifierGatt gatt, final BluetoothGattDescriptor descriptor, final byte[] value) {
        return answer(new Runnable() {
            @Override
            public void run() {
                UUID owner = descriptor.getCharacteristic().getUuid();
                if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) notifying.add(owner);
                else notifying.remove(owner);
                gatt.deliverDescriptorWrite(descriptor);
            }
        });
    }

    CountDownLatch read(final ShadowAmplifierGatt gatt, final BluetoothGattCharacteristic characteristic) {
        return answer(new Runnable() {
            @Override
            public void run() {
                if (characteristic.getUuid().equals(FIRMWARE_REVISION))
                    characteristic.setValue(bleVersion.getBytes(StandardCharsets.US_ASCII));
                gatt.getGattCallback().onCharacteristicRead(gatt.gatt(), characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    CountDownLatch write(final ShadowAmplifierGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        return answer(new Runnable() {
            @Override
            public void run() {
                UUID uuid = characteristic.getUuid();
                log.add(String.format("%04X %s", (uuid.getMostSignificantBits() >> 32) & 0xFFFF, hex(value)));
                if (uuid.equals(READ)) {
                    readParameter(gatt, value);
                } else if (uuid.equals(WRITE)) {
                    command(gatt, value);
                } else if (uuid.equals(ISP_COMMAND)) {
                    if (value.length >= 3) {                         // connect command to a target
                        programSize = -1;
                        ispReply(gatt, ispPacket(ISP_CONNECT, 1, 0), concat(ispConfig0, ispConfig1));
                    }
                } else if (uuid.equals(ISP_DATA)) {
                    ispData(gatt, value);
                } else if (uuid.equals(IMAGE_IDENTIFY)) {
                    if (value.length == 1) {
                        notifyPhone(gatt, IMAGE_IDENTIFY, new byte[]{(byte) imageVersion, (byte) (imageVersion >> 8),
                                0x00, 0x7C, 'A', 'A', 'A', 'A'});
                    } else {
                        oadHeader = value;
                        int words = value.length >= 4 ? (value[2] & 0xFF) | (value[3] & 0xFF) << 8 : 0;
                        oadImage = new byte[words * 4];
                    }
                } else if (uuid.equals(IMAGE_BLOCK) && value.length >= 2) {
                    int offset = ((value[0] & 0xFF) | (value[1] & 0xFF) << 8) * 16;
                    int length = Math.min(value.length - 2, oadImage.length - offset);
                    if (length > 0) System.arraycopy(value, 2, oadImage, offset, length);
                }
                gatt.getGattCallback().onCharacteristicWrite(gatt.gatt(), characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    /** A read request [index] on FFF1 is answered with [model, index, hi, lo]. */
    private void readParameter(ShadowAmplifierGatt gatt, byte[] value) {
        if (value.length < 1) return;
        int index = value[0] & 0xFF;
        if (index < TABLE_SIZE) parameter(gatt, index, table[index][0], table[index][1]);
    }

    /** FFF3: the empty link write, a command, or [model, index, hi, lo] to store. */
    private void command(ShadowAmplifierGatt gatt, byte[] value) {
        if (value.length == 0) {
            notifyPhone(gatt, NOTIFY, new byte[]{(byte) 0xAB, (byte) 0xB1, m0518Major, m0518Minor});
            parameter(gatt, READ_USER_EQ, (byte) 0, (byte) 0);   // 0x2A: the phone reads all
            return;
        }
        if (value.length < 4) return;
        int index = value[1] & 0xFF;
        if (index == CHECK_DSP || index == POWER_OFF_STATUS) {
            parameter(gatt, index, (byte) 0, (byte) 0);
        } else if (index == READ_USER_EQ) {
            for (int i = 0; i < EQ_BANDS; i++)
                parameter(gatt, EQ_GAIN_1 + i, table[EQ_GAIN_1 + i][0], table[EQ_GAIN_1 + i][1]);
        } else if (index == FACTORY_RESET) {
            factoryReset();
            parameter(gatt, READ_USER_EQ, (byte) 0, (byte) 0);
        } else if (index < TABLE_SIZE) {
            table[index] = new byte[]{value[2], value[3]};
        }
    }

    private void parameter(ShadowAmplifierGatt gatt, int index, byte hi, byte lo) {
        notifyPhone(gatt, NOTIFY, new byte[]{model, (byte) index, hi, lo});
    }

    /** FFF5: ISP packets of 20 bytes, an empty sync, or the set-name packet (name at bytes 5 to 19). */
    private void ispData(ShadowAmplifierGatt gatt, byte[] value) {
        if (value.length == 0) {
            programSize = -1;
            ispReply(gatt, ispPacket(ISP_SYNC, 1, 1), new byte[0]);
            return;
        }
        if (value.length < 20) return;
        if (programSize >= 0) {
            if (programData.size() >= programSize) {
                programSize = -1;
                programmed = programData.toByteArray();
                int sum = byteSum(programmed);
                ispReply(gatt, value, new byte[]{(byte) sum, (byte) (sum >> 8)});
            } else {
                take(value, 8);
                ispReply(gatt, value, ispConfig0);
            }
            return;
        }
        switch (value[0] & 0xFF) {
            case ISP_PROGRAM:
                programSize = (value[12] & 0xFF) | (value[13] & 0xFF) << 8;
                programData = new ByteArrayOutputStream();
                take(value, 16);
                ispReply(gatt, value, ispConfig0);
                break;
            case ISP_SYNC:
                ispReply(gatt, value, new byte[0]);
                break;
            case ISP_VERSION:
                ispReply(gatt, value, ispVersion);
                break;
            case ISP_DEVICE_ID:
                ispReply(gatt, value, ispDeviceId);
                break;
            case ISP_CONFIG:
                ispReply(gatt, value, ispConfig0);
                break;
            case 0:
                if (value[1] == 0 && value[2] == 0 && value[3] == 0 && value[4] == 0) rename(Arrays.copyOfRange(value, 5, 20));
                break;
        }
    }

    private void take(byte[] packet, int from) {
        for (int i = from; i < packet.length && programData.size() < programSize; i++) programData.write(packet[i]);
    }

    private void rename(byte[] field) {
        boolean cleared = true;
        for (byte b : field) cleared &= b == (byte) 0xFF;
        int length = 0;
        while (length < field.length && field[length] != 0) length++;
        name = cleared ? CLEARED_NAME : new String(field, 0, length, StandardCharsets.UTF_8);
        shadowOf(device).setName(name);
    }

    /** The answer to an ISP packet: its 16-bit byte sum, low first, two zero bytes, its number plus one, then the body. */
    private void ispReply(ShadowAmplifierGatt gatt, byte[] sent, byte[] body) {
        int sum = byteSum(sent);
        int number = ((sent[4] & 0xFF) | (sent[5] & 0xFF) << 8 | (sent[6] & 0xFF) << 16 | (sent[7] & 0xFF) << 24) + 1;
        byte[] reply = new byte[20];
        reply[0] = (byte) sum;
        reply[1] = (byte) (sum >> 8);
        for (int i = 0; i < 4; i++) reply[4 + i] = (byte) (number >> (8 * i));
        System.arraycopy(body, 0, reply, 8, body.length);
        notifyPhone(gatt, NOTIFY, reply);
    }

    private static int byteSum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) sum += b & 0xFF;
        return sum;
    }

    private static byte[] ispPacket(int command, int number, int argument) {
        byte[] packet = new byte[20];
        packet[0] = (byte) command;
        packet[4] = (byte) number;
        packet[8] = (byte) argument;
        return packet;
    }

    private void notifyPhone(ShadowAmplifierGatt gatt, UUID uuid, byte[] value) {
        if (!notifying.contains(uuid)) return;
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        characteristic.setValue(value);
        gatt.getGattCallback().onCharacteristicChanged(gatt.gatt(), characteristic);
    }

    /** Queues an answer; it is sent once the returned latch is counted down by the call that caused it. */
    private CountDownLatch answer(final Runnable task) {
        final CountDownLatch returned = new CountDownLatch(1);
        pending.incrementAndGet();
        radio.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (returned.await(30, TimeUnit.SECONDS)) task.run();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (RuntimeException e) {
                    Log.e("Amplifier", "answer failed", e);
                } finally {
                    pending.decrementAndGet();
                }
            }
        });
        return returned;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02X", b & 0xFF));
        return text.toString();
    }

    private static UUID shortUuid(int value) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805f9b34fb", value));
    }

    private static UUID vendorUuid(int value) {
        return UUID.fromString(String.format("F000%04X-0451-4000-B000-000000000000", value));
    }
}
