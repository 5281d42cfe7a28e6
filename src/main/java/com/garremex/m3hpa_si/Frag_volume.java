/*
 * Drives a volume screen for an amplifier. It reads saved levels, mute, night mode, input source
 * and a volume limit from MainActivity's parameter store and shows them on seek bars, dB labels
 * and icon buttons. User changes go back out as MainActivity.broadcastUpdate calls, each followed
 * by a set_parameter write. updateUI must run after the view exists and works in a fixed order:
 * find the views, load the values, set bar ranges and displays, then attach listeners, with
 * ini_stage raised throughout. The left and right bars are shared by three inputs, and
 * input_source (0, 1 or 2) picks which s1_, s2_ or s3_ fields they show and store, while
 * Frag_common.target decides which controls are visible and which source number the Bluetooth
 * button selects.
 */
package com.garremex.m3hpa_si;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Holds view references plus byte copies of device settings; the byte fields are what the
 * listeners send, so updateUI must load them before any listener can fire.
 */
public class Frag_volume extends Fragment {

    /**
     * dB labels are written only through set_volume_text; the three input TextViews below are used
     * as clickable source buttons, not as labels.
     */
    public TextView textView_volume_master;
    public TextView textView_volume_lch;
    public TextView textView_volume_rch;
    public TextView textView_volume_subwoofer;
    public TextView textView_limit_volume;
    public TextView textView_input_linein;
    public TextView textView_input_optical;
    public TextView textView_input_bluetooth;
    /**
     * Bar progress is an offset from the stored value: master and limit show value minus 1,
     * subwoofer shows value minus 15, and left and right show the value itself.
     */
    public SeekBar verticalSeekBar_volume_master;
    public SeekBar verticalSeekBar_volume_lch;
    public SeekBar verticalSeekBar_volume_rch;
    public SeekBar verticalSeekBar_volume_subwoofer;
    public SeekBar seekBar_limit_volume;
    /**
     * Both frames are switched between VISIBLE and GONE in setupComponent by Frag_common.target.
     */
    public FrameLayout LRframeLayout;
    public FrameLayout SubwooferFrameLayout;
    public ImageButton imageButton_mute;
    public ImageButton imageButton_night_mode;

    /**
     * Set from the bar as progress + 1 with a bar max of limit_volume - 1, so drags give
     * 1..limit_volume; a stored value above the limit is kept but displayed clamped.
     */
    public byte volume_master;
    /**
     * The s1_ trio belongs to input 0 and is saved under the RCA keys, s2_ to input 1 under
     * DIGITAL, and s3_ to input 2 under DIFF; input_source picks which trio the L/R bars read and
     * write.
     */
    public byte s1_volume_l;
    public byte s1_volume_r;
    public byte s1_volume_c;
    public byte s2_volume_l;
    public byte s2_volume_r;
    public byte s2_volume_c;
    public byte s3_volume_l;
    public byte s3_volume_r;
    public byte s3_volume_c;
    /**
     * Set from the bar as progress + 15 with a bar max of 15, so drags give 15..30.
     */
    public byte volume_sub;
    /**
     * 0, 1 or 2; the Bluetooth button stores 2 only when Frag_common.target is 2, otherwise 1.
     */
    public byte input_source;
    public byte status_mute;
    public byte status_night;
    /**
     * Set from the bar as progress + 1 with a bar max of 49, so drags give 1..50.
     */
    public byte limit_volume;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 初始化及限制設定旗標
    private boolean ini_stage;
    /**
     * Raised only while the limit listener redraws the master bar, so the master listener ignores
     * those progress changes and volume_master keeps its value.
     */
    private boolean set_limit;


