/*
 * Configures the options screen on top of the base options activity. It registers six options,
 * attaches a native ad styled with the app's color and drawable resources, and sets the title,
 * background and item colors. Overrides supply a privacy policy address and a developer name.
 */
package com.fennero.audiocutter;

import android.os.Bundle;

import com.cyvelor.common.BaseOptionsActivity;

public class OptionsActivity extends BaseOptionsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Options are added in call order, with the privacy policy ahead of feedback.
        addOption(OPTION_RATE);
        addOption(OPTION_SHARE);
        addOption(OPTION_PRIVACY_POLICY);
        addOption(OPTION_FEEDBACK);
        addOption(OPTION_ABOUT);
        addOption(OPTION_MORE_APPS);
        setupNativeAd("ca-app-pub-0000000000000000/0000000000", R.color.native_ad_bg, R.color.native_text_head_color, R.color.native_text_normal_color, R.color.native_action_text_color, R.drawable.ad_action_button_selector, R.color.native_text_normal_color);

        // The action bar may be absent, so a failure while setting the title is swallowed and the
        // color setup still runs.
        try {
            getSupportActionBar().setTitle(R.string.audio_cutter_app_name);
        } catch (Throwable e) {
        }
        setBackgroundColorRes(R.color.main_bg_color);
        // The first argument is a color resource id, but the second is an already resolved color
        // value.
        setItemColors(R.color.main_bg_color, getResources().getColor(R.color.colorPrimary));
        setPrimaryColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    protected String getPrivacyPolicyUrl() {
        return "http://privacy-policy.example/privacy-policy.html";
    }

    @Override
    protected String getDeveloperName()
    {
        // Supplies the developer name to the base options activity.
        return "ExampleStudio";
    }
}
