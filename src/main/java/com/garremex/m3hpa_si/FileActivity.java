/*
 * Lets the user pick one file from a folder of public external storage and returns its full path
 * to the caller. onCreate reads the folder name from the Frag_ISP_update.EXTRA_MESSAGE extra and
 * the ISP_UPDATE flag, lists the folder's regular files into mFileNames, and binds that list to
 * the ListView. A row tap only records the name in mSelectedFile. The confirm button then builds
 * the path from mDirectory and that name and finishes with RESULT_OK. Leaving by Back sets no
 * result, so the caller gets RESULT_CANCELED with no data.
 */
package com.garremex.m3hpa_si;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files of the external storage folder named in EXTRA_MESSAGE (only .hex files for an
 * ISP update) and returns the chosen file's path.
 */
public class FileActivity extends Activity {

    /**
     * Callers read the chosen path under this key, and IspTest spells the same literal string out,
     * so both must change together.
     */
    public final static String EXTRA_FILENAME = "ti.android.ble.devicemonitor.FILENAME";

    private File mDirectory;
    private final List<String> mFileNames = new ArrayList<String>();
    private String mSelectedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        Intent intent = getIntent();
        boolean ispUpdate = intent.getBooleanExtra("ISP_UPDATE", false);
        mDirectory = Environment.getExternalStoragePublicDirectory(intent.getStringExtra(Frag_ISP_update.EXTRA_MESSAGE));
        ((TextView) findViewById(R.id.tw_directory)).setText(mDirectory.getAbsolutePath());

        // listFiles gives null when the folder is missing or unreadable, so the list then stays
        // empty instead of failing.
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                // With ISP_UPDATE true, only names ending in .hex in any letter case pass, so
                // FW.HEX is listed too. Without it every regular file is listed. Folders are never
                // listed.
                if (file.isFile() && (!ispUpdate || file.getName().toLowerCase().endsWith(".hex")))
                    mFileNames.add(file.getName());
            }
        }

        ListView listView = (ListView) findViewById(R.id.lw_file);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.element_file, R.id.name, mFileNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows mFileNames itself, so the clicked position indexes the same
                // list.
                mSelectedFile = mFileNames.get(position);
            }
        });

        Button confirm = (Button) findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does nothing until a row has been tapped.
                if (mSelectedFile == null) return;
                Intent data = new Intent();
                data.putExtra(EXTRA_FILENAME, new File(mDirectory, mSelectedFile).getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
