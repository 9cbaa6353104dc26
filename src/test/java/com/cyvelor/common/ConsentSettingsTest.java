/*
 * Robolectric test of when ads may be requested under the stored consent state. Ads start out
 * enabled but cannot be requested until a consent response is recorded. Once a response is loaded
 * with no form available, consent counts as granted. That holds until the stored IAB TCF values
 * say GDPR applies; from then on the first character of the purpose-consent string decides.
 */
package com.cyvelor.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentSettingsTest {
    @Test
    public void adsWaitForTheConsentFlowThenFollowWhatTheServiceStored() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(StartupChecks.isAdsEnabled(context));
        assertFalse(StartupChecks.canRequestAds(context));
        assertFalse(ConsentSettings.isConsentResponseOk(context));

        // A consent update that found no form, consent not being required.
        ConsentSettings.setConsentFormUnavailable(context, true);
        ConsentSettings.setConsentLoaded(context, true);
        assertTrue(ConsentSettings.isConsentResponseOk(context));
        assertTrue(ConsentSettings.isAdsConsentGranted(context));
        assertTrue(StartupChecks.canRequestAds(context));

        // Where GDPR applies, purpose 1 decides.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "0111").apply();
        // "0111" has 0 in the first position, so purpose 1 is denied.
        assertFalse(ConsentSettings.isAdsConsentGranted(context));
        assertFalse(StartupChecks.canRequestAds(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABTCF_PurposeConsents", "1111").apply();
        assertTrue(StartupChecks.canRequestAds(context));

        // Clearing the loaded flag blocks requests again, even though purpose 1 is still granted.
        ConsentSettings.setConsentLoaded(context, false);
        assertFalse(StartupChecks.canRequestAds(context));
    }
}
