/*
 * Declares four audio kinds (ringtone, notification, alarm, music) as a nested enum.
 */
package com.fennero.audiocutter;

public class AudioTypes {
    public enum AudioType {
        AUDIO_TYPE_RINGTONE,
        AUDIO_TYPE_NOTIFICAITON,
        AUDIO_TYPE_ALARM,
        AUDIO_TYPE_MUSIC
    }
}
