// Stand-in for the maker's ads helper library com.cyvelor.admoblib (an ad service, not rebuilt): only the members the app uses.
package com.cyvelor.admoblib;

import android.app.Activity;
import android.view.ViewGroup;

import com.cyvelor.common.commonutils.CommonUtilities;
import com.google.android.gms.ads.AdSize;

import java.util.List;

public class AdMobHelper {
    private AdMobHelper() {
    }

    public static AdSize getBannerAdSize(Activity activity, ViewGroup container) {
        return AdSizeHelper.getAdaptiveBannerSize(activity, container);
    }

    public static List<String> getTestDeviceIds() {
        return CommonUtilities.getHashList();
    }
}
