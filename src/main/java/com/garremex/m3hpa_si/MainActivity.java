/*
 * Presents a tabbed control screen for an audio amplifier reached over Bluetooth LE, and keeps the
 * app-side copy of the amplifier's settings in user_data and its ten EQ gains in user_eq_gain.
 * onCreate loads defaults, registers mReceiver, restarts BluetoothService and builds eight tabs
 * that each swap one fragment into the same container; onDestroy tears the receiver and service
 * down. mReceiver is the hub: it stores each parameter reply in the cached arrays, drives a single
 * shared ProgressDialog and re-broadcasts follow-up commands. Reads end with
 * ACTION_GET_ALL_PARAMETER_DONE refreshing the visible fragment. Writes chain
 * ACTION_SET_ALL_PARAMETER, its DONE, ACTION_SET_EQ_PARAMETER and its DONE, in that order.
 */
package com.garremex.m3hpa_si;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

public class MainActivity extends Activity {
	
	/**
	 * Action names this activity listens for; each is matched by string equality in mReceiver and
	 * also listed in makeActivityCommandIntentFilter, so adding one needs both places.
	 */
	public final static String ACTION_DISCOVERING_BLE_DEVICE			= "com.garremex.m3hpa_si.ACTION_DISCOVERING_BLE_DEVICE";
	public final static String ACTION_DISCOVERED_BLE_DEVICE				= "com.garremex.m3hpa_si.ACTION_DISCOVERED_BLE_DEVICE";
	public final static String ACTION_REMOTOR_CONTROL_STATUS			= "com.garremex.m3hpa_si.ACTION_REMOTOR_CONTROL_STATUS";	
	public final static String ACTION_SHOW_MESSAGE 						= "com.garremex.m3hpa_si.ACTION_SHOW_MESSAGE";
	public final static String ACTION_GET_ALL_PARAMETER 				= "com.garremex.m3hpa_si.ACTION_GET_ALL_PARAMETER";
	public final static String ACTION_SET_ALL_PARAMETER 				= "com.garremex.m3hpa_si.ACTION_SET_ALL_PARAMETER";
	public final static String ACTION_GET_ALL_PARAMETER_DONE			= "com.garremex.m3hpa_si.ACTION_GET_ALL_PARAMETER_DONE";
	public final static String ACTION_SET_ALL_PARAMETER_DONE			= "com.garremex.m3hpa_si.ACTION_SET_ALL_PARAMETER_DONE";	
	public final static String ACTION_GET_EQ_PARAMETER 					= "com.garremex.m3hpa_si.ACTION_GET_EQ_PARAMETER";
	public final static String ACTION_SET_EQ_PARAMETER 					= "com.garremex.m3hpa_si.ACTION_SET_EQ_PARAMETER";
	public final static String ACTION_GET_EQ_PARAMETER_DONE				= "com.garremex.m3hpa_si.ACTION_GET_EQ_PARAMETER_DONE";
	public final static String ACTION_SET_EQ_PARAMETER_DONE				= "com.garremex.m3hpa_si.ACTION_SET_EQ_PARAMETER_DONE";
	
	public final static String ACTION_WAITING 							= "com.garremex.m3hpa_si.ACTION_WAITING";
    
	/* Bluetooth le service discover and connect variable statement */
	private BluetoothAdapter mBtAdapter;
	
	/**
	 * The only progress dialog; every branch that shows one first dismisses the current one, so at
	 * most one is on screen at a time.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Packet total computed when an ISP update starts and compared with each later progress reply,
	 * so the start action must be received before the progress ones for the dialog to close at the
	 * right point.
	 */
	private int totalPackNo = 0;

	/**
	 * Cached amplifier settings indexed by the GeneralDefine.USER_* slots; device replies write
	 * into it through set_parameter, and a set-all sends the whole array.
	 */
	public byte user_data[] = new byte[GeneralDefine.USER_DATA_COUNT];
	/**
	 * Ten EQ band gains indexed 0 to 9; device replies 0x2D to 0x36 land here.
	 */
	public byte user_eq_gain[] = new byte[10];
	public byte target;  						/* 0 (not linked); bit 0 set by device 0x02, bit 1 set by device 0x03 */
	
