package com.cyvelor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Consent state kept in the default SharedPreferences, beside the IAB TCF v2 keys that the consent
 * service (UMP) stores there.
 */
public class ConsentSettings {
    private static final String CONSENT_LOADED_KEY = "consent_loaded";
    private static final String CONSENT_FORM_UNAVAILABLE_KEY = "consent_form_unavailable";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isConsentLoaded(Context context) {
        return prefs(context).getBoolean(CONSENT_LOADED_KEY, false);
    }

    public static void setConsentLoaded(Context context, boolean loaded) {
        prefs(context).edit().putBoolean(CONSENT_LOADED_KEY, loaded).apply();
    }

    /**
     * Every successful consent info update records whether a form is available, so a recorded value
     * means the consent service has answered once.
     */
    public static boolean isConsentResponseOk(Context context) {
        return prefs(context).contains(CONSENT_FORM_UNAVAILABLE_KEY);
    }

    public static void setConsentFormUnavailable(Context context, boolean unavailable) {
        prefs(context).edit().putBoolean(CONSENT_FORM_UNAVAILABLE_KEY, unavailable).apply();
    }

    /**
     * Read from what the consent service stored: where GDPR does not apply (IABTCF_gdprApplies is
     * not 1, consent not required) ads consent counts as granted; otherwise purpose 1 (store and
     * access information on a device) must have consent.
     */
    public static boolean isAdsConsentGranted(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getInt("IABTCF_gdprApplies", 0) != 1)
            return true;
        return prefs.getString("IABTCF_PurposeConsents", "").startsWith("1");
    }
}
