/*
 * Static helpers shared by the app's screens: about, feedback, rate and app-list dialogs,
 * launchers for email, sharing, store pages and the app wall, a centred-text drawing routine,
 * API-level checks and a fixed list of hex strings. The dialogs chain into one another: the
 * app-list dialog returns the rate dialog when the adapter reports no apps, and the rate dialog's
 * more-apps button opens the app wall. Store links go through openInPlayStore, which prefers the
 * Play Store app and falls back to the web page. Several launchers swallow exceptions, so a
 * missing handler does not reach the caller.
 */
package com.cyvelor.common.commonutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.cyvelor.common.ExitActivity;
import com.cyvelor.common.appwall.AppListAdapter;
import com.cyvelor.common.appwall.AppWallActivity;
import com.cyvelor.common.customdialog.CommonDrawables;
import com.cyvelor.common.customdialog.CommonIds;
import com.cyvelor.common.customdialog.CommonLayouts;
import com.cyvelor.common.customdialog.CommonStrings;
import com.cyvelor.common.customdialog.ConfirmationDialogFragment;
import com.cyvelor.common.customdialog.CustomDialog;
import com.cyvelor.common.customdialog.CustomDialogListener;

import java.util.ArrayList;
import java.util.List;

public class CommonUtilities {
    /**
     * ACTION_SENDTO with a mailto: URI matches only apps that handle that scheme; startActivity
     * throws if none does, and the feedback dialog's click handler catches that.
     */
    private static void sendEmail(String subject, Context activity, String email) {
        Uri uri = Uri.parse("mailto:" + email);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(intent);
    }

