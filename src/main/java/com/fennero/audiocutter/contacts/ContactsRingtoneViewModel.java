/*
 * Supplies the contacts screen with a ContactsCursorLoader as its cursor data, created through
 * createCursorData. The base receives a null configuration, and configure ignores it.
 * setSearchQuery forwards to the loader, which reloads.
 */
package com.fennero.audiocutter.contacts;

import android.app.Application;

import androidx.annotation.NonNull;

import com.fennero.audiocutter.selectaudio.CursorViewModel;

public class ContactsRingtoneViewModel extends CursorViewModel<ContactsCursorLoader> {

    int mode;

    public ContactsRingtoneViewModel(@NonNull Application application) {
        super(application, null);
    }

    @Override
    protected void configure(final Object configuration) {
    }

    @NonNull
    @Override
    protected ContactsCursorLoader createCursorData(@NonNull Application application) {
        return new ContactsCursorLoader(application);
    }

    public void setSearchQuery(String query) {
        cursorData.setSearchQuery(query);
    }
}
