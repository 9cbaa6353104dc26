package com.cyvelor.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cyvelor.common.commonutils.CommonUtilities;
import com.cyvelor.common.customdialog.CommonIds;
import com.cyvelor.common.customdialog.CommonLayouts;
import com.cyvelor.common.customdialog.CommonStrings;

/**
 * The options screen: a toolbar, the options added with addOption in call order, and a native ad.
 * Option ids: 0 rate the app, 1 share the app, 2 send feedback, 3 privacy policy, 4 about,
 * 5 more apps (the app wall).
 */
public abstract class BaseOptionsActivity extends LanguageActivity {
    public static final int OPTION_RATE = 0;
    public static final int OPTION_SHARE = 1;
    public static final int OPTION_FEEDBACK = 2;
    public static final int OPTION_PRIVACY_POLICY = 3;
    public static final int OPTION_ABOUT = 4;
    public static final int OPTION_MORE_APPS = 5;
    private static final int[] OPTION_LABELS = {CommonStrings.optionRate, CommonStrings.optionShare,
            CommonStrings.sendFeedback, CommonStrings.optionPrivacy, CommonStrings.optionAbout, CommonStrings.moreApps};

    private ViewGroup optionList;
    private int itemBackgroundRes;
    private Integer itemTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonLayouts.options);
        // The toolbar becomes the action bar unless the theme already gives the window one.
        Toolbar toolbar = findViewById(CommonIds.optionsToolbar);
        if (getSupportActionBar() == null)
            setSupportActionBar(toolbar);
        else
            toolbar.setVisibility(View.GONE);
        optionList = findViewById(CommonIds.optionsList);
    }

    protected abstract String getPrivacyPolicyUrl();

    protected abstract String getDeveloperName();

    protected void addOption(final int id) {
        TextView item = (TextView) getLayoutInflater().inflate(CommonLayouts.optionItem, optionList, false);
        item.setText(OPTION_LABELS[id]);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOption(id);
            }
        });
        applyItemColors(item);
        optionList.addView(item);
    }

    private void openOption(int id) {
        switch (id) {
            case OPTION_RATE:
                CommonUtilities.rateApp(this);
                break;
            case OPTION_SHARE:
                CommonUtilities.shareApp(this);
                break;
            case OPTION_FEEDBACK:
                CommonUtilities.showFeedbackDialog(this, getString(CommonStrings.feedbackEmail));
                break;
            case OPTION_PRIVACY_POLICY:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getPrivacyPolicyUrl())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, CommonStrings.deviceNotSupported, Toast.LENGTH_SHORT).show();
                }
                break;
            case OPTION_ABOUT:
                CommonUtilities.showAboutDialog(this, getApplicationInfo().labelRes, getDeveloperName());
                break;
            case OPTION_MORE_APPS:
                CommonUtilities.openAppWall(this);
                break;
        }
    }

    protected void setupNativeAd(String adUnitId, int bgColorRes, int headlineColorRes, int bodyColorRes,
                                 int ctaTextColorRes, int ctaBackgroundRes, int otherTextColorRes) {
    }

    protected void setBackgroundColorRes(int colorRes) {
        findViewById(CommonIds.optionsRoot).setBackgroundResource(colorRes);
    }

    /**
     * itemBackgroundRes is a colour resource, itemTextColor a colour value.
     */
    protected void setItemColors(int itemBackgroundRes, int itemTextColor) {
        this.itemBackgroundRes = itemBackgroundRes;
        this.itemTextColor = itemTextColor;
        for (int i = 0; i < optionList.getChildCount(); i++)
            applyItemColors((TextView) optionList.getChildAt(i));
    }

    private void applyItemColors(TextView item) {
        if (itemBackgroundRes != 0)
            item.setBackgroundResource(itemBackgroundRes);
        if (itemTextColor != null)
            item.setTextColor(itemTextColor);
    }

    protected void setPrimaryColor(int color) {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }
}
