/*
 * Persists the app's audio and UI settings in the default SharedPreferences, with one static
 * getter and setter pair per key and a default for unset keys. Every write uses apply(), which
 * updates the in-memory value at once and writes to disk later, so a getter called right after a
 * setter sees the new value. Some numeric settings are range-checked on write (sample rate,
 * channel, MP3 bitrate) and others on read (VBR level, MP3 mode); the rest are stored and returned
 * unchecked. shouldShowReviewPrompt combines the review flag, the save count and the last prompt
 * time into one decision.
 */
package com.fennero.audiocutter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds no instance state; every value lives in the preferences file.
 */
public class AudioPrefs {
    /**
     * Holds a position in the save dialog's format list, whose length depends on how many AAC
     * encoders are found.
     */
    private static final String FORMAT_INDEX_KEY = "format_index";
    /**
     * Valid sample rate indices are 0–4; setSampleRate stores anything else as 0.
     */
    public static final int SAMPLE_RATE_INDEX_44100 = 0;
    public static final int SAMPLE_RATE_INDEX_22050 = 1;
    public static final int SAMPLE_RATE_INDEX_16000 = 2;
    public static final int SAMPLE_RATE_INDEX_11025 = 3;
    public static final int SAMPLE_RATE_INDEX_8000 = 4;
    /**
     * Channel indices are 0 and 1; setChannel stores anything else as 0.
     */
    public static final int CHANNEL_MONO = 0;
    public static final int CHANNEL_STEREO = 1;
    /**
     * Bitrate indices run from 0 to 9; an out-of-range write is stored as index 1, while an unset
     * key reads as index 2.
     */
    public static final int MP3_BITRATE_INDEX_16 = 0;
    public static final int MP3_BITRATE_INDEX_32 = 1;
    public static final int MP3_BITRATE_INDEX_64 = 2;
    public static final int MP3_BITRATE_INDEX_96 = 3;
    public static final int MP3_BITRATE_INDEX_128 = 4;
    public static final int MP3_BITRATE_INDEX_160 = 5;
    public static final int MP3_BITRATE_INDEX_192 = 6;
    public static final int MP3_BITRATE_INDEX_224 = 7;
    public static final int MP3_BITRATE_INDEX_256 = 8;
    public static final int MP3_BITRATE_INDEX_320 = 9;
    /**
     * Levels run from 0 to 9; getVbrLevel returns 5 for any stored value outside that range.
     */
    public static final int VBR_LEVEL_0 = 0;
    public static final int VBR_LEVEL_1 = 1;
    public static final int VBR_LEVEL_2 = 2;
    public static final int VBR_LEVEL_3 = 3;
    public static final int VBR_LEVEL_4 = 4;
    public static final int VBR_LEVEL_5 = 5;
    public static final int VBR_LEVEL_6 = 6;
    public static final int VBR_LEVEL_7 = 7;
    public static final int VBR_LEVEL_8 = 8;
    public static final int VBR_LEVEL_9 = 9;

    private static final String SAMPLE_RATE_KEY = "sample_rate";
    private static final String CHANNEL_KEY = "channel";
    private static final String MP3_BITRATE_KEY = "mp3_bitrate";
    private static final String VBR_LEVEL_KEY = "vbr_level";
    private static final String MP3_MODE_KEY = "mp3_mode";
    /**
     * getMp3Mode returns MP3_MODE_CBR for any stored number other than these two.
     */
    public static final int MP3_MODE_CBR = 0;
    public static final int MP3_MODE_VBR = 1;
    private static final String ENCODER_INDEX_KEY = "encoder_index";
    private static final String SET_RINGTONE_EXTRA_KEY = "set_ringtone_extra";
    private static final String QUALITY_INDEX_KEY = "quality_index";
    private static final String SAVE_OPTION_KEY = "save_option";
    private static final String FADE_IN_KEY = "fade_in";
    private static final String FADE_OUT_KEY = "fade_out";
    private static final String SEARCH_MASK_KEY = "SEARCH_MASK";
    /**
     * Extensions are joined by underscores and keep their leading dot; getSearchMask splits this
     * into 11 entries, from ".mp3" to ".mkv".
     */
    public static final String DEFAULT_SEARCH_MASK = ".mp3_.aac_.amr_.m4a_.ogg_.wav_.mp4_.mpeg_.avi_.wmv_.mkv";
    public static final String CONTACT_DATA_PREFIX = "my_contact_data:";
    private static final String SELECTED_COLOR_KEY = "selected_color";
    private static final String SELECTED_BACKGROUND_COLOR_KEY = "selected_background_color";
    private static final String UNSELECTED_COLOR_KEY = "unselected_color";
    private static final String UNSELECTED_BACKGROUND_COLOR_KEY = "unselected_background_color";
    private static final String PROMPT_WIZARD_KEY = "prompt_wizard";
    private static final String PROMPT_OPEN_WITH_OTHER_APPS_KEY = "prompt_open_with_other_apps";
    private static final String PROMPT_APPEND_AUDIO_TIP_KEY = "prompt_append_audio_tip";
    private static final String PROMPT_MIX_AUDIO_TIP_KEY = "prompt_mix_audio_tip";
    private static final String PROMPT_REVIEW_KEY = "prompt_review";
    private static final String LAST_PROMPT_REVIEW_TIME_KEY = "last_prompt_review_time";
    private static final String ARTIST_KEY = "key_artist";
    private static final String ALBUM_KEY = "key_album";
    private static final String FADE_IN_DURATION_KEY = "fade_in_duration";
    private static final String FADE_OUT_DURATION_KEY = "fade_out_duration";
    private static final String SAVE_COUNT_KEY = "save_count";
    private static final String RATE_COUNT_KEY = "rate_count";
    private static final String LAST_OPEN_FOLDER_KEY = "last_open_folder";
    private static final String FIRST_ENTER_SAVED_KEY = "first_enter_saved";
    public static boolean isFirstEnterSaved(Context context) {
        return getPrefs(context).getBoolean(FIRST_ENTER_SAVED_KEY, false);
    }
    public static void setFirstEnterSaved(Context context, boolean firstEnterSaved) {
        getPrefs(context).edit()
                .putBoolean(FIRST_ENTER_SAVED_KEY, firstEnterSaved)
                .apply();
    }

