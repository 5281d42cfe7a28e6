package com.garremex.m3hpa_si;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Byte helpers for the BLE packets and file helpers for the external storage presets.
 */
public class Util {

    public static short buildUint16(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    public static byte loUint16(short value) {
        return (byte) (value & 0xFF);
    }

    public static byte hiUint16(short value) {
        return (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Registers a receiver for the app's own broadcasts: not exported from Android 13 on, and
     * before it open only to senders holding the app's signature permission.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter, GeneralDefine.PERMISSION_APP_BROADCAST, null);
    }

    /**
     * Makes the named folder under external storage; true when it exists afterwards.
     */
    public static boolean createDirectory(String name) {
        File directory = new File(Environment.getExternalStorageDirectory(), name);
        return directory.isDirectory() || directory.mkdirs();
    }

    public static void writeFileOnExternalStorage(byte[] data, String path) {
        try {
            FileOutputStream stream = new FileOutputStream(path);
            stream.write(data);
            stream.close();
        } catch (IOException e) {
            Log.e("Util", "Cannot write " + path, e);
        }
    }

    public static byte[] readFileFromExternalStorage(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        DataInputStream stream = new DataInputStream(new FileInputStream(file));
        try {
            stream.readFully(data);
        } finally {
            stream.close();
        }
        return data;
    }
}
