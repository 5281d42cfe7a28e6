/*
 * Shows version labels: the app's own version from the package manager, two static strings from
 * BluetoothService, and a major.minor pair read from MainActivity parameters. The app version is
 * read once, when the view is created. The labels are filled in onViewStateRestored and again
 * whenever updateUI is called.
 */
package com.garremex.m3hpa_si;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Frag_about extends Fragment{

    private TextView mAppVersion;
    private TextView m0518Version;
    private TextView mBleVersion;
    private TextView mampVersion;
    /**
     * Set in onAttach and used in onCreateView for the package lookup.
     */
    MainActivity mainActivity;
    String versionName;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        PackageManager pm = mainActivity.getPackageManager();
        String packageName = mainActivity.getPackageName();
        // If the lookup throws, versionName keeps whatever value it had before.
        try {
            PackageInfo packageInfo = pm.getPackageInfo( packageName, 0 );
            versionName = packageInfo.versionName;
        } catch (Exception ex) {}
        return inflater.inflate(R.layout.layout_about, container, false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Views are found here because getView() only returns the layout after onCreateView.
        setupComponent();
        mAppVersion.setText("V"+ Html.fromHtml(versionName));
        mBleVersion.setText(BluetoothService.BLE_FW_REVISION_STRING);
        m0518Version.setText(BluetoothService.M0518_VERSION);
        byte ampMAJOR =mainActivity.get_parameter(GeneralDefine.USER_FIRMWARE_MAJOR);
        byte ampMINOR =mainActivity.get_parameter(GeneralDefine.USER_FIRMWARE_MINOR);
        // A 0.0 pair leaves the label blank. Otherwise, for example, 1 and 2 give "V1.2".
        if(ampMAJOR==0 && ampMINOR==0){
            mampVersion.setText("");
        }
        else{
            mampVersion.setText("V"+Byte.toString(ampMAJOR)+"."+Byte.toString(ampMINOR));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach (Activity activity){
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    private void setupComponent() {
        mAppVersion = (TextView)getView().findViewById(R.id.appVersionView);
        mBleVersion = (TextView)getView().findViewById(R.id.BleVersionView);
        m0518Version =(TextView)getView().findViewById(R.id.m0518VersionView);
        mampVersion =(TextView)getView().findViewById(R.id.ampVersionView);
    }

    /**
     * Repeats the display steps of onViewStateRestored for callers refreshing the labels. It needs
     * the view to exist, since setupComponent calls getView().
     */
    public void updateUI(){
        setupComponent();
        mAppVersion.setText("V"+ Html.fromHtml(versionName));
        mBleVersion.setText(BluetoothService.BLE_FW_REVISION_STRING);
        m0518Version.setText(BluetoothService.M0518_VERSION);
        byte ampMAJOR =mainActivity.get_parameter(GeneralDefine.USER_FIRMWARE_MAJOR);
        byte ampMINOR =mainActivity.get_parameter(GeneralDefine.USER_FIRMWARE_MINOR);
        if(ampMAJOR==0 && ampMINOR==0){
            mampVersion.setText("");
        }
        else{
            // Byte.toString is signed decimal, so a value of 0x80 shows as -128.
            mampVersion.setText("V"+Byte.toString(ampMAJOR)+"."+Byte.toString(ampMINOR));
        }
    }
}