    /**
     * Assigned in onAttach; null before the fragment is attached.
     */
    MainActivity mainActivity;
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_volume, container, false);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity)activity;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // updateUI runs before super, so the view lookups in setupComponent rely on onCreateView
        // having already returned a view.
        updateUI();
        super.onViewStateRestored(savedInstanceState);
    }

    public void updateUI() {
        ini_stage = true;
        ////////////////////////////////////////
        // 畫面元件初始化(SEEKBAR的MAX在LISTENER前先設定)
        setupComponent();
        ////////////////////////////////////////
        // 取出矩陣變數中的參數
        set_Component_Value_initial();
        ///////////////////////////////////////
        // 元件狀態初始化
        set_Component_initial();
        ////////////////////////////////////////
        // 設定事件接收
        set_Listener();
        // Cleared only after set_Listener, so every programmatic setProgress made during setup
        // happens with the flag up.
        ini_stage = false;
    }


    //定義事件接收函式
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all five clickable views and dispatches by id; each input case
            // updates the highlight and the L/R bars before the ini_stage check, so the screen
            // shows the new input's levels even when nothing is sent.
            switch(v.getId()) {
                case R.id.textView_input_linein:
                    input_source = 0;
                    set_input_button_background(input_source);
                    set_Channel_Volume(input_source);
                    if(!ini_stage) {
                        // 送出輸入源設定給ANDROID及機器
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_INPUT_SOURCE", input_source);
                        // The broadcast goes out first and the parameter store is written second,
                        // with the same byte.
                        mainActivity.set_parameter(GeneralDefine.USER_INPUT_SOURCE, input_source);
                        // MUTE 常時off(操作到任何項目時)
                        status_mute = GeneralDefine.MUTE_NO;                // MUTE 狀態OFF
                        set_mute_icon(status_mute);                         // 更新MUTE狀態icon為O
                        // 等待藍牙閒置後送出L/R音量
                        send_Channel_Volume_when_idle("com.garremex.m3hpa_si.ACTION_SET_IN1_LCH", s1_volume_l, "com.garremex.m3hpa_si.ACTION_SET_IN1_RCH", s1_volume_r);
                    }
                    break;

                case R.id.textView_input_optical:
                    input_source = 1;
                    set_input_button_background(input_source);
                    set_Channel_Volume(input_source);
                    if(!ini_stage) {
                        // 送出輸入源設定給ANDROID及機器
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_INPUT_SOURCE", input_source);
                        mainActivity.set_parameter(GeneralDefine.USER_INPUT_SOURCE, input_source);
                        // MUTE 常時off(操作到任何項目時)
                        status_mute = GeneralDefine.MUTE_NO;                // MUTE 狀態OFF
                        set_mute_icon(status_mute);                         // 更新MUTE狀態icon為O
                        // 等待藍牙閒置後送出L/R音量
                        send_Channel_Volume_when_idle("com.garremex.m3hpa_si.ACTION_SET_IN2_LCH", s2_volume_l, "com.garremex.m3hpa_si.ACTION_SET_IN2_RCH", s2_volume_r);
                    }
                    break;

                case R.id.textView_input_bluetooth:
                    // Example: with target 2 this selects source 2 and shows the s3_ levels; with
                    // any other target it selects source 1, the same number optical uses, and
                    // shows the s2_ levels.
                    if (Frag_common.target == 2) {
                        input_source = 2;
                    }else{
                        input_source = 1;
                    }
                    set_input_button_background(input_source);
                    set_Channel_Volume(input_source);
                    if(!ini_stage){
                        // 送出輸入源設定給ANDROID及機器
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_INPUT_SOURCE", input_source);
                        mainActivity.set_parameter(GeneralDefine.USER_INPUT_SOURCE, input_source);
                        // MUTE 常時off(操作到任何項目時)
                        status_mute = GeneralDefine.MUTE_NO;                // MUTE 狀態OFF
                        set_mute_icon(status_mute);                         // 更新MUTE狀態icon為O
                        // 等待藍牙閒置後送出L/R音量. Source 1 sends the input-2 levels that the
                        // bars show.
                        if (input_source == 1)
                            send_Channel_Volume_when_idle("com.garremex.m3hpa_si.ACTION_SET_IN2_LCH", s2_volume_l, "com.garremex.m3hpa_si.ACTION_SET_IN2_RCH", s2_volume_r);
                        else
                            send_Channel_Volume_when_idle("com.garremex.m3hpa_si.ACTION_SET_IN3_LCH", s3_volume_l, "com.garremex.m3hpa_si.ACTION_SET_IN3_RCH", s3_volume_r);
                    }
                    break;

                case R.id.imageButton_mute:
                    // Any status other than MUTE_YES, including an unexpected stored value,
                    // becomes MUTE_YES on the next tap.
                    if (status_mute == GeneralDefine.MUTE_YES){
                        status_mute = GeneralDefine.MUTE_NO;
                    }else{
                        status_mute = GeneralDefine.MUTE_YES;
                    }
                    set_mute_icon(status_mute);
                    if(!ini_stage){
                        // 送出MUTE狀態給機器
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_MUTE_STATUS", status_mute);
                        mainActivity.set_parameter(GeneralDefine.USER_MUTE_STATUS, status_mute);
                        // The pause runs on the thread that called onClick, after both calls; an
                        // interruption is swallowed and the method continues.
                        try {Thread.sleep(100L);} catch (InterruptedException e) {}             // delay 100ms
                    }
                    break;

                case R.id.imageButton_night_mode:
                    // Any status other than NIGHT_MODE_ON becomes NIGHT_MODE_ON on the next tap.
                    if (status_night == GeneralDefine.NIGHT_MODE_ON){
                        status_night = GeneralDefine.NIGHT_MODE_OFF;
                    }else{
                        status_night = GeneralDefine.NIGHT_MODE_ON;
                    }
                    set_night_mode_icon(status_night);
                    if(!ini_stage){
                        // 送出Night模式狀態給機器
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_NIGHT_MODE", status_night);
                        mainActivity.set_parameter(GeneralDefine.USER_NIGHT_MODE, status_night);
                        try {Thread.sleep(100L);} catch (InterruptedException e) {}             // delay 100ms
                    }
                    break;

                default:
                    break;

            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // SeekBar接收事件函式
    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_volume_master =
            new SeekBar.OnSeekBarChangeListener(){
                ////////////////////////////////////////////////////////////////////////////////////
                // 滑動中
                public void onProgressChanged(SeekBar verticalSeekBar, int progress, boolean fromUser){
                 // Both ini_stage and set_limit must be clear before volume_master changes;
                 // example: progress 29 stores volume_master 30 and the label reads "-20" followed
                 // by the str_db string.
                 if (!ini_stage && !set_limit){
                     set_volume_text((byte) 0, progress + 1);
                     volume_master = (byte) (progress + 1);
                 }
            }
                ////////////////////////////////////////////////////////////////////////////////////
                // 初次碰觸
                public void onStartTrackingTouch(SeekBar verticalSeekBar){}
                ///////////////////////////////////////////////////////////////////////////////////
                // 離手
                public void onStopTrackingTouch(SeekBar verticalSeekBar){
                    // Only the release sends, so dragging changes local state alone and the sent
                    // value is whatever onProgressChanged stored last. Mute is cleared on screen
                    // and in status_mute only; no mute broadcast or set_parameter call is made
                    // here.
                    if(!ini_stage) {
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_VOLUME_MASTER", volume_master);
                        mainActivity.set_parameter(GeneralDefine.USER_VOL_MASTER, volume_master);
                        if (status_mute == GeneralDefine.MUTE_YES) {
                            status_mute = GeneralDefine.MUTE_NO;
                            set_mute_icon(status_mute);
                        }
                    }
                }
            };


    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_volume_lch =
            new SeekBar.OnSeekBarChangeListener(){
                ////////////////////////////////////////////////////////////////////////////////////
                // 滑動中
                public void onProgressChanged(SeekBar verticalSeekBar, int progress, boolean fromUser){
                   // Unlike master, this runs even while ini_stage is set, always storing progress
                   // into the current input's field; example: progress 12 on input 1 sets
                   // s2_volume_l to 12 and the label reads "-18".
                   set_volume_text((byte) 1, progress);
                   if (input_source == 0){
                       s1_volume_l = (byte) progress;
                   }else if (input_source == 1){
                       s2_volume_l = (byte) progress;
                   }else if (input_source == 2){
                       s3_volume_l = (byte) progress;
                   }
                }
                ////////////////////////////////////////////////////////////////////////////////////
                // 初次碰觸
                public void onStartTrackingTouch(SeekBar verticalSeekBar){}
                ///////////////////////////////////////////////////////////////////////////////////
                // 離手
                public void onStopTrackingTouch(SeekBar verticalSeekBar){
                    if(!ini_stage){
                        // The key follows input_source: 0 sends IN1 and writes RCA_L, 1 sends IN2
                        // and writes DIGITAL_L, 2 sends IN3 and writes DIFF_L; mute is cleared
                        // afterwards in every case.
                        if (input_source == 0){
                            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_IN1_LCH", s1_volume_l);
                            mainActivity.set_parameter(GeneralDefine.USER_VOL_RCA_L, s1_volume_l);
                        }else if (input_source == 1){
                            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_IN2_LCH", s2_volume_l);
                            mainActivity.set_parameter(GeneralDefine.USER_VOL_DIGITAL_L, s2_volume_l);
                        }else if (input_source == 2){
                            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_IN3_LCH", s3_volume_l);
                            mainActivity.set_parameter(GeneralDefine.USER_VOL_DIFF_L, s3_volume_l);
                        }
                        if (status_mute == GeneralDefine.MUTE_YES) {
                            status_mute = GeneralDefine.MUTE_NO;
                            set_mute_icon(status_mute);
                        }
                    }
                }
            };


    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_volume_rch =
            new SeekBar.OnSeekBarChangeListener(){
                ////////////////////////////////////////////////////////////////////////////////////
                // 滑動中
                public void onProgressChanged(SeekBar verticalSeekBar, int progress, boolean fromUser){
                    // Mirrors the left channel; example: progress 30 on input 0 stores s1_volume_r
                    // 30 and the label reads "0".
                    set_volume_text((byte) 2, progress);
                    if (input_source == 0){
                        s1_volume_r = (byte) progress;
                    }else if (input_source == 1){
                        s2_volume_r = (byte) progress;
                    }else if (input_source == 2){
                        s3_volume_r = (byte) progress;
                    }
                }
                ////////////////////////////////////////////////////////////////////////////////////
                // 初次碰觸
                public void onStartTrackingTouch(SeekBar verticalSeekBar){}
                ///////////////////////////////////////////////////////////////////////////////////
                // 離手
                public void onStopTrackingTouch(SeekBar verticalSeekBar){
                    if(!ini_stage){
                        if (input_source == 0){
                            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_IN1_RCH", s1_volume_r);
                            mainActivity.set_parameter(GeneralDefine.USER_VOL_RCA_R, s1_volume_r);
                        }else if (input_source == 1){
                            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_IN2_RCH", s2_volume_r);
                            mainActivity.set_parameter(GeneralDefine.USER_VOL_DIGITAL_R, s2_volume_r);
                        }else if (input_source == 2){
                            mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_IN3_RCH", s3_volume_r);
                            mainActivity.set_parameter(GeneralDefine.USER_VOL_DIFF_R, s3_volume_r);
                        }
                        if (status_mute == GeneralDefine.MUTE_YES) {
                            status_mute = GeneralDefine.MUTE_NO;
                            set_mute_icon(status_mute);
                        }
                    }
                }
            };


    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_volume_subwoofer =
            new SeekBar.OnSeekBarChangeListener(){
                ////////////////////////////////////////////////////////////////////////////////////
                // 滑動中
                public void onProgressChanged(SeekBar verticalSeekBar, int progress, boolean fromUser){
                    if (!ini_stage){
                            // Progress 0..15 maps to 15..30; example: progress 5 stores volume_sub
                            // 20 and the label reads "-10", because the label uses 30 minus the
                            // value.
                            set_volume_text((byte) 4, progress + 15);
                            volume_sub = (byte) (progress + 15);
                    }
                }
                ////////////////////////////////////////////////////////////////////////////////////
                // 初次碰觸
                public void onStartTrackingTouch(SeekBar verticalSeekBar){}
                ///////////////////////////////////////////////////////////////////////////////////
                // 離手
                public void onStopTrackingTouch(SeekBar verticalSeekBar){
                    // Same release pattern as the other bars: send the stored value, persist it,
                    // then clear mute locally.
                    if(!ini_stage){
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_VOLUME_SUBWOOFER", volume_sub);
                        mainActivity.set_parameter(GeneralDefine.USER_VOL_SUBWOOFER, volume_sub);
                        if (status_mute == GeneralDefine.MUTE_YES) {
                            status_mute = GeneralDefine.MUTE_NO;
                            set_mute_icon(status_mute);
                        }
                    }
                }
            };


    private SeekBar.OnSeekBarChangeListener OnSeekBarChange_limit_volume =
            new SeekBar.OnSeekBarChangeListener(){
                ////////////////////////////////////////////////////////////////////////////////////
                // 滑動中
                public void onProgressChanged(SeekBar verticalSeekBar, int progress, boolean fromUser){
                    if (!ini_stage){
                        // Example: progress 39 gives limit_volume 40 and the label reads "-10".
                        set_volume_text((byte) 5, progress + 1);
                        limit_volume = (byte) (progress + 1);
                        set_limit = true;                                               // 不執行MASTER SEEKBAR 的事件 (避免離開後再出現一次DB和滑桿)
                        // Lowering the master max to limit - 1 keeps the master bar at 1..limit;
                        // the branch below then redraws the master bar and label inside the new
                        // range.
                        verticalSeekBar_volume_master.setMax(limit_volume - 1);         // 重設MASTER SEEKBAR進度條之上限(避免超出上限)
                        // Example: limit 40 and volume_master 45 draw bar 39 and label "-10" while
                        // volume_master stays 45; raising the limit to 50 later redraws bar 44 and
                        // label "-5".
                        if (volume_master > limit_volume){                              // 如果master之數值大於limit 重設結果為 (limit -1) 不改volume_master的參數
                            set_volume_bar((byte) 0, (limit_volume - 1));               // 因為由於master seekbarmax被重設，設值會超過上限;
                            set_volume_text((byte) 0, (limit_volume));
                        }else{                                                          // 如果master數值未超過limit，數值不變(只是seekbar重畫，避免超過上限)
                            set_volume_bar((byte) 0, (volume_master -1));
                            set_volume_text((byte) 0, (volume_master));
                        }
                        // Cleared right after the redraw so the next user drag on the master bar
                        // is recorded again.
                        set_limit = false;
                    }
                }
                ////////////////////////////////////////////////////////////////////////////////////
                // 初次碰觸
                public void onStartTrackingTouch(SeekBar verticalSeekBar){}
                ///////////////////////////////////////////////////////////////////////////////////
                // 離手 (和滑動中幾乎相同，只差多Send重要參數至機器)
                public void onStopTrackingTouch(SeekBar verticalSeekBar){
                    // Repeats the redraw with the final limit_volume, then sends and persists only
                    // the limit; volume_master is not sent even when its display was clamped.
                    if(!ini_stage){
                        set_limit = true;                                               // 不執行MASTER SEEKBAR 的事件 (避免離開後再出現一次DB和滑桿)
                        verticalSeekBar_volume_master.setMax(limit_volume - 1);         // 重設MASTER SEEKBAR進度條之上限(避免超出上限)
                        if (volume_master > limit_volume){                              // 如果master之數值大於limit 重設結果為 (limit -1) 不改volume_master的參數
                            set_volume_bar((byte) 0, (limit_volume - 1));               // 因為由於master seekbarmax被重設，設值會超過上限;
                            set_volume_text((byte) 0, (limit_volume));
                        }else{                                                          // 如果master數值未超過limit，數值不變(只是seekbar重畫，避免超過上限)
                            set_volume_bar((byte) 0, (volume_master -1));
                            set_volume_text((byte) 0, (volume_master));
                        }
                        set_limit = false;
                        mainActivity.broadcastUpdate("com.garremex.m3hpa_si.ACTION_SET_LIMIT_VOLUME", limit_volume);
                        mainActivity.set_parameter(GeneralDefine.USER_LIMIT_VOLUME, limit_volume);
                    }
                }
            };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定Mute Icon
    private void set_mute_icon(byte status){

        // Any status other than MUTE_YES shows the louder icon.
        if (status == GeneralDefine.MUTE_YES) {
            imageButton_mute.setImageResource(R.drawable.ic_speaker_mute);
        } else {
            imageButton_mute.setImageResource(R.drawable.ic_speaker_louder);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定Night mode Icon
    private void set_night_mode_icon(byte status){
        // Any status other than NIGHT_MODE_ON shows the other icon.
        if (status == GeneralDefine.NIGHT_MODE_ON) {
            imageButton_night_mode.setImageResource(R.drawable.ic_speaker_night);
        } else {
            imageButton_night_mode.setImageResource(R.drawable.ic_speaker_sum);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定Input Button背景
    private void set_input_button_background(byte input){
        // Colours come through getResources, so this works only while the fragment is attached.
        if (input == 0) {
            textView_input_linein.setBackgroundColor(getResources().getColor(R.color.color_source_selected));
        } else {
            textView_input_linein.setBackgroundColor(getResources().getColor(R.color.color_source_nselected));
        }
        // With target 2, the three buttons match sources 0, 1 and 2. Otherwise the optical view's
        // background is not touched, and source 1 highlights the Bluetooth view, matching the
        // mapping in the Bluetooth click case.
        if (Frag_common.target == 2){
            if (input == 1) {
                textView_input_optical.setBackgroundColor(getResources().getColor(R.color.color_source_selected));
            } else {
                textView_input_optical.setBackgroundColor(getResources().getColor(R.color.color_source_nselected));
            }
            if (input == 2) {
                textView_input_bluetooth.setBackgroundColor(getResources().getColor(R.color.color_source_selected));
            } else {
                textView_input_bluetooth.setBackgroundColor(getResources().getColor(R.color.color_source_nselected));
            }
        }else{
            if (input == 1) {
                textView_input_bluetooth.setBackgroundColor(getResources().getColor(R.color.color_source_selected));
            } else {
                textView_input_bluetooth.setBackgroundColor(getResources().getColor(R.color.color_source_nselected));
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定音量滑桿
    private void set_volume_bar(byte channel, int vol){
        // Channel codes used here: 0 master, 1 left, 2 right, 4 subwoofer, 5 limit; setProgress
        // fires the attached listener for that bar.
        if (channel == 0){
            verticalSeekBar_volume_master.setProgress(vol);
        }else if (channel == 1){
            verticalSeekBar_volume_lch.setProgress(vol);
        }else if (channel == 2){
            verticalSeekBar_volume_rch.setProgress(vol);
        }else if (channel == 4){
            verticalSeekBar_volume_subwoofer.setProgress(vol);
        }else if (channel == 5){
            seekBar_limit_volume.setProgress(vol);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定音量數字
    private String set_volume_text(byte channel, int vol){
        // The label shows attenuation: 50 minus vol for master (0) and limit (5), 30 minus vol for
        // the others, with "-" prepended when the gap is positive. Example: master vol 20 gives
        // "-30" and vol 50 gives "0", each followed by the str_db string. The text is returned
        // without the unit; no caller here uses it.
        String text = "";
        int val;
        if (channel == 0){
            val = 50 - vol;
            text = String.valueOf(val);
            if (val > 0){
                text = "-" + text;
            }
            textView_volume_master.setText(text + getResources().getString(R.string.str_db));
        }else if (channel == 1){
            val =  30 - vol;
            text = String.valueOf(val);
            if (val > 0){
                text = "-" + text;
            }
            textView_volume_lch.setText(text + getResources().getString(R.string.str_db));
        }else if (channel == 2){
            val =  30 - vol;
            text = String.valueOf(val);
            if (val > 0){
                text = "-" + text;
            }
            textView_volume_rch.setText(text + getResources().getString(R.string.str_db));
        }else if (channel == 4){
            val =  30 - vol;
            text = String.valueOf(val);
            if (val > 0){
                text = "-" + text;
            }
            textView_volume_subwoofer.setText(text + getResources().getString(R.string.str_db));
        }else if (channel == 5){
            val =  50 - vol;
            text = String.valueOf(val);
            if (val > 0){
                text = "-" + text;
            }
            textView_limit_volume.setText(text + getResources().getString(R.string.str_db));
        }
        return text;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 切換INPUT時 需更新LR的音量條
    private void set_Channel_Volume(byte source){
        // The source picks the trio, whose left and right values go to bars 1 and 2 and their
        // labels.
        if (source == 0){
            set_volume_bar((byte) 1, s1_volume_l);
            set_volume_text((byte) 1, s1_volume_l);
            set_volume_bar((byte) 2, s1_volume_r);
            set_volume_text((byte) 2, s1_volume_r);
            set_volume_bar((byte) 3, s1_volume_c);
            set_volume_text((byte) 3, s1_volume_c);
        }else if (source == 1){
            set_volume_bar((byte) 1, s2_volume_l);
            set_volume_text((byte) 1, s2_volume_l);
            set_volume_bar((byte) 2, s2_volume_r);
            set_volume_text((byte) 2, s2_volume_r);
            set_volume_bar((byte) 3, s2_volume_c);
            set_volume_text((byte) 3, s2_volume_c);
        }else if (source == 2){
            set_volume_bar((byte) 1, s3_volume_l);
            set_volume_text((byte) 1, s3_volume_l);
            set_volume_bar((byte) 2, s3_volume_r);
            set_volume_text((byte) 2, s3_volume_r);
            set_volume_bar((byte) 3, s3_volume_c);
            set_volume_text((byte) 3, s3_volume_c);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 等待藍牙閒置後送出L/R音量
    private void send_Channel_Volume_when_idle(final String action_l, final byte volume_l, final String action_r, final byte volume_r){
        // Waits on its own thread, so the click handler does not block. A level whose wait times
        // out is skipped with no retry. Levels here are only broadcast; set_parameter is not
        // called for them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The left level is sent before the right, with a separate wait for each, so the
                // thread can wait twice in a row.
                if (BluetoothService.waitIdle(10000) == true){
                    mainActivity.broadcastUpdate(action_l, volume_l);
                }

                if (BluetoothService.waitIdle(10000) == true){
                    mainActivity.broadcastUpdate(action_r, volume_r);
                }
            }
        }).start();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 取出參數矩陣中的值(初始咬設定之值)
    private void set_Component_Value_initial(){
        // These values must be loaded before set_Component_initial and set_Listener, which read
        // them; each get_parameter result is taken as a byte.
        status_mute = mainActivity.get_parameter(GeneralDefine.USER_MUTE_STATUS);
        status_night = mainActivity.get_parameter(GeneralDefine.USER_NIGHT_MODE);
        input_source = mainActivity.get_parameter(GeneralDefine.USER_INPUT_SOURCE);
        volume_master = mainActivity.get_parameter(GeneralDefine.USER_VOL_MASTER);
        s1_volume_l = mainActivity.get_parameter(GeneralDefine.USER_VOL_RCA_L);
        s1_volume_r = mainActivity.get_parameter(GeneralDefine.USER_VOL_RCA_R);
        s1_volume_c = mainActivity.get_parameter(GeneralDefine.USER_VOL_RCA_CENTER);
        s2_volume_l = mainActivity.get_parameter(GeneralDefine.USER_VOL_DIGITAL_L);
        s2_volume_r = mainActivity.get_parameter(GeneralDefine.USER_VOL_DIGITAL_R);
        s2_volume_c = mainActivity.get_parameter(GeneralDefine.USER_VOL_DIGITAL_CENTER);
        s3_volume_l = mainActivity.get_parameter(GeneralDefine.USER_VOL_DIFF_L);
        s3_volume_r = mainActivity.get_parameter(GeneralDefine.USER_VOL_DIFF_R);
        s3_volume_c = mainActivity.get_parameter(GeneralDefine.USER_VOL_DIFF_CENTER);
        volume_sub = mainActivity.get_parameter(GeneralDefine.USER_VOL_SUBWOOFER);
        limit_volume = mainActivity.get_parameter(GeneralDefine.USER_LIMIT_VOLUME);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定SEEKBARMAX，字樣，背景，LCH，RCH音量
    private void set_Component_initial(){
        // Maxima are set before any setProgress so a progress is not clamped by an earlier max;
        // the master max of limit - 1 keeps the master bar at 1..limit.
        verticalSeekBar_volume_master.setMax(limit_volume - 1);
        verticalSeekBar_volume_lch.setMax(30);
        verticalSeekBar_volume_rch.setMax(30);
        verticalSeekBar_volume_subwoofer.setMax(15);
        seekBar_limit_volume.setMax(49);

        //設定MUTE icon
        set_mute_icon(status_mute);
        //設定Night mode icon
        set_night_mode_icon(status_night);
        //設定輸入按鈕背景
        set_input_button_background(input_source);
        //設定MASTER音量
        if (volume_master > limit_volume){
            // Example: stored limit 40 and master 45 draw bar 39 and label "-10" without changing
            // volume_master.
            set_volume_bar((byte) 0, (limit_volume - 1));
            set_volume_text((byte) 0, (limit_volume));
        }else{
            set_volume_bar((byte) 0, (volume_master -1));
            set_volume_text((byte) 0, (volume_master));
        }
        //設定L,R channel音量
        set_Channel_Volume(input_source);
        //設定subwoofer音量
        set_volume_bar((byte) 4, volume_sub - 15);
        // Example: volume_sub 20 draws bar 5 and label "-10".
        set_volume_text((byte) 4, volume_sub);
        //設定LIMIT VOLUME
        set_volume_bar((byte) 5, limit_volume-1);
        // Example: limit 50 draws bar 49 and label "0".
        set_volume_text((byte) 5, limit_volume);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定LISTENER接收事件
    private void set_Listener(){
        // The five clickable views share buttonListener, which picks the action from the view id.
        imageButton_mute.setOnClickListener(buttonListener);
        imageButton_night_mode.setOnClickListener(buttonListener);
        textView_input_linein.setOnClickListener(buttonListener);
        textView_input_optical.setOnClickListener(buttonListener);
        textView_input_bluetooth.setOnClickListener(buttonListener);
        verticalSeekBar_volume_master.setOnSeekBarChangeListener(OnSeekBarChange_volume_master);
        verticalSeekBar_volume_lch.setOnSeekBarChangeListener(OnSeekBarChange_volume_lch);
        verticalSeekBar_volume_rch.setOnSeekBarChangeListener(OnSeekBarChange_volume_rch);
        verticalSeekBar_volume_subwoofer.setOnSeekBarChangeListener(OnSeekBarChange_volume_subwoofer);
        seekBar_limit_volume.setOnSeekBarChangeListener(OnSeekBarChange_limit_volume);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定部分元件狀態
    private void setupComponent() {
        ///////////////////////////////
        // 指定元件陣列
        imageButton_mute = (ImageButton)getView().findViewById(R.id.imageButton_mute);
        // Every lookup goes through getView(), so it needs the view from onCreateView; each
        // updateUI call repeats the lookups.
        imageButton_night_mode = (ImageButton) getView().findViewById(R.id.imageButton_night_mode);
        textView_input_linein = (TextView)getView().findViewById(R.id.textView_input_linein);
        textView_input_optical = (TextView)getView().findViewById(R.id.textView_input_optical);
        textView_input_bluetooth = (TextView)getView().findViewById(R.id.textView_input_bluetooth);
        verticalSeekBar_volume_master = (SeekBar)getView().findViewById(R.id.verticalSeekBar_volume_master);
        verticalSeekBar_volume_lch = (SeekBar)getView().findViewById(R.id.verticalSeekBar_volume_lch);
        verticalSeekBar_volume_rch = (SeekBar)getView().findViewById(R.id.verticalSeekBar_volume_rch);
        verticalSeekBar_volume_subwoofer = (SeekBar)getView().findViewById(R.id.verticalSeekBar_volume_subwoofer);
        seekBar_limit_volume = (SeekBar)getView().findViewById(R.id.seekBar_limit_volume);
        textView_volume_master = (TextView) getView().findViewById(R.id.textView_volume_master);
        textView_volume_lch = (TextView) getView().findViewById(R.id.textView_volume_lch);
        textView_volume_rch = (TextView) getView().findViewById(R.id.textView_volume_rch);
        textView_volume_subwoofer = (TextView) getView().findViewById(R.id.textView_volume_subwoofer);
        textView_limit_volume = (TextView) getView().findViewById(R.id.textView_limit_volume);
        LRframeLayout = (FrameLayout) getView().findViewById(R.id.LRframeLayout);
        SubwooferFrameLayout = (FrameLayout) getView().findViewById(R.id.SubwooferFrameLayout);
        ////////////////////////////////////////////////////////////////////////////////////////////
        // 根據機型決定是否要修改畫面(隱藏或開啟)
        if ( (Frag_common.target == 2) || (Frag_common.target == 0)) {
            // Target 2 or 0 shows the L/R and subwoofer frames and the optical button; any other
            // target hides them with GONE, so they take no layout space.
            LRframeLayout.setVisibility(View.VISIBLE);
            SubwooferFrameLayout.setVisibility(View.VISIBLE);
            textView_input_optical.setVisibility(View.VISIBLE);
        }else{
            LRframeLayout.setVisibility(View.GONE);
            SubwooferFrameLayout.setVisibility(View.GONE);
            textView_input_optical.setVisibility(View.GONE);
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 設定元件狀態(啟用或禁用)
    public void setupComponent_enable_initial(boolean en){
        // Public toggle for the listed controls; it needs updateUI to have run first, since these
        // fields are assigned in setupComponent.
        imageButton_mute.setEnabled(en);
        imageButton_night_mode.setEnabled(en);
        textView_input_linein.setEnabled(en);
        textView_input_optical.setEnabled(en);
        textView_input_bluetooth.setEnabled(en);
        verticalSeekBar_volume_master.setEnabled(en);
        verticalSeekBar_volume_lch.setEnabled(en);
        verticalSeekBar_volume_rch.setEnabled(en);
        verticalSeekBar_volume_subwoofer.setEnabled(en);
    }

}
