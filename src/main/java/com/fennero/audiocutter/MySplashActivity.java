/*
 * Shows the splash screen by letting the base splash activity create itself, then passing the logo
 * and the same loader color for both color arguments.
 */
package com.fennero.audiocutter;

import android.os.Bundle;

import com.cyvelor.common.SplashActivity;

public class MySplashActivity extends SplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupSplashView(R.mipmap.audio_cutter_logo, R.color.loader_default_color, R.color.loader_default_color);
    }
}
