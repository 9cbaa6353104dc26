/*
 * Shows found file paths as RecyclerView rows, each with a thumbnail and the full path as its
 * text. The whole list arrives through setItems. Binding picks the thumbnail by extension: video
 * names load the file itself and other names get a fixed music icon. The activity is held only
 * softly, so binding and clicks do nothing once it is cleared. A row click hands its path back to
 * the activity's openEditor.
 */
package com.fennero.audiocutter.scan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fennero.audiocutter.R;
import com.fennero.audiocutter.widgets.ShapedImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.lang.ref.SoftReference;
import java.util.List;

public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioViewHolder> {
    /**
     * Soft reference so the adapter does not keep the activity alive; each use checks for null
     * first.
     */
    SoftReference<ScanActivity> activityRef;
    /**
     * Stored as given to setItems, not copied; null means no rows.
     */
    List<String> items;

    static class AudioViewHolder extends RecyclerView.ViewHolder {
        public TextView displayName;
        public ShapedImageView albumArt;

        public AudioViewHolder(View view) {
            super(view);
            displayName = view.findViewById(R.id.row_display_name);
            albumArt = view.findViewById(R.id.row_album);
        }
    }

    public AudioListAdapter(ScanActivity activity) {
        activityRef = new SoftReference<>(activity);
    }

    /**
     * Case-sensitive suffix test, so for example "clip.MP4" returns false.
     */
    public static boolean isVideoFile(String fname) {
        return fname.endsWith(".mp4") ||
                fname.endsWith("avi") ||
                fname.endsWith("mpeg") ||
                fname.endsWith("wmv")||
                fname.endsWith("mkv");
    }

    private void onItemClicked(String item, View v) {
        ScanActivity activity = activityRef.get();
        if (activity == null)
            return;

        activity.openEditor(item);
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a slot in the current list rather than a
        // particular file.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull AudioViewHolder viewHolder, int position) {
        if (items == null)
            return;
        ScanActivity activity = activityRef.get();
        if (activity == null)
            return;

        String item = items.get(position);
        // Both branches center-crop into the row image; only the source differs, the file path for
        // video and the music drawable otherwise.
        if (isVideoFile(item)) {
            RequestBuilder<Drawable> req = Glide.with(activity)
                    .load(item)
                    .centerCrop();
            req.into(viewHolder.albumArt);
        } else {
            RequestBuilder<Drawable> req = Glide.with(activity)
                    .load(R.drawable.ic_type_music)
                    .centerCrop();
            req.into(viewHolder.albumArt);
        }

        viewHolder.displayName.setText(item);
        // The listener is replaced on every bind, so a recycled row opens the path it now shows.
        viewHolder.itemView.setOnClickListener((view) -> {
            onItemClicked(item, view);
        });
    }

    @NonNull
    @Override
    public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        Context ctx = viewGroup.getContext();
        LayoutInflater inf = LayoutInflater.from(ctx);
        View root = inf.inflate(R.layout.row_scan_audio, viewGroup, false);

        return new AudioViewHolder(root);

    }

    public void setItems(List<String> items) {
        this.items = items;
        // Redraws every row, since no difference between the old and new lists is computed.
        notifyDataSetChanged();
    }
}
