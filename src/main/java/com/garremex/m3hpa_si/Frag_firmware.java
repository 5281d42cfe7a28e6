/*
 * Drives firmware updates from one screen: a BLE bin image sent over the air (OTA), and two M0518
 * Intel HEX images sent by in-system programming (ISP) after a three-byte connect command. A
 * button click picks a target and stores its command in the static connectTargetcmd. It then
 * either broadcasts the whole bin image at once, or sends the connect command and posts a delayed
 * runnable that loads the HEX asset and broadcasts its bytes, size and checksum. Progress,
 * mode-change and failure results come back as broadcasts to mReceiver, which moves the matching
 * progress bar and sets status text. onAttach must run first, since receiver registration, view
 * lookup and every broadcast go through mainActivity.
 */
package com.garremex.m3hpa_si;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class Frag_firmware extends Fragment {

    /**
     * Set in onAttach and used for view lookup, asset access, preferences and every broadcast, so
     * it must be set before onCreateView registers the receiver.
     */
    MainActivity mainActivity;
    private Button btn_RF613M0_update;
    private Button btn_RFB06BLE_update;
    private Button btn_RFB06M0_update;
    private Button btn_AMPM0_update;
    private TextView txtView_RFB06BLE,txtView_RF613M0,txtView_RFB06M0,txtView_AMPM0,txtView_AMPM0_Head;
    private ProgressBar pb_RF613M0,pb_RFB06BLE,pb_RFB06M0,pb_AMPM0;

    private final String RFB06_M0518_HEX_FILE = "RD_FW_RFB06_M0518_APROM_V12.hex";
    /**
     * Compared in UpdateUI after the dot is removed, so "1.2" becomes the integer 12.
     */
    private final String RFB06_M0518_HEX_FILE_VER = "1.2";
    private final byte AMP_TYPE = 0x2;
    private final String AMP_M0518_HEX_FILE = "RD_FW_AMP_M0518_APROM.hex";
    private final String AMP_M0518_HEX_FILE_VER = "0.6";

    private static final int OAD_IMG_HDR_SIZE = 8;
    private String RFB06_BLE_BIN_FILE_A = "RFB06-OAD-ImageA-V17.bin";//此檔案是給ImageB使用
    private String RFB06_BLE_BIN_FILE_B = "RFB06-OAD-ImageB-V17.bin";//此檔案是給ImageA使用
    /**
     * The image sent on click; UpdateUI switches it to the image opposite the one the device
     * reports running.
     */
    private String RFB06_BLE_BIN_FILE = RFB06_BLE_BIN_FILE_A;
    private final String RFB06_BLE_BIN_FILE_VER = "1.7";
    private boolean ISPConnectStatus = false;
    private boolean ISPProgramStatus = false;
    private boolean OTA_program_status = false;
    private boolean ConnectDone = false;
    private boolean LoadHexFileDone = false;
    private boolean LoadBinFileDone = false;
    private String hexData = "";
    private String datasize = "";
    private String checksum = "";
    /**
     * Each status field keeps the last message written to its target's text view.
     */
    private String RFB06M0Status = "Cannot get Taylor Gateway version";
    private String RFB06BLEStatus = "Cannot get DBT Taylor version";
    private String AMPM0Status = "Cannot get Amplifier version";
    /**
     * Expected final ISP progress count, set by startISPProgram and compared with every progress
     * broadcast; totalBlock plays the same role for OTA and is set by startOTAProgram.
     */
    private int totalPackNo=0;
    private short totalBlock=0;

    /**
     * Static, so shared across instances; set on click before connect and read by the runnable and
     * the receiver to route results to the right row, and null until an ISP button is clicked.
     */
    public static String connectTargetcmd;
    Handler hd;
    Runnable runnable;

    private byte[] FileBuffer;
    private final int FILE_BUFFER_SIZE = 0x40000;
    /**
     * Scratch buffer shared by loadHexFile and startOTAProgram; each reads at most 0x40000 bytes
     * (256 KiB) with a single read call.
     */
    private final byte[] mFileBuffer     = new byte[FILE_BUFFER_SIZE];

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registers mReceiver for the five actions from makeIntentFilter; onDestroy unregisters
        // it.
        Util.registerAppReceiver(mainActivity, mReceiver,makeIntentFilter());

        return inflater.inflate(R.layout.layout_firmware,container,false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Views are looked up through the activity, so this runs once the layout is attached;
        // setupComponent must come before set_Listener and UpdateUI, which use the fields it
        // fills.
        setupComponent();
        set_Listener();
        UpdateUI();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mainActivity = (MainActivity)activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mainActivity.unregisterReceiver(mReceiver);
    }


    private void setupComponent() {

        txtView_RFB06BLE = (TextView)mainActivity.findViewById(R.id.txtView_RFB06BLE);
        txtView_RFB06M0 = (TextView)mainActivity.findViewById(R.id.txtView_RFB06M0);
        txtView_AMPM0 = (TextView)mainActivity.findViewById(R.id.txtView_AMPM0);
        txtView_AMPM0_Head = (TextView)mainActivity.findViewById(R.id.textView22);
        txtView_RF613M0 = (TextView)mainActivity.findViewById(R.id.txtView_RF613M0);
        btn_RFB06BLE_update = (Button)mainActivity.findViewById(R.id.btn_RFB06BLE_update);
        btn_RFB06M0_update = (Button)mainActivity.findViewById(R.id.btn_RFB06M0_updtae);
        btn_AMPM0_update = (Button)mainActivity.findViewById(R.id.btn_AMPM0_update);
        btn_RF613M0_update = (Button)mainActivity.findViewById(R.id.btn_RF613M0_update);
        pb_RFB06BLE = (ProgressBar)mainActivity.findViewById(R.id.pb_RFB06BLE);
        pb_RFB06M0 = (ProgressBar)mainActivity.findViewById(R.id.pb_RFB06M0);
        pb_AMPM0 = (ProgressBar)mainActivity.findViewById(R.id.pb_AMPM0);
        pb_RF613M0 = (ProgressBar)mainActivity.findViewById(R.id.pb_RF613M0);
        // Created here on the UI thread, so the delayed runnable also runs there and may touch
        // views.
        hd = new Handler();
        // Runs 3 s (RFB06) or 6 s (AMP) after the connect click; it reloads the matching HEX asset
        // and starts programming only if the connect-state broadcast has already set ConnectDone
        // and the file parsed, otherwise it does nothing and nothing retries.
        this.runnable = new Runnable()
        {
            public void run()
            {
                if(connectTargetcmd.equals("D0AE51")) {
                    LoadHexFileDone = loadHexFile(RFB06_M0518_HEX_FILE,true);
                }else if(connectTargetcmd.equals("D0AD52")){
                    LoadHexFileDone = loadHexFile(AMP_M0518_HEX_FILE,true);
                }
                if(ConnectDone && LoadHexFileDone) {
                    startISPProgram();
                }

            }
        };
    }

    private void set_Listener() {
        btn_RFB06BLE_update.setOnClickListener(on_click_listener);
        btn_RFB06M0_update.setOnClickListener(on_click_listener);
        btn_AMPM0_update.setOnClickListener(on_click_listener);
        btn_RF613M0_update.setOnClickListener(on_click_listener);
    }


    private boolean loadBinFile(String filepath,boolean isAsset)
    {
        return false;
    }

    /**
     * Reads the bin asset into FileBuffer, hands it to MainActivity in one broadcast with
     * OTA_program_status, and sizes the progress bar from the image header; later block counts
     * arrive through ACTION_OTA_UPDATE_PROGESS_RENEW.
     */
    private void startOTAProgram(String filepath,boolean isAsset) {
        InputStream stream;
        Log.d("File",filepath);

        OTA_program_status = true;

        try {
            if (isAsset) {
                stream = mainActivity.getAssets().open(filepath);
            }else {
                File f = new File(filepath);
                stream = new FileInputStream(f);
            }

            int bytecount = stream.read(mFileBuffer, 0, mFileBuffer.length);
            FileBuffer = Arrays.copyOfRange(mFileBuffer,0,bytecount+OAD_IMG_HDR_SIZE*2);
            stream.close();
        } catch (IOException e) {
        }
        RFB06BLEStatus = "Programming...please wait.";
        txtView_RFB06BLE.setText(RFB06BLEStatus);
        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGRAM", FileBuffer, OTA_program_status);
        // A 16-bit length built from header bytes 7 and 6 (passed in that order) is divided by 4
        // to get the block count; a length of 0x1000 gives 1024 blocks, which the receiver
        // compares with each reported block.
        short len = Util.buildUint16(FileBuffer[7], FileBuffer[6]);
        totalBlock = (short)(len/4);
        pb_RFB06BLE.setMax(totalBlock);
        Log.e("TotalBlock",""+totalBlock);
        Log.e("FileBuffer",""+bytesToHexString(FileBuffer));

    }


    /**
     * Sends the three bytes spelled by connectTarget, e.g. "D0AE51" as 0xD0 0xAE 0x51, with
     * ISPConnectStatus true; any other string sends nothing.
     */
    private void connect(String connectTarget) {
        byte[] value = new byte[3];
        ISPConnectStatus = true;
        if(connectTarget.equals("D0AE51")) {
            value[0] = (byte) 0xD0;
            value[1] = (byte) 0xAE;
            value[2] = (byte) 0x51;
            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT", value, ISPConnectStatus);
        }else if(connectTarget.equals("D0AD52")){
            value[0] = (byte) 0xD0;
            value[1] = (byte) 0xAD;
            value[2] = (byte) 0x52;
            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT", value, ISPConnectStatus);
        }
    }

    /**
     * Fills hexData with the data bytes of all data records as hex text, datasize with their
     * decimal count and checksum with four hex digits; it returns true once parsing finishes and
     * false on an IOException.
     */
    private boolean loadHexFile(String filepath,boolean isAsset) {
        InputStream stream;
        boolean fSuccess = false;
        // Cleared first so a repeated or failed load never appends to the previous image.
        hexData = "";
        datasize="";
        checksum="";

        try {
            if (isAsset) {
                stream = mainActivity.getAssets().open(filepath);
            }else {
                File f = new File(filepath);
                stream = new FileInputStream(f);
            }
            /*
            Intel HEX: each line is one record ":LLAAAATT<data>CC",
            LL = data length, AAAA = address, TT = record type (00 = data record).
            Only the data of data records is collected.
             */
            int bytecount = stream.read(mFileBuffer, 0, mFileBuffer.length);//10進位
            if(bytecount != 0) {
                // Lines are split on "\n" only; any trailing "\r" lies past the sliced data, so it
                // is ignored. Example: ":0400000001020304F2" loses its colon, has type "00" and
                // length 4, and appends "01020304"; other record types such as end-of-file are
                // skipped.
                String[] hexline = new String(mFileBuffer, 0, bytecount).split("\n");
                for (int i = 0; i < hexline.length; ++i) {
                    hexline[i] = hexline[i].substring(1);//remove ":"
                    if(hexline[i].substring(6, 8).equals("00")){//data record
                        int recordDataLength = Integer.parseInt(hexline[i].substring(0, 2),16);//資料長度(十六進位)
                        hexData += hexline[i].substring(8, 8 + recordDataLength * 2);
                    }
                }
                // Two hex characters per byte: 416 data bytes are 832 characters, giving "416".
                datasize = String.valueOf(hexData.length() / 2);//所有資料的十六進位長度/2,就是10進位的數值
                int sum = 0;
                for(int i = 0;i<hexData.length();i += 2){
                    sum += Integer.parseInt(hexData.substring(i,i+2),16);
                }
                // Keeps the last four hex digits, the low 16 bits of the byte sum: a sum of
                // 0x12345 gives "2345". Bit 16 is set first so a small sum keeps four digits.
                checksum = Integer.toHexString(sum | 0x10000);
                checksum = checksum.substring(checksum.length()-4,checksum.length());
                fSuccess = true;
            }
            stream.close();
        } catch (IOException e) {
            fSuccess = false;

        }
        return fSuccess;
    }

    /**
     * Intent Filter
     */
    private static IntentFilter makeIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT_STATE");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGESS_RENEW");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_ENTER_UPDATE_MODE");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM_FAILED");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGESS_RENEW");
        return intentFilter;
    }

    /**
     * Broadcast Receiver
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch acts on the row chosen by connectTargetcmd, so results are routed to
            // whichever ISP target was clicked last.
            final String action = intent.getAction();
            byte[] value;
            //====================Information for ISP================================//
            if("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT_STATE" == action){
                // Read later by the delayed runnable; a false status here keeps it from starting
                // programming.
                ConnectDone = intent.getBooleanExtra("STATUS",false);
                if(ConnectDone && connectTargetcmd.equals("D0AE51")){

                }else if(ConnectDone && connectTargetcmd.equals("D0AD52")){
                }
            } else if ("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGESS_RENEW" == action) {
                value = intent.getByteArrayExtra("PARAMETER");
                // value[0] is the low byte and value[1] the high byte. Example: {0x05, 0x01} swaps
                // to "01 05 ", giving 1*16*16+5 = 261.
                byte[] NowPackNo = new byte[2];
                NowPackNo[0] = value[1];
                NowPackNo[1] = value[0];
                String[] NowPackNoString = bytesToHexString(NowPackNo).split(" ");
                int NowPackNoA = Integer.parseInt(NowPackNoString[0],16);
                int NowPackNoB = Integer.parseInt(NowPackNoString[1],16);
                int nowPackNo = NowPackNoA*16*16+NowPackNoB;
                if(connectTargetcmd.equals("D0AE51")){
                    // The done message appears only when the count equals totalPackNo exactly.
                    if(totalPackNo == nowPackNo){
                        RFB06M0Status = "Program done! Please reboot DBT Taylor and restart APP.";
                        txtView_RFB06M0.setText(RFB06M0Status);
                    }
                    pb_RFB06M0.setProgress(nowPackNo);
                }else if(connectTargetcmd.equals("D0AD52")){
                    if(totalPackNo == nowPackNo){
                        AMPM0Status = "Program done! Please reboot DBT Taylor and restart APP.";
                        txtView_AMPM0.setText(AMPM0Status);
                    }
                    pb_AMPM0.setProgress(nowPackNo);
                }
            }  else if ("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_ENTER_UPDATE_MODE" == action) {
                // Cancels the pending runnable so programming never starts after the device
                // reports entering update mode; the user is told to reboot instead.
                hd.removeCallbacks(runnable);
                if(connectTargetcmd.equals("D0AE51")){
                    RFB06M0Status = "Please reboot DBT Taylor and restart APP.";
                    txtView_RFB06M0.setText(RFB06M0Status);
                }else if(connectTargetcmd.equals("D0AD52")){
                    AMPM0Status = "Please reboot DBT Taylor and restart APP.";
                    txtView_AMPM0.setText(AMPM0Status);
                }
            } else if("com.garremex.m3hpa_si.ACTION_OTA_UPDATE_PROGESS_RENEW" == action) {
                value = intent.getByteArrayExtra("PARAMETER");
                short nowblock = Util.buildUint16(value[1], value[0]);

                pb_RFB06BLE.setProgress(nowblock);
                // Uses >= so a final report at or past totalBlock completes; on completion the
                // link name is saved to private preferences and broadcast so the shown name
                // updates.
                if(nowblock >= totalBlock){
                    RFB06BLEStatus = "Program done! Please reboot DBT Taylor and restart APP.";
                    txtView_RFB06BLE.setText(RFB06BLEStatus);
                    SharedPreferences spData = mainActivity.getSharedPreferences("com.garremex.m3hpa_si.SP_DATA",
                            Context.MODE_PRIVATE);
                    spData.edit().putString("com.garremex.m3hpa_si.SP_DATA_LINK_NAME", "DBT Taylor").commit();
                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_UPDATE_COMMON_SHOW_NAME", "DBT Taylor");
                }
            } else if ("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM_FAILED".equals(action) && "D0AD52".equals(connectTargetcmd)) {
                AMPM0Status = "Program failed! Please try again.";
                txtView_AMPM0.setText(AMPM0Status);
            } else if ("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM_FAILED".equals(action)) {
                RFB06M0Status = "Program failed! Please try again.";
                txtView_RFB06M0.setText(RFB06M0Status);
            }
        }
    };

    private View.OnClickListener on_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_RFB06BLE_update:{
                    // OTA needs no connect step or delay; the whole image is broadcast
                    // immediately.
                    startOTAProgram(RFB06_BLE_BIN_FILE,true);
                    break;
                }
                case R.id.btn_RFB06M0_updtae:{
                    connectTargetcmd = "D0AE51";
                    connect(connectTargetcmd);

                    // The delay gives the connect reply time to set ConnectDone before the
                    // runnable checks it; the AMP target waits 6 s instead.
                    hd.postDelayed(runnable, 3000);
                    break;
                }
                case R.id.btn_AMPM0_update:{
                    connectTargetcmd = "D0AD52";
                    connect(connectTargetcmd);

                    hd.postDelayed(runnable, 6000);
                    break;
                }
            }
        }
    };

    /**
     * Converts hexData to bytes and broadcasts it with a two-byte size and two-byte checksum,
     * after setting the target's progress maximum from totalPackNo.
     */
    private void startISPProgram() {
        ISPProgramStatus = true;
        byte[] hexdata = hexStringToBytes(hexData);
        // Pads the size to four hex digits: 416 bytes gives "1a0", then "01a0", then bytes 0x01
        // 0xA0.
        String datasizeString = Integer.toHexString(hexData.length()/2);
        if(datasizeString.length()!=4){
            if(datasizeString.length()==3){
                datasizeString = "0"+datasizeString;
            }else if(datasizeString.length()==2){
                datasizeString = "00"+datasizeString;
            }else{
                datasizeString = "000"+datasizeString;
            }
        }
        byte[] datasize = hexStringToBytes(datasizeString);
        byte[] hexfilechecksum = hexStringToBytes(checksum);
        int DataByteNumber = hexData.length()/2;
        // Each later 20-byte packet carries 12 data bytes, so 8 bytes are overhead; the first
        // carries 4, counted by adding 8. 100 data bytes need 9 packets, and the progress maximum
        // becomes 9*2+4 = 22.
        totalPackNo = (DataByteNumber+8)/(20-8);
        if((DataByteNumber+8)%(20-8)!=0){
            totalPackNo = totalPackNo+1;
        }
        totalPackNo = totalPackNo*2+4;


        if(connectTargetcmd.equals("D0AE51")){
            pb_RFB06M0.setMax(totalPackNo);
        }else if(connectTargetcmd.equals("D0AD52")){
            pb_AMPM0.setMax(totalPackNo);
        }

        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM", hexdata,datasize,hexfilechecksum,ISPProgramStatus);
        if(connectTargetcmd.equals("D0AE51")){
            RFB06M0Status = "Programming...please wait.";
            txtView_RFB06M0.setText(RFB06M0Status);
        }else if(connectTargetcmd.equals("D0AD52")){
            AMPM0Status = "Programming...please wait.";
            txtView_AMPM0.setText(AMPM0Status);
        }
    }
    /**
     * Two hex characters make one byte; the string is uppercased first because charToByte only
     * looks up "0123456789ABCDEF", while toHexString produces lowercase. An odd final character is
     * dropped, and null or "" gives null. Example: "01a0" gives {0x01, 0xA0}.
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
    private byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    /**
     * Writes each byte as two lowercase digits plus a space, trailing space included: {0x0A, 0xFF}
     * gives "0a ff ", which the receiver splits on spaces. Null or empty input gives null.
     */
    public String bytesToHexString(byte[] src) {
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
     * Compares device versions with the bundled file versions to enable or disable each update
     * button and set its text. Version strings lose their first character and dots, so "V1.6"
     * becomes 16, which is below 17 and enables the BLE update.
     */
    public void UpdateUI(){

        if(!TextUtils.isEmpty(BluetoothService.BLE_FW_REVISION_STRING)){
            int charVersion = Integer.parseInt(BluetoothService.BLE_FW_REVISION_STRING.substring(1,BluetoothService.BLE_FW_REVISION_STRING.length()).replace(".",""));
            int fileVersion = Integer.parseInt(RFB06_BLE_BIN_FILE_VER.replace(".",""));
            if(charVersion >= fileVersion){
                btn_RFB06BLE_update.setEnabled(false);
                txtView_RFB06BLE.setText("No update");
            }else {
                btn_RFB06BLE_update.setEnabled(true);
                txtView_RFB06BLE.setText("Update to V"+RFB06_BLE_BIN_FILE_VER);
                // A device running image A is sent image B and the reverse; any other reported
                // type disables the button.
                if (BluetoothService.BLE_IMAGE_TYPE == 'A') {
                    RFB06_BLE_BIN_FILE = RFB06_BLE_BIN_FILE_B;
                }else if (BluetoothService.BLE_IMAGE_TYPE == 'B') {
                    RFB06_BLE_BIN_FILE = RFB06_BLE_BIN_FILE_A;
                } else {
                    btn_RFB06BLE_update.setEnabled(false);
                    txtView_RFB06BLE.setText("Cannot get device image type. Please reconnect DBT Taylor.");
                }
            }
        }else {
            btn_RFB06BLE_update.setEnabled(false);
            txtView_RFB06BLE.setText("Cannot get DBT Taylor version.");
        }
        if(!TextUtils.isEmpty(BluetoothService.M0518_VERSION)){
            int M0Version = Integer.parseInt(BluetoothService.M0518_VERSION.substring(1,BluetoothService.M0518_VERSION.length()).replace(".",""));
            int FileVersion = Integer.parseInt(RFB06_M0518_HEX_FILE_VER.replace(".",""));
            if(M0Version >= FileVersion){
                btn_RFB06M0_update.setEnabled(false);
                txtView_RFB06M0.setText("No update");
            }else {
                btn_RFB06M0_update.setEnabled(true);
                txtView_RFB06M0.setText("Update to V"+RFB06_M0518_HEX_FILE_VER);
            }
        }else {
            // With no M0 version known, the button is still enabled while BLE is connected, so the
            // update can be attempted anyway.
            if(BluetoothService.ble_link_status == BluetoothService.BLE_CONNECTED){
                btn_RFB06M0_update.setEnabled(true);

            }else {
                btn_RFB06M0_update.setEnabled(false);
            }
            txtView_RFB06M0.setText("Cannot get Taylor Gateway version.");
        }
        byte ampMAJOR = mainActivity.get_parameter(GeneralDefine.USER_FIRMWARE_MAJOR);
        byte ampMINOR = mainActivity.get_parameter(GeneralDefine.USER_FIRMWARE_MINOR);
        // The amplifier row is hidden entirely when the major version is below 2.
        if(ampMAJOR<2){
            txtView_AMPM0_Head.setVisibility(View.GONE);
            btn_AMPM0_update.setVisibility(View.GONE);
            txtView_AMPM0.setVisibility(View.GONE);
        }else{
            txtView_AMPM0_Head.setVisibility(View.VISIBLE);
            btn_AMPM0_update.setVisibility(View.VISIBLE);
            txtView_AMPM0.setVisibility(View.VISIBLE);
            if(ampMAJOR==0 && ampMINOR==0){
                btn_AMPM0_update.setEnabled(false);
                txtView_AMPM0.setText("Cannot get Amplifier version");
            }else {
                int AMPVersion = ampMAJOR+ampMINOR;
                int AMPFileVersion = Integer.parseInt(AMP_M0518_HEX_FILE_VER.replace(".", ""));
                if (AMPVersion >= AMPFileVersion) {
                    btn_AMPM0_update.setEnabled(false);
                    txtView_AMPM0.setText("No update");
                } else {
                    btn_AMPM0_update.setEnabled(true);
                    txtView_AMPM0.setText("Update to V" + AMP_M0518_HEX_FILE_VER);
                }
            }
        }
    }
}