    /**
     * Not clamped here; the save dialog stores spinner positions under this key and passes them
     * straight back to setSelection.
     */
    public static int getFormatIndex(Context context) {
        return getPrefs(context).getInt(FORMAT_INDEX_KEY, 0);
    }

    public static void setFormatIndex(Context context, int formatIndex) {
        getPrefs(context).edit().putInt(FORMAT_INDEX_KEY, formatIndex).apply();
    }

    /**
     * For example, 7 is stored as 0 and 3 is stored unchanged; the getter does not check again.
     */
    public static void setSampleRate(Context context, int sampleRateIndex) {
        if ((sampleRateIndex < 0) || (sampleRateIndex > 4))
            sampleRateIndex = 0;
        // Uses the passed context directly, while getPrefs uses the application context; both open
        // the same default preferences file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SAMPLE_RATE_KEY, sampleRateIndex).apply();
    }

    public static int getSampleRate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SAMPLE_RATE_KEY, 0);
    }

    public static void setChannel(Context context, int channelIndex) {
        if ((channelIndex < 0) || (channelIndex > 1))
            channelIndex = 0;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(CHANNEL_KEY, channelIndex).apply();
    }

    public static int getChannel(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(CHANNEL_KEY, 0);
    }

    /**
     * For example, -1 or 10 is stored as 1, which differs from the default of 2 that the getter
     * returns for an unset key.
     */
    public static void setMp3Bitrate(Context context, int mp3BitrateIndex) {
        if ((mp3BitrateIndex < 0) || (mp3BitrateIndex > 9))
            mp3BitrateIndex = 1;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(MP3_BITRATE_KEY, mp3BitrateIndex).apply();
    }

    public static int getMp3Bitrate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(MP3_BITRATE_KEY, 2);
    }

    public static void setVbrLevel(Context context, int vbrLevel) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(VBR_LEVEL_KEY, vbrLevel).apply();
    }

    public static int getVbrLevel(Context context) {
        // Checks the range on read: a stored 12 or -3 comes back as 5, the same as an unset key.
        int vbrLevel = PreferenceManager.getDefaultSharedPreferences(context).getInt(VBR_LEVEL_KEY, 5);
        if ((vbrLevel < 0) || (vbrLevel > 9))
            vbrLevel = 5;
        return vbrLevel;
    }

    public static void setMp3Mode(Context context, int mp3Mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(MP3_MODE_KEY, mp3Mode).apply();
    }

    public static int getMp3Mode(Context context) {
        // Any stored value other than 0 or 1 reads as 0, MP3_MODE_CBR.
        int mp3Mode = PreferenceManager.getDefaultSharedPreferences(context).getInt(MP3_MODE_KEY, 0);
        if ((mp3Mode < 0) || (mp3Mode > 1))
            mp3Mode = 0;
        return mp3Mode;
    }

    /**
     * Looks up the preferences through the application context rather than the caller's context.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Stores a position in SoundFile's AAC encoder list; the save dialog clamps it on read in case
     * the list has changed size.
     */
    public static void setEncoderIndex(Context context, int encoder_index) {
        getPrefs(context).edit().putInt(ENCODER_INDEX_KEY, encoder_index).apply();
    }

    public static int getEncoderIndex(Context context) {
        return getPrefs(context).getInt(ENCODER_INDEX_KEY, 0);
    }

    public static boolean isRingtoneExtra(Context context) {
        return getPrefs(context).getBoolean(SET_RINGTONE_EXTRA_KEY, false);
    }

    public static void setRingtoneExtra(Context context, boolean setRingtoneExtra) {
        getPrefs(context).edit().putBoolean(SET_RINGTONE_EXTRA_KEY, setRingtoneExtra).apply();
    }

    /**
     * Holds a position 0–4 in the save dialog's quality list; the dialog clamps it, not this
     * getter.
     */
    public static int getQualityIndex(Context context) {
        return getPrefs(context).getInt(QUALITY_INDEX_KEY, 0);
    }

    public static void setQualityIndex(Context context, int qualityIndex) {
        getPrefs(context).edit().putInt(QUALITY_INDEX_KEY, qualityIndex).apply();
    }

    /**
     * Stored and returned without any range check, and 0 when unset.
     */
    public static int getSaveOption(Context context) {
        return getPrefs(context).getInt(SAVE_OPTION_KEY, 0);
    }

    public static void setSaveOption(Context context, int saveOtpion) {
        getPrefs(context).edit().putInt(SAVE_OPTION_KEY, saveOtpion).apply();
    }

    /**
     * Both fade flags default to false, which starts the dialog with the duration controls hidden.
     */
    public static boolean isFadeIn(Context context) {
        return getPrefs(context).getBoolean(FADE_IN_KEY, false);
    }

    public static void setFadeIn(Context context, boolean fadeIn) {
        getPrefs(context).edit().putBoolean(FADE_IN_KEY, fadeIn).apply();
    }

    public static boolean isFadeOut(Context context) {
        return getPrefs(context).getBoolean(FADE_OUT_KEY, false);
    }

    public static void setFadeOut(Context context, boolean fadeOut) {
        getPrefs(context).edit().putBoolean(FADE_OUT_KEY, fadeOut).apply();
    }

    public static void setSearchMask(Context context, String sMask) {
        // sMask must be non-null or split throws. A mask made only of underscores splits into zero
        // parts and is not stored; any other text is stored without checking its parts.
        String [] exts = sMask.split("_");
        if ( (exts != null) && (exts.length > 0) )
            getPrefs(context).edit().putString(SEARCH_MASK_KEY, sMask).apply();
    }

    public static String[] getSearchMask(Context context) {
        String filemasks = getPrefs(context).getString(SEARCH_MASK_KEY, DEFAULT_SEARCH_MASK);
        // "_" 作为扩展名之间的分隔符
        String [] exts = filemasks.split("_");
        // The stored mask is replaced by the default here only when its split yields zero parts,
        // for example when it is made solely of underscores.
        if ( (exts == null) || (exts.length <= 0) )
            exts = DEFAULT_SEARCH_MASK.split("_");
        return exts;
    }

    /**
     * Fade durations default to 3 and are stored exactly as the fade sliders report them.
     */
    public static float getFadeInDuration(Context context) {
        return getPrefs(context).getFloat(FADE_IN_DURATION_KEY, 3f);
    }

    public static void setFadeInDuration(Context context, float fadeInDuration) {
        getPrefs(context).edit().putFloat(FADE_IN_DURATION_KEY, fadeInDuration).apply();
    }

    public static float getFadeOutDuration(Context context) {
        return getPrefs(context).getFloat(FADE_OUT_DURATION_KEY, 3f);
    }

    public static void setFadeOutDuration(Context context, float fadeOutDuration) {
        getPrefs(context).edit().putFloat(FADE_OUT_DURATION_KEY, fadeOutDuration).apply();
    }

    /**
     * The prompt flags default to true, so each prompt stays on until its setter stores false.
     */
    public static boolean isPromptWizard(Context context) {
        return getPrefs(context).getBoolean(PROMPT_WIZARD_KEY, true);
    }

    public static void setPromptWizard(Context context, boolean promptWizard) {
        getPrefs(context).edit().putBoolean(PROMPT_WIZARD_KEY, promptWizard).apply();
    }

    public static boolean isPromptOpenWithOtherApps(Context context) {
        return getPrefs(context).getBoolean(PROMPT_OPEN_WITH_OTHER_APPS_KEY, true);
    }

    public static void setPromptOpenWithOtherApps(Context context, boolean promptOpenWithOtherApps) {
        getPrefs(context).edit().putBoolean(PROMPT_OPEN_WITH_OTHER_APPS_KEY, promptOpenWithOtherApps).apply();
    }

    public static boolean isPromptAppendAudioTip(Context context) {
        return getPrefs(context).getBoolean(PROMPT_APPEND_AUDIO_TIP_KEY, true);
    }

    public static void setPromptAppendAudioTip(Context context, boolean promptAppendAudioTip) {
        getPrefs(context).edit().putBoolean(PROMPT_APPEND_AUDIO_TIP_KEY, promptAppendAudioTip).apply();
    }

    public static boolean isPromptMixAudioTip(Context context) {
        return getPrefs(context).getBoolean(PROMPT_MIX_AUDIO_TIP_KEY, true);
    }

    public static void setPromptMixAudioTip(Context context, boolean promptMixAudioTip) {
        getPrefs(context).edit().putBoolean(PROMPT_MIX_AUDIO_TIP_KEY, promptMixAudioTip).apply();
    }

    public static boolean isPromptReview(Context context) {
        return getPrefs(context).getBoolean(PROMPT_REVIEW_KEY, true);
    }

    public static void setPromptReview(Context context, boolean promptReview) {
        getPrefs(context).edit()
                .putBoolean(PROMPT_REVIEW_KEY, promptReview)
                .apply();
    }

    public static long getLastPromptReviewTime(Context context) {
        return getPrefs(context).getLong(LAST_PROMPT_REVIEW_TIME_KEY, 0);
    }

    public static void setLastPromptReviewTime(Context context, long lastPromptReviewTime) {
        getPrefs(context).edit()
                .putLong(LAST_PROMPT_REVIEW_TIME_KEY, lastPromptReviewTime)
                .apply();
    }

    public static boolean shouldShowReviewPrompt(Context context) {
        if (!isPromptReview(context))
            return false;
        // 必须先保存过音频至少一次
        if (getSaveCount(context) <= 0)
            return false;
        // A negative elapsed time, where the clock now reads earlier than the stored time, also
        // allows the prompt. The limit is 3*24*60*60*1000 = 259,200,000 ms, which is three days
        // and fits in an int. With the default last time of 0, the elapsed time is the full
        // current epoch time, so the first check after a save passes.
        long currentTime = System.currentTimeMillis();
        long lastPromptReviewTime = getLastPromptReviewTime(context);
        long elapsed = currentTime - lastPromptReviewTime;

        return ((elapsed < 0) || (elapsed > 3 * 24 * 60 * 60 * 1000));
    }

    public static String getArtist(Context context) {
        // The default artist is the app-name string resource, resolved on each call and used only
        // while the key is unset.
        final String defaultArtistName = context.getResources().getString(R.string.audio_cutter_app_name);
        return getPrefs(context).getString(ARTIST_KEY, defaultArtistName);
    }

    public static void setArtist(Context context, String artist) {
        getPrefs(context).edit()
                .putString(ARTIST_KEY, artist)
                .apply();
    }

    public static String getAlbum(Context context) {
        // Unlike the artist, the album default is a fixed literal rather than a resource.
        final String defaultAlbumName = "Example Studio";
        return getPrefs(context).getString(ALBUM_KEY, defaultAlbumName);
    }

    public static void setAlbum(Context context, String album) {
        getPrefs(context).edit()
                .putString(ALBUM_KEY, album)
                .apply();
    }

    /**
     * Read by shouldShowReviewPrompt, which needs a count above 0 before the review prompt can
     * appear.
     */
    public static int getSaveCount(Context context) {
        return getPrefs(context).getInt(SAVE_COUNT_KEY, 0);
    }

    public static void setSaveCount(Context context, int saveCount) {
        getPrefs(context).edit()
                .putInt(SAVE_COUNT_KEY, saveCount)
                .apply();
    }

    /**
     * Stored and returned as given; nothing in this class increments it.
     */
    public static int getRateCount(Context context) {
        return getPrefs(context).getInt(RATE_COUNT_KEY, 0);
    }

    public static void setRateCount(Context context, int rateCount) {
        getPrefs(context).edit()
                .putInt(RATE_COUNT_KEY, rateCount)
                .apply();
    }

    /**
     * Returns null when no folder has been stored.
     */
    public static String getLastOpenFolder(Context context) {
        return getPrefs(context).getString(LAST_OPEN_FOLDER_KEY, null);
    }

    public static void setLastOpenFolder(Context context, String lastOpenFolder) {
        getPrefs(context).edit()
                .putString(LAST_OPEN_FOLDER_KEY, lastOpenFolder)
                .apply();
    }
}
