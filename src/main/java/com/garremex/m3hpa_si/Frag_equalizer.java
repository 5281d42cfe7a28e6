/*
 * Runs the equalizer screen: it shows ten gain bars with matching labels and six mode buttons, and
 * sends the user's choices to MainActivity. On each view-state restore, updateUI binds the
 * widgets, reads the stored mode, loads that mode's ten gains into the public byte fields, draws
 * them, enables the bars for only two modes, and then attaches the listeners. A mode button stores
 * and broadcasts the new mode, then reloads and redraws the gains; for EQ_MODE_5 it also sends all
 * ten gains and broadcasts the mode again from a worker thread. Releasing a bar sends that band's
 * gain and broadcasts a per-band action, unless ini_stage marks a refresh in progress.
 */
package com.garremex.m3hpa_si;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garremex.m3hpa_si.vseebar.VerticalSeekBar;

public class Frag_equalizer extends Fragment {

    /**
     * Current mode, replaced by the stored USER_EQ_MODE parameter in updateUI and by each mode
     * button; the worker thread started for EQ_MODE_5 also reads it.
     */
    public byte eq_mode = 0;
    /**
     * The ten gain fields hold bar positions 0 to 20, the range set by setMax; the presets, the
     * bar listeners and the EQ_MODE_4 read from MainActivity all write them.
     */
    public byte eq_gain1 = 0;
    public byte eq_gain2 = 0;
    public byte eq_gain3 = 0;
    public byte eq_gain4 = 0;
    public byte eq_gain5 = 0;
    public byte eq_gain6 = 0;
    public byte eq_gain7 = 0;
    public byte eq_gain8 = 0;
    public byte eq_gain9 = 0;
    public byte eq_gain10 = 0;

    /**
     * Set in onAttach; every parameter read, parameter write and broadcast goes through it, so it
     * is null until the fragment is attached.
     */
    MainActivity mainActivity;

    private TextView textView_current_eq;
    private TextView textView_eq_1;  //freq 0 text
    private TextView textView_eq_2;  //freq 1 text
    private TextView textView_eq_3;  //freq 2 text
    private TextView textView_eq_4;  //freq 3 text
    private TextView textView_eq_5;  //freq 4 text
    private TextView textView_eq_6;  //freq 5 text
    private TextView textView_eq_7;  //freq 6 text
    private TextView textView_eq_8;  //freq 7 text
    private TextView textView_eq_9;  //freq 8 text

    private TextView textView_eq_g1;  //freq 0 gain
    private TextView textView_eq_g2;  //freq 1 gain
    private TextView textView_eq_g3;  //freq 2 gain
    private TextView textView_eq_g4;  //freq 3 gain
    private TextView textView_eq_g5;  //freq 4 gain
    private TextView textView_eq_g6;  //freq 5 gain
    private TextView textView_eq_g7;  //freq 6 gain
    private TextView textView_eq_g8;  //freq 7 gain
    private TextView textView_eq_g9;  //freq 8 gain
    private TextView textView_eq_g10; //freq 9 gain

    private VerticalSeekBar verticalSeekBar_eq_b1;
    private VerticalSeekBar verticalSeekBar_eq_b2;
    private VerticalSeekBar verticalSeekBar_eq_b3;
    private VerticalSeekBar verticalSeekBar_eq_b4;
    private VerticalSeekBar verticalSeekBar_eq_b5;
    private VerticalSeekBar verticalSeekBar_eq_b6;
    private VerticalSeekBar verticalSeekBar_eq_b7;
    private VerticalSeekBar verticalSeekBar_eq_b8;
    private VerticalSeekBar verticalSeekBar_eq_b9;
    private VerticalSeekBar verticalSeekBar_eq_b10;

    /**
     * Wrapper for the tenth band; setupComponent shows it or removes it from the layout, depending
     * on Frag_common.target.
     */
    private LinearLayout seekBar_eq_b10_layout;

    private Button button_eq_off;
    private Button button_eq1;
    private Button button_eq2;
    private Button button_eq3;
    private Button button_eq4;
    private Button button_eq5;

