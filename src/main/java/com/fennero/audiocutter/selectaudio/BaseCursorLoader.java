package com.fennero.audiocutter.selectaudio;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The cursor of a subclass's query as LiveData. Each reload queries on a background thread; only
 * the newest query's cursor is delivered, and a superseded one is closed. A delivered cursor
 * belongs to the observers: the adapters close it when they change cursors. While observed, a
 * change under the content Uri reloads.
 */
public abstract class BaseCursorLoader extends LiveData<Cursor> {
    private static final Executor QUERY_EXECUTOR = Executors.newSingleThreadExecutor();

    protected final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ContentObserver observer = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange) {
            reload(true);
        }
    };
    /** Number of the newest query; main thread only. */
    private int generation;

    public BaseCursorLoader(Application application) {
        this.application = application;
    }

    public abstract String[] getProjection();

    public abstract String getSelection();

    public abstract String[] getSelectionArgs();

    public abstract String getSortOrder();

    @NonNull
    public abstract Uri getContentUri();

    /**
     * Queries again, on the main thread's call. Without force, only when no cursor has been
     * delivered yet.
     */
    public void reload(boolean force) {
        if (!force && getValue() != null) {
            return;
        }
        final int query = ++generation;
        final Uri uri = getContentUri();
        final String[] projection = getProjection();
        final String selection = getSelection();
        final String[] selectionArgs = getSelectionArgs();
        final String sortOrder = getSortOrder();
        QUERY_EXECUTOR.execute(() -> {
            Cursor cursor = null;
            try {
                cursor = application.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
                if (cursor != null) {
                    // fills the cursor window here rather than on the main thread
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = null;
            }
            final Cursor result = cursor;
            mainHandler.post(() -> {
                if (query == generation) {
                    setValue(result);
                } else if (result != null) {
                    result.close();
                }
            });
        });
    }

    @Override
    protected void onActive() {
        application.getContentResolver().registerContentObserver(getContentUri(), true, observer);
        reload(false);
    }

    @Override
    protected void onInactive() {
        application.getContentResolver().unregisterContentObserver(observer);
    }
}
