/*
 * Edits a set of power-related parameter bytes: it reads each byte from MainActivity with
 * get_parameter, shows it on switches, a spinner, check boxes, a seek bar and radio groups, and on
 * each user change stores the new byte with set_parameter and sends it with broadcastUpdate under
 * its own action string. updateUI runs on every view-state restore and does four steps in order:
 * look up the views, load the bytes, set the widgets, attach the listeners. The ini_stage flag is
 * true throughout those steps, and every listener checks it, so widget changes made during setup
 * are neither stored nor sent.
 */
package com.garremex.m3hpa_si;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class Frag_power extends Fragment {
    /**
     * Set in onAttach. Every parameter read and write goes through it, so the fragment must be
     * attached before updateUI runs.
     */
    MainActivity mainActivity;

    public Switch switch_autodetect_off_on;
    public Spinner spinner_autodetect;
    public CheckBox checkBox_audiosignalon;
    public CheckBox checkBox_audiosignaloff;
    public Switch switch_limiter;
    public Switch switch_DC_trigger_off_on;

    public SeekBar seekBar_autooff;
    public RadioGroup radioGroup_rc_power;
    public RadioButton radioButton_rc_standby;
    public RadioButton radioButton_rc_power_off;

    public RadioGroup radioGroup_sensitivity;
    public RadioButton radioButton1V;
    public RadioButton radioButton500mV;
    public RadioButton radioButton250mV;

    public TextView textView_autooff;
    public FrameLayout SensitivityFrameLayout, DCTriggerFrameLayout;

    // auto_off: bit 7 = auto on, bit 6 = auto off, bits 0-5 = minutes
    public byte limiter, autodetect, auto_off, power_off_mode, dctrigger , sensitivity;

    /**
     * True only inside updateUI. Each listener still updates its field in memory, but skips
     * set_parameter and broadcastUpdate while this is set.
     */
    private boolean ini_stage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_power, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity =(MainActivity) activity;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        // Rebuilds the whole UI from the stored parameters each time the view state is restored,
        // so the widgets show the stored values rather than stale widget state.
        updateUI();
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * The order matters: set_Component_initial dereferences the views found by setupComponent and
     * reads the bytes loaded by set_Component_Value_initial, and the listeners are attached last.
     */
    public void updateUI(){
        ini_stage=true;
        setupComponent();
        set_Component_Value_initial();
        set_Component_initial();
        set_Listener();
        ini_stage=false;
    }


    private void setupComponent(){
        switch_autodetect_off_on = (Switch)getView().findViewById(R.id.switch_autodetect_off_on);
        spinner_autodetect = (Spinner)getView().findViewById(R.id.spinner_autodetect);

        seekBar_autooff = (SeekBar)getView().findViewById(R.id.seekBar_autooff);
        textView_autooff = (TextView)getView().findViewById(R.id.textView_autooff);
        checkBox_audiosignalon = (CheckBox) getView().findViewById(R.id.checkBox_auto_on);
        checkBox_audiosignaloff = (CheckBox) getView().findViewById(R.id.checkBox_auto_off);

        switch_limiter = (Switch)getView().findViewById(R.id.switch_limiter);
        switch_DC_trigger_off_on = (Switch)getView().findViewById(R.id.switch_DC_trigger_off_on);

        radioGroup_rc_power = (RadioGroup)getView().findViewById(R.id.radioGroup_rc_power);
        radioButton_rc_standby =(RadioButton)getView().findViewById(R.id.radioButton_standby);
        radioButton_rc_power_off=(RadioButton)getView().findViewById(R.id.radioButton_power_off);

        radioGroup_sensitivity =(RadioGroup) getView().findViewById(R.id.radioGroup_sensitivity);
        radioButton1V =(RadioButton)getView().findViewById(R.id.radioButton1V);
        radioButton500mV =(RadioButton)getView().findViewById(R.id.radioButton500mV);
        radioButton250mV =(RadioButton)getView().findViewById(R.id.radioButton250mV);


        SensitivityFrameLayout = (FrameLayout) getView().findViewById(R.id.SensitivityFrameLayout);
        DCTriggerFrameLayout = (FrameLayout) getView().findViewById(R.id.DCTriggerFrameLayout);

        // The sensitivity and DC trigger panels are shown only when Frag_common.target is not 16,
        // 2 or 0. Their values are still loaded and set either way.
        if ((Frag_common.target != 16) && (Frag_common.target != 2) && (Frag_common.target != 0)){
            SensitivityFrameLayout.setVisibility(View.VISIBLE);
            DCTriggerFrameLayout.setVisibility(View.VISIBLE);
        }else {
            SensitivityFrameLayout.setVisibility(View.GONE);
            DCTriggerFrameLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Each field reads its own parameter slot, and the listeners write back to these same slots.
     */
    private void set_Component_Value_initial(){
        autodetect = mainActivity.get_parameter(GeneralDefine.USER_INPUT_PRIORITY);
        auto_off = mainActivity.get_parameter(GeneralDefine.USER_AUTO_OFF);
        limiter = mainActivity.get_parameter(GeneralDefine.USER_LIMITER);
        power_off_mode = mainActivity.get_parameter(GeneralDefine.USER_POWER_OFF_MODE);
        dctrigger = mainActivity.get_parameter(GeneralDefine.USER_POWER_DC_TRIGGER);
        sensitivity = mainActivity.get_parameter(GeneralDefine.USER_POWER_SENSITIVITY);
    }

    /**
     * Maps spinner positions 0 to 5 to the six priority constants, for example position 3 gives
     * PRIORITY_231. Any other position gives PRIORITY_DISABLE. This is the inverse of the
     * selection chain in set_Component_initial.
     */
    private byte transfer_item_to_priority(int item) {
        byte val_detect=GeneralDefine.PRIORITY_DISABLE;

        if (item == 0) {
            val_detect=GeneralDefine.PRIORITY_123;
        }else if (item == 1) {
            val_detect=GeneralDefine.PRIORITY_132;
        }else if (item == 2) {
            val_detect=GeneralDefine.PRIORITY_213;
        }else if (item == 3) {
            val_detect=GeneralDefine.PRIORITY_231;
        }else if (item == 4) {
            val_detect=GeneralDefine.PRIORITY_312;
        }else if (item == 5) {
            val_detect=GeneralDefine.PRIORITY_321;
        }

        return val_detect;
    }

    private void set_Component_initial(){
        // If autodetect matches neither PRIORITY_DISABLE nor any of the six constants, the switch
        // is turned on but the spinner keeps whatever item it already shows.
        if (autodetect == GeneralDefine.PRIORITY_DISABLE) {
            switch_autodetect_off_on.setChecked(false);
            spinner_autodetect.setEnabled(false);
        }else{
            switch_autodetect_off_on.setChecked(true);
            spinner_autodetect.setEnabled(true);

            if (autodetect == GeneralDefine.PRIORITY_123) {
                spinner_autodetect.setSelection(0, false);
            }else if (autodetect == GeneralDefine.PRIORITY_132) {
                spinner_autodetect.setSelection(1, false);
            }else if (autodetect == GeneralDefine.PRIORITY_213) {
                spinner_autodetect.setSelection(2, false);
            }else if (autodetect == GeneralDefine.PRIORITY_231) {
                spinner_autodetect.setSelection(3, false);
            }else if (autodetect == GeneralDefine.PRIORITY_312) {
                spinner_autodetect.setSelection(4, false);
            }else if (autodetect == GeneralDefine.PRIORITY_321) {
                spinner_autodetect.setSelection(5, false);
            }
        }

        // Progress 0 to 25 stands for 5 to 30 minutes. For example, auto_off 0x4A has minute bits
        // 0x0A = 10, so progress is 5 and, because bit 6 is set, the text reads 10 followed by
        // str_min.
        seekBar_autooff.setMax(25);
        textView_autooff.setText((auto_off & 0xc0)==0?"Disable":(((auto_off & 0x3f)) + getResources().getString(R.string.str_min)));
        seekBar_autooff.setProgress((auto_off & 0x3f)-5);

        // Only two cases are handled here: both flag bits clear, or bit 6 set. When only bit 7 is
        // set, the auto off box and the seek bar keep their current state, and the next line sets
        // the auto on box from bit 7 alone.
        if ((auto_off & 0xc0)==(0x00)){
            checkBox_audiosignalon.setChecked(false);
            checkBox_audiosignaloff.setChecked(false);
            seekBar_autooff.setEnabled(false);
        }else if ((auto_off & 0x40)==(0x40)){
            checkBox_audiosignaloff.setChecked(true);
            seekBar_autooff.setEnabled(true);
        }
        checkBox_audiosignalon.setChecked((auto_off & 0x80)==(0x80));
        if (limiter==0)
            switch_limiter.setChecked(false);
        else
            switch_limiter.setChecked(true);
        // Zero selects power off and any nonzero value selects standby. The radio listener writes
        // back 0x00 or 0x01.
        if (power_off_mode==0)
            radioGroup_rc_power.check(R.id.radioButton_power_off);
        else
            radioGroup_rc_power.check(R.id.radioButton_standby);
        if (dctrigger==0)
            switch_DC_trigger_off_on.setChecked(false);
        else
            switch_DC_trigger_off_on.setChecked(true);

        // Mapping: 2 is 1V, 1 is 500mV, 0 is 250mV. Any other value leaves the radio group as it
        // is.
        if(sensitivity == 0x02){
            radioButton1V.setChecked(true);
            radioButton500mV.setChecked(false);
            radioButton250mV.setChecked(false);
        }else if(sensitivity == 0x01) {
            radioButton1V.setChecked(false);
            radioButton500mV.setChecked(true);
            radioButton250mV.setChecked(false);
        }else if(sensitivity ==0x00) {
            radioButton1V.setChecked(false);
            radioButton500mV.setChecked(false);
            radioButton250mV.setChecked(true);
        }

    }

    /**
     * Listeners are attached only after set_Component_initial, so its setChecked calls on the
     * switches and boxes do not reach them.
     */
    private void set_Listener(){
        // One listener object serves all three switches and tells them apart by view id. Both
        // check boxes likewise share check_auto_on.
        switch_autodetect_off_on.setOnCheckedChangeListener(swtOnCheckedChange);
        spinner_autodetect.setOnItemSelectedListener(spinnerOnItemSelected);
        checkBox_audiosignalon.setOnCheckedChangeListener(check_auto_on);
        checkBox_audiosignaloff.setOnCheckedChangeListener(check_auto_on);
        seekBar_autooff.setOnSeekBarChangeListener(OnSeekBarChange_autooff);
        switch_limiter.setOnCheckedChangeListener(swtOnCheckedChange);
        switch_DC_trigger_off_on.setOnCheckedChangeListener(swtOnCheckedChange);
        radioGroup_rc_power.setOnCheckedChangeListener(change_radio_rc_power);
        radioGroup_sensitivity.setOnCheckedChangeListener(change_radio_sensitivity);
    }

    private CompoundButton.OnCheckedChangeListener swtOnCheckedChange
            = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(
                CompoundButton buttonView, boolean isChecked) {

            switch(buttonView.getId()){
                case R.id.switch_autodetect_off_on:
                    if (isChecked){
                        // Turning the switch on takes the spinner's current position, so the
                        // priority sent is the one the spinner shows.
                        autodetect=transfer_item_to_priority(spinner_autodetect.getSelectedItemPosition());
                        spinner_autodetect.setEnabled(true);
                    }else {
                        autodetect=GeneralDefine.PRIORITY_DISABLE;
                        spinner_autodetect.setEnabled(false);
                    }
                    // For this switch the value is broadcast before it is stored, and the calling
                    // thread then blocks for 100 ms.
                    if(!ini_stage){
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_INPUT_PRIORITY",autodetect);
                        mainActivity.set_parameter(GeneralDefine.USER_INPUT_PRIORITY,autodetect);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                    }
                    break;
                case R.id.switch_limiter:
                    if (isChecked)
                        limiter=(byte)1;
                    else
                        limiter=(byte)0;
                    if(!ini_stage) {
                        mainActivity.set_parameter(GeneralDefine.USER_LIMITER,limiter);
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_POWER_LIMITER",limiter);
                    }
                    break;
                case R.id.switch_DC_trigger_off_on:
                    if (isChecked)
                        dctrigger =(byte) 1;
                    else
                        dctrigger =(byte) 0;

                    if(!ini_stage) {
                        mainActivity.set_parameter(GeneralDefine.USER_POWER_DC_TRIGGER, dctrigger);
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_POWER_TRIGGER", dctrigger);
                    }
                    break;
            }
        }

    };

    private AdapterView.OnItemSelectedListener spinnerOnItemSelected
            = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> parent,
                                   View view, int position, long id) {

            // Selections made while the switch is off are ignored here. They take effect when the
            // switch is turned on, through the position read at the switch case.
            if (switch_autodetect_off_on.isChecked()) {
                autodetect = transfer_item_to_priority(position);
                if (!ini_stage) {
                    mainActivity.set_parameter(GeneralDefine.USER_INPUT_PRIORITY, autodetect);
                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_INPUT_PRIORITY", autodetect);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private CompoundButton.OnCheckedChangeListener check_auto_on
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.checkBox_auto_on:
                    if (isChecked) {
                        // Auto on sets bits 6 and 7 together and ticks the auto off box. When
                        // that box changes state, setChecked fires its nested callback, which
                        // sends the value, and the return skips the write here. When it is
                        // already ticked, the value is sent here.
                        auto_off |= (0xC0);
                        if (checkBox_audiosignaloff.isChecked()) break;
                        checkBox_audiosignaloff.setChecked(true);
                        return;
                    }else {
                        // Clears only bit 7. Bit 6 and the auto off box stay as they are, so 0xCA
                        // becomes 0x4A.
                        auto_off &= (0x7F);
                    }
                    break;
                case R.id.checkBox_auto_off:
                    if (isChecked) {
                        // Sets bit 6 and shows the current minutes, for example 0x0A becomes 0x4A
                        // and the text reads "10 mins". This text uses a literal suffix, not
                        // str_min.
                        auto_off |= (0x40);
                        seekBar_autooff.setEnabled(true);
                        textView_autooff.setText((auto_off & 0x3f)+" mins");
                    }else{
                        // Clears only bit 6, so 0xCA becomes 0x8A with bit 7 kept, while the text
                        // still shows "Disable".
                        auto_off &= (0xBF);
                        seekBar_autooff.setEnabled(false);
                        textView_autooff.setText("Disable");
                    }
                    break;
            }

            // Both check boxes reach this write, except the auto on path that ticks the auto off
            // box and returns early.
            if (!ini_stage) {
                mainActivity.set_parameter(GeneralDefine.USER_AUTO_OFF, auto_off);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_AUTO_OFF_ON",auto_off);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_autooff
            = new SeekBar.OnSeekBarChangeListener(){

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Dragging changes auto_off only in memory. The byte is stored and sent once, when the
            // touch ends.
            if (!ini_stage) {
                textView_autooff.setText(Integer.toString(progress+5) + getResources().getString(R.string.str_min));
                // Keeps the two flag bits and replaces the minutes, which range from 5 to 30 and
                // fit in the six low bits. For example, progress 10 turns 0xCA into 0xCF.
                auto_off &= (0xC0);
                auto_off |= ((byte)(progress+5));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ini_stage) {
                mainActivity.set_parameter(GeneralDefine.USER_AUTO_OFF, auto_off);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_AUTO_OFF_ON",auto_off);
            }
        }

    };

    private RadioGroup.OnCheckedChangeListener change_radio_rc_power =new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any other id, such as -1 after the check is cleared, leaves power_off_mode unchanged
            // but still stores and sends it.
            if (checkedId==R.id.radioButton_standby) {
                power_off_mode =0x01;
            }else if (checkedId==R.id.radioButton_power_off) {
                power_off_mode =0x00;
            }

            if (!ini_stage) {
                mainActivity.set_parameter(GeneralDefine.USER_POWER_OFF_MODE, power_off_mode);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_POWER_OFF_MODE", power_off_mode);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener change_radio_sensitivity =new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Uses the same value mapping that set_Component_initial uses to pick the button, so
            // the stored byte and the checked button stay consistent.
            if (checkedId==R.id.radioButton1V) {
                sensitivity =0x02;
            }else if (checkedId==R.id.radioButton500mV) {
                sensitivity =0x01;
            }else if (checkedId==R.id.radioButton250mV) {
                sensitivity =0x00;
            }
            if (!ini_stage) {
                mainActivity.set_parameter(GeneralDefine.USER_POWER_SENSITIVITY, sensitivity);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_POWER_SENSITIVITY", sensitivity);
            }
        }
    };

}