    /**
     * True only while updateUI runs, so a bar release handled in that window sends nothing to
     * MainActivity.
     */
    private boolean ini_stage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_equalizer, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host activity that is not a MainActivity makes this cast throw ClassCastException.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        // By this point onCreateView has returned, so getView() is non-null for the findViewById
        // calls in updateUI.
        updateUI();

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Requires the view to exist and the fragment to be attached. Steps run in order: find
     * widgets, load the mode and its gains, draw them, set enabled states, attach listeners.
     */
    public void updateUI() {

        ini_stage = true;

        // Must run first, because every later step reads the widget fields that it fills.
        setupComponent();
        eq_mode = mainActivity.get_parameter(GeneralDefine.USER_EQ_MODE);
        // Loads the gains for the stored mode into the ten fields before anything is drawn.
        setComponent_Value_initial(eq_mode);

        // Draws from the fields just loaded, so it cannot run before the preset load.
        setComponent_initial();

        // Passing true enables every button; the bars then follow the mode rule inside the method.
        setupComponent_enable_initial(true);

        // On a first call no listener is attached during the drawing above; on a repeat call the
        // old ones still are, so setProgress updates fields and labels through them.
        set_Listener();

        ini_stage = false;
    }

    /**
     * One listener serves all six buttons and picks the mode from the view id. Each case stores
     * the mode, broadcasts it, reloads and redraws the gains, then reapplies the enabled state
     * because bar access depends on the new mode.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.button_eq_off:
                    eq_mode = GeneralDefine.EQ_MODE_OFF;

                    // Persists the mode first, so a later updateUI restores this mode.
                    mainActivity.set_parameter(GeneralDefine.USER_EQ_MODE, eq_mode);

                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQMODE", eq_mode);

                    // The preset load uses the eq_mode just set, so the bars jump to the new
                    // mode's table.
                    setComponent_Value_initial(eq_mode);

                    setComponent_initial();

                    // Must follow the eq_mode change, since the bar enable rule reads that field.
                    setupComponent_enable_initial(true);

                    break;
                case R.id.button_eq1:
                    eq_mode = GeneralDefine.EQ_MODE_1;

                    mainActivity.set_parameter(GeneralDefine.USER_EQ_MODE, eq_mode);

                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQMODE", eq_mode);

                    setComponent_Value_initial(eq_mode);

                    setComponent_initial();

                    setupComponent_enable_initial(true);

                    break;
                case R.id.button_eq2:
                    eq_mode = GeneralDefine.EQ_MODE_2;

                    mainActivity.set_parameter(GeneralDefine.USER_EQ_MODE, eq_mode);

                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQMODE", eq_mode);

                    // Only this case pauses, on the thread handling the click, before the redraw;
                    // an interruption is ignored and the redraw still runs.
                    try {Thread.sleep(100);}       //delay 100ms
                    catch (InterruptedException e) {}

                    setComponent_Value_initial(eq_mode);

                    setComponent_initial();

                    setupComponent_enable_initial(true);

                    break;
                case R.id.button_eq3:
                    eq_mode = GeneralDefine.EQ_MODE_3;

                    mainActivity.set_parameter(GeneralDefine.USER_EQ_MODE, eq_mode);

                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQMODE", eq_mode);

                    setComponent_Value_initial(eq_mode);

                    setComponent_initial();

                    setupComponent_enable_initial(true);

                    break;
                case R.id.button_eq4:
                    eq_mode = GeneralDefine.EQ_MODE_4;

                    mainActivity.set_parameter(GeneralDefine.USER_EQ_MODE, eq_mode);

                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQMODE", eq_mode);

                    setComponent_Value_initial(eq_mode);

                    setComponent_initial();

                    setupComponent_enable_initial(true);

                    break;
                case R.id.button_eq5:
                    eq_mode = GeneralDefine.EQ_MODE_5;

                    mainActivity.set_parameter(GeneralDefine.USER_EQ_MODE, eq_mode);

                    mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQMODE", eq_mode);

                    // The gains loaded here for EQ_MODE_5 are the ones sent below to bands 0 to 9,
                    // one set_eq_parameter call per band.
                    setComponent_Value_initial(eq_mode);

                    setComponent_initial();

                    setupComponent_enable_initial(true);
                    //EQ user gain setting
                    mainActivity.set_eq_parameter(0,eq_gain1);
                    mainActivity.set_eq_parameter(1,eq_gain2);
                    mainActivity.set_eq_parameter(2,eq_gain3);
                    mainActivity.set_eq_parameter(3,eq_gain4);
                    mainActivity.set_eq_parameter(4,eq_gain5);
                    mainActivity.set_eq_parameter(5,eq_gain6);
                    mainActivity.set_eq_parameter(6,eq_gain7);
                    mainActivity.set_eq_parameter(7,eq_gain8);
                    mainActivity.set_eq_parameter(8,eq_gain9);
                    mainActivity.set_eq_parameter(9,eq_gain10);
                    //確認最後一個EQ設定完成
                    // Waits on its own thread, so the click handler does not block.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The broadcast reads the eq_mode field when waitIdle returns, not
                            // when the thread started, so a mode button pressed in between changes
                            // the value sent.
                            if(BluetoothService.waitIdle(10000)) {   //Wait last EQ setting done. and broadcast
                                // This second broadcast is skipped when waitIdle returns false, so
                                // listeners then only get the first broadcast, sent before the
                                // gains were pushed.
                                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQMODE", eq_mode);
                            }
                        }
                    }).start();
                    break;
            }
        }
    };

    /**
     * Calls getView() on every lookup, so it works only after onCreateView has produced the
     * layout.
     */
    private void setupComponent() {
        button_eq_off = (Button) getView().findViewById(R.id.button_eq_off);
        button_eq1 = (Button) getView().findViewById(R.id.button_eq1);
        button_eq2 = (Button) getView().findViewById(R.id.button_eq2);
        button_eq3 = (Button) getView().findViewById(R.id.button_eq3);
        button_eq4 = (Button) getView().findViewById(R.id.button_eq4);
        button_eq5 = (Button) getView().findViewById(R.id.button_eq5);

        textView_current_eq = (TextView) getView().findViewById(R.id.textView_current_eq);
        textView_eq_g1 = (TextView) getView().findViewById(R.id.textView_eq_g1);
        textView_eq_g2 = (TextView) getView().findViewById(R.id.textView_eq_g2);
        textView_eq_g3 = (TextView) getView().findViewById(R.id.textView_eq_g3);
        textView_eq_g4 = (TextView) getView().findViewById(R.id.textView_eq_g4);
        textView_eq_g5 = (TextView) getView().findViewById(R.id.textView_eq_g5);
        textView_eq_g6 = (TextView) getView().findViewById(R.id.textView_eq_g6);
        textView_eq_g7 = (TextView) getView().findViewById(R.id.textView_eq_g7);
        textView_eq_g8 = (TextView) getView().findViewById(R.id.textView_eq_g8);
        textView_eq_g9 = (TextView) getView().findViewById(R.id.textView_eq_g9);
        textView_eq_g10 = (TextView) getView().findViewById(R.id.textView_eq_g10);

        // The nine frequency labels use layout ids such as textView_limit_volume and textView5;
        // only their text is set here, and the tenth band gets no label.
        textView_eq_1 = (TextView) getView().findViewById(R.id.textView_limit_volume);
        textView_eq_2 = (TextView) getView().findViewById(R.id.textView_rc_power);
        textView_eq_3 = (TextView) getView().findViewById(R.id.textView5);
        textView_eq_4 = (TextView) getView().findViewById(R.id.textView6);
        textView_eq_5 = (TextView) getView().findViewById(R.id.textView7);
        textView_eq_6 = (TextView) getView().findViewById(R.id.textView8);
        textView_eq_7 = (TextView) getView().findViewById(R.id.textView9);
        textView_eq_8 = (TextView) getView().findViewById(R.id.textView10);
        textView_eq_9 = (TextView) getView().findViewById(R.id.textView11);

        verticalSeekBar_eq_b1 = (VerticalSeekBar) getView().findViewById(R.id.verticalSeekBar_eq_b1_0);
        verticalSeekBar_eq_b2 = (VerticalSeekBar) getView().findViewById(R.id.verticalSeekBar_eq_b2);
        verticalSeekBar_eq_b3 = (VerticalSeekBar) getView().findViewById(R.id.verticalSeekBar_eq_b3);
        verticalSeekBar_eq_b4 = (VerticalSeekBar) getView().findViewById(R.id.verticalSeekBar_eq_b4);
        verticalSeekBar_eq_b5 = (VerticalSeekBar) getView().findViewById(R.id.verticalSeekBar_eq_b5);
        verticalSeekBar_eq_b6 = (VerticalSeekBar) getView().findViewById(R.id.verticalSeekBar_eq_b6);
        verticalSeekBar_eq_b7 = (VerticalSeekBar) getView().findViewById(R.id.verticalSeekBar_eq_b7);
        verticalSeekBar_eq_b8 = (VerticalSeekBar) getView().findViewById(R.id.verticalSeekBar_eq_b8);
        verticalSeekBar_eq_b9 = (VerticalSeekBar) getView().findViewById(R.id.verticalSeekBar_eq_b9);
        verticalSeekBar_eq_b10 = (VerticalSeekBar) getView().findViewById(R.id.verticalSeekBar_eq_b10);
        seekBar_eq_b10_layout = (LinearLayout) getView().findViewById(R.id.seekBar_eq_b10_layout);

        // targets 2 and 0 use the 10-band layout, the others 9 low-frequency bands
        if (Frag_common.target == 2 || Frag_common.target == 0) {
            // Visible tenth band with labels from 32 to 8K for targets 2 and 0.
            seekBar_eq_b10_layout.setVisibility(LinearLayout.VISIBLE);
            textView_eq_1.setText("32");
            textView_eq_2.setText("63");
            textView_eq_3.setText("125");
            textView_eq_4.setText("250");
            textView_eq_5.setText("500");
            textView_eq_6.setText("1K");
            textView_eq_7.setText("2K");
            textView_eq_8.setText("4K");
            textView_eq_9.setText("8K");
        }
        else {
            // GONE hides the tenth band and frees its space; its bar still receives values, an
            // enabled state and a listener.
            seekBar_eq_b10_layout.setVisibility(LinearLayout.GONE);
            textView_eq_1.setText("20");
            textView_eq_2.setText("25");
            textView_eq_3.setText("31");
            textView_eq_4.setText("40");
            textView_eq_5.setText("50");
            textView_eq_6.setText("63");
            textView_eq_7.setText("80");
            textView_eq_8.setText("100");
            textView_eq_9.setText("125");
        }
    }

