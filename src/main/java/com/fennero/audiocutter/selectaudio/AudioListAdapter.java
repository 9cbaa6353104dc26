/*
 * Binds MediaStore audio rows from a single shared cursor into list rows and turns taps into
 * actions. Each bind writes the row's cursor position into the item view's tag, and each click
 * handler moves the cursor back to that position before reading it, because later binds move the
 * same cursor. In pick mode a tap returns the audio URI and the play button toggles selection in
 * the activity. Otherwise taps open the detail screen, and the menu and action buttons are shown.
 * The activity is held only through a soft reference, and bindView and bindAudioType check it for
 * null.
 */
package com.fennero.audiocutter.selectaudio;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.fennero.audiocutter.AudioTypes;
import com.fennero.audiocutter.R;
import com.fennero.audiocutter.RecordDetailActivity;
import com.fennero.audiocutter.MediaUtils;
import com.fennero.audiocutter.widgets.ShapedImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.lang.ref.SoftReference;

import util.SdkVersions;

public class AudioListAdapter
        extends CursorRecyclerAdapter
        implements SelectAudioActivity.PlaybackCallbacks {

    /**
     * True when the list picks an audio for a caller: it hides the menu and action buttons, drops
     * the long-click, and changes what item and play clicks do.
     */
    boolean pickMode;
    int                                           mode;
    /**
     * A soft reference, so get() may return null; bindView then skips the action and play
     * listeners and bindAudioType skips Glide.
     */
    SoftReference<SelectAudioActivity>            activityRef;

    public AudioListAdapter(
            Context context,
            Cursor cursor,
            SelectAudioActivity activity,
            int mode,
            boolean pickMode)
    {
        super(context, cursor);
        this.activityRef = new SoftReference<>(activity);
        this.mode = mode;
        this.pickMode = pickMode;
    }

    private void  onPlayClick(
            final AudioViewHolder vh,
            final Cursor cursor,
            long id,
            SelectAudioActivity activity,
            AudioTypes.AudioType audioType,
            View v)
    {
        // Rows share one cursor, so it is moved back to the position stored at bind time before
        // the activity reads it.
        cursor.moveToPosition((int) vh.itemView.getTag());

        if (pickMode) {
            // Tapping the selected row again finishes selection, and tapping another row makes it
            // the selection. Rebinding every row then draws the stop icon on the new selection and
            // play icons everywhere else.
            if (id == activity.getSelectedId()) {
                activity.finishSelection();
            }else {
                activity.onCursorSelected(cursor, mode == SelectAudioConstants.MODE_SYSTEM);
            }
            notifyDataSetChanged();
        }else {
            // Outside pick mode, play opens the detail screen with autoPlay on and passes the text
            // already shown in the row instead of rereading columns.
            openRecordDetail(activity, cursor, true,
                    vh.titleView.getText() != null ? vh.titleView.getText().toString() : null,
                    vh.artistView.getText() != null ? vh.artistView.getText().toString() : null,
                    vh.albumView.getText() != null ? vh.albumView.getText().toString() : null, audioType);
        }
    }

    private void  setPlaceholderIcon(
            AppCompatImageView imageView,
            int isRing,
            int isNotification,
            int isAlarm,
            int isMusic)
    {
        imageView.setImageResource(getTypeIcon(isRing, isNotification, isAlarm, isMusic));
    }

    private AudioTypes.AudioType  bindAudioType(
            ShapedImageView iv,
            Cursor cursor)
    {
        // Each flag column is optional, and when it is absent its flag counts as 0.
        int isRingtoneColumn = cursor.getColumnIndex("is_ringtone");
        int isRing = isRingtoneColumn >= 0 ? cursor.getInt(isRingtoneColumn) : 0;
        int isNotificationColumn = cursor.getColumnIndex("is_notification");
        int isNotification =
                isNotificationColumn >= 0 ? cursor.getInt(isNotificationColumn) : 0;
        int isAlarmColumn = cursor.getColumnIndex("is_alarm");
        int isAlarm = isAlarmColumn >= 0 ? cursor.getInt(isAlarmColumn) : 0;
        int isMusicColumn = cursor.getColumnIndex("is_music");
        int isMusic = isMusicColumn >= 0 ? cursor.getInt(0) : 0;

        // album_id must exist; otherwise this throws and bindView keeps the music default.
        long albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external" +
                "/audio/albumart"), albumId);

        SelectAudioActivity act = activityRef.get();
        int placeHolderIcon = getTypeIcon(isRing, isNotification, isAlarm, isMusic);
        // Glide needs a live activity. With one, the art loads over a type-icon placeholder;
        // without one, only the icon is set.
        if (act != null) {
            RequestBuilder<Drawable> request =
                    Glide.with(act)
                            .load(albumArtUri)
                            .placeholder(placeHolderIcon);
            request.into(iv);
        }else {
            setPlaceholderIcon(iv, isRing, isNotification, isAlarm, isMusic);
        }

        // Priority is ringtone, then notification, then alarm, else music, so a row with
        // is_notification=1 and is_alarm=1 counts as a notification.
        return isRing != 0 ? AudioTypes.AudioType.AUDIO_TYPE_RINGTONE
                : isNotification != 0 ? AudioTypes.AudioType.AUDIO_TYPE_NOTIFICAITON
                            : isAlarm != 0 ? AudioTypes.AudioType.AUDIO_TYPE_ALARM : AudioTypes
                                            .AudioType.AUDIO_TYPE_MUSIC;
    }

    private void  setTextFromColumn(
            TextView view,
            Cursor cursor,
            String column)
    {
        // A null or closed cursor, or a missing column, leaves the view's current text untouched.
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex < 0) {return;}
        view.setText(cursor.getString(columnIndex));
    }

    public static void  setTextWithFallback(
            TextView view,
            Cursor cursor,
            String primary,
            String fallback)
    {
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        // Primary text that is missing, null or empty is replaced by the fallback column; if that
        // column is absent too, the view is cleared with null.
        int columnIndex = cursor.getColumnIndex(primary);
        String text = columnIndex >= 0 ? cursor.getString(columnIndex) : null;

        if (TextUtils.isEmpty(text)) {
            int fallbackIndex = cursor.getColumnIndex(fallback);
            if (fallbackIndex >= 0) {
                text = cursor.getString(fallbackIndex);
            }
        }

        view.setText(text);
    }

    private int  getTypeIcon(
            int isRing,
            int isNotification,
            int isAlarm,
            int isMusic)
    {
        // Uses the same priority as the type returned by bindAudioType, so the icon and the type
        // agree.
        return isRing != 0 ? R.drawable.ic_type_ringtone :
                isNotification != 0 ? R.drawable.ic_type_notification :
                        isAlarm != 0 ? R.drawable.ic_type_alarm : R.drawable.ic_type_music;
    }

    private static boolean  onItemLongClick(
            final AudioViewHolder vh,
            final Cursor cursor,
            View view)
    {
        // Returning true consumes the long press, so the item's click handler does not also run.
        cursor.moveToPosition((int) vh.itemView.getTag());
        vh.itemView.showContextMenu();
        return true;
    }

    private void  onItemClick(
            final AudioViewHolder vh,
            final Cursor cursor,
            SelectAudioActivity activity,
            AudioTypes.AudioType audioType,
            View v)
    {
        // The cursor is positioned before the null check, so it moves even when the activity is
        // gone.
        cursor.moveToPosition((int) vh.itemView.getTag());

        if (activity == null) {
            return;
        }

        if (pickMode) {
            // In pick mode the row's URI goes back to the activity; otherwise the detail screen
            // opens without autoplay.
            activity.returnAudioUri(MediaUtils.getAudioUri(cursor, mode == SelectAudioConstants.MODE_SYSTEM));
        }else {
            openRecordDetail(activity, cursor, false,
                    vh.titleView.getText() != null ? vh.titleView.getText().toString() : null,
                    vh.artistView.getText() != null ? vh.artistView.getText().toString() : null,
                    vh.albumView.getText() != null ? vh.albumView.getText().toString() : null, audioType);
        }
    }

    private static void  onMenuClick(
            final AudioViewHolder vh,
            final Cursor cursor,
            View v)
    {
        cursor.moveToPosition((int) vh.itemView.getTag());
        vh.itemView.showContextMenu();
    }

    private void  onActionClick(
            final AudioViewHolder vh,
            final Cursor cursor,
            SelectAudioActivity activity,
            View v)
    {
        // The editor receives the cursor on this row and whether the row comes from the internal
        // volume.
        cursor.moveToPosition((int) vh.itemView.getTag());
        activity.openEditor(cursor, mode == SelectAudioConstants.MODE_SYSTEM);
    }

    @Override
    public AudioViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType)
    {
        Context context = parent.getContext();

        // attachToRoot is false because the RecyclerView attaches the row itself; passing parent
        // still applies its layout parameters.
        View view = LayoutInflater.from(context)
                                  .inflate(R.layout.media_select_row, parent, false);
        return new AudioViewHolder(view);
    }

    void  openRecordDetail(
            Context context,
            Cursor data,
            boolean autoPlay,
            String name,
            String artist,
            String album,
            AudioTypes.AudioType audioType)
    {
        // Only the system tab's rows are internal audio; the modifiable flag is true only for
        // non-system rows before scoped storage.
        boolean isInternal = mode == SelectAudioConstants.MODE_SYSTEM;
        // Without a URI nothing is launched.
        Uri uri = MediaUtils.getAudioUri(data, isInternal);
        if (uri == null) {
            return;
        }

        Intent intent = RecordDetailActivity.createIntent(context, uri,
                name, artist, album, isInternal,
                !SdkVersions.isScopedStorage() && !isInternal, audioType, autoPlay);
        context.startActivity(intent);
    }

    @Override
    public void  reset() {
        // Rebinds every row, which recomputes each play button's icon against the activity's
        // selected id.
        notifyDataSetChanged();
    }

    @Override
    public void  bindView(
            RecyclerView.ViewHolder holder,
            Cursor cursor)
    {
        final AudioViewHolder vh = (AudioViewHolder) holder;
        // The title falls back to _display_name when empty, which only helps rows whose projection
        // includes that column.
        setTextFromColumn(vh.albumView, cursor, "album");
        setTextWithFallback(vh.titleView, cursor, "title", "_display_name");
        setTextFromColumn(vh.artistView, cursor, "artist");

        // Init default AudioType
        AudioTypes.AudioType audioType = AudioTypes.AudioType.AUDIO_TYPE_MUSIC;
        // Failures while reading the type columns or album art are printed, and the row keeps the
        // music type.
        try {
            audioType = bindAudioType(vh.iconView, cursor);
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Copied into a final local so the click lambdas can capture it.
        final AudioTypes.AudioType finalAudioType = audioType;

        // Pick mode hides the per-row menu and action buttons.
        if (pickMode) {
            vh.menuButton.setVisibility(View.GONE);
            vh.actionButton.setVisibility(View.GONE);
        }else {
            vh.menuButton.setVisibility(View.VISIBLE);
            vh.actionButton.setVisibility(View.VISIBLE);
        }

        final SelectAudioActivity activity = activityRef.get();

        // This position tag is what every click handler uses to move the shared cursor back to
        // this row.
        vh.itemView.setTag(cursor.getPosition());
        if (!pickMode) {
            // The long press opens the context menu only outside pick mode.
            vh.itemView.setOnLongClickListener(v -> onItemLongClick(vh, cursor, v));
        }
        vh.itemView.setOnClickListener(v -> onItemClick(vh, cursor, activity, finalAudioType, v));
        vh.menuButton.setOnClickListener(
                v -> onMenuClick(vh, cursor, v));

        if (activity != null) {
            // Without an _id column the method returns before the action and play listeners are
            // attached.
            final int idColumn = cursor.getColumnIndex("_id");
            if (idColumn < 0) {return;}

            vh.actionButton.setOnClickListener(
                    v -> onActionClick(vh, cursor, activity, v));

            final long id = cursor.getLong(idColumn);
            // The selected row shows a stop icon and all others a play icon; the captured id lets
            // onPlayClick compare without reading the cursor.
            if (id == activity.getSelectedId()) {
                vh.playButton.setImageResource(R.drawable.ic_stop_in_list);
            }else {
                vh.playButton.setImageResource(R.drawable.ic_play_in_list);
            }
            vh.playButton.setOnClickListener(
                    v -> onPlayClick(vh, cursor, id, activity, finalAudioType, v));
        }
    }
}
