package com.cyvelor.common;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity whose context carries the app's language.
 * Its onCreate is AppCompat's, which takes a null or an empty Bundle alike.
 */
public class LanguageActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }
}
