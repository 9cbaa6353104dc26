/*
 * Creates a ContactsRingtoneViewModel with the stored Application for any requested class.
 */
package com.fennero.audiocutter.contacts;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ContactsViewModelFactory implements ViewModelProvider.Factory {
    private Application application;

    public ContactsViewModelFactory(Application application) {
        this.application = application;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> aClass) {
        // The cast is unchecked, so asking for another ViewModel type fails with
        // ClassCastException where the result is used.
        return (T) new ContactsRingtoneViewModel(application);
    }
}
