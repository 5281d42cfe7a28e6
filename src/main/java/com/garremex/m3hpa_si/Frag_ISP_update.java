/*
 * Lets the user pick a firmware hex file, connect to a target device and send the file's data for
 * programming, showing progress as replies come in. A picked file is parsed by loadFile into a hex
 * string of record data, its byte count and a 16-bit checksum. The connect button sends a fixed
 * three-byte command through MainActivity and arms a 5-second timeout. Start packs the size, data
 * and checksum into byte arrays for MainActivity. Replies arrive through mReceiver, which updates
 * ConnectDone and the progress bar, while UpdateUI derives the button states from the loaded,
 * connected and programming flags.
 */
package com.garremex.m3hpa_si;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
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

public class Frag_ISP_update extends Fragment{

    /**
     * Extra key under which the directory for the file picker is passed.
     */
    public final static String EXTRA_MESSAGE = "com.garremex.m3hpa_si.ISPUpdate";
    private final static int FILE_ACTIVITY_REQ = 0;
    private final static String FW_CUSTOM_DIRECTORY = Environment.DIRECTORY_DOWNLOADS;

    private Button btnLoadfile;
    private Button btnConnect;
    private Button btnStartProgram;
    /**
     * Public and static, so the last command chosen by the connect button is shared by every
     * instance.
     */
    public static String connectTargetcmd;

    private boolean ISPConnectStatus = false;
    private boolean ISPProgramStatus = false;
    /**
     * Set only from a CONNECT_STATE broadcast. It is read by UpdateUI and by the connect timeout.
     */
    private boolean ConnectDone = false;

    private TextView filenametxtview;
    private TextView hexDatatxtView;
    private TextView filesizetxtview;
    private TextView checksumtxtview;
    private TextView connectstatetxtview;
    private TextView programstatustxtview;
    private String connectStatusString;
    private String filename = "";
    private String hexData = "";
    private String datasize = "";
    private String checksum = "";
    /**
     * Start is enabled only when both this and ConnectDone are true.
     */
    private boolean loadfileDone;
    /**
     * Expected final progress value, set by startProgram and compared against each progress reply.
     * It stays 0 until a program starts.
     */
    private int totalPackNo = 0;
    private ProgressBar pbispbar ;
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Assigned in onAttach, which runs before onCreateView needs it to register the receiver.
     */
    MainActivity mainActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered against the activity and unregistered in onDestroy.
        Util.registerAppReceiver(mainActivity, mReceiver, makeIntentFilter());
        return inflater.inflate(R.layout.layout_isp_update, container, false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Views are looked up here because getView() only returns the layout after onCreateView
        // has returned.
        setupComponent();
        set_Listener();
        // Pushes the stored strings and flags into the newly found views.
        UpdateUI();
    }

    @Override
    public void onAttach (Activity activity){
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainActivity.unregisterReceiver(mReceiver);
    }

    private void setupComponent() {
        btnLoadfile = (Button)getView().findViewById(R.id.btn_loadfile);
        btnConnect =(Button)getView().findViewById(R.id.btn_connect);
        btnStartProgram = (Button)getView().findViewById(R.id.btn_startprogram);
        hexDatatxtView = (TextView) getView().findViewById(R.id.hexDataTxtView);
        filenametxtview = (TextView)getView().findViewById(R.id.filename_txtView);
        filesizetxtview = (TextView)getView().findViewById(R.id.filesize_txtView);
        checksumtxtview = (TextView)getView().findViewById(R.id.checksum_txtview);
        connectstatetxtview = (TextView)getView().findViewById(R.id.ConnectState_txtView);
        programstatustxtview = (TextView)getView().findViewById(R.id.programStatus_txtView);
        pbispbar = (ProgressBar) getView().findViewById(R.id.pb_ISP_Progess);
    }

    private void set_Listener() {
        btnLoadfile.setOnClickListener(on_click_listener);
        btnConnect.setOnClickListener(on_click_listener);
        btnStartProgram.setOnClickListener(on_click_listener);
    }

