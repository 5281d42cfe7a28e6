/*
 * Runs as an Android Service that finds one BLE amplifier, holds its GATT link and turns app
 * broadcasts into characteristic writes. A scan of SCAN_PERIOD ms keeps advertisers whose scan
 * record and name match, then connects to the strongest one. Service discovery caches services and
 * characteristics and enables notifications. mReceiver maps each command action to a write.
 * mGattCallback clears the shared gattIsBusy flag, chains the multi-step parameter and EQ
 * transfers from write completions, runs the ISP handshake and hex upload from notifications, and
 * reports results as broadcasts. OadTask streams a binary image in 16-byte blocks on its own
 * thread, and all UUID-based writes assume discovery has finished.
 */
package com.garremex.m3hpa_si;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothService extends Service {
	static final String TAG = "BluetoothService";
	/**
	 * Values of ble_link_status; onConnectionStateChange sets BLE_CONNECTED or BLE_DISCONNECT, and
	 * the SET_ALL, SET_EQ, GET_ALL, GET_EQ and READ commands only start while it is BLE_CONNECTED.
	 */
	public final static int BLE_DISCONNECT = 0;
    public final static int BLE_CONNECTING = 1;
    public final static int BLE_CONNECTED  = 2;
    
    /**
     * Length of one scan in milliseconds; scanLeDevice posts its connect-to-strongest step this
     * long after the scan starts.
     */
    public final static int SCAN_PERIOD = 10000;
    /**
     * Timeout handed to waitIdle for ordinary GATT operations; waitIdle polls every 10 ms, so
     * 10000 allows up to 999 polls.
     */
    public static final int GATT_WRITE_TIMEOUT = 10000; // ms
    
    // BLE service
    private static final byte[] GAP_AD_SERVICE_UUID = { 0x00, (byte) 0xFF };
    /**
     * Expected first two bytes of a service-data advertising record; checkScanRecord rejects a
     * device whose record of that type differs.
     */
    private static final byte[] GAP_AD_SERVICE_DATA = { 0x04, (byte) 0xB0 };
    /**
     * Together with the product bytes on the next line, these must equal the first four bytes of a
     * manufacturer-specific record, vendor bytes first.
     */
    private static final byte[] GAP_AD_MANUFACTURER_VENDOR_ID = { 0x7A, 0x14 };
    private static final byte[] GAP_AD_MANUFACTURER_PRODUCT_ID = { 0x04, (byte) 0xB0 };
    
    /**
     * Address of the peer, set once a connection succeeds; the disconnect path leaves it as it
     * was.
     */
    public static String CONNECTED_ADDRESS = "";
    
    // BLE Status
    public static int ble_link_status = BLE_DISCONNECT;
    
    // Gatt connection busy
    public static boolean gattIsBusy = false;

    // GAP AdType Code
    private static final int GAP_ADTYPE_16BIT_COMPLETE = 0x03;
    private static final int GAP_ADTYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int GAP_ADTYPE_SERVICE_DATA = 0x16;
    /**
     * The cast to byte makes this int -1, the same value parseScanRecord gets when it reads the
     * signed type byte 0xFF; as 255 it would never match.
     */
    private static final int GAP_ADTYPE_MANUFACTURER_SPECIFIC = (byte) 0xFF;

    // Connection Parameter
    private static final short OAD_CONN_INTERVAL = 12; 
	/**
	 * Used with OAD_CONN_INTERVAL to build the 8-byte connection parameter value written before an
	 * OTA upload; Util splits each into low and high bytes.
	 */
	private static final short OAD_SUPERVISION_TIMEOUT = 50;
    
    /**
     * Set from notifications starting with 0xAB 0xB1 outside ISP mode, as "V" plus bytes 2 and 3
     * in signed decimal; bytes 1 and 2 give "V1.2".
     */
    public static String M0518_VERSION;
    /**
     * First four characters of the device information firmware revision, read after discovery;
     * null or empty makes an OTA upload use the NOT_TI connection control UUIDs.
     */
    public static String BLE_FW_REVISION_STRING;
    /**
     * Becomes 'A' or 'B' from the lowest bit of each value notified on the CHAR_ID characteristic.
     */
    public static Character BLE_IMAGE_TYPE = 'C';
    
    /**
     * Cached by onServicesDiscovered. searchBluetoothGattCharacteristic looks characteristics up
     * in these, so a UUID-based write before discovery throws NullPointerException, and the
     * receiver's try blocks swallow it.
     */
    private BluetoothGattService AM235_Service;
    private BluetoothGattService OAD_Service;
    private BluetoothGattService ConnectControl_Service;
    
    /**
     * charID and charBlock come from the OAD service, and getTargetImageInfo enables notifications
     * on charID; writes to the connection control characteristic go through the UUID lookup.
     */
    private BluetoothGattCharacteristic charBlock;
    private BluetoothGattCharacteristic charID;
    private BluetoothGattCharacteristic charConReq;
    
    /**
     * Inputs of the ISP upload, taken from the ACTION_ISP_UPDATE_PROGRAM extras: datasize is
     * copied byte-reversed into the first packet, and hexdata feeds the payload of every packet.
     */
    byte[] datasize;
    byte[] hexdata;
    /**
     * Hold the VALUES arrays of SET_ALL and SET_EQ. The write-completion chain indexes them, so
     * all_data needs at least 43 bytes and eq_data at least 10.
     */
    private byte[] all_data,eq_data;
    /**
     * Each flag marks one chained transfer in progress; onCharacteristicWrite advances whichever
     * flags are set after every completed write.
     */
    private boolean getting_param;
    private boolean setting_param;
    private boolean getting_eq;
    private boolean setting_eq;
    /**
     * 16-bit sum of the last ISP packet sent, stored low byte first; a notification whose first
     * two bytes equal it counts as the reply to that packet.
     */
    private static byte[] sendValueCheckSum = {(byte)0x00,(byte)0x00};
    /**
     * Next read position in hexdata; the first packet takes four bytes and each later packet takes
     * twelve.
     */
    private static int sendHexDataFlag=0;
    /**
     * Copy of the last ISP packet. mRunnable resends it on a timeout, and its byte 4 is the
     * reference for the counter check on the next reply.
     */
    private static byte[] exSendValue=new byte[20];
    
    /**
     * Steps of the ISP connect handshake. Each step waits for a notification whose first 8 bytes
     * match one rx pattern, then sends the next command and moves on.
     */
    private enum ConnectState { // ISP
        StartConnect, SyncPackNO, SyncPackNOandGetVersion,
        GetVersion, GetDevice, ReadConfig,
        ConnectDone,
        None,
    }
    
    /**
     * Set in onCreate and returned by getInstance.
     */
    private static BluetoothService mThis = null;
    
    // BLE
    private BluetoothAdapter mBtAdapter;
    /**
     * Set by connectGatt after a scan; every GATT call and the discovery thread use this field,
     * not the callback's gatt parameter.
     */
    private BluetoothGatt mBluetoothGatt;
    
    /**
     * Handler created in onCreate for the delayed end-of-scan task; onDestroy removes its pending
     * callbacks.
     */
    private Handler mHandler;
    
    /**
     * Parallel lists filled by onLeScan: entry i of mLeRssi is the signal strength for entry i of
     * mLeDevice, and getMaxIndex picks the connection target from them. A device reported more
     * than once appears more than once.
     */
    private ArrayList<BluetoothDevice> mLeDevice;
    private ArrayList<Integer> mLeRssi;
    
    /**
     * Expected first 8 bytes of ISP replies. The steps StartConnect through ReadConfig check rx1
     * through rx6 in that order, and in program mode rx2 also starts the hex upload.
     */
    byte[] rx1 = {(byte)0xAF,0x00,0x00,0x00,0x02,0x00,0x00,0x00};
    byte[] rx2 = {(byte)0xA6,0x00,0x00,0x00,0x02,0x00,0x00,0x00};
    byte[] rx3 = {(byte)0xAA,0x00,0x00,0x00,0x04,0x00,0x00,0x00}; 
    byte[] rx4 = {(byte)0xAB,0x00,0x00,0x00,0x06,0x00,0x00,0x00}; 
    byte[] rx5 = {(byte)0xB8,0x00,0x00,0x00,0x08,0x00,0x00,0x00}; 
    byte[] rx6 = {(byte)0xAB,0x00,0x00,0x00,0x0A,0x00,0x00,0x00}; 
    
    /**
     * Filled from bytes 8–15 of the first handshake reply; every upload reply must carry
     * ispReplyConfig0 in bytes 8–11 for the next packet to be sent.
     */
    byte[] ispReplyConfig0 = new byte[4];
    byte[] ispReplyConfig1 = new byte[4];
    byte[] ispFeedBackVersion = new byte[4];
    byte[] ispFeedBackICtype = new byte[4];
    /**
     * Checksum of the whole hex file, from the ISP_UPDATE_PROGRAM extras; a reply carrying it
     * reversed in bytes 8 and 9 ends the upload.
     */
    byte[] hexfilechecksum = new byte[2];
    
    /**
     * Current handshake step; ACTION_ISP_UPDATE_CONNECT resets it to StartConnect.
     */
    private ConnectState mConnectState;
    
    /**
     * Register index of the last write in each chained transfer; parameter chains start at 0 and
     * EQ chains at 45.
     */
    private byte get_param_index = 0;
    private byte set_param_index = 0;
    private byte get_eq_index = 0;
    private byte set_eq_index = 0;
    
    private int mScanIndex = 0;
    
    /**
     * ISPConnectStatus routes notifications to the handshake and ISPProgramStatus to the hex
     * upload; while either is set, notifications are not broadcast as parameters.
     */
    private boolean ISPConnectStatus = false;
    private boolean ISPProgramStatus = false;
    
    /**
     * Receives all GATT events; every handler clears gattIsBusy so that waitIdle in the sending
     * thread can go on.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){
    	// A Handler separate from the service's mHandler field; it is built with the service
    	// instance and posts mRunnable to that thread's looper.
    	final Handler mHandler = new Handler();
    	// Resends exSendValue unchanged. It is scheduled 5 s after each upload data packet and
    	// cancelled when the matching reply arrives.
    	final Runnable mRunnable = new Runnable(){
            @Override
            public void run() {
                writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_WRITE,exSendValue); 
            }
        };
    	
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String destination = "com.garremex.m3hpa_si.ACTION_REMOTOR_CONTROL_STATUS";
            
            gattIsBusy = false;
            
            // Only a successful connect starts discovery; the address and BLE_CONNECTED are
            // recorded before discovery completes.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt.discoverServices();
                
                CONNECTED_ADDRESS = mBluetoothGatt.getDevice().getAddress();
                ble_link_status = BLE_CONNECTED;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            	// The disconnect report carries STATUS false and the device name on the same
            	// action that later reports the connected state.
            	broadcastUpdate(destination, false, mBluetoothGatt.getDevice().getName());
                
                ble_link_status = BLE_DISCONNECT;
                // Clearing the parameter flags keeps later write completions from continuing a
                // read or write chain that belonged to the dropped link.
                getting_param = setting_param = false;
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String destination = "com.garremex.m3hpa_si.ACTION_REMOTOR_CONTROL_STATUS";
            gattIsBusy = false;
            
            // handle the discovered services off the callback thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                	// Each enable or read below blocks in waitIdle until a later callback clears
                	// gattIsBusy, so these steps run one at a time, in the order the services are
                	// listed.
                	List<BluetoothGattService> AM235_Services = mBluetoothGatt.getServices();
                	for (BluetoothGattService Aim_Service : AM235_Services) {
                		if (Aim_Service.getUuid().equals(BleDefine.AM235LE_UUID_SERVICE)) {
                			AM235_Service = Aim_Service;
                			List<BluetoothGattCharacteristic> gattCharacteristics = AM235_Service.getCharacteristics();
                			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                		        if(gattCharacteristic.getUuid().equals(BleDefine.AM235LE_UUID_NOTIFY)) {
                		        	// Notifications on this characteristic carry the replies
                		        	// handled in onCharacteristicChanged; the wait keeps the
                		        	// descriptor write from overlapping the next operation.
                		        	boolean ok = setCharacteristicNotification(gattCharacteristic, true);
                		            if (ok) {
                		                waitIdle(GATT_WRITE_TIMEOUT);
                		            }
                		        }
                		        else if(gattCharacteristic.getUuid().equals(BleDefine.AM235LE_UUID_REMOTE)) {
                		        	gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                		        	// An empty write to the remote characteristic; any exception,
                		        	// such as a failed lookup, is ignored.
                		        	try {writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE, gattCharacteristic.getUuid(), new byte[]{});}catch(Exception e){}
                		        } 
                		        else if (gattCharacteristic.getUuid().equals(BleDefine.AM235LE_UUID_ISP_CMD)){
                		            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                		        }
                		        else if (gattCharacteristic.getUuid().equals(BleDefine.AM235LE_UUID_ISP_WRITE)){
                		            // ISP data packets are written without response; the next
                		            // packet is sent only when a reply notification arrives.
                		            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                		        }
                			}
                		}
                		else if (Aim_Service.getUuid().equals(BleDefine.AM235LE_UUID_DEVICE_INFORMATION_SERVICE)) {
                			List<BluetoothGattCharacteristic> gattCharacteristics = Aim_Service.getCharacteristics();
                			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                		        if(gattCharacteristic.getUuid().equals(BleDefine.AM235LE_UUID_BLE_FW_REVISION_STRING)) {
                		        	// onCharacteristicRead stores the result in
                		        	// BLE_FW_REVISION_STRING, and the wait holds the next
                		        	// operation until the read has finished.
                		        	readCharacteristic(gattCharacteristic);
                		        	waitIdle(GATT_WRITE_TIMEOUT);
                		        }
                			}
                		}
                		else if (Aim_Service.getUuid().equals(BleDefine.AM235LE_UUID_OAD_SERVICE)) {
                			OAD_Service = Aim_Service;
                			List<BluetoothGattCharacteristic> gattCharacteristics = Aim_Service.getCharacteristics();
                			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                		        if(gattCharacteristic.getUuid().equals(BleDefine.AM235LE_UUID_CHAR_ID)) {
                		        	charID = gattCharacteristic;
                		        }
                		        else if(gattCharacteristic.getUuid().equals(BleDefine.AM235LE_UUID_CHAR_BLOCK)) {
                		        	// OAD blocks are written without response; OadTask still waits
                		        	// for the completion callback to clear gattIsBusy after each
                		        	// block.
                		        	gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                		        	charBlock = gattCharacteristic;
                		        }
                			}
                		}
                		else if (Aim_Service.getUuid().equals(BleDefine.AM235LE_UUID_CONNECTION_CONTROL_SERVICE) || Aim_Service.getUuid().equals(BleDefine.AM235LE_UUID_CONNECTION_CONTROL_SERVICE_NOT_TI)) {
                			ConnectControl_Service = Aim_Service;
                			List<BluetoothGattCharacteristic> gattCharacteristics = Aim_Service.getCharacteristics();
                			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                		        if(gattCharacteristic.getUuid().equals(BleDefine.AM235LE_UUID_CHAR_CON_REQ)) {
                		        	charConReq = gattCharacteristic;
                		        }
                			}
                		}
                	}
                    // Runs after every service is cached, because getTargetImageInfo needs charID;
                    // the connected status is broadcast only after it returns.
                    getTargetImageInfo();
                    broadcastUpdate(destination, true, mBluetoothGatt.getDevice().getName());
                }
            }).start();
            super.onServicesDiscovered(gatt, status);
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        	gattIsBusy = false;
            Log.d("", bytesToHexString(characteristic.getValue()));
            
            byte[] replyValue = characteristic.getValue();
            byte[] FrontReplyValue;
            
            // Outside the ISP modes, every notification from any characteristic is broadcast raw
            // as PARAMETER on ACTION_GET_ALL_PARAMETER.
            if(!ISPProgramStatus && !ISPConnectStatus) {
            	broadcastUpdate("com.garremex.m3hpa_si.ACTION_GET_ALL_PARAMETER", replyValue);
            	if(characteristic.getUuid().equals(BleDefine.AM235LE_UUID_NOTIFY) && replyValue[0]== (byte)0xAB && replyValue[1] == (byte)0xB1){
            		M0518_VERSION = "V"+replyValue[2]+"."+replyValue[3];
            	}
            }
            if(characteristic.getUuid().equals(BleDefine.AM235LE_UUID_NOTIFY) && ISPConnectStatus){
            	// hexStringToBytes converts the command string from Frag_firmware, and only its
            	// first three bytes are compared; a fourth reply byte of 1 reports that the target
            	// entered update mode.
            	if(Arrays.equals(Arrays.copyOfRange(replyValue,0,3),hexStringToBytes(Frag_firmware.connectTargetcmd)) && replyValue[3] == (byte)0x01){
            		broadcastUpdate("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_ENTER_UPDATE_MODE");
    			}
            	Log.d("State ",mConnectState.toString());
            	Log.d("Get Reply",bytesToHexString(replyValue).toUpperCase());
            	// Only the first 8 bytes pick the handshake step; copyOfRange fills any missing
            	// bytes with zeros.
            	FrontReplyValue = Arrays.copyOfRange(replyValue, 0, 8);

        		// A reply that does not match the current step's pattern is ignored, the step
        		// stays the same and nothing is resent.
        		switch(mConnectState){
        		case StartConnect:
        			// The rx1 reply stores both config words, sends a sync command with byte 4 set
        			// to 1 and moves to SyncPackNO. Later commands carry 3, 5, 7 and 9 in byte 4,
        			// while rx2 through rx6 carry 2, 4, 6, 8 and 10 there.
        			if (Arrays.equals(FrontReplyValue, rx1)) {
        				// Get ISP Config
        				ispReplyConfig0 = Arrays.copyOfRange(replyValue, 8, 12);
        	            ispReplyConfig1 = Arrays.copyOfRange(replyValue, 12, 16);
        	            mConnectState = ConnectState.SyncPackNO;
        	            byte[] value = new byte[20];
        				value[0] = (byte)0xA4;
        				value[1] = (byte)0x00;
        				value[2] = (byte)0x00;
        				value[3] = (byte)0x00;
        				value[4] = (byte)0x01;
        				value[5] = (byte)0x00;
        				value[6] = (byte)0x00;
        				value[7] = (byte)0x00;
        				value[8] = (byte)0x01;
        				value[9] = (byte)0x00;
        				value[10] = (byte)0x00;
        				value[11] = (byte)0x00;
        				value[12] = (byte)0x00;
        				value[13] = (byte)0x00;
        				value[14] = (byte)0x00;
        				value[15] = (byte)0x00;
        				value[16] = (byte)0x00;
        				value[17] = (byte)0x00;
        				value[18] = (byte)0x00;
        				value[19] = (byte)0x00;
        	            writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_WRITE,value);
        			}
        			break;
        		case SyncPackNO:
        			if (Arrays.equals(FrontReplyValue, rx2)) {
        				mConnectState = ConnectState.SyncPackNOandGetVersion;
        				byte[] value = new byte[20];
        				value[0] = (byte)0xA4;
        				value[1] = (byte)0x00;
        				value[2] = (byte)0x00;
        				value[3] = (byte)0x00;
        				value[4] = (byte)0x03;
        				value[5] = (byte)0x00;
        				value[6] = (byte)0x00;
        				value[7] = (byte)0x00;
        				value[8] = (byte)0x03;
        				value[9] = (byte)0x00;
        				value[10] = (byte)0x00;
        				value[11] = (byte)0x00;
        				value[12] = (byte)0x00;
        				value[13] = (byte)0x00;
        				value[14] = (byte)0x00;
        				value[15] = (byte)0x00;
        				value[16] = (byte)0x00;
        				value[17] = (byte)0x00;
        				value[18] = (byte)0x00;
        				value[19] = (byte)0x00;
        				writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_WRITE,value);
        			}
        			break;
        		case SyncPackNOandGetVersion:
        			if (Arrays.equals(FrontReplyValue, rx3)) {
        				mConnectState = ConnectState.GetVersion;
        				byte[] value = new byte[20];
        				value[0] = (byte)0xA6;
        				value[1] = (byte)0x00;
        				value[2] = (byte)0x00;
        				value[3] = (byte)0x00;
        				value[4] = (byte)0x05;
        				value[5] = (byte)0x00;
        				value[6] = (byte)0x00;
        				value[7] = (byte)0x00;
        				value[8] = (byte)0x00;
        				value[9] = (byte)0x00;
        				value[10] = (byte)0x00;
        				value[11] = (byte)0x00;
        				value[12] = (byte)0x00;
        				value[13] = (byte)0x00;
        				value[14] = (byte)0x00;
        				value[15] = (byte)0x00;
        				value[16] = (byte)0x00;
        				value[17] = (byte)0x00;
        				value[18] = (byte)0x00;
        				value[19] = (byte)0x00;
        				writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_WRITE,value);
        			}
        			break;
        		case GetVersion:
        			if (Arrays.equals(FrontReplyValue, rx4)) {
        				// Bytes 8–11 of this reply are kept in ispFeedBackVersion before the
        				// device query is sent.
        				ispFeedBackVersion = Arrays.copyOfRange(replyValue, 8, 12);
        				mConnectState = ConnectState.GetDevice;
        				byte[] value = new byte[20];
        				value[0] = (byte)0xB1;
        				value[1] = (byte)0x00;
        				value[2] = (byte)0x00;
        				value[3] = (byte)0x00;
        				value[4] = (byte)0x07;
        				value[5] = (byte)0x00;
        				value[6] = (byte)0x00;
        				value[7] = (byte)0x00;
        				value[8] = (byte)0x00;
        				value[9] = (byte)0x00;
        				value[10] = (byte)0x00;
        				value[11] = (byte)0x00;
        				value[12] = (byte)0x00;
        				value[13] = (byte)0x00;
        				value[14] = (byte)0x00;
        				value[15] = (byte)0x00;
        				value[16] = (byte)0x00;
        				value[17] = (byte)0x00;
        				value[18] = (byte)0x00;
        				value[19] = (byte)0x00;
        				writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_WRITE,value);
        			}
        			break;
        		case GetDevice:
        			if (Arrays.equals(FrontReplyValue, rx5)) {
        				ispFeedBackICtype = Arrays.copyOfRange(replyValue, 8, 12);
        				mConnectState = ConnectState.ReadConfig;
        				byte[] value = new byte[20];
        				value[0] = (byte)0xA2;
        				value[1] = (byte)0x00;
        				value[2] = (byte)0x00;
        				value[3] = (byte)0x00;
        				value[4] = (byte)0x09;
        				value[5] = (byte)0x00;
        				value[6] = (byte)0x00;
        				value[7] = (byte)0x00;
        				value[8] = (byte)0x00;
        				value[9] = (byte)0x00;
        				value[10] = (byte)0x00;
        				value[11] = (byte)0x00;
        				value[12] = (byte)0x00;
        				value[13] = (byte)0x00;
        				value[14] = (byte)0x00;
        				value[15] = (byte)0x00;
        				value[16] = (byte)0x00;
        				value[17] = (byte)0x00;
        				value[18] = (byte)0x00;
        				value[19] = (byte)0x00;
        				writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_WRITE,value);
        			}
        			break;
        		case ReadConfig:
        			if (Arrays.equals(FrontReplyValue, rx6)) {
        				// Reaching ConnectDone clears ISPConnectStatus, so later notifications go
        				// back to the parameter broadcast, and STATUS true reports the finished
        				// handshake.
        				mConnectState = ConnectState.ConnectDone;
        				Log.d("State ",mConnectState.toString());
        				ISPConnectStatus = false;
                    	broadcastUpdate("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT_STATE", !ISPConnectStatus);
        			}
        			break;
				default:
					break;
        		}
            }
            // In program mode, reply bytes 0–1 are matched against sendValueCheckSum, bytes 4–5 go
            // out as progress, and bytes 8–11 are matched against ispReplyConfig0 or
            // hexfilechecksum.
            if(characteristic.getUuid().equals(BleDefine.AM235LE_UUID_NOTIFY) && ISPProgramStatus){
            	//Get Reply First
            	byte[] replyValueCheckSum = Arrays.copyOfRange(replyValue, 0, 2);
            	byte[] replyValueSyncPackNO = Arrays.copyOfRange(replyValue, 4, 6);
            	byte[] replyValueConfig0 = Arrays.copyOfRange(replyValue, 8, 12);
            	FrontReplyValue = Arrays.copyOfRange(replyValue, 0, 8);
            	Log.d("Get Reply",bytesToHexString(replyValue).toUpperCase());
            	
            	// A progress broadcast goes out for every notification in program mode, whether or
            	// not it matches a branch below.
            	broadcastUpdate("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGESS_RENEW", replyValueSyncPackNO);
            	// An rx2 reply starts the upload. The first packet carries the reply's byte 4 plus
            	// one, datasize byte-reversed in bytes 12–13 and the first four hexdata bytes in
            	// bytes 16–19.
            	if (Arrays.equals(FrontReplyValue, rx2)) {
            		Log.e("SyncPackNoDone!","StartProgram...");
            		byte[] value = new byte[20];
    				value[0] = (byte)0xA0;
    				value[4] = (byte)(replyValue[4]+1);
    				value[12] = datasize[1];
    				value[13] = datasize[0];
    				value[16] = hexdata[0];
    				value[17] = hexdata[1];
    				value[18] = hexdata[2];
    				value[19] = hexdata[3];
    				
    				sendHexDataFlag = 4;//set for next package read file start from 4
    				
    				String send = bytesToHexString(value);
    				String[] aHexString = send.split(" ");  
    		         // Checksum: the 20 bytes are rendered as hex text, split and summed as
    		         // unsigned values, and the low four hex digits are kept. A sum of 0x1A3
    		         // becomes "01a3", hexStringToBytes gives {0x01, 0xA3}, and sendValueCheckSum
    		         // becomes {0xA3, 0x01}.
    		         int sumOfaddHexString = 0;  
    		         for (String check_hex:aHexString) {  
    		        	 sumOfaddHexString+=Integer.parseInt(check_hex, 16);  
    		         }   
    		         String sumString = Integer.toHexString(sumOfaddHexString);
    		         // Exactly four digits are needed because hexStringToBytes reads characters in
    		         // pairs and the two bytes are taken from fixed positions; a sum above 0xFFFF
    		         // keeps only its low 16 bits.
    		         if(sumString.length() != 4){
    		        	 if(sumString.length()>4){ 
    		        		 sumString = sumString.substring(sumString.length()-4,sumString.length()); 
    		        	 }else{
    		        		 if(sumString.length()==3){
    		        			 sumString = "0" + sumString;
    		        		 }else if(sumString.length()==2){
    		        			 sumString = "00"+ sumString;
    		        		 }else{
    		        			 sumString = "000"+ sumString;
    		        		 }
    		        	 }  
    		         } 
    		         sendValueCheckSum[0] = hexStringToBytes(sumString)[1];
    		         sendValueCheckSum[1] = hexStringToBytes(sumString)[0];
    		         
    		         // Saving the first packet lets the check on the next reply compare byte 4
    		         // against it.
    		         exSendValue =  Arrays.copyOfRange(value,0,value.length);
    		         
    				writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_WRITE,value);
    				Log.e("SendValue",bytesToHexString(value).toUpperCase());
            	}
            	else if(Arrays.equals(replyValueCheckSum, sendValueCheckSum) && Arrays.equals(replyValueConfig0, ispReplyConfig0)){
            		// The reply has arrived, so the pending resend of the previous packet is
            		// cancelled.
            		mHandler.removeCallbacks(mRunnable);
            		String readCount = Byte.toString(replyValue[4]);
            		String orCount = Byte.toString((byte)(exSendValue[4]+1));
            		
            		// The reply's byte 4 must be one more than that of the sent packet. Both sides
            		// are compared as bytes, so 127 wraps to -128 on each. A mismatch stops the
            		// upload and reports failure.
            		if(replyValue[4]!=(byte)(exSendValue[4]+1)){
            			ISPProgramStatus = false;
            			Log.e(readCount, orCount);
            			broadcastUpdate("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM_FAILED");
            			return;
            		}
            		
            		byte[] value = new byte[20];
            		
            		// Byte 4 rises by one again, so sent and received values alternate: a reply
            		// carrying 6 leads to a packet carrying 7, whose reply must carry 8.
            		value[4] = (byte)(replyValue[4]+1);
                    value[5] = replyValue[5];
                    
            		// Bytes 8–19 take the next 12 hexdata bytes. Past the end of hexdata, the
            		// exception path copies the previous packet's byte at that position, and
            		// sendHexDataFlag still advances.
            		for(int a=8;a<value.length;a++){
            			try{
            				value[a] = hexdata[sendHexDataFlag];
            			}catch(Exception e){
            				value[a] = exSendValue[a];
            			}
            			sendHexDataFlag+=1;
            		}
            		exSendValue =  Arrays.copyOfRange(value,0,value.length);
            		String send = bytesToHexString(value);
    				String[] aHexString = send.split(" ");  
    		         int sumOfaddHexString = 0;  
    		         for (String check_hex:aHexString) {  
    		        	 sumOfaddHexString+=Integer.parseInt(check_hex, 16);  
    		         }   
    		         String sumString = Integer.toHexString(sumOfaddHexString);
    		         if(sumString.length() != 4){
    		        	 if(sumString.length()>4){ 
    		        		 sumString = sumString.substring(sumString.length()-4,sumString.length()); 
    		        	 }else{
    		        		 if(sumString.length()==3){
    		        			 sumString = "0" + sumString;
    		        		 }else if(sumString.length()==2){
    		        			 sumString = "00"+ sumString;
    		        		 }else{
    		        			 sumString = "000"+ sumString;
    		        		 }
    		        	 }  
    		         } 
    		         sendValueCheckSum[0] = hexStringToBytes(sumString)[1];
    		         sendValueCheckSum[1] = hexStringToBytes(sumString)[0];
            		writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_WRITE,value);
            		
            		// If no matching reply arrives within 5 s, mRunnable resends this same packet.
            		mHandler.postDelayed(mRunnable, 5000);
            		Log.e("SendValue",bytesToHexString(value).toUpperCase());
            		
            	}
            	else if(Arrays.equals(replyValueCheckSum, sendValueCheckSum) && replyValueConfig0[0]==hexfilechecksum[1] && 
            			replyValueConfig0[1]==hexfilechecksum[0]){
            		// The upload ends when the reply echoes the last checksum and its bytes 8 and
            		// 9 hold the file checksum in reversed order; the resend is cancelled and
            		// program mode is cleared.
            		mHandler.removeCallbacks(mRunnable);
            		ISPProgramStatus = false;
            		Log.e("Read HexFile CheckSum","ProgramDone!!!!");
            	}
            }
            // Util.buildUint16 combines the first two notified bytes; only the lowest bit of the
            // result is used, 1 giving 'B' and 0 giving 'A'.
            if(characteristic.getUuid().equals(BleDefine.AM235LE_UUID_CHAR_ID)){
    	        short ver = Util.buildUint16(characteristic.getValue()[1], characteristic.getValue()[0]);
                BLE_IMAGE_TYPE = ( ver & 1) == 1  ? 'B' : 'A';
                Log.d("Type", BLE_IMAGE_TYPE+" "+ver);
            }
            super.onCharacteristicChanged(gatt, characteristic);
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            gattIsBusy = false;
            
            super.onCharacteristicRead(gatt, characteristic, status);
            if(characteristic.getUuid().equals(BleDefine.AM235LE_UUID_BLE_FW_REVISION_STRING)){
        		try{
            		// The string is cut to four characters; a shorter value throws, and the caught
            		// exception leaves the earlier value in place.
            		BLE_FW_REVISION_STRING =new String(characteristic.getValue(), "UTF-8").substring(0, 4);
				}catch(Exception e){}
            }
        }
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each completed write, to any characteristic, is broadcast first and then advances
            // every active chain below.
            broadcastUpdate("com.garremex.m3hpa_si.ACTION_DATA_WRITE", characteristic, status);
            gattIsBusy = false;
            byte[] array_val;
            Log.d("", bytesToHexString(characteristic.getValue()));
            if(getting_param) {
            	// Reads indices 0–39 and 45–54: at 40 the index jumps to 45, and the completion
            	// after 54 is sent ends the chain with ACTION_GET_ALL_PARAMETER_DONE.
            	if(get_param_index <54){
                	get_param_index++;
                	if(get_param_index==40)get_param_index=45;
                	array_val = new byte[]{get_param_index};
	                try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_READ,array_val);}catch(Exception e){}
                } else {
                	getting_param = false;
                	broadcastUpdate("com.garremex.m3hpa_si.ACTION_GET_ALL_PARAMETER_DONE");
                }
            }
            if(setting_param){
            	// Writes indices 1 to 39 after the index-0 write started by ACTION_SET_ALL; the
            	// completion that follows index 39 sends ACTION_SET_ALL_PARAMETER_DONE.
            	if(set_param_index<39){
            		array_val = new byte[4];
            		set_param_index++; 
            		if(set_param_index <15) {
            			Log.d("Index", ""+set_param_index);
	            		// all_data[0] selects a mode in which some of indices 1–14 are replaced by
	            		// a rewrite of index 0: 6–11 in mode 0, 3–5 and 9–11 in mode 1, and 3–8 in
	            		// mode 2. The early return also skips the EQ chains and the super call for
	            		// this completion.
	            		if (((all_data[0]) == 0)&& ((set_param_index >= 6) && (set_param_index <= 11))
	            			||(((all_data[0]) == 1) && (((set_param_index >= 3) && (set_param_index <= 5))||((set_param_index >= 9) && (set_param_index <= 11))))
	            			||(((all_data[0]) == 2) && ((set_param_index >= 3) && (set_param_index <= 8))))
	            		{
	            			array_val[0] = Frag_common.target;
	    					array_val[1] = 0;
	    					array_val[2] = 0;
	    					array_val[3] = all_data[0];
	    					try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
	    					return;
	            		}
            			// Below index 15, the value byte is all_data at the same position as the
            			// index.
            			array_val[0] = Frag_common.target;
    					array_val[1] = set_param_index;
    					array_val[2] = 0;
    					array_val[3] = all_data[set_param_index];
    					
            			
            		}
            		// Index 15 carries two bytes, so from here the data position runs one ahead of
            		// the index: index 16 reads all_data[17] and index 36 reads all_data[37].
            		if (set_param_index == 15) {
    					array_val[0] = Frag_common.target;
    					array_val[1] = set_param_index;//15
    					array_val[2] = all_data[15];
    					array_val[3] = all_data[16];
    				}
            		if (set_param_index > 15 && set_param_index < 37) {
            			array_val[0] = Frag_common.target;
    					array_val[1] = set_param_index;
    					array_val[2] = 0;
    					array_val[3] = all_data[set_param_index + 1];
    				}
    				// Indices 37 and 38 each take two bytes, 38–39 and 40–41; index 39 then takes
    				// all_data[42], the last byte used.
    				if (set_param_index == 37) {
    					array_val[0] = Frag_common.target;
    					array_val[1] = set_param_index;
    					array_val[2] = all_data[38];
    					array_val[3] = all_data[39];
    				}
    				if (set_param_index == 38) {
    					array_val[0] = Frag_common.target;
    					array_val[1] = set_param_index;
    					array_val[2] = all_data[40];
    					array_val[3] = all_data[41];
    				}
    				if (set_param_index == 39) {
    					array_val[0] = Frag_common.target;
    					array_val[1] = set_param_index;
    					array_val[2] = 0;
    					array_val[3] = all_data[42];
    				}
            		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            	} else {
            		broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_ALL_PARAMETER_DONE");
                	setting_param = false;
                }
            }
            if (getting_eq) {
            	// Reads EQ indices 46–54 after ACTION_GET_EQ has read 45, then reports
            	// ACTION_GET_EQ_PARAMETER_DONE.
            	if(get_eq_index <54){
                	get_eq_index++;
                	array_val = new byte[]{get_eq_index};
                	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_READ,array_val);}catch(Exception e){}
                } else {
                	getting_eq = false;
                	broadcastUpdate("com.garremex.m3hpa_si.ACTION_GET_EQ_PARAMETER_DONE");
                }
            }
            if(setting_eq){
            	// Writes indices 46–54 from eq_data[index - 45], so index 50 sends eq_data[5]. The
            	// value goes in the third byte, while the parameter frames use the fourth.
            	if(set_eq_index<54){
            		array_val = new byte[4];
            		set_eq_index++;
            		array_val[0] = Frag_common.target;
					array_val[1] = set_eq_index;
					array_val[2] = eq_data[set_eq_index - 45];
					array_val[3] = 0;
					try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            	} else {
            		broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_PARAMETER_DONE");
                	setting_eq = false;
                }
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Clearing busy here lets waitIdle return after the descriptor write made by
            // setCharacteristicNotification.
            gattIsBusy = false;
            super.onDescriptorWrite(gatt, descriptor, status);
        }
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            gattIsBusy = false;
            super.onDescriptorRead(gatt, descriptor, status);
        }
    };
    
    /**
     * Maps each command action to one GATT write. Most are 4-byte frames of Frag_common.target, a
     * register index from BleDefine, a zero and a value from BYTE_DATA, with a per-action default
     * when the extra is missing. Writes run on the receiver's thread and may wait there up to
     * GATT_WRITE_TIMEOUT.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garremex.m3hpa_si.ACTION_RE_DISCOVERING_BLE_DEVICE".equals(action)) {
            	// The old link is closed before rescanning, and the 1 s sleep blocks this thread
            	// between stopping the scan and starting it again.
            	if (mBluetoothGatt != null) {
                	mBluetoothGatt.disconnect();
                	mBluetoothGatt.close();
                }
            	
            	scanLeDevice(false);
            	
            	try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            	scanLeDevice(true);
            }else if("com.garremex.m3hpa_si.ACTION_CHECK_DPS".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_CHECK_DSP,0x00,0x01};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.\tACTION_LINK_AMPLIFIER".equals(action)){
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,new byte[]{});}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_READ_USER_EQ".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_READ_USER_EQ,0x00,0x01};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_FACTORY".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_SET_FACTORY,0x00,0x01};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_POWER_OFF_STATUS".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_POWER_OFF_STATUS,0x00,0x01};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_GET_LED_DOWN".equals(action)){
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,new byte[]{});}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_GET_LED_UP".equals(action)){
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,new byte[]{});}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_EQ1".equals(action)){
            	// Key commands send two bytes, target and key id, to the remote characteristic.
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_EQ1};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_EQ2".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_EQ2};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_EQ3".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_EQ3};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_EQ4".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_EQ4};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_POWER".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_POWER};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_FLAT".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_FLAT};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_PLAY".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_PLAY_PAUSE};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_BACKWARD".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_BACKWARD};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_FORWARD".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_FORWARD};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_BACK".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_BACK};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_SKIP".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_SKIP};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_PLUS".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_VOLUME_UP};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_MINUS".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_VOLUME_DN};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_MUTE".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_MUTE};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_INPUT1".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_INPUT1};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_INPUT2".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_INPUT2};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_KEY_INPUT3".equals(action)){
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.AM235LE_ID_INPUT3};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,array_val);}catch(Exception e){}
            }
            else if("".equals(action)){
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_REMOTE,new byte[]{});}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_INPUT_PRIORITY".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0xFF);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_INPUT_PRIORITY,0x00,receive_data};/*Input Priority*/
	    		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_MUTE_STATUS".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_MUTE_STATUS,0x00,receive_data};/*Mute Status*/
	    		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_NIGHT_MODE".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_NIGHT_MODE,0x00,receive_data};/*Night mode*/
	    		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_INPUT_SOURCE".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_INPUT_SOURCE,0x00,receive_data};/*Input Source*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_VOLUME_MASTER".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x01);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_MASTER,0x00,receive_data};/*Master*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_IN1_LCH".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_RCA_L,0x00,receive_data};/*Input 1 Left*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_IN1_RCH".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_RCA_R,0x00,receive_data};/*Input 1 Right*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_IN1_CCH".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_RCA_CENTER,0x00,receive_data};/*Input 1 Center*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_IN2_LCH".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_DIGITAL_L,0x00,receive_data};/*Input 2 Left*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_IN2_RCH".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_DIGITAL_R,0x00,receive_data};/*Input 2 Right*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_IN2_CCH".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_DIGITAL_CENTER,0x00,receive_data};/*Input 2 Center*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_IN3_LCH".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_DIFF_L,0x00,receive_data};/*Input 3 Left*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_IN3_RCH".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_DIFF_R,0x00,receive_data};/*Input 3 Right*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_IN3_CCH".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_DIFF_CENTER,0x00,receive_data};/*Input 3 Center*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_VOLUME_SUBWOOFER".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0F);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_VOL_SUBWOOFER,0x00,receive_data};/*Subwoofer*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_FILTER_TYPE".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_FILTER_TYPE,0x00,receive_data};/*Filter Type*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_FILTER_FREQUENCY".equals(action)){
            	byte[] receive_data_array = intent.getByteArrayExtra("VALUES");
            	// VALUES must hold at least two bytes, which are sent in reversed order as the two
            	// value bytes.
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_FILTER_FREQ,receive_data_array[1],receive_data_array[0]};/*Filter Frequency*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT".equals(action)){
            	byte[] array_val = intent.getByteArrayExtra("VALUES");
            	// Only STATUS true starts the handshake: the step is reset to StartConnect before
            	// the command goes to the ISP command characteristic, and the replies then drive
            	// onCharacteristicChanged.
            	ISPConnectStatus = intent.getBooleanExtra("STATUS",false);
            	if(ISPConnectStatus){
                	try{
                		mConnectState = ConnectState.StartConnect;
                		Log.e("Send",bytesToHexString(array_val).toUpperCase());
                		writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_CMD,array_val);/*ISP Connect*/
                	}catch(Exception e){}
            	}
            }
            else if("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM".equals(action)){
            	// All three extras are stored before the empty ISP write; an rx2-shaped reply from
            	// the device then triggers the first data packet.
            	hexdata = intent.getByteArrayExtra("VALUES"); //HEX DATA
            	datasize = intent.getByteArrayExtra("VALUES1"); //HEX DATA SIZE
    			hexfilechecksum = intent.getByteArrayExtra("VALUES2"); //HEX FILE CheckSum
    			ISPProgramStatus = intent.getBooleanExtra("STATUS",false);
    			
    			if(ISPProgramStatus){
	    			try{
	                	Log.e("SyncPackNo","StartSyncPackNO..");
	                	writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_WRITE,new byte[]{});
	                }catch(Exception e){}
    			}
            }
            else if("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGRAM".equals(action)){
            	final byte[] binfile = intent.getByteArrayExtra("VALUES"); //BIN DATA
            	boolean OTA_program_status = intent.getBooleanExtra("STATUS",false);
            	
            	// Connection parameter value: the interval twice, two zero bytes, then the
            	// supervision timeout, with Util splitting each 16-bit value low byte first.
            	byte[] value = { Util.loUint16(OAD_CONN_INTERVAL), Util.hiUint16(OAD_CONN_INTERVAL), 
						 Util.loUint16(OAD_CONN_INTERVAL), Util.hiUint16(OAD_CONN_INTERVAL), 
						 (byte)0x00, (byte)0x00, 
						 Util.loUint16(OAD_SUPERVISION_TIMEOUT), Util.hiUint16(OAD_SUPERVISION_TIMEOUT) };
            	
            	try{
            	// An unread or empty firmware revision selects the NOT_TI connection control
            	// UUIDs; otherwise the other pair is used.
            	if (BLE_FW_REVISION_STRING == null || BLE_FW_REVISION_STRING.equals("")){
            		Log.d(TAG, "NOT_TI");
            		writeCharacteristic(BleDefine.AM235LE_UUID_CONNECTION_CONTROL_SERVICE_NOT_TI,BleDefine.AM235LE_UUID_CHAR_CON_REQ_NOT_TI,value);/*Connection Control*/}
            	else {
            		Log.d(TAG, "");
            		writeCharacteristic(BleDefine.AM235LE_UUID_CONNECTION_CONTROL_SERVICE,BleDefine.AM235LE_UUID_CHAR_CON_REQ,value);/*Connection Control*/
            	}}catch(Exception e){}
            	
            	// The 12-byte header takes bytes 4–11 of binfile in positions 0–7 and leaves the
            	// last four zero, so binfile must hold at least 12 bytes.
            	byte OTA_head[] = new byte[12];
            	
            	OTA_head[0] = binfile[4];
            	OTA_head[1] = binfile[5];
            	OTA_head[2] = binfile[6];
            	OTA_head[3] = binfile[7];
            	System.arraycopy(binfile, 8, OTA_head, 4, 4);
            	
            	try {
					Log.e("send value", bytesToHexString(OTA_head));
					writeCharacteristic(BleDefine.AM235LE_UUID_OAD_SERVICE,BleDefine.AM235LE_UUID_CHAR_ID,OTA_head);
				}
            	catch(Exception e) {
            		Log.e("Exception", e.toString());
            	}
				
				// The block stream runs on its own thread because every block waits for its write
				// to finish.
				new Thread(new OadTask(binfile,OTA_program_status)).start();
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQMODE".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x04);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_MODE,0x00,receive_data};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN1".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	// Gain frames put the gain in the third byte and a fixed 0x8D in the fourth.
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_GAIN_1,receive_data,(byte)0x8D};/*EQ Gain 1*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN2".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_GAIN_2,receive_data,(byte)0x8D};/*EQ Gain 2*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN3".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_GAIN_3,receive_data,(byte)0x8D};/*EQ Gain 3*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN4".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_GAIN_4,receive_data,(byte)0x8D};/*EQ Gain 4*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN5".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_GAIN_5,receive_data,(byte)0x8D};/*EQ Gain 5*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN6".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_GAIN_6,receive_data,(byte)0x8D};/*EQ Gain 6*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN7".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_GAIN_7,receive_data,(byte)0x8D};/*EQ Gain 7*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN8".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_GAIN_8,receive_data,(byte)0x8D};/*EQ Gain 8*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN9".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_GAIN_9,receive_data,(byte)0x8D};/*EQ Gain 9*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN10".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_EQ_GAIN_10,receive_data,(byte)0x8D};/*EQ Gain 10*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_SURROUND_SWITCH".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_SURROUND_STATUS,0x00,receive_data};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_POWER_OFF_MODE".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_POWER_OFF_MODE,0x00,receive_data};
	    		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_LIMIT_VOLUME".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x32);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_LIMIT_VOLUME,0x00,receive_data};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_SURROUND_MASTER".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_SX_MASTER,0x00,receive_data};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_SURROUND_CENTER".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_SX_GAIN_CENTER,0x00,receive_data};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_SURROUND_GAIN".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x0A);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_SX_GAIN_SURROUND,0x00,receive_data};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_POWER_SENSITIVITY".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_POWER_SENSITIVITY,0x00,receive_data};
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_POWER_TRIGGER".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_POWER_DC_TRIGGER,0x00,receive_data};
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_AUTO_OFF_ON".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_AUTO_OFF,0x00,receive_data};/*Auto Off*/
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_POWER_LIMITER".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_LIMITER,0x00,receive_data};/*Power Limiter*/
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_SUBWOOFER_ENABLE".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x01);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_SUBWOOFER_ENABLE,0x00,receive_data};/*Subwoofer Enable*/
            	try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
    		}
            else if("com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_MODE".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x01);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_CROSSOVER_MODE,0x00,receive_data};/*Crossover Mode*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_SUBSONIC_FERQUENCY".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x20);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_SUBSONIC_FREQUENCY,0x00,receive_data};/*Subsonic Filter Frequency*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_FERQUENCY".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x50);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_CROSSOVER_FREQUENCY,0x00,receive_data};/*Crossover Frequency*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_SLOPE".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x02);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_CROSSOVER_SLOPE,0x00,receive_data};/*Crossover Slope*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
            else if("com.garremex.m3hpa_si.ACTION_SET_PHASE".equals(action)){
            	byte receive_data = intent.getByteExtra("BYTE_DATA",(byte)0x00);
            	byte array_val[] = new byte[]{Frag_common.target,BleDefine.INDEX_PHASE,0x00,receive_data};/*Phase*/
    			try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){} 
            }
	    	else if("com.garremex.m3hpa_si.ACTION_SET_ALL".equals(action)){
	    		// Starts the parameter chain with index 0; onCharacteristicWrite sends every
	    		// further index.
	    		if(ble_link_status == BLE_CONNECTED){
	    			all_data = intent.getByteArrayExtra("VALUES");
		        	set_param_index = 0;
	        		setting_param = true;
	        		byte[] array_val = {Frag_common.target, set_param_index, 0x00, all_data[set_param_index]};
	        		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
	    		}
	    	}
	        else if("com.garremex.m3hpa_si.ACTION_SET_EQ".equals(action)) {
	        	if(ble_link_status == BLE_CONNECTED){
		        	eq_data = intent.getByteArrayExtra("VALUES");
		        	// EQ registers start at 45, and subtracting 45 indexes eq_data from 0.
		        	set_eq_index = 45;
	        		setting_eq = true;
	        		byte[] array_val = {Frag_common.target, set_eq_index, eq_data[set_eq_index - 45], 0x00};
	        		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_WRITE,array_val);}catch(Exception e){}
	        	}
	        }
	        else if("com.garremex.m3hpa_si.ACTION_GET_ALL".equals(action)){
	        	if(ble_link_status == BLE_CONNECTED){
		        	get_param_index = 0;
	        		getting_param = true;
	        		byte[] array_val = {get_param_index};
	        		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_READ,array_val);}catch(Exception e){}
	        	}
	        }
	        else if("com.garremex.m3hpa_si.ACTION_GET_EQ".equals(action)){
	        	if(ble_link_status == BLE_CONNECTED) {
		        	get_eq_index = 45;
	        		getting_eq = true;
	        		byte[] array_val = {get_eq_index};
	        		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_READ,array_val);}catch(Exception e){}
	        	}
	        }
	        else if("com.garremex.m3hpa_si.ACTION_READ".equals(action)){
	        	if(ble_link_status == BLE_CONNECTED) {
		        	// A single read of the register given in VALUE, which defaults to 0.
		        	byte var = intent.getByteExtra("VALUE",(byte)0x00);
					byte[] array_val = {var};
	        		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_READ,array_val);}catch(Exception e){}
	        	}
	        }
	        else if("com.garremex.m3hpa_si.ACTION_SET_ID_NAME".equals(action)){
	        	if(ble_link_status == BLE_CONNECTED) {
	        		byte[] array_val = new byte[20];
	        		byte[] values = intent.getByteArrayExtra("VALUES");
					// VALUES is placed from offset 5 of a zeroed 20-byte frame, so it may hold at
					// most 15 bytes; a longer array makes arraycopy throw outside the try.
					System.arraycopy(values, 0, array_val, 5, values.length);
	        		try{writeCharacteristic(BleDefine.AM235LE_UUID_SERVICE,BleDefine.AM235LE_UUID_ISP_WRITE,array_val);}catch(Exception e){}
	        	}
	        }
        }
    };
    
    /**
     * Keeps only advertisers whose scan record passes checkScanRecord and whose name equals
     * Frag_common.linkName; a null name or a short record throws, and the catch drops that result.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        	try{
		        String name = device.getName();
		        
		        // Scan by GAP AD service UUID 0xFF00
		        if(checkScanRecord(scanRecord, GAP_AD_SERVICE_UUID, GAP_AD_SERVICE_DATA, GAP_AD_MANUFACTURER_VENDOR_ID, GAP_AD_MANUFACTURER_PRODUCT_ID) && name.equals(Frag_common.linkName)){
		        	mLeDevice.add(device);
		            mLeRssi.add(Integer.valueOf(rssi));
		        }
        	}catch(NullPointerException | IndexOutOfBoundsException e){}
        } 
    };
    
    /**
     * Enables notifications on charID, then writes 0x00 and then 0x01 to it, waiting for idle
     * after each step; the replies come back as CHAR_ID notifications that set BLE_IMAGE_TYPE. The
     * first failed step skips the rest and logs once.
     */
    private void getTargetImageInfo() {
	    
	    boolean ok = setCharacteristicNotification(charID, true);
	    if (ok) {
	    	waitIdle(GATT_WRITE_TIMEOUT);
	    }
	    
	    if (ok) 
	    	ok = writeCharacteristic(charID, (byte) 0x00);
	    if (ok) 
	    	waitIdle(GATT_WRITE_TIMEOUT);
	    if (ok) 
	    	ok = writeCharacteristic(charID, (byte) 0x01);
	    if (ok) 
	    	waitIdle(GATT_WRITE_TIMEOUT);
	    
	    if (!ok)
	    	Log.e(TAG, "Fail to get target info");
	}
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives no interface; clients reach the service through broadcasts or getInstance.
        return null;
    }

    @Override
    public void onCreate() {
    	// The receiver is registered here, so commands arrive as soon as the service exists, but
    	// mBtAdapter stays null until onStartCommand runs.
    	mThis = this;
    	Util.registerAppReceiver(this, mReceiver, makeActivityCommandIntentFilter());
    	
        mBluetoothGatt = null;
        
        mHandler = new Handler();
        
        mLeDevice = new ArrayList<BluetoothDevice>();
        mLeRssi = new ArrayList<Integer>();
        
      	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// Teardown order: stop receiving commands, drop pending scan tasks, stop scanning, then
    	// close the link.
    	unregisterReceiver(mReceiver);
    	mHandler.removeCallbacksAndMessages(null);
    	if (mBtAdapter != null) mBtAdapter.stopLeScan(mLeScanCallback);
    	
    	if (mBluetoothGatt != null) {
        	mBluetoothGatt.disconnect();
        	mBluetoothGatt.close();
        	mBluetoothGatt = null;
        }
    	
    	ble_link_status = BLE_DISCONNECT;
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Fetched on every start command; checkGatt and scanning depend on it.
    	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns true only with an adapter and a GATT link that is idle or becomes idle within
     * GATT_WRITE_TIMEOUT; each failure case logs its own warning.
     */
    private boolean checkGatt() {
    	
        if (mBtAdapter == null)
            Log.w(TAG, "BluetoothAdapter not initialized");
        else if (mBluetoothGatt == null)
        	Log.w(TAG, "BluetoothGatt not initialized");
        else if (gattIsBusy && !waitIdle(GATT_WRITE_TIMEOUT))
            Log.w(TAG, "LeService busy");
        else 
        	return true;
        	
        return false;
    }
    
   /**
    * Looks up a characteristic by UUID in one of the cached services; the last match wins and an
    * unknown service UUID gives null. A service field that is still null throws
    * NullPointerException.
    */
   private BluetoothGattCharacteristic searchBluetoothGattCharacteristic(UUID uuid_service, UUID uuid_characteristic){
   		BluetoothGattCharacteristic foundCharacteristic = null;
   		
   		if(uuid_service.equals(BleDefine.AM235LE_UUID_SERVICE)){
   			List<BluetoothGattCharacteristic> Aim_Characteristics = AM235_Service.getCharacteristics();
			for (BluetoothGattCharacteristic Aim_Characteristic: Aim_Characteristics) {
				if(Aim_Characteristic.getUuid().equals(uuid_characteristic))
					foundCharacteristic = Aim_Characteristic;
			}
   		}
   		else if(uuid_service.equals(BleDefine.AM235LE_UUID_OAD_SERVICE)){
   			List<BluetoothGattCharacteristic> Aim_Characteristics = OAD_Service.getCharacteristics();
			for (BluetoothGattCharacteristic Aim_Characteristic: Aim_Characteristics) {
				if(Aim_Characteristic.getUuid().equals(uuid_characteristic))
					foundCharacteristic = Aim_Characteristic;
			}
   		}
   		else if(uuid_service.equals(BleDefine.AM235LE_UUID_CONNECTION_CONTROL_SERVICE) || uuid_service.equals(BleDefine.AM235LE_UUID_CONNECTION_CONTROL_SERVICE_NOT_TI)){
   			List<BluetoothGattCharacteristic> Aim_Characteristics = ConnectControl_Service.getCharacteristics();
			for (BluetoothGattCharacteristic Aim_Characteristic: Aim_Characteristics) {
				if(Aim_Characteristic.getUuid().equals(uuid_characteristic))
					foundCharacteristic = Aim_Characteristic;
			}
   		}
   		
   		return foundCharacteristic;
   }
    
   /**
    * The UUID-based write behind the command paths. It sets the value, waits for idle and marks
    * the link busy before writing, without calling checkGatt. It returns false if the
    * characteristic is missing or the wait timed out.
    */
   private boolean writeCharacteristic(UUID uuid_service, UUID uuid_characteristic, byte[] data){
	   boolean result = false;
	   BluetoothGattCharacteristic characteristic = searchBluetoothGattCharacteristic(uuid_service, uuid_characteristic);
	   if (characteristic!= null) {
	        characteristic.setValue(data);
	        if (waitIdle(GATT_WRITE_TIMEOUT)) {
	            gattIsBusy = true;
	            result = mBluetoothGatt.writeCharacteristic(characteristic);
	        }
	    }
	    return result;
   }
   
    /**
     * Marks the link busy before starting the read; onCharacteristicRead clears the flag.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!checkGatt()) return;

        gattIsBusy = true;
        mBluetoothGatt.readCharacteristic(characteristic);    // on response, onCharacteristicRead() is called
    }

    /**
     * Wraps the byte in a one-element array and writes it; returns false when checkGatt fails or
     * the platform refuses the write.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte value) {

        boolean result = false;
    	if (!checkGatt()) return false;
        
        byte[] val = new byte[1];
        val[0] = value;
	    characteristic.setValue(val);
        gattIsBusy = true;
        result = mBluetoothGatt.writeCharacteristic(characteristic);    // on response, onCharacteristicWrite() is called

        return result;
    }

    /**
     * Sends true as 1 and false as 0.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, boolean flag) {

        boolean result = false;
        if (!checkGatt()) return false;
        
        byte[] val = new byte[1];
        val[0] = (byte) (flag ? 1:0);
	    characteristic.setValue(val);
        gattIsBusy = true;
        result = mBluetoothGatt.writeCharacteristic(characteristic);    // on response, onCharacteristicWrite() is called

        return result;
    }
    
    /**
     * Writes whatever value the characteristic already holds.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    	
    	boolean result;
        if (!checkGatt())
        	result = false;
        else {
	        gattIsBusy = true;
	        Log.w(TAG, "writeCharacteristic " + characteristic.getUuid().toString());
	        result = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return result;
    }

    /**
     * Enables or disables local delivery, then writes the client configuration descriptor. It
     * returns false if the characteristic is null, the link is not ready, the descriptor is
     * missing or any step is refused. On success the link stays busy until onDescriptorWrite.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        
        boolean ok;
        
        if (!checkGatt() || characteristic == null)
        	ok = false;
        else {
        	ok = false;
        	if (mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
        		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(BleDefine.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
           	 	if (clientConfig != null) {
           	 		if (enable) {
           	 			Log.i(TAG, "Enable notification: " + characteristic.getUuid().toString());
           	 			ok = clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
           	 		}
           	 		else {
           	 			Log.i(TAG, "Disable notification: " + characteristic.getUuid().toString());
           	 			ok = clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
           	 		}
        	 		if (ok) {
        	 			gattIsBusy = true;
        	 			ok = mBluetoothGatt.writeDescriptor(clientConfig);  // on response, onDescriptorWrite() is called
        	 			Log.i(TAG, "writeDescriptor: " + characteristic.getUuid().toString());
        	 		}
           	 	}
        	}
        }
        return ok;        
    }
    
    // Wait for gattIsBusy set false
    // Return success status
    public static boolean waitIdle(int i) {
		// Worked example: 10000 ms becomes 1000 steps, and --i allows at most 999 polls of 10 ms.
		// Idle at once returns true with i = 999; busy the whole time ends with i = 0 and returns
		// false.
		i /= 10;
    	while (--i>0) {
    		if (gattIsBusy)
    			try {
    				Thread.sleep(10);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		else
    			break;
    	}
    	return i>0;
    }
    
    /**
     * Every action that onReceive handles must be listed here; an action missing from the filter
     * never reaches the receiver.
     */
    private static IntentFilter makeActivityCommandIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_RE_DISCOVERING_BLE_DEVICE");
        intentFilter.addAction("com.garremex.m3hpa_si.\tACTION_LINK_AMPLIFIER");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_READ_USER_EQ");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_CHECK_DPS");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_FACTORY");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_POWER_OFF_STATUS");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_GET_LED_UP");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_GET_LED_DOWN");
        
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_EQ1");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_EQ2");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_EQ3");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_EQ4");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_POWER");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_FLAT");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_PLAY");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_BACKWARD");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_FORWARD");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_BACK");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_SKIP");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_PLUS");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_MINUS");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_MUTE");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_INPUT1");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_INPUT2");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_KEY_INPUT3");
        intentFilter.addAction("");
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_INPUT_PRIORITY");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_MUTE_STATUS");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_NIGHT_MODE");
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_VOLUME_MASTER");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_IN1_LCH");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_IN1_RCH");        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_IN1_CCH");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_IN2_LCH");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_IN2_RCH");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_IN2_CCH");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_IN3_LCH");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_IN3_RCH");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_IN3_CCH");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_VOLUME_SUBWOOFER");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_LIMIT_VOLUME");
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQMODE");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN1");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN2");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN3");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN4");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN5");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN6");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN7");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN8");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN9");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN10");
        
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_SURROUND_SWITCH");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_SURROUND_MASTER");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_SURROUND_CENTER");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_SURROUND_GAIN");
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_INPUT_SOURCE");
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_AUTO_OFF_ON");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_POWER_LIMITER");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_POWER_OFF_MODE");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_POWER_SENSITIVITY");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_POWER_TRIGGER");
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_SUBWOOFER_ENABLE");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_MODE");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_SUBSONIC_FERQUENCY");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_FERQUENCY"); 
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_SLOPE");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_PHASE");
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_FILTER_TYPE");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_FILTER_FREQUENCY");
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_READ");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_GET_ALL");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_ALL");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_GET_EQ");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_EQ");
        
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGRAM");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_SET_ID_NAME");
        
        return intentFilter;
    }
    
    /**
     * Streams the image to the OAD block characteristic. The status flag is fixed at construction
     * and is only turned off here, when a write or a wait fails.
     */
    private class OadTask implements Runnable {
    	byte[] binfile;
    	boolean ota_program_status;
    	
    	OadTask(byte[] file,boolean status) { 
    		binfile = file;
    		ota_program_status = status;
        }
    	
		@Override
		public void run() {
			int count = 0;
			int nowBytes = 0;
			short nowBlock = 0;
			byte[] mOadBuffer = new byte[18];
			// The block count is Util.buildUint16 of binfile bytes 6 and 7, divided by 4: 256
			// gives 64 blocks, or 1024 bytes read from offset 0. As a short, a value above 32767
			// is negative, and then no block is sent.
			short len = Util.buildUint16(binfile[7], binfile[6]);
			short totalBlock = (short)(len/4);
			
    		while (nowBlock < totalBlock && ota_program_status == true) {
    			
    			// After every four successful blocks, the loop pauses 50 ms.
    			if(count == 4) {
    				count = 0;
    				try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    			//block number 2  block data 16
    			mOadBuffer[0] = Util.loUint16(nowBlock);
    			mOadBuffer[1] = Util.hiUint16(nowBlock);

    			// binfile must hold 16 bytes per block, or this copy throws and ends the thread.
    			System.arraycopy(binfile, nowBytes, mOadBuffer, 2, 16);
    			
				boolean success = false;
    			try {
    				Log.e("send value", bytesToHexString(mOadBuffer));
    				success = writeCharacteristic(BleDefine.AM235LE_UUID_OAD_SERVICE,BleDefine.AM235LE_UUID_CHAR_BLOCK,mOadBuffer);
    			}
    			catch(Exception e) {}
    			// Only a successful write advances to the next block; a refused write ends the
    			// loop rather than being retried.
    			if (success) {
    				nowBlock++;
    				nowBytes+=16;
    				count++;
    				// to avoid callback delay, wait before writeCharacteristic again
        			if (waitIdle(5000) == false){ // if wait too long then stop program
        				ota_program_status = false;
        			}
    			}
				else
					ota_program_status = false;
    			
    			// Progress, block number low byte first, goes out every tenth block and once at
    			// the last block.
    			if(nowBlock%10 == 0) {
    				broadcastUpdate("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGESS_RENEW",new byte[] {Util.loUint16(nowBlock), Util.hiUint16(nowBlock)});
    			}
    			else if(nowBlock == totalBlock) {
    				broadcastUpdate("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGESS_RENEW",new byte[] {Util.loUint16(nowBlock), Util.hiUint16(nowBlock)}); // done
    			}
    		}
		}
    }
    
    // Broadcast func
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
    private void broadcastUpdate(final String action, final boolean status) {
        final Intent intent = new Intent(action);
        intent.putExtra("STATUS", status);
        sendBroadcast(intent);
    }
    /**
     * Used for link status: STATUS plus the device name in NAME.
     */
    private void broadcastUpdate(final String action, final boolean status, final String name) {
        final Intent intent = new Intent(action);
        intent.putExtra("STATUS", status);
        intent.putExtra("NAME", name);
        sendBroadcast(intent);
    }
    public void broadcastUpdate(final String action, final String message) {
        final Intent intent = new Intent(action);
        intent.putExtra("MESSAGE", message);
        sendBroadcast(intent);
    }
    /**
     * Carries raw notification bytes under PARAMETER.
     */
    public void broadcastUpdate(final String action, final byte[] parameter) {
        final Intent intent = new Intent(action);
        intent.putExtra("PARAMETER", parameter);
        sendBroadcast(intent);
    }
    private void broadcastUpdate(final String action,
            final BluetoothGattCharacteristic characteristic, final int status) {
			// Reports a finished write with the characteristic UUID as text, its current value and
			// the GATT status.
			final Intent intent = new Intent(action);
			intent.putExtra("com.garremex.m3hpa_si.EXTRA_UUID", characteristic.getUuid().toString());
			intent.putExtra("com.garremex.m3hpa_si.EXTRA_DATA", characteristic.getValue());
			intent.putExtra("com.garremex.m3hpa_si.EXTRA_STATUS", status);
			sendBroadcast(intent);
	    }
    
    
    /*   Scan   */
    // Starts or stops scanning for BLE devices.
    private void scanLeDevice(final boolean enable) {
        // Enabling clears both lists, starts the scan and schedules the end of the scan
        // SCAN_PERIOD ms later. At that point the strongest matching device is connected with
        // autoConnect false, or "No Device" is logged.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
        	mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	if(mLeDevice.isEmpty()) Log.d("Debug", "No Device");
                	else {
	                	int index = getMaxIndex(mLeRssi);
	        			mBluetoothGatt = mLeDevice.get(index).connectGatt(BluetoothService.this, false, mGattCallback);
                	}
                    mBtAdapter.stopLeScan(mLeScanCallback);
                    broadcastUpdate("com.garremex.m3hpa_si.ACTION_DISCOVERED_BLE_DEVICE");
                }
            }, SCAN_PERIOD);
        	
            mLeDevice.clear();
            mLeRssi.clear();
            mBtAdapter.startLeScan(mLeScanCallback);
            broadcastUpdate("com.garremex.m3hpa_si.ACTION_DISCOVERING_BLE_DEVICE");
        } else {
            mBtAdapter.stopLeScan(mLeScanCallback);
            broadcastUpdate("com.garremex.m3hpa_si.ACTION_DISCOVERED_BLE_DEVICE");
        }
    }
    
    // Header of Advertisement data
    public static class AdRecord {
        // Create an AdRecord from its type and data.
        public AdRecord(int length, int type, byte[] data) {
            // The length argument is not stored; only the type and data are kept.
            this.setmType(type);
            this.setmData(data);
        }
        
        // Parse a raw byte array containing one or more advertising packets (such as
        // the one obtained in onLeScan).
        public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
            // Each AD structure is one length byte counting the type and data, one type byte, then
            // length − 1 data bytes. For 03 03 00 FF the record has type 3 and data {00, FF}, and
            // index then moves 4 bytes on.
            List<AdRecord> records = new ArrayList<AdRecord>();
            int index = 0;

            while (index < scanRecord.length) {
                int length = scanRecord[index++];
                //Done once we run out of records
                if (length == 0) break;

                // The type is a signed byte, so 0xFF reads as -1.
                int type = scanRecord[index];
                //Done if our record isn't a valid type
                if (type == 0) break;

                // copyOfRange zero-fills past the end of scanRecord, so a truncated last record
                // still yields data of full length.
                byte[] data = Arrays.copyOfRange(scanRecord, index+1, index+length);

                records.add(new AdRecord(length, type, data));
                //Advance
                index += length;
            }
            return records;
        }
       
		public int getmType() {
			return mType;
		}

		public void setmType(int mType) {
			this.mType = mType;
		}

		public byte[] getmData() {
			return mData;
		}

		public void setmData(byte[] mData) {
			this.mData = mData;
		}
		
		private int mType;
        private byte[] mData;       
    }
    
    // Check if Service UUID & Service Data & Manufacturer are matched
    public boolean checkScanRecord(byte[] scanRecord, byte[] service_uuid, byte[] service_data, byte[] vendor_id, byte[] product_id) {
    	// Starts true, and only a present record of a checked type can reject; a type with no
    	// record is not checked, and the first mismatch stops the loop. A record with fewer data
    	// bytes than are compared throws ArrayIndexOutOfBoundsException, which onLeScan catches.
    	List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);
        boolean ret = true;
        
        for(AdRecord ar : records) {
        	if(ar.getmType() == GAP_ADTYPE_16BIT_COMPLETE) {
        		Log.d("service uuid", ar.getmData()[0]+" "+ar.getmData()[1]);
        		if(ar.getmData()[0] != service_uuid[0] || ar.getmData()[1] != service_uuid[1]) {
        			ret = false;
        			break;
        		}
        	}
        	if(ar.getmType() == GAP_ADTYPE_SERVICE_DATA) {
        		Log.d("service data", ar.getmData()[0]+" "+ar.getmData()[1]);
        		if(ar.getmData()[0] != service_data[0] || ar.getmData()[1] != service_data[1]) {
        			ret = false;
        			break;
        		}
        	}
        	if(ar.getmType() == GAP_ADTYPE_MANUFACTURER_SPECIFIC) {
        		Log.d("manufatcurer", ar.getmData()[0]+" "+ar.getmData()[1]+" "+ar.getmData()[2]+" "+ar.getmData()[3]);
        		if(ar.getmData()[0] != vendor_id[0] || ar.getmData()[1] != vendor_id[1] || ar.getmData()[2] != product_id[0] || ar.getmData()[3] != product_id[1]) {
        			ret = false;
        			break;
        		}
        	}
        }
        
	    return ret;
    }
    
    // Convert Bytes to String
    public static String ByteArrayToString(byte[] ba){
        // Writes each byte as signed decimal followed by a space, so {10, -1} gives "10 -1 ".
        StringBuilder  hex = new StringBuilder(ba.length * 2);
        for (byte b:ba)
            hex.append(b + " ");
        return  hex.toString();
    };
    
    // Get Max RSSI index in mLeRssi
    public int getMaxIndex(ArrayList<Integer> list){
    	// Returns the index of the first largest value; an empty list gives 0.
    	int max = Integer.MIN_VALUE;
    	int index = 0;
		for(int i = 0; i < list.size(); i++) {
			if(list.get(i) > max) {
				max = list.get(i);
				index = i;
			}
		}
		return index;
    }
    
    /**
     * Returns the instance stored in onCreate.
     */
    public static BluetoothService getInstance() {
		return mThis;
	}
    
    public List<BluetoothGattService> getSupportedGattServices() {
		if(mBluetoothGatt == null) return null;

		return mBluetoothGatt.getServices();
	}
    
    /**
     * Each byte becomes two lowercase hex digits and a space, so {0x0A, 0xFF} gives "0a ff "; null
     * or empty input returns null. The checksum code splits on these spaces.
     */
    public String bytesToHexString(byte[] src){   
    	  StringBuilder stringBuilder = new StringBuilder("");   
    	  if (src == null || src.length <= 0) {   
    	    return null;   
    	  }   
    	  for (int i = 0; i < src.length; i++) {   
    	    int v = src[i] & 0xFF;   
    	    String hv = Integer.toHexString(v);   
    	    if (hv.length() < 2) {   
    	      stringBuilder.append(0);   
    	    }   
    	    stringBuilder.append(hv+" ");   
    	  }   
    	  return stringBuilder.toString();   
    }
    
    /**
     * Uppercases the text so charToByte finds each digit, then reads two characters per byte; an
     * odd trailing character is ignored, and "01a3" gives {0x01, 0xA3}.
     */
    public byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {  
            return null;  
        }  
        hexString = hexString.toUpperCase();  
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();  
        byte[] d = new byte[length];  
        for (int i = 0; i < length; i++) {  
            int pos = i * 2;  
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));  
        }  
        return d;  
    }
    /**
     * A character's position in the digit string is its nibble value.
     */
    private byte charToByte(char c) {  
        return (byte) "0123456789ABCDEF".indexOf(c);  
    }
}
