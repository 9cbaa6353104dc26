/*
 * Reads the package names once, in the constructor. For each package it asks PackageManager for
 * the label and icon and keeps them in three lists that share the same positions. getView draws
 * entry n from labels[n] and icons[n], with the icon scaled to a 40dp square. release empties all
 * three lists and refreshes the list, so the list shows nothing and no icon stays referenced.
 */
package com.cyvelor.common.appwall;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvelor.common.customdialog.CommonDrawables;
import com.cyvelor.common.customdialog.CommonLayouts;
import com.cyvelor.common.customdialog.CommonStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the maker's apps named in the string-array CommonStrings.appWallPackages. An installed app
 * shows its own label and icon; any other shows its package name and a placeholder icon. After
 * release() the adapter is empty and holds no icons.
 */
public class AppListAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<String> packages;
    private final List<CharSequence> labels = new ArrayList<>();
    private final List<Drawable> icons = new ArrayList<>();

    /**
     * Counts the array entries without resolving any package, so it costs no PackageManager
     * lookups.
     */
    public static int getAppCount(Activity activity) {
        return activity.getResources().getStringArray(CommonStrings.appWallPackages).length;
    }

    public AppListAdapter(Activity activity) {
        this.activity = activity;
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list, on which
        // release's clear() would throw UnsupportedOperationException.
        packages = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(CommonStrings.appWallPackages)));
        PackageManager pm = activity.getPackageManager();
        for (String pkg : packages) {
            CharSequence label = pkg;
            // The placeholder and the package name remain when getApplicationInfo throws
            // NameNotFoundException, meaning the app is not installed.
            Drawable icon = activity.getResources().getDrawable(CommonDrawables.appIcon);
            try {
                ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                label = pm.getApplicationLabel(info);
                icon = pm.getApplicationIcon(info);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            // Added in the same step for each package, so labels, icons and packages keep equal
            // length and matching indices.
            labels.add(label);
            icons.add(icon);
        }
    }

    public String getPackageName(int position) {
        return packages.get(position);
    }

    public void release() {
        packages.clear();
        labels.clear();
        icons.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public Object getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the ListView offers one. The app item layout's root must be a
        // TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(CommonLayouts.appItem, parent, false));
        view.setText(labels.get(position));
        Drawable icon = icons.get(position);
        // 40dp converted to pixels. For example, a density of 2.0 gives an 80×80 px icon.
        // setCompoundDrawables draws nothing without bounds.
        int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        view.setCompoundDrawables(icon, null, null, null);
        return view;
    }
}
