/*
 * Shows the subwoofer settings screen and keeps it in step with the byte parameters held by
 * MainActivity. updateUI looks up the widgets, copies each parameter into a byte field, sets the
 * widgets from those fields, and only then attaches the listeners. User changes update the fields
 * and are stored with set_parameter and announced with broadcastUpdate. The ini_stage flag is true
 * for the whole of updateUI, and the switch, seekbar and phase listeners check it so that
 * programmatic widget changes are not written back.
 */
package com.garremex.m3hpa_si;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Fragment for the subwoofer page; it reads and writes settings through the hosting MainActivity,
 * which must be attached before any view method runs.
 */
public class Frag_subwoofer extends Fragment {

    /* Switch */
    public Switch switch_subout_on;
    public Switch switch_lfe_sub;
    public Switch switch_mains_hi_pass;

    /* SeekBar */
    public SeekBar seekBar_subsonic_frequency;
    public SeekBar seekBar_crossover_frequency;
    public SeekBar seekBar_mains_hi_pass;

    /* TextView */
    public TextView textView_subsonic_frequency;
    public TextView textView_crossover_frequency;
    public TextView textView_mains_hi_pass;

    /* Spinner */
    public Spinner spinner_crossover_slope;

    /* RadioGroup */
    public RadioGroup radioGroup_phase;

    /* RadioButton */
    public RadioButton radio_phase_0;
    public RadioButton radio_phase_45;
    public RadioButton radio_phase_90;
    public RadioButton radio_phase_135;
    public RadioButton radio_phase_180;
    public RadioButton radio_phase_225;
    public RadioButton radio_phase_270;
    public RadioButton radio_phase_315;

    /* FrameLayout */
    public FrameLayout highPass_frameLayout;

    /**
     * Host activity, cast in onAttach; every parameter read, write and broadcast goes through it.
     */
    MainActivity mainActivity;
    /**
     * True only while updateUI runs, so listeners left attached by an earlier updateUI call skip
     * set_parameter and broadcastUpdate when the widgets are reset.
     */
    private boolean ini_stage;

    /**
     * Byte copies of the device parameters; they are loaded in set_Component_Value_initial and
     * changed by the listeners before being written back.
     */
    public byte subout_sw;
    public byte subsonic_freq;
    public byte sub_lfe_sw;
    public byte crossover_freq;
    public byte crossover_slope;
    public byte phase_degree;
    public byte filter_type;
    /**
     * Hi-pass frequency split into bytes, index 1 high and index 0 low; for example 300 Hz is
     * stored as [1]=1, [0]=44.
     */
    public byte[] filter_freq = new byte[2];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_subwoofer, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs updateUI each time view state is restored, so the widgets are rebuilt from the
        // stored parameters whenever the view is recreated.
        updateUI();
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * The order matters: widgets must be found before anything touches them, the fields must be
     * loaded before widgets are set from them, and listeners are attached last.
     */
    public void updateUI() {
        /* update init flag first */
        ini_stage = true;
        setupComponent();
        set_Component_Value_initial();
        set_Component_initial();
        set_Listener();
        ini_stage = false;
    }

