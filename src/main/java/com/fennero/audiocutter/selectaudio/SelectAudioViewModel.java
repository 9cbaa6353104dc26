/*
 * Ties an AudioCursorLoader to one tab mode and forwards search text to it.
 */
package com.fennero.audiocutter.selectaudio;

import android.app.Application;

import androidx.annotation.NonNull;

public class SelectAudioViewModel extends CursorViewModel<AudioCursorLoader> {

    /**
     * Set by configure during the base constructor; because it has no initializer, that value
     * survives after super returns.
     */
    int mode;

    public SelectAudioViewModel(
            @NonNull Application application,
            int mode)
    {
        super(application, mode);
    }

    @Override
    protected void  configure(Object configuration) {
        // Unboxes the Integer passed up from the constructor.
        mode = (int) configuration;
    }

    @NonNull
    @Override
    protected AudioCursorLoader  createCursorData(
            @NonNull Application application)
    {
        return new AudioCursorLoader(mode, application);
    }

    public void  setFilter(String constraint) {
        cursorData.setFilter(constraint);
    }

}
