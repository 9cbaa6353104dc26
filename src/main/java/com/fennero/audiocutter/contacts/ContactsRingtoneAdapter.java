/*
 * Binds rows of the contacts cursor to row views: contact name, photo loaded with Glide, and
 * ringtone title. Row taps are routed back to the activity. Contacts without a custom ringtone
 * show the default ringtone title, worked out once in the constructor. Custom ringtones get a
 * title resolved on a background thread by RingtoneTitleTask. The ringtone view's tag records
 * which URI a row currently shows, so late results for a rebound row are dropped. The activity is
 * held through a SoftReference, and binding does nothing once it has been cleared.
 */
package com.fennero.audiocutter.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennero.audiocutter.AudioCutterApplication;
import com.fennero.audiocutter.R;
import com.fennero.audiocutter.selectaudio.CursorRecyclerAdapter;
import com.fennero.audiocutter.widgets.ShapedImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.lang.ref.SoftReference;

public class ContactsRingtoneAdapter extends CursorRecyclerAdapter {

    SoftReference<ContactsRingtoneActivity> activityRef;
    boolean chooseMode;
    Uri defaultRingtoneUri;
    String defaultRingtoneTitle;

    public ContactsRingtoneAdapter(Context context, Cursor cursor, ContactsRingtoneActivity activity, boolean chooseMode) {
        super(context, cursor);
        this.activityRef = new SoftReference<>(activity);
        this.chooseMode = chooseMode;
        try {
            // If the lookup fails, the URI stays null. defaultRingtoneTitle then stays null too,
            // and default rows show no ringtone text.
            defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(activity.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        } catch (Exception ex) {
            defaultRingtoneUri = null;
        }
        if (null != defaultRingtoneUri) {
            final Ringtone ringtone = RingtoneManager.getRingtone(context, defaultRingtoneUri);
            if (ringtone != null) {
                defaultRingtoneTitle = ringtone.getTitle(context);
                // The title gets the default postfix string appended, so default rows differ from
                // a contact set to the same ringtone.
                defaultRingtoneTitle += context.getResources().getString(R.string.default_ringtone_postfix);
            }
        }
    }

    /**
     * Moves the shared cursor to the tapped row, because the activity's no-argument methods read
     * the row from adapter.getCursor().
     */
    private void handleRowClick(final Cursor cursor, int position, final ContactsRingtoneActivity activity, View view) {
        cursor.moveToPosition(position);
        if (chooseMode) {
            activity.applyRingtoneToContact();
        } else {
            activity.pickRingtoneForContact();
        }
    }

    /**
     * Leaves the view unchanged when the cursor is null or closed, or the column is absent.
     */
    private void setTextFromColumn(TextView view, Cursor cursor, String columnName) {
        if (cursor == null) {
            return;
        }
        if (cursor.isClosed()) {
            return;
        }
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex < 0) {
            return;
        }
        String text = cursor.getString(columnIndex);
        view.setText(text);
    }

    @Override
    public void bindView(final RecyclerView.ViewHolder holder, final Cursor cursor) {
        final ContactsRingtoneActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        ContactViewHolder contactHolder = (ContactViewHolder) holder;
        // The position is captured at bind time; the click moves the cursor back to it, since by
        // then the cursor will be on another row.
        final int position = cursor.getPosition();
        contactHolder.itemView.setOnClickListener(view -> handleRowClick(cursor, position, activity, view));

        boolean useDefaultRingtone = false;
        Uri ringtoneUri = null;
        int ringtoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE);
        // If the column is absent, neither branch runs and the tag is set to null.
        if (ringtoneColumn >= 0) {
            String ringtoneUriStr = cursor.getString(ringtoneColumn);
            if (ringtoneUriStr != null) {
                ringtoneUri = Uri.parse(ringtoneUriStr);
                if (null == ringtoneUri) {
                    useDefaultRingtone = true;
                }
            } else {
                useDefaultRingtone = true;
            }
        }
        // A lookup still running for the contact this row showed before must not write to it.
        contactHolder.ringtoneNameView.setTag(ringtoneUri);
        if (useDefaultRingtone) {
            contactHolder.ringtoneNameView.setText(defaultRingtoneTitle);
            // A fixed opaque colour marks default-ringtone rows, and a different one marks custom
            // ones.
            contactHolder.ringtoneNameView.setTextColor(0xFF818287);
        } else if (null != ringtoneUri) {
            contactHolder.ringtoneNameView.setTextColor(0xFFFF9800);
            // The title is looked up off the main thread; the row has no title until the lookup
            // finishes.
            contactHolder.ringtoneNameView.setText(null);
            new RingtoneTitleTask(contactHolder.ringtoneNameView).execute(ringtoneUri);
        }

