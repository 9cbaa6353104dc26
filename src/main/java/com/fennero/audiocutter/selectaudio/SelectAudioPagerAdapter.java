/*
 * Supplies the three audio tabs. Each page is a SelectAudioFragment for one mode with the shared
 * pick-mode flag, and is titled from a string resource array.
 */
package com.fennero.audiocutter.selectaudio;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fennero.audiocutter.R;

public class SelectAudioPagerAdapter extends FragmentPagerAdapter {
    /**
     * Order must match getItem (user, system, saved), and the array's length sets the page count.
     */
    @StringRes
    private static final int[]   TITLES =
            {R.string.user_audios, R.string.system_audios, R.string.saved_button_text, };
    /**
     * Passed unchanged to every fragment this adapter creates.
     */
    private       boolean        pickMode;
    private final Context        context;

    public SelectAudioPagerAdapter(
        Context context,
        FragmentManager fragmentManager,
        boolean pickMode)
    {
        super(fragmentManager);
        this.context = context;
        this.pickMode = pickMode;
    }

    @Override
    public Fragment  getItem(int position) {
        // Position 0 is user, 1 is system and 2 is saved; any other position also yields the user
        // tab.
        switch (position) {
            case 0:
                return SelectAudioFragment.newInstance(SelectAudioConstants.MODE_USER, pickMode);
            case 1:
                return SelectAudioFragment.newInstance(SelectAudioConstants.MODE_SYSTEM, pickMode);
            case 2:
                return SelectAudioFragment.newInstance(SelectAudioConstants.MODE_SAVED, pickMode);
            default:
                return SelectAudioFragment.newInstance(SelectAudioConstants.MODE_USER, pickMode);
        }
    }

    @Override
    @Nullable
    public CharSequence  getPageTitle(int position) {
        // Indexes TITLES directly, so only positions below getCount are valid.
        return context.getResources().getString(TITLES[position]);
    }

    @Override
    public int  getCount() {
        return TITLES.length;
    }

}
