/*
 * Tab modes shared by the pager, view models, loader and list adapter.
 */
package com.fennero.audiocutter.selectaudio;

public final class SelectAudioConstants {

    static final int MODE_USER = 2;

    static final int MODE_SYSTEM = 1;

    static final int MODE_SAVED = 3;

}
