/*
 * Keeps one AudioSearchLiveData for the scan screen, so the found list and its last filtered value
 * outlive activity recreation.
 */
package com.fennero.audiocutter.scan;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public class ScanViewModel extends AndroidViewModel {
    private final AudioSearchLiveData searchResults;

    public ScanViewModel(@NonNull Application application) {
        super(application);

        searchResults = new AudioSearchLiveData(application);
    }

    public AudioSearchLiveData getSearchResults() {
        return searchResults;
    }
}
