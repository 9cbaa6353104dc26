// Stand-in for the Google User Messaging Platform (consent) SDK, not rebuilt: only the members the app uses;
// consent is never required here and no consent form is available.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
