// Stand-in for the Google User Messaging Platform (consent) SDK, not rebuilt: only the members the app uses;
// consent is never required here and no consent form is available.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    private ConsentDebugSettings() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
