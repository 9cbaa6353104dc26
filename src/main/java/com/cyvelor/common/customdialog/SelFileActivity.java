package com.cyvelor.common.customdialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * An in-app file browser, started for a result. Extras: "file_ext_filter" (extensions without dots,
 * joined by ':'; none means every file) and "init_file_folder" (the folder shown first; the external
 * storage root when missing or not a folder). "result_class_name" names the caller, which gets the
 * chosen file back through onActivityResult, so it is not needed here. It lists the parent entry,
 * the folders, then the files with those extensions; tapping a folder opens it, tapping a file
 * returns RESULT_OK with its absolute path in the extra "path".
 */
public class SelFileActivity extends Activity {
    private final List<File> entries = new ArrayList<>();
    private List<String> extensions;
    private ArrayAdapter<String> adapter;
    private TextView folderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(CommonStrings.selectFile);
        setContentView(CommonLayouts.selFile);
        folderView = findViewById(CommonIds.selFileFolder);

        String filter = getIntent().getStringExtra("file_ext_filter");
        extensions = (filter == null || filter.isEmpty()) ? null
                : Arrays.asList(filter.toLowerCase(Locale.US).split(":"));

        String init = getIntent().getStringExtra("init_file_folder");
        File start = (init == null || init.isEmpty()) ? null : new File(init);
        if (start == null || !start.isDirectory())
            start = Environment.getExternalStorageDirectory();

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = findViewById(CommonIds.selFileList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
                    finish();
                }
            }
        });
        showFolder(start);
    }

    private void showFolder(File dir) {
        folderView.setText(dir.getAbsolutePath());
        List<File> dirs = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.getName().startsWith("."))
                    continue;
                if (f.isDirectory())
                    dirs.add(f);
                else if (matches(f.getName()))
                    files.add(f);
            }
        }
        Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(dirs, byName);
        Collections.sort(files, byName);

        entries.clear();
        adapter.clear();
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add(getString(CommonStrings.parentFolder));
        }
        for (File d : dirs) {
            entries.add(d);
            adapter.add(d.getName() + "/");
        }
        for (File f : files) {
            entries.add(f);
            adapter.add(f.getName());
        }
    }

    private boolean matches(String name) {
        if (extensions == null)
            return true;
        int dot = name.lastIndexOf('.');
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.US));
    }
}