        int displayNameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        if (displayNameColumn >= 0) {
            String displayName = cursor.getString(displayNameColumn);
            if (displayName != null) {
                contactHolder.displayNameView.setText(displayName);
            }
        }

        int photoUriColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
        if (photoUriColumn >= 0) {
            String photoUriStr = cursor.getString(photoUriColumn);
            if (photoUriStr != null) {
                try {
                    Uri photoUri = Uri.parse(photoUriStr);
                    // The placeholder shows while loading. Parse or load errors are swallowed,
                    // leaving whatever image Glide already shows.
                    RequestBuilder<Drawable> builder = Glide.with(activity).load(photoUri).placeholder(R.drawable.ic_contact);
                    builder.into(contactHolder.ringtoneImage);
                } catch (Throwable ex) {

                }
            } else {
                // Loading the icon explicitly replaces any photo a recycled row view still shows.
                RequestBuilder<Drawable> builder = Glide.with(activity).load(R.drawable.ic_contact);
                builder.into(contactHolder.ringtoneImage);
            }
        } else {
            RequestBuilder<Drawable> builder = Glide.with(activity).load(R.drawable.ic_contact);
            builder.into(contactHolder.ringtoneImage);
        }

        if (chooseMode) {
            // INVISIBLE keeps the arrow's layout space, so rows line up in both modes; in choose
            // mode a tap applies the ringtone directly.
            contactHolder.arrowView.setVisibility(View.INVISIBLE);
        } else {
            contactHolder.arrowView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because RecyclerView adds the row itself.
        final View view = inflater.inflate(R.layout.contact_row_2, viewGroup, false);
        return new ContactViewHolder(view);
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView displayNameView;
        TextView ringtoneNameView;
        ShapedImageView ringtoneImage;
        View arrowView;

        ContactViewHolder(final View itemView) {
            super(itemView);
            ringtoneImage = itemView.findViewById(R.id.row_ringtone);
            displayNameView = itemView.findViewById(R.id.row_display_name);
            ringtoneNameView = itemView.findViewById(R.id.row_ringtone_name);
            arrowView = itemView.findViewById(R.id.arrow_right);
        }
    }

    /**
     * Resolves a ringtone title in the background with the application context. The view is held
     * softly, so a dropped view is skipped, and so is a view rebound to another ringtone.
     */
    static class RingtoneTitleTask extends AsyncTask<Uri, Void, String> {

        SoftReference<TextView> viewRef;
        /**
         * Set in doInBackground and read in onPostExecute to compare with the view's current tag.
         */
        Uri uri;

        public RingtoneTitleTask(TextView view) {
            this.viewRef = new SoftReference<>(view);
        }

        @Override
        protected String doInBackground(final Uri... params) {
            // Only the first URI is used.
            uri = params[0];
            try {
                final Ringtone ringtone = RingtoneManager.getRingtone(AudioCutterApplication.getAppContext(), params[0]);
                if (ringtone != null) {
                    return ringtone.getTitle(AudioCutterApplication.getAppContext());
                }
            } catch (Throwable ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String title) {
            super.onPostExecute(title);
            if (viewRef != null) {
                final TextView view = viewRef.get();
                // The title is applied only if the view still carries this URI as its tag. A row
                // rebound to a default-ringtone contact has a null tag, so its late result is
                // skipped.
                if (view != null && title != null && uri.equals(view.getTag())) {
                    view.setText(title);
                }
            }
        }
    }
}