    /**
     * Maps band index 0 to 9 onto bars b1 to b10; any other index changes nothing. The bar is set
     * from a byte, so the field's value is used as is.
     */
    private void set_eq_gain_bar(byte mode, byte index, byte gain)
    {
        if ( index == 0)
            verticalSeekBar_eq_b1.setProgress(gain);
        else if (index == 1 )
            verticalSeekBar_eq_b2.setProgress(gain);
        else if (index == 2 )
            verticalSeekBar_eq_b3.setProgress(gain);
        else if (index == 3 )
            verticalSeekBar_eq_b4.setProgress(gain);
        else if (index == 4 )
            verticalSeekBar_eq_b5.setProgress(gain);
        else if (index == 5 )
            verticalSeekBar_eq_b6.setProgress(gain);
        else if (index == 6 )
            verticalSeekBar_eq_b7.setProgress(gain);
        else if (index == 7 )
            verticalSeekBar_eq_b8.setProgress(gain);
        else if (index == 8 )
            verticalSeekBar_eq_b9.setProgress(gain);
        else if (index == 9 )
            verticalSeekBar_eq_b10.setProgress(gain);
    }

    private void set_eq_gain_text(byte index, byte gain)
    {
        // Shifts the 0 to 20 position down by 10. For example, 7 shows "-3" and 13 shows "3"
        // followed by the str_db string, with no plus sign.
        String gain_text = Integer.toString(gain-10) + getResources().getString(R.string.str_db); //10 is 0dB gain

        // Index 0 to 9 selects the label; other indexes leave every label unchanged.
        if ( index == 0)
            textView_eq_g1.setText(gain_text);
        else if (index == 1 )
            textView_eq_g2.setText(gain_text);
        else if (index == 2 )
            textView_eq_g3.setText(gain_text);
        else if (index == 3 )
            textView_eq_g4.setText(gain_text);
        else if (index == 4 )
            textView_eq_g5.setText(gain_text);
        else if (index == 5 )
            textView_eq_g6.setText(gain_text);
        else if (index == 6 )
            textView_eq_g7.setText(gain_text);
        else if (index == 7 )
            textView_eq_g8.setText(gain_text);
        else if (index == 8 )
            textView_eq_g9.setText(gain_text);
        else if (index == 9 )
            textView_eq_g10.setText(gain_text);
    }

