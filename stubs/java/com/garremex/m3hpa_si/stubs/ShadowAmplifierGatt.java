package com.garremex.m3hpa_si.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in, not product code: the phone's side of a GATT link to the amplifier stand-in, as a
 * Robolectric shadow of BluetoothGatt. Each call the app makes is handed to the amplifier, which
 * answers on its own thread after the call has returned, as a phone's Bluetooth stack does.
 * A gatt with no amplifier behind it behaves as Robolectric's own shadow.
 */
@Implements(BluetoothGatt.class)
public class ShadowAmplifierGatt extends ShadowBluetoothGatt {

    private Amplifier amplifier;
    private BluetoothGatt gatt;

    void attach(Amplifier amplifier, BluetoothGatt gatt) {
        this.amplifier = amplifier;
        this.gatt = gatt;
    }

    BluetoothGatt gatt() {
        return gatt;
    }

    void deliverDiscovery() {
        super.discoverServices();
    }

    void deliverDescriptorWrite(BluetoothGattDescriptor descriptor) {
        super.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (amplifier == null) return super.discoverServices();
        amplifier.discover(this).countDown();
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (amplifier == null) return super.writeDescriptor(descriptor);
        amplifier.writeDescriptor(this, descriptor, descriptor.getValue()).countDown();
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (amplifier == null) return super.writeCharacteristic(characteristic);
        byte[] value = characteristic.getValue();
        amplifier.write(this, characteristic, value == null ? new byte[0] : value.clone()).countDown();
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (amplifier == null) return super.readCharacteristic(characteristic);
        amplifier.read(this, characteristic).countDown();
        return true;
    }
}
