/*
 * Builds SelectAudioViewModel instances that carry a tab mode, because that view model's
 * constructor needs more than the Application.
 */
package com.fennero.audiocutter.selectaudio;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class SelectAudioViewModelFactory implements ViewModelProvider.Factory {

    private Application application;
    private int mode;

    public SelectAudioViewModelFactory(Application application, int mode) {
        super();
        this.application = application;
        this.mode = mode;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // modelClass is not checked; the result is always a SelectAudioViewModel with the stored
        // mode.
        return (T) new SelectAudioViewModel(application, mode);
    }

}
