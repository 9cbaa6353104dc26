/*
 * Lists the regular files of MediaUtils.getOutputDir, recycling row views and keeping each row's
 * position in view tags so the shared click handlers know which row was hit. The play icon is read
 * from the activity on each bind, so notifyDataSetChanged is enough to refresh playback state.
 */
package com.fennero.audiocutter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The saved files for AudioListActivity, as absolute paths, newest first. Each row shows the title,
 * a play button for togglePlayback, and the add view, tagged with its position, that opens the
 * activity's context menu.
 */
public class AudioListAdapter extends BaseAdapter {
    private final AudioListActivity activity;
    private final List<String> paths = new ArrayList<>();

    public AudioListAdapter(AudioListActivity activity) {
        this.activity = activity;
    }

    /**
     * Reloads the paths from the output folder and redraws the list.
     */
    public void refresh() {
        paths.clear();
        // listFiles returns null when the folder is missing or can't be read; the list then stays
        // empty.
        File[] files = new File(MediaUtils.getOutputDir(activity)).listFiles();
        if (files != null) {
            // Subfolders take part in the sort but are skipped below, so only files appear.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                if (file.isFile())
                    paths.add(file.getAbsolutePath());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Click listeners and context-menu registration are set only when a row is inflated;
        // recycled rows keep them and rely on the tags updated on every bind.
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.audio_list_row, parent, false);
            View menuButton = row.findViewById(R.id.add);
            activity.registerForContextMenu(menuButton);
            menuButton.setOnClickListener(activity::openContextMenu);
            row.findViewById(R.id.row_play).setOnClickListener(this::onPlayClick);
        }
        ((TextView) row.findViewById(R.id.row_title)).setText(
                MediaUtils.getFileNameWithoutExtension(paths.get(position)));
        ImageView playButton = row.findViewById(R.id.row_play);
        playButton.setImageResource(activity.getPlayingPosition() == position
                ? R.drawable.ic_stop_in_list : R.drawable.ic_play_in_list);
        // Both tags are reset on every bind because a recycled row may now show a different
        // position.
        playButton.setTag(position);
        row.findViewById(R.id.add).setTag(position);
        return row;
    }

    private void onPlayClick(View view) {
        activity.togglePlayback((Integer) view.getTag());
        // Redraws every row so the row that was playing before gets its play icon back.
        notifyDataSetChanged();
    }
}
