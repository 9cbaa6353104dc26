/*
 * Keeps a cursor loader across configuration changes. Subclasses receive their configuration first
 * and then build the loader. The loader's current cursor is closed when the view model is cleared.
 */
package com.fennero.audiocutter.selectaudio;

import android.app.Application;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public abstract class CursorViewModel<D extends BaseCursorLoader> extends AndroidViewModel {
    private static final String TAG = "CursorViewModel";
    @NonNull
    protected final D cursorData;

    public CursorViewModel(
            @NonNull Application application,
            Object configuration)
    {
        super(application);

        // Runs before createCursorData so that values it stores are ready when the loader is
        // built.
        configure(configuration);

        cursorData = createCursorData(application);
    }

    protected abstract void configure(Object configuration);

    @NonNull
    protected abstract D createCursorData(
            @NonNull Application application);

    public D getCursorData() {
        return cursorData;
    }

    @Override
    protected void  onCleared() {
        Cursor cursor = cursorData.getValue();
        if (null != cursor) {
            cursor.close();
        }
    }

}