    /**
     * Lets the fragment manager create and recreate the app-list dialog; exitOnClose is passed as
     * bExit and starts as true.
     */
    public static class AppWallDialogFragment extends DialogFragment {
        boolean exitOnClose = true;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return showAppListDialog(getActivity(), exitOnClose);
        }
    }

    /**
     * If the package lookup throws or returns null, the version stays an empty string and the
     * dialog is still shown. The message is formatted from the app name resource, that version and
     * the web-site text, with OK as one button text and -1 passed for the other.
     */
    public static void showAboutDialog(AppCompatActivity activity, int app_name_res_id, String developer_web_site_text) {
        String packageName = activity.getPackageName();
        String version = "";
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            if (pi != null) {
                version = pi.versionName;
            }
        }
        catch (Exception ignored) {
        }

        ConfirmationDialogFragment aboutDlg =
                ConfirmationDialogFragment.newInstance(269519240, null,
                        activity.getString(CommonStrings.aboutMessage, activity.getResources().getString(app_name_res_id), version, developer_web_site_text),
                        -1, CommonStrings.ok);
        aboutDlg.show(activity.getSupportFragmentManager(), "about_dialog");
    }

    /**
     * The lint suppression covers inflating with a null parent, as a dialog has no parent view at
     * inflate time. With zero apps the rate dialog is returned instead, so the caller always gets
     * a dialog. Tapping a row opens that row's package in the store. Returns the created dialog.
     */
    @SuppressLint("InflateParams")
    public static Dialog showAppListDialog(Activity activity, boolean bExit) {
        if (AppListAdapter.getAppCount(activity) == 0)
            return showRateDialog(activity);

        final AppListAdapter adapter = new AppListAdapter(activity);

        // inflate the dialog content
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(CommonLayouts.appListDialog, null);

        // setup the list view
        ListView listView = view.findViewById(CommonIds.appList);

        Drawable divider = activity.getResources().getDrawable(CommonDrawables.listDivider);
        listView.setDivider(divider);

        // Bind listview to our own list adapter
        listView.setAdapter(adapter);

        // setup the item click listener of the list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                String packageName = adapter.getPackageName(position);
                openInPlayStore(activity, packageName);
            }
        });

        // create our dialog from the builder
        CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setPositiveButton(CommonStrings.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons call release() first; Exit then starts ExitActivity when
                        // bExit is true, otherwise it only finishes this activity.
                        adapter.release();
                        if (bExit)
                            ExitActivity.start(activity);
                        else
                            activity.finish();
                    }
                })
                .setNegativeButton(CommonStrings.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.release();
                    }
                })
                .setView(view);

        return builder.create();
    }

    /**
     * Exit (negative) finishes the activity; More apps (positive) opens the app wall, and any
     * exception from that is ignored. The message asks whether to exit.
     */
    public static Dialog showRateDialog(final Activity activity) {
        return new CustomDialog.Builder(activity)
                .setNegativeButton(CommonStrings.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setPositiveButton(CommonStrings.moreApps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            openAppWall(activity);
                        }
                        catch (Exception ignored) {
                        }
                    }
                })
                .setMessage(CommonStrings.exitPrompt)
                .setIcon(2)
                .create();
    }

    /**
     * The app label becomes the email subject; if the label lookup fails, the placeholder string
     * is kept. Only the positive button acts, emailing the given address, and any failure such as
     * no email app is swallowed.
     */
    public static void showFeedbackDialog(final AppCompatActivity activity, final String email) {
        PackageManager pm = activity.getPackageManager();
        String name = "feecback";
        try {
            ApplicationInfo info = pm.getApplicationInfo(activity.getPackageName(), 0);
            name = pm.getApplicationLabel(info).toString();
        } catch (final PackageManager.NameNotFoundException e) {
        }
        final String title = name;
        ConfirmationDialogFragment feedbackDlg =
                ConfirmationDialogFragment.newInstance(269519239, new CustomDialogListener() {
                            @Override
                            public void onNegativeClick(int dialogId, View view) {

                            }

                            @Override
                            public void onPositiveClick(int dialogId, View view) {
                                try {
                                    sendEmail(title, activity, email);
                                } catch (Exception e) {
                                }
                            }
                        },
                        activity.getResources().getString(CommonStrings.feedbackMessage),
                        CommonStrings.sendFeedback, CommonStrings.cancel);
        feedbackDlg.show(activity.getSupportFragmentManager(), "feedback_dialog");
    }

    /**
     * Shares a plain-text message built from the app label and this package's Play Store web URL
     * through a chooser, so the user picks the target app. The literal App Name is used when the
     * label lookup fails.
     */
    public static void shareApp(Context context) {
        String appName = "App Name";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            appName = pm.getApplicationLabel(ai).toString();
        } catch (final PackageManager.NameNotFoundException e) {
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(CommonStrings.shareText, appName, url));
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(CommonStrings.shareTitle)));
    }

    /**
     * Mutates the paint: stroke width, size, colour and left alignment are set each call, but the
     * typeface only when bold, so a non-bold call keeps whatever typeface the paint already had.
     * Horizontally, left-aligned text starts at the centre minus half its measured width.
     * Vertically, the baseline is placed so the font's top-to-bottom box sits in the middle, e.g.
     * height 100, top -30, bottom 8 gives (100 - 8 - 30) / 2 + 30 = 61 below bounds.top, leaving
     * 31 above and 31 below the box.
     */
    public static void drawCenteredText(Canvas canvas, Paint paint, String text, int text_size, boolean bold, int color, RectF bounds) {
        paint.setStrokeWidth(3);
        paint.setTextSize(text_size);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        if (bold)
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);

        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        int baseLineY = (int) (bounds.height() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        canvas.drawText(text, bounds.left + bounds.width()/2 - r.width()/2, bounds.top + baseLineY, paint);
    }

    /**
     * Builds a new ArrayList of the 21 fixed strings on every call, so callers may change their
     * copy without affecting others.
     */
    public static List<String> getHashList() {
        List<String> hashList = new ArrayList<>();
        hashList.add("B3EEABB8EE11C2BE770B684D95219ECB");
        hashList.add("5262B6EE049B3288C039C8D5F08FA7A4");
        hashList.add("E84F722F29A30C0B0C336D1AF8835AE3");
        hashList.add("64141E86F6C22F649FA0251266CCFE78");
        hashList.add("84F4FA1DC09AF8D9DA05B49F3BAE05BE");
        hashList.add("27A178BBB7C87435A8E2B0AA0599AF1F");
        hashList.add("0CFA9C5B343A73605ABB7E8B8911B7DB");
        hashList.add("96EB0EA36491929CFFD11E9D1C85C96B");
        hashList.add("34EC8F85A65B8A265FBE4E5959B1AD96");
        hashList.add("E98135C2791511336072FF4E1B043A79");
        hashList.add("E78AC470A5AF1726C5F95951E7C1551A");
        hashList.add("E2F907948D57F7A66E57C8FA202D5F56");
        hashList.add("A97A42466F83B1DDE63C28A89E47E897");
        hashList.add("0CAF25EB2C0DBEBA387E3756D5F2959D");
        hashList.add("A4B067A5A3549985672CB12A3419A5D2");
        hashList.add("CEB49E5C92A071FA83B94CDB377A8625");
        hashList.add("9CA462BA8B324489F78FDBA0694C3267");
        hashList.add("339A3906CA4325B737005D749CEE0F41");
        hashList.add("31C96E43F3A4B89B60F9F1C49FFB35CA");
        hashList.add("5854A436BF0655F38C76AF53D9DFDACB");
        hashList.add("916AA8F09DAD7A43C084CAAC1D44FDC5");
        return hashList;
    }

    /**
     * Each API check compares the running SDK_INT with a version code: M is 23, N 24, O 26, Q 29
     * and R 30.
     */
    public static boolean isAtLeastApi23() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    public static boolean isAtLeastApi24() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    public static boolean isAtLeastApi26() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    public static boolean isAtLeastApi29() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    public static boolean isAtLeastApi30() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    }

    /**
     * Null or empty names return false without a lookup. GET_UNINSTALLED_PACKAGES also matches
     * packages removed with their data kept; any exception, including NameNotFoundException,
     * counts as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Queries activities that handle the market: URI and launches the Play Store's own one
     * directly. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity. If
     * the store app is absent the web page is opened instead, and if either launch throws, a
     * device-not-supported toast is shown.
     */
    public static void openInPlayStore(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            final PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            boolean found = false;
            for (ResolveInfo ri : list) {
                // Is Google Play in the list
                if (ri.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ComponentName component = new ComponentName(ri.activityInfo.applicationInfo.packageName,
                            ri.activityInfo.name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setComponent(component);
                    context.startActivity(intent);
                    found = true;
                    break;
                }
            }
            // Reached when no resolving activity belongs to the Play Store, including when the
            // list is empty.
            if (!found)
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        } catch (Exception ignored) {
            Toast.makeText(context, CommonStrings.deviceNotSupported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's own store page.
     */
    public static void rateApp(Context context) {
        CommonUtilities.openInPlayStore(context, context.getPackageName());
    }

    /**
     * The last show time is saved only after startActivity returns, so a failed launch leaves the
     * previous time in place.
     */
    public static void openAppWall(Context context) {
        try {
            final Intent intent = new Intent(context, AppWallActivity.class);
            context.startActivity(intent);
            com.cyvelor.common.appwall.AppWallSettings.saveLastShowTime(context, System.currentTimeMillis());
        } catch(Exception ignored) {
        }
    }
}
