/*
 * onCreate builds an AppListAdapter from the package array and shows it in a list with a divider.
 * A tap maps the row position back to a package name and opens that app's store page. onDestroy
 * releases the adapter so its icons are dropped with the screen.
 */
package com.cyvelor.common.appwall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvelor.common.commonutils.CommonUtilities;
import com.cyvelor.common.customdialog.CommonDrawables;
import com.cyvelor.common.customdialog.CommonIds;
import com.cyvelor.common.customdialog.CommonLayouts;
import com.cyvelor.common.customdialog.CommonStrings;

/**
 * Lists the maker's other apps; tapping one opens its store page.
 */
public class AppWallActivity extends Activity {
    private AppListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(CommonStrings.moreApps);
        setContentView(CommonLayouts.appListDialog);
        adapter = new AppListAdapter(this);
        ListView listView = findViewById(CommonIds.appList);
        listView.setDivider(getResources().getDrawable(CommonDrawables.listDivider));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the adapter's package list directly, because getItemId
                // and the list order match it.
                CommonUtilities.openInPlayStore(AppWallActivity.this, adapter.getPackageName(position));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The adapter is created in onCreate, so it is set here. Releasing it empties the list and
        // drops the icon drawables.
        adapter.release();
        super.onDestroy();
    }
}
