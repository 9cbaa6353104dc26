/*
 * Looks up the row's child views once, when the holder is created, so rebinding a recycled row
 * needs no findViewById calls.
 */
package com.fennero.audiocutter.selectaudio;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennero.audiocutter.R;
import com.fennero.audiocutter.widgets.ShapedImageView;

/**
 * The views of one media_select_row that the audio list binds.
 */
public class AudioViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;
    TextView artistView;
    TextView albumView;
    ShapedImageView iconView;
    View menuButton;
    View actionButton;
    ImageView playButton;

    public AudioViewHolder(View itemView) {
        super(itemView);
        // A view id missing from the inflated layout leaves its field null.
        titleView = itemView.findViewById(R.id.row_title);
        artistView = itemView.findViewById(R.id.row_artist);
        albumView = itemView.findViewById(R.id.row_album);
        iconView = itemView.findViewById(R.id.row_icon);
        menuButton = itemView.findViewById(R.id.row_menu);
        actionButton = itemView.findViewById(R.id.row_action);
        playButton = itemView.findViewById(R.id.row_play);
    }
}
