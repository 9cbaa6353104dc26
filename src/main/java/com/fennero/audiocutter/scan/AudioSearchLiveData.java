/*
 * Holds the full list of found paths and publishes filtered subsets as LiveData. setAllItems
 * replaces the list and publishes it whole. search snapshots the list and runs a case-sensitive
 * substring filter in a background AsyncTask, whose result is set on the main thread. Starting a
 * search or replacing the list cancels the running task, so only the newest filter publishes.
 */
package com.fennero.audiocutter.scan;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class AudioSearchLiveData extends MutableLiveData<ArrayList<String>> {
    static class SearchTask extends AsyncTask<String, Void, ArrayList<String>> {
        /**
         * The soft reference lets the task end with an empty result if the LiveData is gone.
         */
        private SoftReference<AudioSearchLiveData> liveDataRef;

        public SearchTask(AudioSearchLiveData data) {
            liveDataRef = new SoftReference<>(data);
        }

        @Override
        protected ArrayList<String> doInBackground(String... items) {
            ArrayList<String> result = new ArrayList<>();

            AudioSearchLiveData liveData = liveDataRef.get();
            if(liveData == null)
                return result;

            // Filtering a copy lets setAllItems swap the list while this loop runs.
            ArrayList<String> allItems = liveData.copyItems();

            if (allItems == null)
                return result;

            String search = items[0];
            // A null criterion publishes the whole list unchanged.
            if (search == null)
                return allItems;

            for(String item : allItems) {
                if(item.indexOf(search) >= 0)
                    result.add(item);
            }


            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<String> filteredItems) {
            AudioSearchLiveData liveData = liveDataRef.get();
            if(liveData != null)
                liveData.setValue(filteredItems);
        }
    }

    ArrayList<String> allItems;
    SearchTask searchTask;

    public AudioSearchLiveData(Application application) {
    }

    public ArrayList<String> copyItems() {
        synchronized (allItems) {
            // Cloning under the list's own lock gives the background task a shallow snapshot.
            return (ArrayList<String>) allItems.clone();
        }
    }

    public void search(String criteria) {
        // Before any results arrive, or when a scan found nothing, typing does nothing.
        if (allItems == null || allItems.size() == 0)
            return;

        AsyncTask task = searchTask;
        if (task != null) {
            // A cancelled AsyncTask skips onPostExecute, so the older task's result is never set.
            task.cancel(true);
            searchTask = null;
        }

        searchTask = new SearchTask(this);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, criteria);
    }

    public void setAllItems(ArrayList<String> newItems) {
        // A search still running on the old list must not publish over the new one.
        if (searchTask != null)
            searchTask.cancel(true);
        allItems = newItems;
        setValue(allItems);
    }
}
