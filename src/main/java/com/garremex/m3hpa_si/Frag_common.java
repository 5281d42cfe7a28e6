/*
 * Acts as the shared control panel. It picks the amplifier model, sets the Bluetooth name used for
 * discovery, and loads, saves and deletes parameter sets kept as files in the AM235 folder on
 * external storage. onAttach keeps the MainActivity. onActivityCreated then binds the views, fills
 * both file spinners, reads the saved link name from shared preferences and registers a receiver,
 * which onDestroy unregisters. The static target and linkName are shared state: the device spinner
 * writes target, and updateUI reads it together with BluetoothService's link status. A saved file
 * holds the general parameters followed by the EQ parameters, and loading splits it at
 * GeneralDefine.USER_DATA_COUNT before broadcasting the change to the activity.
 */
package com.garremex.m3hpa_si;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class Frag_common extends Fragment {
    /**
     * Set in onAttach and used by every handler and by updateSpinner's adapters, so all of them
     * depend on the fragment being attached first.
     */
    MainActivity mainActivity;
    private Spinner spinner_connect_device, spinner_program_preset, spinner_program_save;
    private Button button_link, button_file_load, button_file_save, button_file_delete;
    private TextView textView_amp;
    private TextView textView_ble;
    private EditText editText_save_file_name, editText_link_name;
    private ArrayAdapter<String> adapter_spinner_load;
    private ArrayAdapter<String> adapter_spinner_save;
    /**
     * Zero means no model has been chosen; updateUI then shows "No Device" even while connected.
     * Being static, the value outlives this fragment instance.
     */
    public static byte target = 0;
    /**
     * Starts as the default, then is replaced by the stored preference in onActivityCreated, by
     * the link button, or by the show-name broadcast.
     */
    public static String linkName = "DBT Taylor"; // Bluetooth Amplifier Connect Name
    /**
     * Carries the matched file name from the save handler to the dialog's OK callback, which runs
     * after onClick has returned.
     */
    private static String saveFileName = "";

    public Frag_common() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_common, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = (MainActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onActivityCreated.
        mainActivity.unregisterReceiver(mReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        spinner_connect_device = (Spinner) getView().findViewById(R.id.spinner_connect_device);
        spinner_program_preset = (Spinner) getView().findViewById(R.id.spinner_program_preset);
        spinner_program_save = (Spinner) getView().findViewById(R.id.spinner_programe_save);
        button_link = (Button) getView().findViewById(R.id.button_link);
        button_file_load = (Button) getView().findViewById(R.id.button_file_load);
        button_file_save = (Button) getView().findViewById(R.id.button_file_save);
        button_file_delete = (Button) getView().findViewById(R.id.button_file_delete);
        editText_save_file_name = (EditText) getView().findViewById(R.id.editText_save_file_name);
        editText_link_name = (EditText) getView().findViewById(R.id.editText_link_name);
        textView_amp = (TextView) getView().findViewById(R.id.textView_Amp);
        textView_ble = (TextView) getView().findViewById(R.id.textView_Ble);
        spinner_connect_device.setOnItemSelectedListener(spinnerOnItemSelected);
        spinner_program_preset.setOnItemSelectedListener(spinnerOnItemSelected);
        spinner_program_save.setOnItemSelectedListener(spinnerOnItemSelected);
        button_link.setOnClickListener(buttonListener);
        button_file_load.setOnClickListener(buttonListener);
        button_file_save.setOnClickListener(buttonListener);
        button_file_delete.setOnClickListener(buttonListener);
        // Both adapters start empty and are refilled together by updateSpinner from the same
        // folder listing, so the load and save spinners show the same names.
        adapter_spinner_load = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item);
        spinner_program_preset.setAdapter(adapter_spinner_load);
        adapter_spinner_save = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item);
        spinner_program_save.setAdapter(adapter_spinner_save);
        // Runs only after both adapters exist, since updateSpinner clears and fills them. It also
        // empties the save-name field.
        updateSpinner();
        updateUI();
        linkName = mainActivity.getSharedPreferences("com.garremex.m3hpa_si.SP_DATA", Activity.MODE_PRIVATE).getString("com.garremex.m3hpa_si.SP_DATA_LINK_NAME", "DBT Taylor");
        Log.d("Link Name", linkName);
        // The link button falls back to this label when its input field is empty, so the label
        // must hold the current name.
        textView_ble.setText(linkName);
        // Registered last because onReceive touches textView_ble and updateUI, which are bound
        // only above.
        Util.registerAppReceiver(mainActivity, mReceiver, makeActivityCommandIntentFilter());
    }

    private AdapterView.OnItemSelectedListener spinnerOnItemSelected
            = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.spinner_connect_device:
                    // Spinner positions 0, 1 and 2 map to target 2, 16 and 19. updateUI maps these
                    // back, and it also shows target 22 at position 2, which keeps target 22. Any
                    // other position leaves target unchanged.
                    if (position == 0)
                        target = 2;
                    else if (position == 1)
                        target = 16;
                    else if (position == 2 && target != 22)
                        target = 19;
                    // Runs after every selection on this spinner, even when target is unchanged,
                    // for example position 2 while target is 22.
                    mainActivity.updateFragmentUI();
                    break;
                case R.id.spinner_programe_save:
                    // Choosing an existing file fills the save field with its name, so the next
                    // save hits the same-name warning and can overwrite it.
                    editText_save_file_name.setText(adapter_spinner_save.getItem(position));
                    break;
            }
            // Logged for all three spinners, including the preset spinner, which has no case of
            // its own.
            Log.d("Debug", Integer.toString(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.button_link:
                    // The name comes from the input field, or from the displayed label while the
                    // field is empty. Empty text falls back to the default name before the
                    // activity is asked to rediscover.
                    linkName = (editText_link_name.length() > 0 ? editText_link_name : textView_ble).getText().toString();
                    if (linkName.length() == 0)
                        linkName = "DBT Taylor";
                    textView_ble.setText(linkName);
                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_RE_DISCOVERING_BLE_DEVICE");
                    break;
                case R.id.button_file_load:
                    try {
                        // With no files, the selected position is invalid and getItem throws. The
                        // catch below absorbs that, so the button then does nothing.
                        if (adapter_spinner_load.getItem(spinner_program_preset.getSelectedItemPosition()).length() != 0) {
                            final String fullPath = Environment.getExternalStorageDirectory().toString() + "/AM235" + File.separator + adapter_spinner_load.getItem(spinner_program_preset.getSelectedItemPosition());
                            byte[] all_param = Util.readFileFromExternalStorage(fullPath);
                            // the first 43 bytes are the general parameters, the rest the EQ parameters
                            mainActivity.set_all_parameters(Arrays.copyOfRange(all_param, 0, GeneralDefine.USER_DATA_COUNT));
                            // The EQ part is everything after the general block, so its length
                            // follows the file size. For example, a file of USER_DATA_COUNT + 40
                            // bytes yields 40 EQ bytes.
                            mainActivity.set_all_eqparameter(Arrays.copyOfRange(all_param, GeneralDefine.USER_DATA_COUNT, all_param.length));
                            // Sent only after both setters have run, so listeners see the complete
                            // loaded set.
                            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_ALL_PARAMETER");
                        }
                    } catch (Exception e) {

                    }
                    break;
                case R.id.button_file_delete:
                    try {
                        final String fullPath = Environment.getExternalStorageDirectory().toString() + "/AM235" + File.separator + adapter_spinner_load.getItem(spinner_program_preset.getSelectedItemPosition());
                        File myFile = new File(fullPath);
                        // A missing file is skipped, but the spinners are still refreshed. If
                        // getItem throws, the refresh is skipped.
                        if (myFile.exists())
                            myFile.delete();
                        updateSpinner();
                    } catch (Exception e) {

                    }
                    break;
                case R.id.button_file_save:
                    // Saving goes ahead only when Util.createDirectory reports success. Either
                    // way, updateSpinner runs afterwards.
                    if (Util.createDirectory("AM235")) {
                                            /* check if same file name if so alert */
                        boolean hasSameFileName = false;
                        String path = Environment.getExternalStorageDirectory().toString() + "/AM235";
                        File f = new File(path);
                        File files[] = f.listFiles();
                        // Compares exact names with the typed text and records the match in
                        // saveFileName for the dialog callback.
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].getName().equals(editText_save_file_name.getText().toString())) {
                                hasSameFileName = true;
                                saveFileName = editText_save_file_name.getText().toString();
                            }
                        }
                        if (hasSameFileName) {
                            // On a match, the write is deferred to the dialog. The button labelled
                            // OK sits in the negative slot and overwrites the file; the one
                            // labelled Cancel sits in the positive slot and does nothing.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                    mainActivity)
                                    .setTitle("Warning!!!")
                                    .setCancelable(true)
                                    .setMessage("Has Same File Name")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            final String fullPath = Environment.getExternalStorageDirectory().toString() + "/AM235" + File.separator + saveFileName;
                                            // The buffer places the general parameters at offset 0
                                            // and the EQ parameters right after them, the same
                                            // order the load branch splits. With G general and E
                                            // EQ bytes, the file holds G + E bytes and EQ starts
                                            // at offset G.
                                            byte[] all_param = new byte[mainActivity.get_all_parameter().length + mainActivity.get_all_eqparameter().length];
                                            System.arraycopy(mainActivity.get_all_parameter(), 0, all_param, 0, mainActivity.get_all_parameter().length);
                                            System.arraycopy(mainActivity.get_all_eqparameter(), 0, all_param, mainActivity.get_all_parameter().length, mainActivity.get_all_eqparameter().length);
                                            Util.writeFileOnExternalStorage(all_param, fullPath);
                                        }
                                    })
                                    .setPositiveButton("Cancel", null);

                            // show returns at once, so updateSpinner below runs before the user
                            // answers. An overwrite adds no new name, so the listing stays
                            // current.
                            alertDialog.show();
                        } else {
                                            /* save setting */
                            final String fullPath = Environment.getExternalStorageDirectory().toString() + "/AM235" + File.separator + editText_save_file_name.getText().toString();
                            byte[] all_param = new byte[mainActivity.get_all_parameter().length + mainActivity.get_all_eqparameter().length];
                            System.arraycopy(mainActivity.get_all_parameter(), 0, all_param, 0, mainActivity.get_all_parameter().length);
                            System.arraycopy(mainActivity.get_all_eqparameter(), 0, all_param, mainActivity.get_all_parameter().length, mainActivity.get_all_eqparameter().length);
                            Util.writeFileOnExternalStorage(all_param, fullPath);
                        }
                    } else {
                        Log.e("Debug", "Directory not created");
                    }
                    // Also clears the name field, so after a plain save the field is empty again.
                    updateSpinner();
                    break;
            }
        }
    };

    /**
     * Rebuilds both adapters from the folder listing in the order listFiles returns, and only when
     * Util.createDirectory succeeds; otherwise the adapters and the field keep their old contents.
     */
    private void updateSpinner() {
        if (Util.createDirectory("AM235")) {
            adapter_spinner_load.clear();
            adapter_spinner_save.clear();
            String path = Environment.getExternalStorageDirectory().toString() + "/AM235";
            Log.d("Files", "Path: " + path);
            File f = new File(path);
            File file[] = f.listFiles();
            Log.d("Files", "Size: " + file.length);
            for (int i = 0; i < file.length; i++) {
                Log.d("Files", "FileName:" + file[i].getName());
                adapter_spinner_load.add(file[i].getName());
                adapter_spinner_save.add(file[i].getName());
            }
            adapter_spinner_load.notifyDataSetChanged();
            adapter_spinner_save.notifyDataSetChanged();
            editText_save_file_name.setText("");
        }
    }

    /**
     * Reacts to the two actions in makeActivityCommandIntentFilter; any other action is ignored.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garremex.m3hpa_si.ACTION_UPDATE_COMMON" == action) {
                updateUI();
            } else if ("com.garremex.m3hpa_si.ACTION_UPDATE_COMMON_SHOW_NAME" == action) {
                linkName = intent.getStringExtra("MESSAGE");
                // An empty name from the sender falls back to the default, matching the link
                // button's rule.
                if (linkName.length() == 0)
                    linkName = "DBT Taylor";
                textView_ble.setText(linkName);
            }
        }
    };

    private static IntentFilter makeActivityCommandIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_UPDATE_COMMON");
        intentFilter.addAction("com.garremex.m3hpa_si.ACTION_UPDATE_COMMON_SHOW_NAME");
        return intentFilter;
    }

    /**
     * Shows the model only when the link is connected and target is non-zero, and then disables
     * the device spinner so the model cannot change mid-connection. A connected target outside 2,
     * 16, 19 and 22 still disables the spinner but leaves the label as it was. The else branch
     * does not re-enable the spinner.
     */
    public void updateUI() {
        if (BluetoothService.ble_link_status == BluetoothService.BLE_CONNECTED && target != 0x00) {
            if (target == 2) {
                spinner_connect_device.setSelection(0);
                textView_amp.setText("D2.1");
            } else if (target == 16) {
                spinner_connect_device.setSelection(1);
                textView_amp.setText("A100");
            } else if (target == 19 || target == 22) {
                spinner_connect_device.setSelection(2);
                textView_amp.setText("A300/A600");
            }
            spinner_connect_device.setEnabled(false);
        } else {
            textView_amp.setText("No Device");
        }
    }
}