    /**
     * Separate ifs, not else-if. A mode matching none of the six constants leaves the previous
     * text in place, and EQ_MODE_5 shows str_eq_default.
     */
    private void set_current_eq_text(byte eq) {
        if ( eq == GeneralDefine.EQ_MODE_1)
            textView_current_eq.setText(R.string.str_eq1);
        if ( eq == GeneralDefine.EQ_MODE_2)
            textView_current_eq.setText(R.string.str_eq2);
        if ( eq == GeneralDefine.EQ_MODE_3)
            textView_current_eq.setText(R.string.str_eq3);
        if ( eq == GeneralDefine.EQ_MODE_4)
            textView_current_eq.setText(R.string.str_eq4);
        if ( eq == GeneralDefine.EQ_MODE_OFF)
            textView_current_eq.setText(R.string.str_eqoff);
        if ( eq == GeneralDefine.EQ_MODE_5)
            textView_current_eq.setText(R.string.str_eq_default);
    }

    /**
     * Band 1 listener, index 0; the nine below follow the same pattern with their own index and
     * ACTION_SET_EQ_GAIN suffix.
     */
    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_eq_b1 = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs on user drags and on setProgress calls alike, since fromUser is not checked, so
            // the field and label always follow the bar. The max of 20 keeps the cast lossless.
            eq_gain1 = (byte)progress;
            set_eq_gain_text((byte)0, eq_gain1);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only a finished drag sends the value, so the device gets one update per release
            // rather than one per step.
            if (!ini_stage) {
                mainActivity.set_eq_parameter(0, eq_gain1);
                // The gain goes to MainActivity first, then the broadcast carries the same byte.
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN1", eq_gain1);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_eq_b2 = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eq_gain2 = (byte)progress;
            set_eq_gain_text((byte)1, eq_gain2);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ini_stage) {
                mainActivity.set_eq_parameter(1, eq_gain2);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN2", eq_gain2);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_eq_b3 = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eq_gain3 = (byte)progress;
            set_eq_gain_text((byte)2, eq_gain3);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ini_stage) {
                mainActivity.set_eq_parameter(2, eq_gain3);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN3", eq_gain3);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_eq_b4 = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eq_gain4 = (byte)progress;
            set_eq_gain_text((byte)3, eq_gain4);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ini_stage) {
                mainActivity.set_eq_parameter(3, eq_gain4);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN4", eq_gain4);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_eq_b5= new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eq_gain5 = (byte)progress;
            set_eq_gain_text((byte)4, eq_gain5);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ini_stage) {
                mainActivity.set_eq_parameter(4, eq_gain5);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN5", eq_gain5);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_eq_b6= new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eq_gain6 = (byte)progress;
            set_eq_gain_text((byte)5, eq_gain6);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ini_stage) {
                mainActivity.set_eq_parameter(5, eq_gain6);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN6", eq_gain6);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_eq_b7= new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eq_gain7 = (byte)progress;
            set_eq_gain_text((byte)6, eq_gain7);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ini_stage) {
                mainActivity.set_eq_parameter(6, eq_gain7);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN7", eq_gain7);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_eq_b8= new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eq_gain8 = (byte)progress;
            set_eq_gain_text((byte)7, eq_gain8);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ini_stage) {
                mainActivity.set_eq_parameter(7, eq_gain8);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN8", eq_gain8);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_eq_b9= new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eq_gain9 = (byte)progress;
            set_eq_gain_text((byte)8, eq_gain9);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ini_stage) {
                mainActivity.set_eq_parameter(8, eq_gain9);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN9", eq_gain9);
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_eq_b10= new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            eq_gain10 = (byte)progress;
            set_eq_gain_text((byte)9, eq_gain10);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ini_stage) {
                mainActivity.set_eq_parameter(9, eq_gain10);
                mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_EQ_GAIN10", eq_gain10);
            }
        }
    };

    /**
     * Fills all ten gains for a mode. EQ_MODE_1 to EQ_MODE_3 use fixed tables, EQ_MODE_4 reads the
     * values kept by MainActivity, and any other mode falls to a flat 10 on every band. For
     * example, EQ_MODE_2 band 5 is 9, shown as -1.
     */
    private void setComponent_Value_initial(byte mode) {
        if (mode == GeneralDefine.EQ_MODE_1) {
            eq_gain1 = 10;
            eq_gain2 = 10;
            eq_gain3 = 10;
            eq_gain4 = 10;
            eq_gain5 = 10;
            eq_gain6 = 10;
            eq_gain7 = 10;
            eq_gain8 = 13;
            eq_gain9 = 13;
            eq_gain10 = 13;
        }
        else if (mode == GeneralDefine.EQ_MODE_2) {
            eq_gain1 = 12;
            eq_gain2 = 15;
            eq_gain3 = 12;
            eq_gain4 = 10;
            eq_gain5 = 9;
            eq_gain6 = 9;
            eq_gain7 = 10;
            eq_gain8 = 12;
            eq_gain9 = 13;
            eq_gain10 = 15;
        }
        else if (mode == GeneralDefine.EQ_MODE_3) {
            eq_gain1 = 13;
            eq_gain2 = 15;
            eq_gain3 = 11;
            eq_gain4 = 10;
            eq_gain5 = 10;
            eq_gain6 = 10;
            eq_gain7 = 11;
            eq_gain8 = 13;
            eq_gain9 = 14;
            eq_gain10 = 12;
        }
        else if (mode == GeneralDefine.EQ_MODE_4) {
            // EQ_MODE_4 takes its gains from MainActivity rather than a table, so it shows
            // whatever was last stored for bands 0 to 9.
            eq_gain1=mainActivity.get_eq_parameter(0);
            eq_gain2=mainActivity.get_eq_parameter(1);
            eq_gain3=mainActivity.get_eq_parameter(2);
            eq_gain4=mainActivity.get_eq_parameter(3);
            eq_gain5=mainActivity.get_eq_parameter(4);
            eq_gain6=mainActivity.get_eq_parameter(5);
            eq_gain7=mainActivity.get_eq_parameter(6);
            eq_gain8=mainActivity.get_eq_parameter(7);
            eq_gain9=mainActivity.get_eq_parameter(8);
            eq_gain10=mainActivity.get_eq_parameter(9);
        }
        else {
            // Flat 10 on all ten bands, which set_eq_gain_text shows as 0 on each band.
            eq_gain1 = 10;
            eq_gain2 = 10;
            eq_gain3 = 10;
            eq_gain4 = 10;
            eq_gain5 = 10;
            eq_gain6 = 10;
            eq_gain7 = 10;
            eq_gain8 = 10;
            eq_gain9 = 10;
            eq_gain10 = 10;
        }
    }

    /**
     * Draws the mode name, the bar positions and the gain labels from eq_mode and the ten gain
     * fields; it neither reads nor writes MainActivity.
     */
    private void setComponent_initial() {

        set_current_eq_text(eq_mode);

        // The maximum is set before any setProgress call, so a gain up to 20 is not clamped to an
        // older maximum.
        verticalSeekBar_eq_b1.setMax(20);
        verticalSeekBar_eq_b2.setMax(20);
        verticalSeekBar_eq_b3.setMax(20);
        verticalSeekBar_eq_b4.setMax(20);
        verticalSeekBar_eq_b5.setMax(20);
        verticalSeekBar_eq_b6.setMax(20);
        verticalSeekBar_eq_b7.setMax(20);
        verticalSeekBar_eq_b8.setMax(20);
        verticalSeekBar_eq_b9.setMax(20);
        verticalSeekBar_eq_b10.setMax(20);

        // If listeners are already attached, each setProgress call writes the same value back into
        // its field and label.
        set_eq_gain_bar(eq_mode, (byte)0, eq_gain1);
        set_eq_gain_bar(eq_mode, (byte)1, eq_gain2);
        set_eq_gain_bar(eq_mode, (byte)2, eq_gain3);
        set_eq_gain_bar(eq_mode, (byte)3, eq_gain4);
        set_eq_gain_bar(eq_mode, (byte)4, eq_gain5);
        set_eq_gain_bar(eq_mode, (byte)5, eq_gain6);
        set_eq_gain_bar(eq_mode, (byte)6, eq_gain7);
        set_eq_gain_bar(eq_mode, (byte)7, eq_gain8);
        set_eq_gain_bar(eq_mode, (byte)8, eq_gain9);
        set_eq_gain_bar(eq_mode, (byte)9, eq_gain10);

        // Labels are set directly because on the first updateUI no listener is attached yet, so
        // setProgress alone would leave them unchanged.
        set_eq_gain_text((byte)0, eq_gain1);
        set_eq_gain_text((byte)1, eq_gain2);
        set_eq_gain_text((byte)2, eq_gain3);
        set_eq_gain_text((byte)3, eq_gain4);
        set_eq_gain_text((byte)4, eq_gain5);
        set_eq_gain_text((byte)5, eq_gain6);
        set_eq_gain_text((byte)6, eq_gain7);
        set_eq_gain_text((byte)7, eq_gain8);
        set_eq_gain_text((byte)8, eq_gain9);
        set_eq_gain_text((byte)9, eq_gain10);
    }

    /**
     * The buttons take en as given; the bars get en only when the mode also allows edits.
     */
    private void setupComponent_enable_initial(boolean en){
        button_eq_off.setEnabled(en);
        button_eq1.setEnabled(en);
        button_eq2.setEnabled(en);
        button_eq3.setEnabled(en);
        button_eq4.setEnabled(en);
        button_eq5.setEnabled(en);
        // gain bars are only adjustable in modes 3 and 5
        en =  en && ((eq_mode == GeneralDefine.EQ_MODE_4) || (eq_mode == GeneralDefine.EQ_MODE_5));
        verticalSeekBar_eq_b1.setEnabled(en);
        verticalSeekBar_eq_b2.setEnabled(en);
        verticalSeekBar_eq_b3.setEnabled(en);
        verticalSeekBar_eq_b4.setEnabled(en);
        verticalSeekBar_eq_b5.setEnabled(en);
        verticalSeekBar_eq_b6.setEnabled(en);
        verticalSeekBar_eq_b7.setEnabled(en);
        verticalSeekBar_eq_b8.setEnabled(en);
        verticalSeekBar_eq_b9.setEnabled(en);
        verticalSeekBar_eq_b10.setEnabled(en);
    }

    /**
     * The single buttonListener tells the buttons apart by view id; each bar gets its own
     * listener, which knows its band index.
     */
    private void set_Listener() {
        button_eq_off.setOnClickListener(buttonListener);
        button_eq1.setOnClickListener(buttonListener);
        button_eq2.setOnClickListener(buttonListener);
        button_eq3.setOnClickListener(buttonListener);
        button_eq4.setOnClickListener(buttonListener);
        button_eq5.setOnClickListener(buttonListener);

        // Attached after the first drawing, so the presets drawn then do not pass through these
        // callbacks.
        verticalSeekBar_eq_b1.setOnSeekBarChangeListener(OnSeekBarChange_eq_b1);
        verticalSeekBar_eq_b2.setOnSeekBarChangeListener(OnSeekBarChange_eq_b2);
        verticalSeekBar_eq_b3.setOnSeekBarChangeListener(OnSeekBarChange_eq_b3);
        verticalSeekBar_eq_b4.setOnSeekBarChangeListener(OnSeekBarChange_eq_b4);
        verticalSeekBar_eq_b5.setOnSeekBarChangeListener(OnSeekBarChange_eq_b5);
        verticalSeekBar_eq_b6.setOnSeekBarChangeListener(OnSeekBarChange_eq_b6);
        verticalSeekBar_eq_b7.setOnSeekBarChangeListener(OnSeekBarChange_eq_b7);
        verticalSeekBar_eq_b8.setOnSeekBarChangeListener(OnSeekBarChange_eq_b8);
        verticalSeekBar_eq_b9.setOnSeekBarChangeListener(OnSeekBarChange_eq_b9);
        verticalSeekBar_eq_b10.setOnSeekBarChangeListener(OnSeekBarChange_eq_b10);
    }
}
