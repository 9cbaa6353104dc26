package com.fennero.audiocutter.selectaudio;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter backed by a Cursor; subclasses bind one row per position through bindView, with the
 * cursor already moved to that row.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private      boolean           dataValid;
    private      int               idColumn;
    private      Cursor            cursor;
    private      Context           context;
    private      DataSetObserver   observer;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        this.dataValid = cursor != null;

        // Without a cursor the id column is -1; getItemId never reads it then, because dataValid
        // is false.
        this.idColumn = dataValid ? this.cursor.getColumnIndex("_id") : -1;
        this.observer = new CursorObserver();

        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }

    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        }

        return 0;
    }

    /**
     * @param position Adapter position to query
     * @return the id of the cursor
     */
    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no valid data or the position cannot be reached, so 0 is not a
        // unique row id.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }

        return 0;
    }

    /**************************************
     * Classes and Adapter-specific code
     **************************************/

    /**
     * A convenience class to act as an observer for a data set.
     * <p>
     * When our data changes this class is notified and keeps the given Adapter updated
     */
    private class CursorObserver extends DataSetObserver {
        @Override
        public void  onChanged() {
            super.onChanged();
            // A change marks the data usable again, while invalidation hides every row until then,
            // since getItemCount returns 0 while dataValid is false.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void  onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

    /************************************
     * Methods
     ************************************/

    /**
     * Handle the given viewHolder based on the cursor's data from the given position
     * <p>
     * If the cursor cannot move to the position it throws {@link java.lang.IllegalStateException}
     *
     * @param  holder   holder of the new requested layout
     * @param  position Adapter position to bind
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binding requires valid data; with invalid data getItemCount reports 0, so no rows should
        // be requested.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindView(holder, cursor);
    }

    /**
     * onBindViewHolder delegates the view Binding to the sub-classes
     * <p>
     * see {@link RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)}
     * for more information
     *
     * @param holder the viewHolder that was returned by onCreateViewHolder
     * @param cursor the cursor already moved to the correct position
     */
    public abstract void bindView(@NonNull VH holder, Cursor cursor);

    /**
     * Unlike swapCursor, this closes the previous cursor, so the caller must not keep using it.
     */
    public void  changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (null != old) {
            old.close();
        }
    }

    public Cursor  getCursor() {
        return this.cursor;
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.
     * <p>
     * If the given new Cursor is the same instance is the previously set Cursor, null is returned
     *
     * @return The previously set Cursor, or null if specified Cursor is the same Cursor instance
     */
    public Cursor  swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;

        // Same instance: nothing changes, and null is returned so changeCursor does not close the
        // cursor still in use.
        if (newCursor == oldCursor) {
            return null;
        }
        // The observer moves from the old cursor to the new one, so changes on a discarded cursor
        // no longer refresh this adapter.
        if (null != oldCursor && null != observer) {
            oldCursor.unregisterDataSetObserver(observer);
        }

        cursor = newCursor;
        if (null != newCursor) {
            if (null != observer) {
                newCursor.registerDataSetObserver(observer);
            }

            // A new cursor must have an _id column and this throws otherwise, unlike the
            // constructor, which stores -1.
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        }else {
            idColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    /**
     * Always forcing native adapter to {@link RecyclerView.Adapter#setHasStableIds(boolean) use stable ids}
     * to leverage {@link RecyclerView.Adapter#getItemId(int)}
     */
    @Override
    public void  setHasStableIds(boolean hasStableIds) {
        // The argument is ignored and stable ids are always on, so getItemId must keep returning
        // row ids.
        super.setHasStableIds(true);
    }

}
