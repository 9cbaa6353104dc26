/*
 * Lets the user scan device storage for files with chosen extensions, filter the found paths, and
 * open one in the editor. The scan button toggles between startScan and cancelScan. startScan
 * gathers storage roots with getStoragePaths and runs FileScanTask on a thread pool; that task
 * walks directories, throttles progress into the status text, and returns its matches through
 * showScanResults. Results go into the ViewModel's AudioSearchLiveData, whose observer feeds
 * AudioListAdapter, and typing in the search field filters that list. The scanning flag and the
 * scanTask field together track the one active scan.
 */
package com.fennero.audiocutter.scan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennero.audiocutter.AudioCutterEditActivity;
import com.fennero.audiocutter.AudioPrefs;
import com.fennero.audiocutter.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends AppCompatActivity {
    TextView scanButton;
    /**
     * True from startScan until the scan reports back or is cancelled; it decides whether back,
     * navigation and the scan button cancel or act.
     */
    boolean scanning;
    View parentLayout;
    /**
     * The running scan, or null; onCancelled compares it with itself to ignore callbacks from a
     * superseded scan.
     */
    FileScanTask scanTask;

    ScanViewModel viewModel;
    AudioListAdapter audioListAdapter;


    /**
     * Used when a scan ends with nothing found: it clears the scan state and closes the screen
     * instead of showing an empty list.
     */
    void resetScanState() {
        scanning = false;
        scanTask = null;

        finish();
    }

    /**
     * Swaps the scan controls for the search field and publishes result as the full list, which
     * the observer set up in onCreate renders.
     */
    void showScanResults(ArrayList<String> result) {
        scanButton.setVisibility(View.GONE);

        TextView tvStatus = findViewById(R.id.tv_scan_status);
        tvStatus.setVisibility(View.INVISIBLE);

        View searchLayout = findViewById(R.id.outlinedTextField);
        searchLayout.setVisibility(View.VISIBLE);

        scanning = false;
        scanTask = null;

        // setAllItems also cancels any running filter, so an older search cannot overwrite these
        // results.
        if (viewModel != null)
            viewModel.getSearchResults().setAllItems(result);

    }

    private void onNavigationClicked(View v) {
        if (scanning)
            cancelScan();
        else
            finish();
    }

    /**
     * Returns readable storage roots that report blocks. On N and later it calls
     * StorageManager.getVolumeList and StorageVolume.getPath by reflection; earlier releases use
     * getVolumePaths instead.
     */
    List<String> getStoragePaths() {
        List<String> result = new ArrayList<>();
        String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        try {
            StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Method methodGetVolumeList = StorageManager.class.getMethod("getVolumeList");
                Object volList = methodGetVolumeList.invoke(sm);
                Method methodGetVolumePath = StorageVolume.class.getMethod("getPath");
                Object obj;
                // volList comes back as a plain Object, so java.lang.reflect.Array reads its
                // length and elements.
                int count = Array.getLength(volList);
                for (int i = 0; i < count; ++i) {
                    obj = Array.get(volList, i);
                    String p = (String) methodGetVolumePath.invoke(obj);
                    StatFs fs = new StatFs(p);
                    // Volumes reporting zero blocks are skipped, as are paths that do not exist or
                    // cannot be read.
                    if (fs.getBlockCountLong() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ((StorageVolume) obj).isRemovable()) {
                            File f = new File(p);
                            if (!f.exists()) {
                                continue;
                            }
                            if (f.canRead()) {
                                result.add(p);
                            }
                        } else {
                            File f = new File(p);
                            if (!f.exists()) {
                                continue;
                            }
                            if (f.canRead()) {
                                result.add(p);
                            }
                        }
                    }
                }
            } else {
                Method methodGetVolumePaths = StorageManager.class.getMethod("getVolumePaths");
                String[] paths = (String[]) methodGetVolumePaths.invoke(sm);
                for (String path : paths) {
                    StatFs fs = new StatFs(path);
                    if (fs.getBlockCountLong() > 0)
                        result.add(path);
                }
            }

        } catch (Exception ex) {
            // ignored;
        }

        // Reached after success or any caught failure. Paths added before a failure are kept, and
        // only an empty list gets the primary external storage directory.
        if (result.size() == 0) {
            result.add(defaultPath);
        }

        return result;
    }


    /**
     * Launches the editor for the chosen path, encoding it differently by API level.
     */
    void openEditor(String path) {
        Intent intent = new Intent(ScanActivity.this, AudioCutterEditActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Newer versions pass the path as an extra instead of a data URI.
            final String TMP_SOLUTION_FOR_FILE_URI = "TMP_SOLUTION_FOR_FILE_URI";
            intent.putExtra(TMP_SOLUTION_FOR_FILE_URI, path);
        } else
            intent.setData(Uri.parse(path));

        startActivity(intent);
    }

    /**
     * Lets the user pick which extensions a scan looks for, preset from the saved mask. Choices
     * are kept in checked as they are toggled and saved only on OK, joined with underscores in
     * list order. For example, checking .mp3 and .wav saves ".mp3_.wav".
     */
    void showFileTypeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] selectedType = AudioPrefs.getSearchMask(this);
        // Split on underscores into the eleven offered extensions, in display order.
        final String[] types = ".mp3_.aac_.amr_.m4a_.ogg_.wav_.mp4_.mpeg_.avi_.wmv_.mkv".split("_");
        final boolean[] checked = new boolean[types.length];
        for (int i = 0; i < types.length; ++i) {
            String type = types[i];
            boolean exist = false;
            // A null saved mask leaves every box unchecked.
            if (selectedType != null) {
                for (String c : selectedType) {
                    if (c != null && c.equals(type)) {
                        exist = true;
                        break;
                    }
                }
            }

            if (exist)
                checked[i] = true;
            else
                checked[i] = false;
        }

        builder.setMultiChoiceItems(types, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });

        // Tapping outside does not dismiss it, so the dialog ends through OK or Cancel.
        builder.setCancelable(false);
        builder.setTitle(R.string.file_types_to_search);

        builder.setPositiveButton(R.string.common_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                StringBuilder sb = new StringBuilder();

                boolean noChecked = true;
                boolean first = true;
                for (int i = 0; i < checked.length; ++i) {
                    if (checked[i]) {
                        if (first) {
                            first = false;
                            sb.append(types[i]);
                        } else
                            sb.append("_" + types[i]);

                        noChecked = false;
                    }
                }

                // With nothing checked, the saved mask stays as it was and a snackbar reports it.
                if (noChecked || sb.length() <= 0)
                    Snackbar.make(parentLayout, R.string.no_item_selected, Snackbar.LENGTH_SHORT).show();
                else
                    AudioPrefs.setSearchMask(ScanActivity.this, sb.toString());
            }
        });
        builder.setNeutralButton(R.string.common_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Cancel;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Ignored while a scan runs. The mask is read anew on each call, so dialog changes apply to
     * the next scan.
     */
    void startScan() {
        if (!scanning) {
            scanning = true;
            View searchLayout = findViewById(R.id.outlinedTextField);
            searchLayout.setVisibility(View.INVISIBLE);

            TextView tvStatus = findViewById(R.id.tv_scan_status);
            tvStatus.setVisibility(View.VISIBLE);

            scanButton.setText(R.string.common_dialog_cancel);
            scanTask = new FileScanTask(this, AudioPrefs.getSearchMask(ScanActivity.this));
            // The thread-pool executor lets the scan run alongside other AsyncTasks, such as the
            // search filter, instead of queueing behind them.
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getStoragePaths());
        }
    }

    /**
     * Requests cancellation without interrupting the worker; the walk stops at its next
     * isCancelled check, and onCancelled then receives the partial list. Clearing scanTask lets
     * that callback pass its newer-scan check.
     */
    void cancelScan() {
        scanning = false;

        try {
            if (scanTask != null)
                scanTask.cancel(false);
        } catch (Throwable th) {
            // just in case;
        }

        scanTask = null;
    }

    private void onScanButtonClicked(View v) {
        if (scanning)
            cancelScan();
        else
            startScan();
    }

    /**
     * Called from onProgressUpdate on the main thread; does nothing if the status view is absent.
     */
    public void showScanStatus(String status) {
        TextView tv = findViewById(R.id.tv_scan_status);
        if (tv == null)
            return;

        tv.setText(status);
    }


    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back is consumed here, so a running scan is cancelled instead of the screen closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (scanning)
                cancelScan();
            else
                finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Walks directory trees from the given roots on a background thread, collecting files whose
     * names end with an allowed extension. The activity is held softly, so callbacks do nothing
     * once it is gone.
     */
    static class FileScanTask extends AsyncTask<List<String>, String, ArrayList<String>> {
        SoftReference<ScanActivity> activityRef;
        String[] extensions;
        /**
         * Time of the last published progress, used to limit status updates to about one per 50
         * ms.
         */
        long lastProgressTime;

        public FileScanTask(ScanActivity activity, String[] extensions) {
            activityRef = new SoftReference<>(activity);
            this.extensions = extensions;
            this.lastProgressTime = System.currentTimeMillis();
        }

        @Override
        protected ArrayList<String> doInBackground(List<String>... paths) {
            // Only the first list argument is read.
            List<String> rootPaths = paths[0];
            ArrayList<String> result = new ArrayList<>();

            List<String> folders = new ArrayList<>();
            for (String p : rootPaths)
                folders.add(p);

            // folders works as a stack: subdirectories are pushed at index 0, so the walk is depth
            // first. For example, if /a lists directories b then c, the stack becomes [c, b] and c
            // is scanned next.
            while (folders.size() > 0 && !isCancelled()) {
                String current = folders.get(0);
                folders.remove(0);

                if (current == null)
                    continue;

                File f = new File(current);
                // Entries that vanished or are not directories are skipped.
                if (!f.exists() || !f.isDirectory())
                    continue;

                File[] files = f.listFiles();
                // listFiles returns null when a directory cannot be read, and such directories are
                // skipped.
                if (files == null)
                    continue;

                for (File file : files) {
                    if (isCancelled())
                        break;

                    if (file.isDirectory())
                        folders.add(0, file.getAbsolutePath());
                    else if (!file.isDirectory()) {
                        String fname = file.getAbsolutePath();
                        if (matchesExtension(fname))
                            result.add(fname);

                        String summary = fname;
                        long now = System.currentTimeMillis();
                        // The second test resumes updates if the clock moved backwards, since the
                        // difference would otherwise stay below 50 until the clock caught up.
                        if (now - lastProgressTime > 50 ||
                                now < lastProgressTime) {
                            lastProgressTime = now;
                            // Progress covers each file examined, matching or not, shown as its
                            // path.
                            publishProgress(summary);
                        }
                    }

                }
            }

            return result;
        }

        /**
         * Case-sensitive suffix match against each mask entry; returns true on the first match.
         */
        boolean matchesExtension(String fname) {
            for (String e : extensions) {
                if (fname.endsWith(e))
                    return true;
            }

            return false;
        }

        /**
         * strings is whatever doInBackground returned before it stopped. A non-empty list is
         * shown; an empty list closes the activity. Nothing happens once a newer scan has started.
         */
        @Override
        protected void onCancelled(ArrayList<String> strings) {
            super.onCancelled(strings);

            ScanActivity act = activityRef.get();
            if (act == null || (act.scanTask != null && act.scanTask != this))
                return;

            if (strings != null && strings.size() > 0)
                act.showScanResults(strings);
            else
                act.resetScanState();
        }

        @Override
        protected void onPostExecute(ArrayList<String> vals) {
            super.onPostExecute(vals);

            ScanActivity act = activityRef.get();
            if (act == null)
                return;

            // A normal finish shows the list even when it is empty, unlike onCancelled, which
            // closes the screen on an empty list.
            act.showScanResults(vals);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            String summary = values[0];
            ScanActivity act = activityRef.get();

            if (act == null || summary == null)
                return;

            act.showScanStatus(summary);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item opens the extension dialog; other items go to the default handling.
        if (id == R.id.scan_settings) {
            showFileTypeDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scan_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a scan still running when the activity is destroyed, so the walk ends early.
        if (scanTask != null && scanning) {
            // just in case
            try {
                scanTask.cancel(false);
            } catch (Throwable th) {
                //ignore;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        parentLayout = findViewById(R.id.parent_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon cancels a running scan or closes the screen, like the back key.
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        scanButton = findViewById(R.id.scan_button);
        scanButton.setOnClickListener(this::onScanButtonClicked);
        scanning = false;

        RecyclerView audioList = findViewById(R.id.audio_list);
        audioList.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.audio_list_divider));
        audioList.addItemDecoration(divider);

        View searchLayout = findViewById(R.id.outlinedTextField);
        // The search field stays hidden until a scan delivers results.
        searchLayout.setVisibility(View.INVISIBLE);

        // The ViewModel survives recreation, so its LiveData may already hold results, which the
        // observer below redraws.
        viewModel = new ViewModelProvider(this).get(ScanViewModel.class);

        EditText editText = findViewById(R.id.search_edit);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ScanViewModel vm = viewModel;
                // Each edit starts a new filter, which cancels the previous one.
                if (vm != null && s != null)
                    viewModel.getSearchResults().search(s.toString());
            }
        });


        Observer<ArrayList<String>> searchObserver = new Observer<ArrayList<String>>() {
            @Override
            public void onChanged(ArrayList<String> items) {
                // Created on the first delivered list; the adapter is reattached on every change.
                if (audioListAdapter == null)
                    audioListAdapter = new AudioListAdapter(ScanActivity.this);

                audioListAdapter.setItems(items);
                audioList.setAdapter(audioListAdapter);
            }
        };

        // Tied to this activity's lifecycle, so updates arrive only while it is started and stop
        // once it is destroyed.
        viewModel.getSearchResults().observe(this, searchObserver);
    }

}
