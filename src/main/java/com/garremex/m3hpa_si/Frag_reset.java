/*
 * Offers two actions on the device. Reset shows a confirmation dialog and, on OK, broadcasts the
 * factory and waiting actions. Set id packs the typed text into a 15-byte buffer and broadcasts
 * it, saves the trimmed name in SharedPreferences, broadcasts that name for display, and then
 * clears the field. updateUI runs on every view-state restore and only looks up the views and
 * attaches the shared click listener.
 */
package com.garremex.m3hpa_si;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class Frag_reset extends Fragment {
    MainActivity mainActivity;

    public Button button_reset;
    public Button button_setid;
    public EditText editText_setid;
    private boolean ini_stage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_reset, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the hosting activity to be a MainActivity. Every broadcast and the
        // SharedPreferences access go through this field.
        mainActivity =(MainActivity) activity;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        updateUI();
        super.onViewStateRestored(savedInstanceState);
    }

    public void updateUI(){
        ini_stage=true;
        setupComponent();
        set_Listener();
        ini_stage=false;
    }

    private void setupComponent(){
        button_reset = (Button)getView().findViewById(R.id.button_reset);
        button_setid = (Button)getView().findViewById(R.id.button_setid);
        editText_setid = (EditText)getView().findViewById(R.id.editText_setid);
    }

    private void set_Listener(){
        button_reset.setOnClickListener(on_click_listener);
        button_setid.setOnClickListener(on_click_listener);
    }

    /**
     * One listener serves both buttons and dispatches on the clicked view's id.
     */
    private View.OnClickListener on_click_listener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_reset:
                    // Only the positive button sends anything. The negative button's listener is
                    // empty, so Cancel just closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle(R.string.str_reset_to_default);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton(R.string.str_ok, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The factory action is sent first and the waiting action second.
                            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_FACTORY");
                            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_WAITING");
                        }
                    });
                    builder.setNegativeButton(R.string.str_cancel, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                    break;
                case R.id.button_setid:
                    // The buffer always has exactly 15 bytes. Longer text is cut to its first 15
                    // encoded bytes, and shorter text leaves the remaining bytes zero, since a new
                    // Java byte array starts zero-filled.
                    byte[] value=new byte[15];
                    byte[] edit = editText_setid.getText().toString().getBytes();
                    // Trailing whitespace is removed only from the stored and displayed name, not
                    // from the bytes sent. For example, "Hall A  " sends 8 bytes including both
                    // spaces but stores "Hall A".
                    String linkName = editText_setid.getText().toString().replaceAll("\\s+$", "");

                    System.arraycopy(edit, 0, value, 0, Math.min(edit.length, 15));

                    // an empty name clears the stored id
                    if(edit.length==0){
                        // All 15 bytes become 0xFF, and the display name falls back to "Demo
                        // Amplifier". Text made only of spaces has bytes, so it does not take this
                        // branch and ends up storing an empty name.
                        for (int i=0;i<15;i++)
                            value[i]=((byte)0xff);

                        linkName = "Demo Amplifier";
                    }
                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_ID_NAME",value);

                    SharedPreferences spData = mainActivity.getSharedPreferences("com.garremex.m3hpa_si.SP_DATA", Context.MODE_PRIVATE);
                    // commit writes synchronously on the calling thread before the display-name
                    // broadcast goes out.
                    spData.edit().putString("com.garremex.m3hpa_si.SP_DATA_LINK_NAME", linkName).commit();

                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_UPDATE_COMMON_SHOW_NAME",linkName);

                    // After the field is cleared, pressing the set button again with nothing typed
                    // sends the all-0xFF clear.
                    editText_setid.setText("");
                    break;
            }
        }
    };
}