    /**
     * Requires getView() to be non-null, so it can only run once onCreateView has returned the
     * inflated layout.
     */
    private void setupComponent() {
        switch_subout_on = (Switch) getView().findViewById(R.id.switch_subout_on);

        switch_lfe_sub = (Switch) getView().findViewById(R.id.switch_lfe_sub);

        switch_mains_hi_pass = (Switch) getView().findViewById(R.id.switch_mains_hi_pass);

        seekBar_subsonic_frequency = (SeekBar) getView().findViewById(R.id.seekBar_subsonic_frequency);

        seekBar_crossover_frequency = (SeekBar) getView().findViewById(R.id.seekBar_crossover_frequency);

        seekBar_mains_hi_pass = (SeekBar) getView().findViewById(
                R.id.seekBar_mains_hi_pass);

        textView_subsonic_frequency = (TextView) getView().findViewById(R.id.textView_subsonic_frequency);

        textView_crossover_frequency = (TextView) getView().findViewById(R.id.textView_crossover_frequency);

        textView_mains_hi_pass = (TextView) getView().findViewById(R.id.textView_mains_hi_pass);

        spinner_crossover_slope = (Spinner) getView().findViewById(R.id.spinner_crossover_slope);

        radioGroup_phase = (RadioGroup) getView().findViewById(R.id.radioGroup_phase);
        radio_phase_0 = (RadioButton) getView().findViewById(R.id.radio_phase_0);
        radio_phase_45 = (RadioButton) getView().findViewById(R.id.radio_phase_45);
        radio_phase_90 = (RadioButton) getView().findViewById(R.id.radio_phase_90);
        radio_phase_135 = (RadioButton) getView().findViewById(R.id.radio_phase_135);
        radio_phase_180 = (RadioButton) getView().findViewById(R.id.radio_phase_180);
        radio_phase_225 = (RadioButton) getView().findViewById(R.id.radio_phase_225);
        radio_phase_270 = (RadioButton) getView().findViewById(R.id.radio_phase_270);
        radio_phase_315 = (RadioButton) getView().findViewById(R.id.radio_phase_315);

        highPass_frameLayout = (FrameLayout) getView().findViewById(R.id.highPass_frameLayout);

        // For target 0 or 2 the output switch and hi-pass block are shown; for any other target
        // the subwoofer is forced on and both are hidden.
        if ((Frag_common.target == 2) || (Frag_common.target == 0)) {
            switch_subout_on.setVisibility(View.VISIBLE);
            highPass_frameLayout.setVisibility(View.VISIBLE);
        } else {
            // This write happens before set_Component_Value_initial reads USER_SUBWOOFER_ENABLE
            // back into subout_sw.
            mainActivity.set_parameter(GeneralDefine.USER_SUBWOOFER_ENABLE, (byte) 1);
            switch_subout_on.setVisibility(View.GONE);
            highPass_frameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the current value of each setting; the hi-pass frequency is read as its two bytes.
     */
    private void set_Component_Value_initial() {
        subout_sw = mainActivity.get_parameter(GeneralDefine.USER_SUBWOOFER_ENABLE);
        subsonic_freq = mainActivity.get_parameter(GeneralDefine.USER_SUBSONIC_FREQUENCY);
        sub_lfe_sw = mainActivity.get_parameter(GeneralDefine.USER_CROSSOVER_MODE);
        crossover_freq = mainActivity.get_parameter(GeneralDefine.USER_CROSSOVER_FREQUENCY);
        crossover_slope = mainActivity.get_parameter(GeneralDefine.USER_CROSSOVER_SLOPE);
        phase_degree = mainActivity.get_parameter(GeneralDefine.USER_PHASE);
        filter_type = mainActivity.get_parameter(GeneralDefine.USER_FILTER_TYPE);
        filter_freq[1] = mainActivity.get_parameter(GeneralDefine.USER_FILTER_FREQ_H);
        filter_freq[0] = mainActivity.get_parameter(GeneralDefine.USER_FILTER_FREQ_L);
    }

    private void set_Component_initial() {
        /* 1. Set Switch_on */
        switch_subout_on.setChecked((subout_sw == 0x01));
        // set_Component_Enable reads sub_lfe_sw and filter_type, so both must already be loaded
        // here.
        if (switch_subout_on.isChecked() == true) {
            set_Component_Enable(true);
        } else {
            set_Component_Enable(false);
        }

        /* 2. Set Switch_lfe_sub */
        switch_lfe_sub.setChecked(sub_lfe_sw != 0);
        // The crossover bar and slope spinner are enabled only when both the subwoofer output and
        // the LFE/sub switch are on.
        if (switch_lfe_sub.isChecked() == true && switch_subout_on.isChecked() == true) {
            seekBar_crossover_frequency.setEnabled(true);
            spinner_crossover_slope.setEnabled(true);
        } else {
            seekBar_crossover_frequency.setEnabled(false);
            spinner_crossover_slope.setEnabled(false);
        }

        /* 3. Set SeekBar_subsonic_frequency */
        seekBar_subsonic_frequency.setMax(8);
        // Progress is 40 minus the frequency, so 40 Hz gives progress 0 and 32 Hz gives progress
        // 8, the maximum; SeekBar clamps any value outside 0..8.
        seekBar_subsonic_frequency.setProgress(40 - subsonic_freq);
        textView_subsonic_frequency.setText(Integer.toString(subsonic_freq) + getResources().getString(R.string.str_hz));

        /* 4. Set SeekBar_crossover_frequency */
        seekBar_crossover_frequency.setMax(MainActivity.byteToUnsignedInt(GeneralDefine.CROSSOVER_FREQUENCY_160) - 40);
        // Progress is the frequency minus 40, so 80 Hz gives progress 40; the byte is converted
        // with byteToUnsignedInt because frequencies above 127 do not fit a signed byte.
        seekBar_crossover_frequency.setProgress(MainActivity.byteToUnsignedInt(crossover_freq) - 40);
        textView_crossover_frequency.setText(Integer.toString(MainActivity.byteToUnsignedInt(crossover_freq)) + getResources().getString(R.string.str_hz));

         /* 5. Set Spinner_crossover_slope */
        if (crossover_slope == 0) {
            spinner_crossover_slope.setSelection(0, false);
        } else if (crossover_slope == 1) {
            spinner_crossover_slope.setSelection(1, false);
        } else if (crossover_slope == 2) {
            spinner_crossover_slope.setSelection(2, false);
        } else if (crossover_slope == 3) {
            spinner_crossover_slope.setSelection(3, false);
        } else if (crossover_slope == 4) {
            spinner_crossover_slope.setSelection(4, false);
        }

        /* 6. Set RadioGroup_phase */
        if (phase_degree == GeneralDefine.PHASE_DEGREE_0) {
            radioGroup_phase.check(R.id.radio_phase_0);
        } else if (phase_degree == GeneralDefine.PHASE_DEGREE_45) {
            radioGroup_phase.check(R.id.radio_phase_45);
        } else if (phase_degree == GeneralDefine.PHASE_DEGREE_90) {
            radioGroup_phase.check(R.id.radio_phase_90);
        } else if (phase_degree == GeneralDefine.PHASE_DEGREE_135) {
            radioGroup_phase.check(R.id.radio_phase_135);
        } else if (phase_degree == GeneralDefine.PHASE_DEGREE_180) {
            radioGroup_phase.check(R.id.radio_phase_180);
        } else if (phase_degree == GeneralDefine.PHASE_DEGREE_225) {
            radioGroup_phase.check(R.id.radio_phase_225);
        } else if (phase_degree == GeneralDefine.PHASE_DEGREE_270) {
            radioGroup_phase.check(R.id.radio_phase_270);
        } else if (phase_degree == GeneralDefine.PHASE_DEGREE_315) {
            radioGroup_phase.check(R.id.radio_phase_315);
        }

        /* 7. Set Hi-Pass Filter */
        seekBar_mains_hi_pass.setMax(460); // 500 - 40
        // The switch is checked for any nonzero filter_type.
        switch_mains_hi_pass.setChecked(filter_type != 0);

        int temp;
        // Rebuilds the frequency as high*256 + low; for example [1]=0, [0]=200 (stored as -56)
        // gives 200 Hz and progress 160. The unsigned conversion keeps low bytes above 127 from
        // going negative.
        temp = MainActivity.byteToUnsignedInt(filter_freq[1]) * 256 + MainActivity.byteToUnsignedInt(filter_freq[0]);
        seekBar_mains_hi_pass.setProgress(temp - 40);
        textView_mains_hi_pass.setText(Integer.toString(temp) + getResources().getString(R.string.str_hz));
    }

    /**
     * Enables or disables all subwoofer controls together. The hi-pass seekbar is enabled only
     * when en is true and filter_type is exactly 1, and the crossover bar and slope only when en
     * is true and the LFE/sub switch is on, so both must already be loaded before this is called.
     */
    private void set_Component_Enable(boolean en) {
        seekBar_subsonic_frequency.setEnabled(en);
        seekBar_crossover_frequency.setEnabled(en && sub_lfe_sw != 0);
        spinner_crossover_slope.setEnabled(en && sub_lfe_sw != 0);

        radioGroup_phase.setEnabled(en);

        // RadioGroup.setEnabled does not reach its child buttons, so each phase button is enabled
        // or disabled separately.
        radio_phase_0.setEnabled(en);
        radio_phase_45.setEnabled(en);
        radio_phase_90.setEnabled(en);
        radio_phase_135.setEnabled(en);
        radio_phase_180.setEnabled(en);
        radio_phase_225.setEnabled(en);
        radio_phase_270.setEnabled(en);
        radio_phase_315.setEnabled(en);

        switch_lfe_sub.setEnabled(en);

        switch_mains_hi_pass.setEnabled(en);
        // The hi-pass bar first follows en, and while en is true it is then narrowed by
        // filter_type.
        seekBar_mains_hi_pass.setEnabled(en);
        if(en){
            if(filter_type==1){
                seekBar_mains_hi_pass.setEnabled(true);
            }else{
                seekBar_mains_hi_pass.setEnabled(false);
            }
        }
    }

    private void set_Listener() {
        // Attached only after the widgets hold their initial values. On a repeat updateUI call,
        // the listeners from the earlier call are still attached while the widgets are reset,
        // which is why ini_stage is needed.
        switch_subout_on.setOnCheckedChangeListener(swtOnCheckedChange);
        switch_lfe_sub.setOnCheckedChangeListener(swtOnCheckedChange);
        switch_mains_hi_pass.setOnCheckedChangeListener(swtOnCheckedChange);
        seekBar_subsonic_frequency.setOnSeekBarChangeListener(OnSeekBarChange_subsonic_frequency);
        seekBar_crossover_frequency.setOnSeekBarChangeListener(OnSeekBarChange_crossover_frequency);
        seekBar_mains_hi_pass.setOnSeekBarChangeListener(OnSeekBarChange_mains_hi_pass);
        spinner_crossover_slope.setOnItemSelectedListener(spinnerOnItemSelected);
        radioGroup_phase.setOnCheckedChangeListener(change_radioGroup_phase);
    }

    /**
     * One listener is shared by the three switches, and the view id selects which setting changes.
     */
    private CompoundButton.OnCheckedChangeListener swtOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.switch_subout_on:
                    // Updating the field and the enabled state happens on every change, but the
                    // parameter is stored and broadcast only outside initialization.
                    if (isChecked == true) { //enable
                        subout_sw = 0x01;
                        set_Component_Enable(true);
                    } else {
                        subout_sw = 0x00;
                        set_Component_Enable(false);
                    }

                    if (Frag_subwoofer.this.ini_stage == false) {
                        mainActivity.set_parameter(GeneralDefine.USER_SUBWOOFER_ENABLE, subout_sw);
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_SUBWOOFER_ENABLE", subout_sw);
                    }
                    break;

                case R.id.switch_lfe_sub:
                    // Turning the LFE/sub switch on or off enables or disables the crossover bar
                    // and slope spinner with it.
                    if (isChecked == true) {
                        seekBar_crossover_frequency.setEnabled(true);
                        spinner_crossover_slope.setEnabled(true);
                        sub_lfe_sw = 0x01;
                    } else {
                        seekBar_crossover_frequency.setEnabled(false);
                        spinner_crossover_slope.setEnabled(false);
                        sub_lfe_sw = 0x00;
                    }

                    if (Frag_subwoofer.this.ini_stage == false) {
                        mainActivity.set_parameter(GeneralDefine.USER_CROSSOVER_MODE, sub_lfe_sw);
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_MODE", sub_lfe_sw);
                    }
                    break;

                case R.id.switch_mains_hi_pass:
                    // Checked sets filter_type to 1, which is the value set_Component_Enable
                    // requires to enable the hi-pass bar.
                    if (isChecked == true) {
                        filter_type = 0x01;
                        seekBar_mains_hi_pass.setEnabled(true);
                    } else {
                        filter_type = 0x00;
                        seekBar_mains_hi_pass.setEnabled(false);
                    }

                    if (Frag_subwoofer.this.ini_stage == false) {
                        // Here the broadcast is sent before the parameter is stored, unlike the
                        // other two switch cases.
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_FILTER_TYPE", filter_type);
                        mainActivity.set_parameter(GeneralDefine.USER_FILTER_TYPE, filter_type);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_subsonic_frequency = new SeekBar.OnSeekBarChangeListener() {
        // Maps progress back with 40 minus progress, for example progress 3 gives 37 Hz. It runs
        // on every change, including setProgress calls during initialization, and only updates the
        // field and label.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            subsonic_freq = (byte) (40 - progress);
            textView_subsonic_frequency.setText(Integer.toString(subsonic_freq)
                    + getResources().getString(R.string.str_hz));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // The value is committed only when the user lifts the finger, so one drag causes a single
        // write and broadcast.
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (Frag_subwoofer.this.ini_stage == false) {
                mainActivity.set_parameter(GeneralDefine.USER_SUBSONIC_FREQUENCY, subsonic_freq);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_SUBSONIC_FERQUENCY", subsonic_freq);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_crossover_frequency = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 gives 40 Hz and progress 120 gives 160 Hz. The byte cast stores 160 as
            // -96, and the label converts it back with byteToUnsignedInt.
            crossover_freq = (byte) (progress + 40);
            textView_crossover_frequency.setText(Integer.toString(MainActivity.byteToUnsignedInt(crossover_freq))
                    + getResources().getString(R.string.str_hz));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Like the subsonic bar, this commits only when touch tracking ends.
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (Frag_subwoofer.this.ini_stage == false) {
                mainActivity.set_parameter(GeneralDefine.USER_CROSSOVER_FREQUENCY, crossover_freq);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_FERQUENCY", crossover_freq);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_mains_hi_pass = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 260 shows 300 Hz and splits into [1]=300/256=1 and [0]=300%256=44.
            textView_mains_hi_pass.setText(Integer.toString(progress + 40)
                    + getResources().getString(R.string.str_hz));

            filter_freq[1] = (byte) ((progress + 40) / 256);
            filter_freq[0] = (byte) ((progress + 40) % 256);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if (Frag_subwoofer.this.ini_stage == false) {
                // Broadcasts the whole two-byte array at once, then stores the high and low bytes
                // as separate parameters.
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_FILTER_FREQUENCY", filter_freq);
                mainActivity.set_parameter(GeneralDefine.USER_FILTER_FREQ_H, filter_freq[1]);
                mainActivity.set_parameter(GeneralDefine.USER_FILTER_FREQ_L, filter_freq[0]);
            }
        }
    };

    private AdapterView.OnItemSelectedListener spinnerOnItemSelected = new AdapterView.OnItemSelectedListener() {
        // The spinner position is used directly as the slope code. This listener does not check
        // ini_stage, so every selection event stores and broadcasts the position.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            crossover_slope = (byte) position;
            mainActivity.set_parameter(GeneralDefine.USER_CROSSOVER_SLOPE, crossover_slope);
            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_CROSSOVER_SLOPE", crossover_slope);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private RadioGroup.OnCheckedChangeListener change_radioGroup_phase = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps the checked button id back to its phase constant. An id that matches no button,
            // such as -1 when the group is cleared, leaves phase_degree unchanged, but it is still
            // written outside initialization.
            if (checkedId == R.id.radio_phase_0) {
                phase_degree = GeneralDefine.PHASE_DEGREE_0;
            } else if (checkedId == R.id.radio_phase_45) {
                phase_degree = GeneralDefine.PHASE_DEGREE_45;
            } else if (checkedId == R.id.radio_phase_90) {
                phase_degree = GeneralDefine.PHASE_DEGREE_90;
            } else if (checkedId == R.id.radio_phase_135) {
                phase_degree = GeneralDefine.PHASE_DEGREE_135;
            } else if (checkedId == R.id.radio_phase_180) {
                phase_degree = GeneralDefine.PHASE_DEGREE_180;
            } else if (checkedId == R.id.radio_phase_225) {
                phase_degree = GeneralDefine.PHASE_DEGREE_225;
            } else if (checkedId == R.id.radio_phase_270) {
                phase_degree = GeneralDefine.PHASE_DEGREE_270;
            } else if (checkedId == R.id.radio_phase_315) {
                phase_degree = GeneralDefine.PHASE_DEGREE_315;
            }

            if (Frag_subwoofer.this.ini_stage == false) {
                mainActivity.set_parameter(GeneralDefine.USER_PHASE, phase_degree);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_PHASE", phase_degree);
            }
        }
    };
}