    private View.OnClickListener on_click_listener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_loadfile:{
                    Intent i = new Intent(mainActivity, FileActivity.class);
                    // The picker is told to open the downloads directory and is flagged as used
                    // for an ISP update.
                    i.putExtra(EXTRA_MESSAGE, FW_CUSTOM_DIRECTORY);
                    i.putExtra("ISP_UPDATE",true);
                    // The fragment's own startActivityForResult, so the chosen path comes back to
                    // this fragment's onActivityResult.
                    startActivityForResult(i, FILE_ACTIVITY_REQ);

                }break;
                case R.id.btn_connect:{
                    connectstatetxtview.setText("Connecting....");
                    ISPConnectStatus = true;
                    connectTargetcmd = "D0AE51";
                    // ConnectDone stays false until a CONNECT_STATE broadcast reports success.
                    connect(connectTargetcmd,ISPConnectStatus);
                }break;
                case R.id.btn_startprogram:{
                    ISPProgramStatus = true;
                    // The progress maximum is set before the data is sent. UpdateUI then disables
                    // all three buttons because ISPProgramStatus is now true.
                    startProgram();
                    UpdateUI();
                }break;
            }
        }
    };
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // No result data when the file picker was cancelled
        if (data == null || data.getExtras() == null) {
            return;
        }
        String filepath = data.getExtras().getString("ti.android.ble.devicemonitor.FILENAME");
        // Keeps only the last path segment, e.g. "/sdcard/Download/fw.hex" gives "fw.hex".
        filename = filepath.split("/")[filepath.split("/").length-1];
        Log.e("onActivityResult",filepath);
        // Set before loading so that the UpdateUI call inside loadFile can already enable Start
        // once connected; a file that cannot be read clears it.
        loadfileDone = true;
        loadfileDone = loadFile(filepath, false);
    }

    private void connect(String connectTarget,Boolean connectStatus){

        // Only this command string sends anything; its three hex pairs are the three bytes in
        // value. Any other string still arms the timeout.
        if(connectTarget.equals("D0AE51")){
            byte[] value =new byte[] {(byte)0xD0,(byte)0xAE,(byte)0x51};
            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT", value,connectStatus);
        }

        // Report a failure if the target has not answered within 5 seconds
        hd = new Handler();
        // ConnectDone is checked when the timer fires, so a success broadcast within the 5 seconds
        // suppresses the message.
        runnable = new Runnable() {
            @Override
            public void run() {
                if(!ConnectDone){
                    connectStatusString = "Connect Failed,Please Reboot RFB06..and Restart APP!";
                    UpdateUI();
                }
            }
        };
        hd.postDelayed(runnable,5000);
    }
    /**
     * Kept as fields so the receiver can cancel the pending timeout.
     */
    Handler hd;
    Runnable runnable;
    /**
     * 256 KiB buffer, reused for every load.
     */
    private final int FILE_BUFFER_SIZE = (1024*256);
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];

    /**
     * isAsset reads from the app's assets instead of the filesystem. The method returns true only
     * when the read gives at least one byte and parsing completes; an IOException leaves it false.
     */
    private boolean loadFile(String filepath, boolean isAsset) {

        boolean fSuccess = false;

        // Cleared first, so a failed read shows empty fields rather than the previous file's data.
        hexData = "";
        datasize = "";
        checksum = "";

        InputStream stream;
        try {
            if (isAsset)
                stream = mainActivity.getAssets().open(filepath);
            else
                stream = new FileInputStream(new File(filepath));
            // ---------- Read file ----------

            int bytecount = stream.read(mFileBuffer, 0, mFileBuffer.length);
            // Only the bytes returned by this single read are parsed. An empty file returns -1 and
            // fails.
            if (bytecount > 0)
            {
                // Collect the data bytes of all Intel HEX data records (type 00)
                String[] hexline = new String(mFileBuffer, 0, bytecount).split("\n");
                for(int i=0;i<hexline.length;i++){
                    // Drops the first character, leaving length at 0-1, address at 2-5, type at
                    // 6-7 and data from 8. For example, ":0400000001020304F2" becomes
                    // "0400000001020304F2": type "00", length 4, data "01020304".
                    hexline[i]=hexline[i].substring(1);
                    if(hexline[i].substring(6,8).equals("00")){
                        int recordDataLength = Integer.parseInt(hexline[i].substring(0,2),16);
                        hexData += hexline[i].substring(8,8+recordDataLength*2);
                    }
                }
                // Two hex characters per byte, so "01020304" gives 4.
                datasize = String.valueOf(hexData.length()/2);

                int sum = 0;
                for(int i=0;i<hexData.length();i+=2){
                    // Sums the data bytes as unsigned values, e.g. 01 02 03 04 gives 10.
                    sum += Integer.parseInt(hexData.substring(i,i+2),16);
                }
                // Bit 16 is set so that a sum below 0x1000 still gives four digits below.
                checksum = Integer.toHexString(sum | 0x10000);
                // Keeps the low four hex digits, i.e. the sum mod 0x10000. For example, 10 gives
                // "1000a" and then "000a".
                checksum = checksum.substring(checksum.length()-4,checksum.length());
                fSuccess = true;
                UpdateUI();
            }

            stream.close();
        }
        catch (IOException e)
        {

        }

        return fSuccess;
    }

    private void startProgram(){
        byte[] hexdata = hexStringToBytes(hexData);
        // The byte count in hex, left-padded to four digits so it converts to two bytes. For
        // example, 100 bytes gives "64", padded to "0064", which becomes {0x00, 0x64}. A count of
        // 0x10000 or more has five digits and passes unpadded.
        String datasizeString = Integer.toHexString(hexData.length()/2);
        if(datasizeString.length()!=4){
            if(datasizeString.length()==3){
                datasizeString ="0"+ datasizeString;
            }
            else if(datasizeString.length()==2){
                datasizeString ="00"+ datasizeString;
            }
            else{
                datasizeString = "000"+ datasizeString;
            }
        }
        byte[] datasize = hexStringToBytes(datasizeString);
        // The four-digit checksum becomes two bytes, high byte first.
        byte[] hexfilechecksum = hexStringToBytes(checksum);
        int DataByteNumber = hexData.length()/2;

        // The first packet carries 4 data bytes and each later one 12, so the packets are the
        // 12-byte packets in DataByteNumber+8, rounded up, e.g. 100 bytes gives 9. The progress
        // maximum is then 9*2+4 = 22, the value a finished reply must reach.
        totalPackNo = (DataByteNumber+8)/12;
        if(((DataByteNumber+8)%12)!=0){
           totalPackNo+=1;
        }
        totalPackNo = totalPackNo*2+4;
        pbispbar.setMax(totalPackNo);
        // Data, size and checksum go out together; progress replies then arrive as PROGESS_RENEW
        // broadcasts.
        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGRAM", hexdata, datasize, hexfilechecksum,ISPProgramStatus);
    }

    /**
     * Returns null for null or empty input. An odd trailing character is dropped, because length
     * rounds down. For example, "0a1F" gives {0x0A, 0x1F}.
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
        // Relies on the upper-casing done in hexStringToBytes; any non-hex character gives -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Gives lower-case two-digit pairs, each followed by a space, e.g. {0x01, 0xAB} gives "01 ab
     * ". Null or empty input returns null.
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
     * The three reply actions this fragment handles in mReceiver.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT_STATE");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGESS_RENEW");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_ENTER_UPDATE_MODE");


        return intentFilter;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {                                     //receiving messages
            final String action = intent.getAction();

            if ("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_CONNECT_STATE" ==action) {
                // A missing STATUS extra counts as not connected.
                ConnectDone = intent.getBooleanExtra("STATUS",false);
                UpdateUI();
            }
            else if("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_PROGESS_RENEW"==action){
                byte[] replyNowPackNo = intent.getByteArrayExtra("PARAMETER");
                // The reply holds the packet number low byte first, so the two bytes are swapped
                // to put the high byte first.
                byte[] NowPackNo = new byte[]{replyNowPackNo[1],replyNowPackNo[0]};
                String NowPackNoString = bytesToHexString(NowPackNo);
                String[] NowPackNoString_split = NowPackNoString.split(" ");

                int hi = Integer.parseInt(NowPackNoString_split[0],16);
                int lo = Integer.parseInt(NowPackNoString_split[1],16);

                // Equals hi*256+lo. For example, reply bytes {0x16, 0x00} give 0x0016 = 22, the
                // total for a 100-byte file.
                int nowPackNo = hi*16*16+lo;

                pbispbar.setProgress(nowPackNo);
                // An exact match means done and a larger value means failure. Smaller values only
                // move the bar.
                if(totalPackNo ==nowPackNo){
                    programstatustxtview.setText("Please Reboot RFB06 and Connect Again...Program Done!!!!");
                }
                else if(nowPackNo>totalPackNo){
                    programstatustxtview.setText("Something wrong...Program Failed!!!!");
                }
            }
            else if("com.garremex.m3hpa_si.ACTION_ISP_UPDATE_ENTER_UPDATE_MODE"==action){
                // Cancels the connect timeout so its failure message cannot overwrite this one.
                hd.removeCallbacks(runnable);
                connectStatusString = "Previous Program Failed!!!Please Reboot RFB06..Link and Connect again..";
                UpdateUI();

            }

        }};

    /**
     * Start is enabled only when a file is loaded and the device is connected. Once connected,
     * Connect is disabled, and once programming starts all three buttons are disabled. No branch
     * here re-enables Connect or Load. Every text view is then rewritten from the fields.
     */
    private void UpdateUI() {
        if(loadfileDone&&ConnectDone){
            connectStatusString = "ConnectDone!!!";
            btnConnect.setEnabled(false);
            btnStartProgram.setEnabled(true);
        }
        else if(ConnectDone){
            connectStatusString = "ConnectDone!!!";
            btnConnect.setEnabled(false);
        }
        else{
            btnStartProgram.setEnabled(false);
        }

        if(ISPProgramStatus){
            btnConnect.setEnabled(false);
            btnLoadfile.setEnabled(false);
            btnStartProgram.setEnabled(false);
        }

        connectstatetxtview.setText(connectStatusString);
        filenametxtview.setText(filename);
        hexDatatxtView.setText(hexData);
        filesizetxtview.setText(datasize+" "+"Bytes");
        // Shown upper-case with a 0x prefix, e.g. "000a" displays as 0x000A.
        checksumtxtview.setText("0x"+checksum.toUpperCase());

    }
}
