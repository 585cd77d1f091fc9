/*
 * Lists the files ending in .ovpn or .conf in the public Downloads directory, one row per file
 * name, in the order listFiles returns them. A tap stores the position in the static
 * selectedPosition, returns the absolute path as RESULT_PATH with RESULT_OK, and finishes. Backing
 * out leaves no result set.
 */
package com.evverio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evverio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the OpenVPN config files in Downloads; the chosen one's path is returned as "RESULT_PATH".
 */
public class FileSelect extends Activity {
    public static int selectedPosition = -1;
    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is a string resource id passed under "Notepad", with import_configuration_file
        // as the default.
        setTitle(getIntent().getIntExtra("Notepad", R.string.import_configuration_file));
        File[] found = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.endsWith(".ovpn") || name.endsWith(".conf"));
        // listFiles returns null when the directory is missing or cannot be read, and the list
        // then stays empty.
        if (found != null)
            Collections.addAll(files, found);
        List<String> names = new ArrayList<>();
        for (File file : files)
            names.add(file.getName());
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            selectedPosition = position;
            // files and names are filled in the same order, so the tapped position picks the
            // matching file.
            setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", files.get(position).getAbsolutePath()));
            finish();
        });
        setContentView(list);
    }
}