	Frag_volume 				frag_volume;
	Frag_equalizer				frag_equalizer;
	Frag_power 					frag_power;
	Frag_subwoofer				frag_subwoofer;
	Frag_firmware	 			frag_firmware;
	Frag_firmware 	 		frag_update;
	Frag_ISP_update 			frag_isp_update;
	Frag_reset 					frag_reset;
	Frag_about 					frag_about;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Fills both caches before anything else, so values read before the first device reply are
		// the GeneralDefine defaults rather than zeros.
		user_data_initial();
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Turns the adapter on if the device has one and it is off; a null adapter means no
        // Bluetooth hardware, and both checks skip it.
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
        	mBtAdapter.enable();
        } 
        /* Stop any ongoing discovery */
        if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
		
		// One receiver handles the app's own actions and the system disconnect event, so all
		// cache, icon and dialog changes happen in one place on the main thread.
		Util.registerAppReceiver(this, mReceiver,makeActivityCommandIntentFilter());
		// Sent by the Bluetooth stack, not this app; other apps cannot send it.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		/* Start bluetooth le service */
		Intent intent1 = new Intent(this, BluetoothService.class);
		
		// Stops any instance left running before starting, so each activity creation begins with a
		// freshly started service.
		if(myServiceRunning())stopService(intent1);
		startService(intent1);
		
		ActionBar ac = getActionBar();
		ac.setIcon(R.drawable.ic_launcher_gray);
		// Tab navigation mode makes the addTab calls below show as tabs; the title is hidden so
		// only the icon, which mReceiver swaps to show link state, sits beside them.
		ac.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ac.setDisplayShowTitleEnabled(false);
		
		// Each fragment is created once and kept in a field so updateFragmentUI can refresh it;
		// the first tab added, Volume, becomes the selected one, so its fragment is shown first.
		frag_volume = new Frag_volume();
		ac.addTab(ac.newTab().setText("Volume").setTabListener(new MyTabListener(frag_volume)));
		frag_equalizer = new Frag_equalizer();
		ac.addTab(ac.newTab().setText("Equalizer").setTabListener(new MyTabListener(frag_equalizer)));
		frag_power = new Frag_power();
		ac.addTab(ac.newTab().setText("Power").setTabListener(new MyTabListener(frag_power)));
		frag_subwoofer = new Frag_subwoofer();
		ac.addTab(ac.newTab().setText("Subwoofer").setTabListener(new MyTabListener(frag_subwoofer)));
		frag_reset = new Frag_reset();
		ac.addTab(ac.newTab().setText("Reset").setTabListener(new MyTabListener(frag_reset)));
		frag_firmware = new Frag_firmware();
		ac.addTab(ac.newTab().setText("Update").setTabListener(new MyTabListener(frag_firmware)));
		frag_isp_update = new Frag_ISP_update();
		ac.addTab(ac.newTab().setText("ISP").setTabListener(new MyTabListener(frag_isp_update)));
		frag_about = new Frag_about();
		ac.addTab(ac.newTab().setText("About").setTabListener(new MyTabListener(frag_about)));
	}
	
	/**
	 * Binds one fragment to one tab: selecting adds it into R.id.function_select and unselecting
	 * removes it, so only the current tab's fragment is attached. Reselecting does nothing and
	 * leaves the fragment in place.
	 */
	class MyTabListener implements ActionBar.TabListener{

		private Fragment mFragment;
		
		public MyTabListener(Fragment fragment) {
			mFragment = fragment;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.add(R.id.function_select, mFragment, null);
			
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.remove(mFragment);
		}
		
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog so its window does not outlive the activity, then unregisters
		// mReceiver and stops the service started in onCreate.
		if(mProgressDialog!=null) mProgressDialog.dismiss();
		unregisterReceiver(mReceiver);		
		if(myServiceRunning()){
			Intent intent = new Intent(this, BluetoothService.class);
	        stopService(intent);
		}  
		super.onDestroy();
	}

	private boolean myServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Scans every running service, since the MAX_VALUE cap sets no limit, and matches by fully
	    // qualified class name; returns false when none matches.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	if (BluetoothService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Refreshes only fragments that are currently visible, which with the tab listener is the
	 * selected tab alone; call it after any change to the caches.
	 */
	public void updateFragmentUI(){
		if(frag_volume.isVisible()){
			/* Update UI */
			frag_volume.updateUI();
		}
		if(frag_equalizer.isVisible()){
			/* Update UI */
			frag_equalizer.updateUI();
		}	
		if(frag_power.isVisible()){
			frag_power.updateUI();
		}
		if(frag_subwoofer.isVisible()){
			frag_subwoofer.updateUI();
		}
		// The firmware tab refreshes only while ble_link_status is BLE_CONNECTED.
		if(frag_firmware.isVisible() && (BluetoothService.ble_link_status == BluetoothService.BLE_CONNECTED)){
			frag_firmware.UpdateUI();
		}		
		if(frag_about.isVisible()){
			frag_about.updateUI();
		}
	}

	/**
	 * Masks off the sign extension of Java's signed byte; for example (byte)0xF0, which is -16,
	 * becomes 240.
	 */
	public static int byteToUnsignedInt(byte b) {
        return b & 0xff;
    }
	/**
	 * Returns the decimal text of n as bytes in the platform default charset, not its binary form:
	 * 42 gives the two character codes for '4' and '2'.
	 */
	public static byte[] intToBytes( int n ) { 

        return String.valueOf( n ).getBytes();
 
	}

	public void Show_Toast_Message(CharSequence text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Each overload sends an implicit broadcast with fixed extra keys: STATUS for booleans,
	 * BYTE_DATA for one byte, VALUES, VALUES1 and VALUES2 for byte arrays, and MESSAGE for text.
	 * Receivers must read the same keys.
	 */
	public void broadcastUpdate(final String action){
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	public void broadcastUpdate(final String action, boolean status){
		final Intent intent = new Intent(action);
		intent.putExtra("STATUS", status);
		sendBroadcast(intent);
	}		
	
	public void broadcastUpdate(final String action, byte value){
		final Intent intent = new Intent(action);
		intent.putExtra("BYTE_DATA", value);
		sendBroadcast(intent);
	}		
	
	public void broadcastUpdate(final String action, byte[]values){
      final Intent intent = new Intent(action);
      intent.putExtra("VALUES", values);
      sendBroadcast(intent);
	}
	
	public void broadcastUpdate(final String action, byte[]values, boolean status){
		final Intent intent = new Intent(action);
		intent.putExtra("VALUES", values);
		intent.putExtra("STATUS", status);
		sendBroadcast(intent);
	}

	public void broadcastUpdate(final String action, byte[]values , byte[]values1 ,byte[]values2, boolean status){
		final Intent intent = new Intent(action);
		intent.putExtra("VALUES", values);
		intent.putExtra("VALUES1", values1);
		intent.putExtra("VALUES2", values2);
		intent.putExtra("STATUS", status);
		sendBroadcast(intent);
	}

	public void broadcastUpdate(final String action, String message){
	      final Intent intent = new Intent(action);
          intent.putExtra("MESSAGE", message);
	      sendBroadcast(intent);
	}
	
    /**
     * Covers the thirteen action constants plus seven literal update and data actions. Follow-ups
     * such as ACTION_GET_ALL and ACTION_SET_EQ are absent, so they reach other receivers only. The
     * ACTION_SET_EQ_PARAMETER sent after a set-all is in the filter and loops back into mReceiver
     * to start the EQ write.
     */
    private static IntentFilter makeActivityCommandIntentFilter() {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_DISCOVERING_BLE_DEVICE);
			intentFilter.addAction(ACTION_DISCOVERED_BLE_DEVICE);	
			intentFilter.addAction(ACTION_REMOTOR_CONTROL_STATUS);
			intentFilter.addAction(ACTION_SHOW_MESSAGE);
			intentFilter.addAction(ACTION_GET_ALL_PARAMETER);
			intentFilter.addAction(ACTION_SET_ALL_PARAMETER);	
			intentFilter.addAction(ACTION_GET_ALL_PARAMETER_DONE);
			intentFilter.addAction(ACTION_SET_ALL_PARAMETER_DONE);	
			intentFilter.addAction(ACTION_GET_EQ_PARAMETER);
			intentFilter.addAction(ACTION_SET_EQ_PARAMETER);	
			intentFilter.addAction(ACTION_GET_EQ_PARAMETER_DONE);
			intentFilter.addAction(ACTION_SET_EQ_PARAMETER_DONE);	
			intentFilter.addAction(ACTION_WAITING);
			// The ISP and OTA actions carry firmware data and progress counters that drive the
			// horizontal progress dialog below.
			intentFilter.addAction("com.garremex.m3hpa_si.ACTION_DATA_NOTIFY");
			intentFilter.addAction("com.garremex.m3hpa_si.ACTION_DATA_WRITE");
			intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM");
			intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGESS_RENEW");
			intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM_FAILED");
			intentFilter.addAction("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGRAM");
			intentFilter.addAction("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGESS_RENEW");
			return intentFilter;
	}

	/**
	 * Dispatches on the intent action; each branch works on the shared dialog, the caches or the
	 * action bar icon.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
        final String action = intent.getAction();
        
        // Scanning shows a dialog the user cannot cancel; it stays until the discovered action, a
        // disconnect or another dialog replaces it.
        if (ACTION_DISCOVERING_BLE_DEVICE.equals(action)) {
        	
        	if(mProgressDialog!=null) mProgressDialog.dismiss();
        	mProgressDialog = new ProgressDialog(MainActivity.this);
        	mProgressDialog.setCancelable(false);
        	mProgressDialog.setMessage("Scanning....");
        	mProgressDialog.show();
        	
        }else if(ACTION_DISCOVERED_BLE_DEVICE.equals(action)){

        	if(mProgressDialog!=null) mProgressDialog.dismiss();
        }
        else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
        	// The system disconnect broadcast names the device in EXTRA_DEVICE.
        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	// Ignores disconnects of any device other than the address BluetoothService holds as
        	// connected.
        	if(device.getAddress().equals(BluetoothService.CONNECTED_ADDRESS)){
            	if(mProgressDialog!=null) mProgressDialog.dismiss();
        		getActionBar().setIcon(R.drawable.ic_launcher_gray);
            	target = 0;            	
            	BluetoothService.ble_link_status = BluetoothService.BLE_DISCONNECT;
        		// The regex strips trailing whitespace from the device name, so "Amp  " shows as
        		// "Amp".
        		Show_Toast_Message("Disconnected to Device " + device.getName().replaceAll("\\s+$", "") );
            	
            	// Clears the link state and the firmware version slots, so the refresh that
            	// follows sees zeroed firmware values rather than the old device's.
            	Frag_common.target = 0;
            	BluetoothService.BLE_FW_REVISION_STRING = "";
            	BluetoothService.M0518_VERSION = "";
            	
            	set_parameter(GeneralDefine.USER_FIRMWARE_MAJOR, (byte)0);
            	set_parameter(GeneralDefine.USER_FIRMWARE_MINOR, (byte)0);
            	
            	updateFragmentUI();        		
        	}
        }
        else if(ACTION_REMOTOR_CONTROL_STATUS.equals(action)){
        	// A true STATUS means a device was found; NAME is used only in the toast.
        	boolean status = intent.getBooleanExtra("STATUS", false);
        	String name = intent.getStringExtra("NAME");
        	if(status){
        		Show_Toast_Message("Find Device " + name);
        		updateFragmentUI();
        		/* Change link status ActionBar icon */
        		getActionBar().setIcon(R.drawable.ic_launcher);
        		
        		// The link request goes out from a new thread after a 500 ms sleep, so mReceiver
        		// returns at once; if the thread is interrupted, the request is skipped and the
        		// trace printed.
        		new Thread(new Runnable() {
                    @Override
                    public void run() {
                    	try {
							Thread.sleep(500);
							broadcastUpdate("com.garremex.m3hpa_si.\tACTION_LINK_AMPLIFIER");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}				
                    }
                }).start();
        	
        	}else{
        		/* Change link status ActionBar icon */
        		getActionBar().setIcon(R.drawable.ic_launcher_gray);
        		// Clearing target marks no unit as linked; its bits come back only through 0x28
        		// replies.
        		target = 0;
			}
        }
        else if(ACTION_SHOW_MESSAGE.equals(action)){
        	Show_Toast_Message(intent.getStringExtra("MESSAGE"));
        }
        else if(ACTION_GET_ALL_PARAMETER.equals(action)){
        	byte parameter[] = intent.getByteArrayExtra("PARAMETER");
        	// Every reply needs at least a source byte and a parameter index, and shorter or
        	// missing arrays are dropped. Most branches below also read bytes 2 or 3 and check the
        	// length themselves.
        	if(parameter == null || parameter.length < 2) return;
            
            // Byte 0 names the replying unit: 0x02, 0x10, 0x13 and 0x16 set Frag_common.target to
            // the same value in decimal (2, 16, 19, 22), and any other source leaves it unchanged.
            if(parameter[0] == 0x02){
            	Frag_common.target = 2;
            }
			else if(parameter[0] == 0x10){
            	Frag_common.target = 16;
            }
			else if(parameter[0] == 0x13){
            	Frag_common.target = 19;
            }
			else if(parameter[0] == 0x16){
            	Frag_common.target = 22;
            }
            
            // Index 0x2C turns the link icon orange and then falls to default without storing
            // anything; any other index shows the normal linked icon.
            if(parameter[1] != (byte)0x2C){
            	getActionBar().setIcon(R.drawable.ic_launcher);
            }else{
            	getActionBar().setIcon(R.drawable.ic_launcher_orange);
            }
            
            // The labels are cast to byte because parameter[1] is a signed byte; an index of 0x80
            // or higher is negative and falls to default.
            switch(parameter[1]){
				case (byte) 0x00:
				case (byte) 0x01:
				case (byte) 0x02:
				case (byte) 0x03:
				case (byte) 0x04:
				case (byte) 0x05:
				case (byte) 0x06:
				case (byte) 0x07:
				case (byte) 0x08:
				case (byte) 0x09:
				case (byte) 0x0A:
				case (byte) 0x0B:
				case (byte) 0x0C:
				case (byte) 0x0D:
				case (byte) 0x0E:
					if(parameter.length < 4) break;
					// For indices 0x00 to 0x0E, byte 3 goes into the slot of the same number; a
					// reply with byte 1 = 0x05 and byte 3 = 0x1E stores 0x1E in user_data[5].
					set_parameter(parameter[1],parameter[3]);
					break;
				case (byte) 0x0F:
					if(parameter.length < 4) break;
					// Index 0x0F is the one two-byte value in this range: byte 2 holds the high
					// half of the filter frequency and byte 3 the low half.
					set_parameter(GeneralDefine.USER_FILTER_FREQ_H,parameter[2]);
					set_parameter(GeneralDefine.USER_FILTER_FREQ_L,parameter[3]);
					break;
				case (byte) 0x10:
				case (byte) 0x11:
				case (byte) 0x12:
				case (byte) 0x13:
				case (byte) 0x14:
				case (byte) 0x15:
				case (byte) 0x16:
				case (byte) 0x17:
				case (byte) 0x18:
				case (byte) 0x19:
				case (byte) 0x1A:
				case (byte) 0x1B:
				case (byte) 0x1C:
				case (byte) 0x1D:
				case (byte) 0x1E:
				case (byte) 0x1F:
				case (byte) 0x20:
				case (byte) 0x21:
				case (byte) 0x22:
				case (byte) 0x23:
				case (byte) 0x24:
					/* Device indices from 16 on are stored one slot higher */
					if(parameter.length < 4) break;
					// The byte index is promoted to int before adding, so 0x10 is stored at slot
					// 17 and 0x24 at slot 37.
					set_parameter((parameter[1] + 1),parameter[3]);
					break;
				case (byte) 0x25:
					if(parameter.length < 4) break;
					// Model, firmware and mute replies write to named slots instead of their
					// index; model and firmware take bytes 2 and 3 as a major/minor pair.
					set_parameter(GeneralDefine.USER_DEVICE_MODEL_MAJOR, parameter[2]);
	            	set_parameter(GeneralDefine.USER_DEVICE_MODEL_MINOR, parameter[3]);
					break;
				case (byte) 0x26:
					if(parameter.length < 4) break;
					set_parameter(GeneralDefine.USER_FIRMWARE_MAJOR, parameter[2]);
					set_parameter(GeneralDefine.USER_FIRMWARE_MINOR, parameter[3]);
	            	break;
				case (byte) 0x27:
					if(parameter.length < 4) break;
					set_parameter(GeneralDefine.USER_MUTE_STATUS, parameter[3]);
	            	break;
				case (byte) 0x28:
					// Index 0x28 reads only bytes 0 and 1, so it has no length check. Bits ORed
					// into target build up until a disconnect or a false remote status resets it
					// to 0, and the link action is broadcast on every such reply.
					if(parameter[0] == 0x02)
	            		target |= 0x01;
					
	            	if(parameter[0] == 0x03)
	            		target |= 0x02;  
	            	
	            	broadcastUpdate("com.garremex.m3hpa_si.\tACTION_LINK_AMPLIFIER");
	            	break;
				case (byte) 0x29:
					// Index 0x29 starts an EQ read with no dialog, unlike ACTION_GET_EQ_PARAMETER,
					// which shows one.
					broadcastUpdate("com.garremex.m3hpa_si.ACTION_READ_USER_EQ");
	            	break;
				case (byte) 0x2A:
					// Index 0x2A starts a full read with a dialog the user cannot cancel; it stays
					// until ACTION_GET_ALL_PARAMETER_DONE dismisses it.
					if(mProgressDialog!=null) mProgressDialog.dismiss();
					mProgressDialog = new ProgressDialog(MainActivity.this);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage("Getting parameters....");
					mProgressDialog.show();
					broadcastUpdate("com.garremex.m3hpa_si.ACTION_GET_ALL");
	            	break;				
				case (byte) 0x2D:
				case (byte) 0x2E:
				case (byte) 0x2F:
				case (byte) 0x30:
				case (byte) 0x31:
				case (byte) 0x32:
				case (byte) 0x33:
				case (byte) 0x34:
				case (byte) 0x35:
				case (byte) 0x36:	
					if(parameter.length < 3) break;
					// The ten EQ bands arrive as 0x2D to 0x36 with the gain in byte 2, not byte 3,
					// so three bytes are enough; subtracting 0x2D maps them to 0 to 9, so 0x31
					// goes to band 4.
					set_eq_parameter((parameter[1] - (byte)0x2D), parameter[2]);
					break;
				default:
					break;
            }
        }else if(ACTION_GET_ALL_PARAMETER_DONE.equals(action)){
        	
        	// Closes the read dialog and refreshes the visible tab, then broadcasts
        	// ACTION_UPDATE_COMMON.
        	if(mProgressDialog!=null) mProgressDialog.dismiss();
        	updateFragmentUI();
        	broadcastUpdate("com.garremex.m3hpa_si.ACTION_UPDATE_COMMON");
        	
        }else if(ACTION_SET_ALL_PARAMETER.equals(action)){
        
        	if(mProgressDialog!=null) mProgressDialog.dismiss();
        	mProgressDialog = new ProgressDialog(MainActivity.this);
        	mProgressDialog.setCancelable(true);
        	mProgressDialog.setMessage("Setting parameters....");
        	mProgressDialog.show();
        	
        	// The outgoing block is user_data followed by the ten EQ gains, USER_DATA_COUNT + 10
        	// bytes in all, so whoever handles ACTION_SET_ALL must split it at USER_DATA_COUNT.
        	byte[] all_param = new byte[user_data.length + user_eq_gain.length];   
            System.arraycopy(user_data, 0, all_param, 0, user_data.length);
            System.arraycopy(user_eq_gain, 0, all_param, user_data.length, user_eq_gain.length);
        	
        	broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_ALL",all_param);
        	
        }else if(ACTION_SET_ALL_PARAMETER_DONE.equals(action)){
        
        	if(mProgressDialog!=null) mProgressDialog.dismiss();
        	
        	// A finished set-all goes straight on to the EQ write by re-broadcasting
        	// ACTION_SET_EQ_PARAMETER, which this receiver's filter includes.
        	broadcastUpdate(ACTION_SET_EQ_PARAMETER);
        	
        }else if(ACTION_SET_EQ_PARAMETER.equals(action)){
        	if(mProgressDialog!=null) mProgressDialog.dismiss();
        	mProgressDialog = new ProgressDialog(MainActivity.this);
        	mProgressDialog.setCancelable(true);
        	mProgressDialog.setMessage("Setting EQ parameters....");
        	mProgressDialog.show();
           	
        	// Sends only the ten EQ gains; ACTION_SET_EQ_PARAMETER_DONE then closes the dialog and
        	// refreshes the tab.
        	broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ", user_eq_gain);
        	
        }else if(ACTION_SET_EQ_PARAMETER_DONE.equals(action)){
        	
        	if(mProgressDialog!=null) mProgressDialog.dismiss();
        	updateFragmentUI();
        	
        }else if(ACTION_GET_EQ_PARAMETER.equals(action)){
        
        	if(mProgressDialog!=null) mProgressDialog.dismiss();
        	mProgressDialog = new ProgressDialog(MainActivity.this);
        	mProgressDialog.setCancelable(true);
        	mProgressDialog.setMessage("Getting EQ parameters....");
        	mProgressDialog.show();
        	
          	// Unlike the full read, the EQ read, write and wait dialogs can be cancelled, so the
          	// user can dismiss them if no DONE action arrives.
          	broadcastUpdate("com.garremex.m3hpa_si.ACTION_READ_USER_EQ");
        	
        }else if(ACTION_GET_EQ_PARAMETER_DONE.equals(action)){
        	
        	if(mProgressDialog!=null) mProgressDialog.dismiss();
        	updateFragmentUI();
        	
        }else if(ACTION_WAITING.equals(action)){
        	
        	if(mProgressDialog!=null) mProgressDialog.dismiss();
        	mProgressDialog = new ProgressDialog(MainActivity.this);
        	mProgressDialog.setCancelable(true);
        	mProgressDialog.setMessage("Waiting....");
        	mProgressDialog.show();
        	
        }else if("com.garremex.m3hpa_si.ACTION_DATA_NOTIFY".equals(action)){
          
        }else if("com.garremex.m3hpa_si.ACTION_DATA_WRITE".equals(action)){
     
        }else if("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM".equals(action)){
           // The firmware image arrives as raw bytes in VALUES; empty or missing data leaves the
           // current dialog alone.
           byte hexdata[] = intent.getByteArrayExtra("VALUES");
           if(hexdata == null || hexdata.length == 0) return;
		   // Converting to hex without spaces and halving the length gives back the byte count:
		   // 100 bytes become a 200-character string, and 200 / 2 = 100.
		   String hexData = bytesToHexString(hexdata).replace(" ", "");

           // The count is split into 12-byte packets, rounded up, then doubled and raised by four:
           // 100 bytes give 8 full packets plus a remainder, so 9, then 9 * 2 + 4 = 22 as the bar
           // maximum.
           int DataByteNumber = hexData.length()/2;
           totalPackNo = DataByteNumber/12;
           if(DataByteNumber%12!=0) totalPackNo++;
		   totalPackNo = totalPackNo*2 + 4;  
           if(mProgressDialog!=null) mProgressDialog.dismiss();
		   mProgressDialog = new ProgressDialog(MainActivity.this);
		   mProgressDialog.setCancelable(false);
		   mProgressDialog.setMax(totalPackNo);
		   mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		   mProgressDialog.setMessage("Programming...");
		   mProgressDialog.show();
        }else if("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGESS_RENEW".equals(action)){
           // The packet counter arrives low byte first in PARAMETER; replies that come with no
           // dialog open are dropped.
           byte replyNowPackNo[] = intent.getByteArrayExtra("PARAMETER");
           if(replyNowPackNo == null || replyNowPackNo.length < 2 || mProgressDialog == null) return;
		   byte NowPackNo[] = new byte[2];
		   // Swapping the two bytes and parsing each hex pair rebuilds the counter as hi * 256 +
		   // lo, so {0x05, 0x01} gives 0x0105, which is 261.
		   NowPackNo[0] = replyNowPackNo[1];
		   NowPackNo[1] = replyNowPackNo[0];
		   String NowPackNoString[] = bytesToHexString(NowPackNo).split(" "); 
		   int hi = Integer.parseInt(NowPackNoString[0], 16);
           int lo = Integer.parseInt(NowPackNoString[1], 16);
           int nowPackNo = hi*16*16 + lo;
		   mProgressDialog.setProgress(nowPackNo);
		   // The dialog closes once the counter reaches totalPackNo; a failed update closes it
		   // through the next branch.
		   if(nowPackNo>=totalPackNo) mProgressDialog.dismiss();
		}else if("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM_FAILED".equals(action)){
		   if(mProgressDialog!=null) mProgressDialog.dismiss();
		}else if("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGRAM".equals(action)){
			byte[] binfile = intent.getByteArrayExtra("VALUES");
			if(binfile == null || binfile.length < 8) return;
			// Bytes 7 and 6 of the image are combined by Util.buildUint16 and divided by 4 to give
			// the block count used as the bar maximum; images under 8 bytes are ignored.
			short len = Util.buildUint16(binfile[7], binfile[6]);
			short totalBlock = (short)(len/4);
			if(mProgressDialog!=null) mProgressDialog.dismiss();
			mProgressDialog = new ProgressDialog(MainActivity.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMax(totalBlock);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage("Programming...");
			mProgressDialog.show();
		}else if("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGESS_RENEW".equals(action)){
			byte nowBlock[] = intent.getByteArrayExtra("PARAMETER");
			if(nowBlock == null || nowBlock.length < 2 || mProgressDialog == null) return;
			// Progress combines bytes 1 and 0 of PARAMETER the same way. This branch never
			// dismisses the dialog, so another action must close it.
			short nowblock = Util.buildUint16(nowBlock[1], nowBlock[0]);
			mProgressDialog.setProgress(nowblock);
		}
			
		}
     };
     
    /**
     * Sets each named slot to its GeneralDefine default; any slot of user_data not listed stays 0
     * from array creation, and the device-reported model, firmware and mute slots start at 0 until
     * a reply fills them.
     */
    private void user_data_initial(){
    	
    	user_data[GeneralDefine.USER_INPUT_SOURCE] = GeneralDefine.INPUT_RCA;
    	user_data[GeneralDefine.USER_INPUT_PRIORITY] = GeneralDefine.PRIORITY_DISABLE;
    	user_data[GeneralDefine.USER_VOL_MASTER] = GeneralDefine.VOLUME_MASTER_DEF;
    	user_data[GeneralDefine.USER_VOL_RCA_L] = GeneralDefine.VOLUME_CHANNEL_DEF;
    	user_data[GeneralDefine.USER_VOL_RCA_R] = GeneralDefine.VOLUME_CHANNEL_DEF;
    	user_data[GeneralDefine.USER_VOL_RCA_CENTER] = GeneralDefine.VOLUME_CHANNEL_DEF;
    	user_data[GeneralDefine.USER_VOL_DIGITAL_L] = GeneralDefine.VOLUME_CHANNEL_DEF;
		user_data[GeneralDefine.USER_VOL_DIGITAL_R] = GeneralDefine.VOLUME_CHANNEL_DEF;
    	user_data[GeneralDefine.USER_VOL_DIGITAL_CENTER] = GeneralDefine.VOLUME_CHANNEL_DEF;
    	user_data[GeneralDefine.USER_VOL_DIFF_L] = GeneralDefine.VOLUME_CHANNEL_DEF;
    	user_data[GeneralDefine.USER_VOL_DIFF_R] = GeneralDefine.VOLUME_CHANNEL_DEF;
    	user_data[GeneralDefine.USER_VOL_DIFF_CENTER] = GeneralDefine.VOLUME_CHANNEL_DEF;
    	user_data[GeneralDefine.USER_VOL_SUBWOOFER] = GeneralDefine.VOLUME_SUBWOOFER_DEF;
    	user_data[GeneralDefine.USER_EQ_MODE] = GeneralDefine.EQ_MODE_OFF;
    	user_data[GeneralDefine.USER_FILTER_TYPE] = GeneralDefine.FILTER_TYPE_ALLPASS;
    	user_data[GeneralDefine.USER_FILTER_FREQ_H] = GeneralDefine.FILTER_FREQ_H_DEF;
    	user_data[GeneralDefine.USER_FILTER_FREQ_L] = GeneralDefine.FILTER_FREQ_L_DEF;
    	user_data[GeneralDefine.USER_FILTER_SLOPE] = GeneralDefine.FILTER_SLOPE_DEF;
    	user_data[GeneralDefine.USER_SURROUND_STATUS] = GeneralDefine.SURROUND_OFF;
		user_data[GeneralDefine.USER_SX_MASTER] = GeneralDefine.SURROUND_MASTER_DEF;
		user_data[GeneralDefine.USER_SX_GAIN_CENTER] = GeneralDefine.SX_CENTER_DEF;
		user_data[GeneralDefine.USER_SX_GAIN_SURROUND] = GeneralDefine.SX_SURROUND_DEF;
		user_data[GeneralDefine.USER_POWER_SENSITIVITY] = 0x00;
		user_data[GeneralDefine.USER_POWER_DC_TRIGGER] = 0x00;
		user_data[GeneralDefine.USER_POWER_OFF_MODE] = 0x00;
		user_data[GeneralDefine.USER_LIMIT_VOLUME] = GeneralDefine.LIMIT_VOLUME;
    	user_data[GeneralDefine.USER_SUBWOOFER_ENABLE] = GeneralDefine.ON;
    	user_data[GeneralDefine.USER_SUBSONIC_SWITCH] = GeneralDefine.SUBSONIC_SWITCH_ON;
    	user_data[GeneralDefine.USER_SUBSONIC_FREQUENCY] = GeneralDefine.SUBSONIC_FREQUENCY_DEF;
    	user_data[GeneralDefine.USER_CROSSOVER_MODE] = GeneralDefine.CROSSOVER_MODE_DEF;
    	user_data[GeneralDefine.USER_CROSSOVER_FREQUENCY] = GeneralDefine.CROSSOVER_FREQUENCY_DEF;
    	user_data[GeneralDefine.USER_CROSSOVER_SLOPE] = 0x02;
    	user_data[GeneralDefine.USER_PHASE] = GeneralDefine.PHASE_DEGREE_DEF;
    	user_data[GeneralDefine.USER_DELAY_UNITS] = GeneralDefine.DELAY_UNITS_DEF;
    	user_data[GeneralDefine.USER_DELAY] = GeneralDefine.DELAY_STEP_DEF;
    	user_data[GeneralDefine.USER_LIMITER] = GeneralDefine.LIMITER_GAIN_DEF;
    	user_data[GeneralDefine.USER_NIGHT_MODE] = GeneralDefine.NIGHT_MODE_OFF;
    	user_data[GeneralDefine.USER_AUTO_OFF] = GeneralDefine.AUTO_OFF_DEF;
    	user_data[GeneralDefine.USER_DEVICE_MODEL_MAJOR] = 0x00;
    	user_data[GeneralDefine.USER_DEVICE_MODEL_MINOR] = 0x00;
    	user_data[GeneralDefine.USER_FIRMWARE_MAJOR] = 0x00;
    	user_data[GeneralDefine.USER_FIRMWARE_MINOR] = 0x00;
    	user_data[GeneralDefine.USER_MUTE_STATUS] = 0x00;
    	
    	// All ten EQ bands start at the same default gain.
    	user_eq_gain[GeneralDefine.EQ_GAIN_INDX_1] = GeneralDefine.EQ_DEF_GAIN;
    	user_eq_gain[GeneralDefine.EQ_GAIN_INDX_2] = GeneralDefine.EQ_DEF_GAIN;
    	user_eq_gain[GeneralDefine.EQ_GAIN_INDX_3] = GeneralDefine.EQ_DEF_GAIN;
    	user_eq_gain[GeneralDefine.EQ_GAIN_INDX_4] = GeneralDefine.EQ_DEF_GAIN;
    	user_eq_gain[GeneralDefine.EQ_GAIN_INDX_5] = GeneralDefine.EQ_DEF_GAIN;
    	user_eq_gain[GeneralDefine.EQ_GAIN_INDX_6] = GeneralDefine.EQ_DEF_GAIN;
    	user_eq_gain[GeneralDefine.EQ_GAIN_INDX_7] = GeneralDefine.EQ_DEF_GAIN;
    	user_eq_gain[GeneralDefine.EQ_GAIN_INDX_8] = GeneralDefine.EQ_DEF_GAIN;
    	user_eq_gain[GeneralDefine.EQ_GAIN_INDX_9] = GeneralDefine.EQ_DEF_GAIN;
    	user_eq_gain[GeneralDefine.EQ_GAIN_INDX_10] = GeneralDefine.EQ_DEF_GAIN;
    	
    }

    /**
     * Has no bounds check: an index outside 0 to USER_DATA_COUNT - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void set_parameter(int index, byte data){
    	user_data[index] = data;
    }
    
    /**
     * Copies data.length bytes from slot 0; a shorter array leaves the later slots as they were,
     * and a longer one throws once it passes USER_DATA_COUNT.
     */
    public void set_all_parameters(byte data[]){
    	for(int i = 0;i < data.length;i++){
    		user_data[i] = data[i];
    	}
    }
    
    public byte get_parameter(int index){
    	return user_data[index];
    }
    
    /**
     * Returns the live cache, not a copy, so a caller's writes change what the next set-all sends.
     */
    public byte[] get_all_parameter(){
    	return user_data;
    }
    
    public void set_eq_parameter(int index, byte data){
   	   	user_eq_gain[index] = data;
    }
    
    public byte get_eq_parameter(int index){
    	return user_eq_gain[index];
    }
   
    /**
     * Also returns the live EQ array; changes made through it show up in the next EQ write.
     */
    public byte[] get_all_eqparameter(){
    	return user_eq_gain;
    }
    
    public void set_all_eqparameter(byte data[]){
    	for(int i = 0;i < data.length;i++){
    		user_eq_gain[i] = data[i];
    	}
    }
    
    /**
     * Bit mask of linked units built from 0x28 replies; 0 means none is linked.
     */
    public byte get_target(){
    	return target;
    }
    
	/**
	 * Returns null for null or empty input. Otherwise each byte becomes two lowercase hex digits
	 * plus a space, so {0x0A, (byte)0xFF} gives "0a ff " with a trailing space, which callers
	 * strip or split on.
	 */
	public String bytesToHexString(byte[] src) {
	    StringBuilder stringBuilder = new StringBuilder("");
	    if (src == null || src.length <= 0) {
	        return null;
	    }
	    for (int i = 0; i < src.length; i++) {
	        // Masking with 0xFF stops negative bytes from turning into eight-digit hex such as
	        // ffffffff.
	        int v = src[i] & 0xFF;
	        String hv = Integer.toHexString(v);
	        if (hv.length() < 2) {
	            stringBuilder.append(0);
	        }
	        stringBuilder.append(hv +" ");
	    }
	    return stringBuilder.toString();
	}

}
