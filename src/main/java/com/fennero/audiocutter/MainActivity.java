/*
 * Main menu screen of the app. It first checks that a native audio library loaded, then builds the
 * menu list and runs an ad-consent flow through the User Messaging Platform before loading banner
 * and native ads. The consent path runs from updateConsentInfo to loadConsentForm when a form is
 * available, and from either one on to initAds or setupBannerAd, with ConsentSettings flags
 * recording how far consent got. The public permission methods pick runtime permissions by
 * SdkCompat's storage model and, once all are granted, open the recorder, contacts ringtone
 * screen, audio selector or file-opening flow. Files picked come back through onActivityResult and
 * are handed to AudioCutterEditActivity as a path extra, a data Uri or both. The native ad and its
 * view are shared by the loader, the Back-key exit dialog and onDestroy.
 */
package com.fennero.audiocutter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fennero.audiocutter.contacts.ContactsRingtoneActivity;
import com.fennero.audiocutter.scan.ScanActivity;
import com.fennero.audiocutter.selectaudio.SelectAudioActivity;
import com.cyvelor.admoblib.BannerAdHelper;
import com.cyvelor.admoblib.NativeAdHelper;
import com.cyvelor.common.ConsentSettings;
import com.cyvelor.common.ExitActivity;
import com.cyvelor.common.customdialog.SelFileActivity;
import com.cyvelor.common.materialdlg.MaterialDialogHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

import java.io.File;
import java.util.List;

import kotlin.Unit;

import compat.SdkCompat;

public class MainActivity extends BaseActivity {

  /**
   * Only the banner and native unit ids are read in this class, by loadBannerAd and loadNativeAd.
   */
  public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
  public static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
  public static final String NATIVE_AD_UNIT_ID = "YOUR_NATIVE_AD_UNIT_ID";
  /**
   * Request codes tell onActivityResult which picker answered: the in-app file browser or the
   * system content chooser.
   */
  private static final int SEL_FILE_REQUEST_CODE = 0;
  private static final int GET_CONTENT_REQUEST_CODE = 1;
  private static final int SCAN_REQUEST_CODE = 3;
  /**
   * Set by the static initializer and checked first in onCreate, which then closes the app instead
   * of building the screen.
   */
  static boolean audioLibraryLoadFailed;
  static String audioLibraryLoadError = "";

  static {
    try {
      // Runs once when the class is loaded, before any instance exists; catching
      // UnsatisfiedLinkError keeps class loading from failing so onCreate can report the problem.
      System.loadLibrary("androidlame");
    } catch (UnsatisfiedLinkError t) {
      audioLibraryLoadFailed = true;
      audioLibraryLoadError =
          "Failed to load audio module, maybe this app is not installed correctly from Google Play";
    }
  }

  /**
   * Menu adapter built in onCreate; its hasRateItem decides whether the app bar starts collapsed.
   */
  MainMenuAdapter adapter;
  /**
   * Inflated for each native ad that arrives; it stays null until the first ad and again after
   * destroyAds, and onKeyDown uses that null check to choose between the two exit dialogs.
   */
  NativeAdView nativeAdView;
  AdView adView;
  /**
   * Looked up in setupBannerAd, so it must be set before loadBannerAd runs.
   */
  ViewGroup bannerContainer;
  /**
   * Assigned in updateConsentInfo and read by the callbacks in loadConsentForm, so loadConsentForm
   * only works after updateConsentInfo has run at least once.
   */
  private ConsentInformation consentInformation;
  private NativeAd nativeAd;

  /**
   * Reached through bannerContainer.post, so it runs on a later turn of the main thread, not
   * inside setupBannerAd.
   */
  private void loadBannerAd() {
    // A banner set up earlier is destroyed before the new one replaces it.
    if (adView != null) {
      adView.destroy();
    }
    adView = new AdView(this);
    adView.setAdUnitId(BANNER_AD_UNIT_ID);
    // setupBannerAd can run more than once (from initAds and from the consent success path), so
    // clearing the container makes a second banner replace the first rather than stack under it.
    bannerContainer.removeAllViews();
    bannerContainer.addView(adView);
    // The size is worked out from the container after the AdView has been added to it.
    AdSize adSize = BannerAdHelper.getAdSize(this, bannerContainer);
    adView.setAdSize(adSize);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
    // Reserves the banner's pixel height in the container before the ad has loaded.
    bannerContainer.setMinimumHeight(adSize.getHeightInPixels(this));
  }

  /**
   * Opens the system chooser for any content, narrowed to audio and video by EXTRA_MIME_TYPES; the
   * result returns under GET_CONTENT_REQUEST_CODE.
   */
  private void launchFilePicker() {
    try {
      Intent intent = new Intent();
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"audio/*", "video/*"});
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setAction(Intent.ACTION_GET_CONTENT);
      startActivityForResult(
          Intent.createChooser(
              intent, getResources().getString(R.string.open_audio_button_text)),
          GET_CONTENT_REQUEST_CODE);
    } catch (Exception e) {
      // Any failure to start the chooser, such as no app handling the intent, falls back to the
      // in-app browser.
      launchFileBrowser();
    }
  }

  /**
   * Starts the in-app browser with a colon-separated extension filter; it answers with a "path"
   * extra under SEL_FILE_REQUEST_CODE.
   */
  private void launchFileBrowser() {
    Intent intent = new Intent(this, SelFileActivity.class);
    intent.putExtra("result_class_name", MainActivity.class.getName());
    intent.putExtra(
        "file_ext_filter", "mp3:wav:aac:m4a:ogg:avi:wmv:flv:mp4:flac:3gp:mpg:asf:mkv");
    String path = AudioPrefs.getLastOpenFolder(this);
    // A null or empty remembered folder leaves the extra out; onActivityResult updates this folder
    // after each pick.
    if (path != null && path.length() > 0) {
      intent.putExtra("init_file_folder", path);
    }
    startActivityForResult(intent, SEL_FILE_REQUEST_CODE);
  }

  /**
   * Shows a tip with a "don't show again" checkbox before the system picker; OK goes through
   * onOpenWithOtherAppsConfirmed, and cancel has no callback, so nothing opens.
   */
  private void openAudioWithConsent() {
    if (AudioPrefs.isPromptOpenWithOtherApps(this)) {
      MaterialDialogHelper.showCheckboxDialog(
          this,
          getResources().getString(R.string.open_with_other_apps_tip),
          false,
          R.string.csd_dont_show_this_again,
          R.string.common_dialog_ok,
          R.string.common_dialog_cancel,
          this::onOpenWithOtherAppsConfirmed,
          null);
    } else {
      launchFilePicker();
    }
  }

  private void loadNativeAd() {
    AdLoader.Builder builder = new AdLoader.Builder(this, NATIVE_AD_UNIT_ID);
    builder.forNativeAd(
        ad -> {
          // An ad can arrive after the screen is gone or being recreated; it is destroyed at once
          // instead of being kept by a dead activity.
          if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
            ad.destroy();
            return;
          }
          // Only one native ad and one view are kept: the previous pair is destroyed before the
          // new ad takes its place.
          if (nativeAd != null) {
            nativeAd.destroy();
          }
          if (nativeAdView != null) {
            nativeAdView.destroy();
          }
          nativeAd = ad;
          // Inflated with no parent; the exit dialog attaches it later, and onKeyDown detaches it
          // first.
          nativeAdView =
              (NativeAdView)
                  LayoutInflater.from(this).inflate(R.layout.ad_unified_packed, null);
          NativeAdHelper.populateNativeAdView(ad, nativeAdView);
          NativeAdHelper.applyColors(
              this,
              nativeAdView,
              R.color.my_native_ad_bg,
              R.color.my_native_titile,
              R.color.my_native_body,
              R.color.my_native_call_to_action_text,
              R.color.my_native_call_to_action_bg,
              R.color.my_native_other_text);
        });
    // Video in the native ad starts with sound on.
    VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
    NativeAdOptions adOptions =
        new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
    builder.withNativeAdOptions(adOptions);
    AdLoader adLoader =
        builder
            .withAdListener(
                new AdListener() {
                  @Override
                  public void onAdFailedToLoad(LoadAdError adError) {}
                })
            .build();
    AdRequest adRequest = new AdRequest.Builder().build();
    adLoader.loadAd(adRequest);
    // The toast appears only when the Mobile Ads SDK reports this device as a test device.
    if (adRequest.isTestDevice(this)) {
      Toast.makeText(this, "is test", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Starts both ad loads: the banner on the next main-thread turn through post, and the native ad
   * right away.
   */
  private void setupBannerAd() {
    bannerContainer = findViewById(R.id.bannerContainer);
    bannerContainer.post(this::onBannerContainerReady);
    loadNativeAd();
  }

  /**
   * The chosen index maps to actions: 0 opens the in-app browser, 1 opens the system picker after
   * the tip, and any other index starts ScanActivity, so the order of R.array.open_audio_options
   * matters.
   */
  private void showOpenAudioDialog() {
    String[] options = getResources().getStringArray(R.array.open_audio_options);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.open_audio_button_text);
    builder.setItems(
        options,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (which == 0) {
              launchFileBrowser();
            } else if (which == 1) {
              openAudioWithConsent();
            } else {
              // ScanActivity is started without waiting for a result.
              startActivity(new Intent(MainActivity.this, ScanActivity.class));
            }
          }
        });
    builder.setNegativeButton(
        R.string.common_dialog_cancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    builder.create().show();
  }

  private void openOptionsActivity(View v) {
    startActivity(new Intent(this, OptionsActivity.class));
  }

  /**
   * Shows the consent form while the status is REQUIRED and reloads it after each dismissal.
   * UNKNOWN asks the server again. Any other status counts as consent loaded, and if ads consent
   * was still not granted, app-open ads are turned off and the user must either change consent or
   * exit.
   */
  public void loadConsentForm() {
    UserMessagingPlatform.loadConsentForm(
        this,
        new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
          @Override
          public void onConsentFormLoadSuccess(ConsentForm consentForm) {
            int consentStatus = consentInformation.getConsentStatus();
            if (consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
              // Clearing the flag while the form is on screen means that if the screen is
              // recreated before it completes, onCreate takes a not-loaded branch and asks for
              // consent again.
              ConsentSettings.setConsentLoaded(MainActivity.this, false);
              consentForm.show(
                  MainActivity.this,
                  new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(@Nullable FormError formError) {
                      if (consentInformation.getConsentStatus()
                          == ConsentInformation.ConsentStatus.OBTAINED) {
                        ConsentSettings.setConsentLoaded(MainActivity.this, true);
                        if (ConsentSettings.isAdsConsentGranted(MainActivity.this)) {
                          // Ads start only when the stored settings say ads consent was given, not
                          // just because the form reported OBTAINED.
                          initAds();
                        }
                      }
                      // Reloading after every dismissal rechecks the status: OBTAINED then falls
                      // to the last branch below, and REQUIRED shows the form again.
                      loadConsentForm();
                    }
                  });
            } else if (consentStatus == ConsentInformation.ConsentStatus.UNKNOWN) {
              // Not silent, so a failed refresh shows the failure dialog.
              requestConsentInfo(false, false);
            } else {
              ConsentSettings.setConsentLoaded(MainActivity.this, true);
              if (!ConsentSettings.isAdsConsentGranted(MainActivity.this)) {
                AudioCutterApplication.disableAppOpenAds();
                MaterialDialogHelper.showConfirmDialog(
                    MainActivity.this,
                    R.string.change_consent_hint,
                    R.string.change_consent,
                    R.string.common_dialog_exit,
                    this::onAcceptConsent,
                    this::onExitConsent);
              }
            }
          }

          // Wipes stored consent (clearData is true) so that the next update asks the user again.
          private Unit onAcceptConsent(MaterialDialog dialog) {
            ConsentSettings.setConsentLoaded(MainActivity.this, false);
            requestConsentInfo(true, false);
            return Unit.INSTANCE;
          }

          private Unit onExitConsent(MaterialDialog dialog) {
            finish();
            return Unit.INSTANCE;
          }
        },
        new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
          @Override
          public void onConsentFormLoadFailure(FormError formError) {
            // The positive button finishes the activity; no callback is given for the other
            // button.
            MaterialDialogHelper.showConfirmDialog(
                MainActivity.this,
                R.string.failed_to_get_consent_info,
                R.string.common_dialog_ok,
                -1,
                this::onExitFromFailure,
                null);
          }

          private Unit onExitFromFailure(MaterialDialog dialog) {
            finish();
            return Unit.INSTANCE;
          }
        });
  }

  /**
   * Three tiers, chosen by SdkCompat: media permissions for audio and video, read-only storage
   * under scoped storage, otherwise read and write storage. The first two tiers go straight to the
   * system picker flow, while the third offers the three-way open dialog.
   */
  public void requestStoragePermissions() {
    if (SdkCompat.usesMediaPermissions()) {
      PermissionX.init(this)
          .permissions("android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO")
          .onExplainRequestReason(this::showMediaAudioRationale)
          .request(this::onMediaAudioPermissionResult);
    } else if (SdkCompat.usesScopedStorage()) {
      PermissionX.init(this)
          .permissions("android.permission.READ_EXTERNAL_STORAGE")
          .onExplainRequestReason(this::showReadStorageRationale)
          .request(this::onReadStoragePermissionResult);
    } else {
      PermissionX.init(this)
          .permissions(
              "android.permission.READ_EXTERNAL_STORAGE",
              "android.permission.WRITE_EXTERNAL_STORAGE")
          .onExplainRequestReason(this::showReadWriteStorageRationale)
          .request(this::onStorageFullPermissionResult);
    }
  }

  // Contacts permissions
  public void requestContactsPermissions() {
    // Same three tiers, each adding contacts read and write; a full grant on any tier opens the
    // contacts ringtone screen in default mode.
    if (SdkCompat.usesMediaPermissions()) {
      PermissionX.init(this)
          .permissions(
              "android.permission.READ_CONTACTS",
              "android.permission.WRITE_CONTACTS",
              "android.permission.READ_MEDIA_AUDIO")
          .onExplainRequestReason(this::showContactsMediaRationale)
          .request(this::onContactsMediaPermissionResult);
    } else if (SdkCompat.usesScopedStorage()) {
      PermissionX.init(this)
          .permissions(
              "android.permission.READ_CONTACTS",
              "android.permission.WRITE_CONTACTS",
              "android.permission.READ_EXTERNAL_STORAGE")
          .onExplainRequestReason(this::showContactsStorageRationale)
          .request(this::onContactsStoragePermissionResult);
    } else {
      PermissionX.init(this)
          .permissions(
              "android.permission.READ_CONTACTS",
              "android.permission.WRITE_CONTACTS",
              "android.permission.READ_EXTERNAL_STORAGE",
              "android.permission.WRITE_EXTERNAL_STORAGE")
          .onExplainRequestReason(this::showContactsFullRationale)
          .request(this::onContactsFullPermissionResult);
    }
  }

  // Record permissions
  public void requestRecordPermissions() {
    // Microphone access plus each tier's storage or media permission; a full grant on any tier
    // opens RecordActivity.
    if (SdkCompat.usesMediaPermissions()) {
      PermissionX.init(this)
          .permissions("android.permission.RECORD_AUDIO", "android.permission.READ_MEDIA_AUDIO")
          .onExplainRequestReason(this::showRecordMediaRationale)
          .request(this::onRecordMediaPermissionResult);
    } else if (SdkCompat.usesScopedStorage()) {
      PermissionX.init(this)
          .permissions("android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE")
          .onExplainRequestReason(this::showRecordStorageRationale)
          .request(this::onRecordStoragePermissionResult);
    } else {
      PermissionX.init(this)
          .permissions(
              "android.permission.RECORD_AUDIO",
              "android.permission.READ_EXTERNAL_STORAGE",
              "android.permission.WRITE_EXTERNAL_STORAGE")
          .onExplainRequestReason(this::showRecordFullRationale)
          .request(this::onRecordFullPermissionResult);
    }
  }

  // Audio permissions - for selecting audio files
  public void requestAudioPermissions() {
    // Storage or media read access for each tier; a full grant on any tier opens
    // SelectAudioActivity.
    if (SdkCompat.usesMediaPermissions()) {
      PermissionX.init(this)
          .permissions("android.permission.READ_MEDIA_AUDIO")
          .onExplainRequestReason(this::showAudioMediaRationale)
          .request(this::onSelectAudioMediaPermissionResult);
    } else if (SdkCompat.usesScopedStorage()) {
      PermissionX.init(this)
          .permissions("android.permission.READ_EXTERNAL_STORAGE")
          .onExplainRequestReason(this::showAudioStorageRationale)
          .request(this::onSelectAudioStoragePermissionResult);
    } else {
      PermissionX.init(this)
          .permissions(
              "android.permission.READ_EXTERNAL_STORAGE",
              "android.permission.WRITE_EXTERNAL_STORAGE")
          .onExplainRequestReason(this::showAudioFullRationale)
          .request(this::onSelectAudioFullPermissionResult);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // In-app browser result: only an OK result with a non-null "path" extra opens the editor.
    if (requestCode == SEL_FILE_REQUEST_CODE) {
      if (resultCode == RESULT_OK && data != null) {
        String filePath = data.getStringExtra("path");
        if (filePath != null) {
          // Remembers the picked file's folder so the next launchFileBrowser starts there.
          AudioPrefs.setLastOpenFolder(
              this, new File(filePath).getParentFile().getAbsolutePath());
          Intent intent = new Intent(this, AudioCutterEditActivity.class);
          // On API 24 and above the path goes as a string extra; below that it is parsed into the
          // intent's data Uri.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra("TMP_SOLUTION_FOR_FILE_URI", filePath);
          } else {
            intent.setData(Uri.parse(filePath));
          }
          startActivity(intent);
        }
      }
    } else if (requestCode == GET_CONTENT_REQUEST_CODE) {
      if (resultCode == RESULT_OK && data != null && data.getData() != null) {
        Uri uri = data.getData();
        // The path lookup may return null; then the content Uri itself is used as fileUri.
        String filePath = MediaUtils.getPathFromUri(this, uri);
        Uri fileUri = uri;
        if (filePath != null) {
          fileUri = Uri.parse(filePath);
        }
        if (fileUri != null) {
          Intent intent = new Intent(this, AudioCutterEditActivity.class);
          intent.putExtra("is_from_outside", false);
          // Scoped storage passes only the content Uri; API 24 and above passes the Uri plus the
          // path, which may be null; older versions pass the Uri built from the path when one was
          // found.
          if (SdkCompat.usesScopedStorage()) {
            intent.setData(uri);
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setData(uri);
            intent.putExtra("TMP_SOLUTION_FOR_FILE_URI", filePath);
          } else {
            intent.setData(fileUri);
          }
          startActivity(intent);
        } else {
          Toast.makeText(this, R.string.read_error, Toast.LENGTH_SHORT).show();
        }
      }
    }

    // The superclass still receives every result, including the two codes handled above.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // super.onCreate is still attempted, as Android requires it, and any error from it is
    // swallowed; the app context carries the toast past finish and exitApp.
    if (audioLibraryLoadFailed) {
      try {
        super.onCreate(savedInstanceState);
      } catch (Throwable e) {
      }
      Toast.makeText(getApplicationContext(), audioLibraryLoadError, Toast.LENGTH_SHORT).show();
      finish();
      ExitActivity.exitApp(getApplicationContext());
      return;
    }

    super.onCreate(savedInstanceState);

    try {
      // Loads and initializes the AsyncTask class on this main thread; any failure is ignored.
      Class.forName("android.os.AsyncTask");
    } catch (Throwable ignore) {
    }

    setContentView(R.layout.activity_main);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // The toolbar's navigation icon opens OptionsActivity.
    toolbar.setNavigationOnClickListener(this::openOptionsActivity);

    RecyclerView recyclerView = findViewById(R.id.recyclerView);
    LinearLayoutManager layoutManager =
        new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new MainMenuAdapter(this);
    recyclerView.setAdapter(adapter);
    onAdapterReady();

    // Start with the app bar collapsed when the menu has a rate item.
    if (adapter.hasRateItem()) {
      AppBarLayout appBarLayout = findViewById(R.id.appbar_layout);
      appBarLayout.setExpanded(false);
    }

    // Example traces: not loaded with an OK last response gets a progress dialog and a silent
    // request; not loaded otherwise gets a silent update with no progress; loaded but ads declined
    // gets the change-or-exit dialog; loaded and granted refreshes silently and starts ads at
    // once.
    boolean consentLoaded = ConsentSettings.isConsentLoaded(this);
    boolean consentResponseOk = ConsentSettings.isConsentResponseOk(this);
    if (!consentLoaded && consentResponseOk) {
      requestConsentInfo(false, true);
    } else if (!consentLoaded) {
      updateConsentInfo(false, true);
    } else if (!ConsentSettings.isAdsConsentGranted(this)) {
      MaterialDialogHelper.showConfirmDialog(
          MainActivity.this,
          R.string.change_consent_hint,
          R.string.change_consent,
          R.string.common_dialog_exit,
          this::acceptConsentAndLoad,
          this::exitOnConsentDecline);
    } else {
      updateConsentInfo(false, true);
      initAds();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is always consumed and shows an exit dialog; other keys return false without calling
    // super.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (nativeAdView != null) {
        try {
          // A view can have only one parent, so it is detached from wherever the last dialog put
          // it before the new dialog adds it again.
          if (nativeAdView.getParent() != null) {
            ((ViewGroup) nativeAdView.getParent()).removeAllViews();
          }
          MaterialDialogHelper.showExitDialogWithAd(
              MainActivity.this, null, this::destroyAdsAndFinish, nativeAdView);
        } catch (Exception e) {
          finish();
        }
      } else {
        MaterialDialogHelper.showExitDialog(this, this::finishFromDialog);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Mirrors the accept action inside loadConsentForm, for the dialog onCreate shows: it clears the
   * loaded flag and asks again with stored consent wiped.
   */
  private Unit acceptConsentAndLoad(MaterialDialog dialog) {
    ConsentSettings.setConsentLoaded(this, false);
    requestConsentInfo(true, false);
    return Unit.INSTANCE;
  }

  private Unit exitOnConsentDecline(MaterialDialog dialog) {
    finish();
    return Unit.INSTANCE;
  }

  /**
   * A ticked checkbox stops the tip from showing next time; the picker opens either way.
   */
  private Unit onOpenWithOtherAppsConfirmed(MaterialDialog dialog, boolean checked) {
    if (checked) {
      AudioPrefs.setPromptOpenWithOtherApps(this, false);
    }
    launchFilePicker();
    return Unit.INSTANCE;
  }

  /**
   * The ad is released before finishing; onDestroy calls destroyAds again, which does nothing
   * because the fields are already null.
   */
  private Unit destroyAdsAndFinish(MaterialDialog dialog) {
    destroyAds();
    finish();
    return Unit.INSTANCE;
  }

  private Unit finishFromDialog(MaterialDialog dialog) {
    finish();
    return Unit.INSTANCE;
  }

  /**
   * Shows a progress dialog first; both update callbacks dismiss it.
   */
  void requestConsentInfo(boolean clearData, boolean silent) {
    showProgressById(R.string.getting_consent_information_from_server);
    updateConsentInfo(clearData, silent);
  }

  @Override
  protected void onDestroy() {
    // However the screen ends (exit dialog, rotation, finish), the native ad, its view and the
    // banner are released with it.
    destroyAds();
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroy();
  }

  /**
   * Nulling the fields makes repeat calls do nothing and makes onKeyDown fall back to the plain
   * exit dialog.
   */
  void destroyAds() {
    if (nativeAd != null) {
      nativeAd.destroy();
      nativeAd = null;
    }
    if (nativeAdView != null) {
      nativeAdView.destroy();
      nativeAdView = null;
    }
  }

  /**
   * Refreshes consent status. resetConsent wipes stored consent first, and silent hides the
   * failure dialog.
   */
  void updateConsentInfo(boolean resetConsent, boolean silent) {
    // Built with no debug options set.
    ConsentDebugSettings debugSettings =
        new ConsentDebugSettings.Builder(this).build();
    ConsentRequestParameters params =
        new ConsentRequestParameters.Builder()
            .setConsentDebugSettings(debugSettings)
            .setTagForUnderAgeOfConsent(false)
            .build();
    consentInformation = UserMessagingPlatform.getConsentInformation(this);
    if (resetConsent) {
      consentInformation.reset();
    }
    consentInformation.requestConsentInfoUpdate(
        this,
        params,
        new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
          @Override
          public void onConsentInfoUpdateSuccess() {
            dismissProgress();
            // With a form available, loadConsentForm decides what happens next. Without one, the
            // first load does the full initAds, while a repeat only reloads the screen's ads;
            // after either, both flags record the outcome.
            if (consentInformation.isConsentFormAvailable()) {
              ConsentSettings.setConsentFormUnavailable(MainActivity.this, false);
              loadConsentForm();
            } else {
              if (!ConsentSettings.isConsentLoaded(MainActivity.this)) {
                initAds();
              } else {
                setupBannerAd();
              }
              ConsentSettings.setConsentLoaded(MainActivity.this, true);
              ConsentSettings.setConsentFormUnavailable(MainActivity.this, true);
            }
          }
        },
        new ConsentInformation.OnConsentInfoUpdateFailureListener() {
          @Override
          public void onConsentInfoUpdateFailure(FormError formError) {
            dismissProgress();
            if (!silent) {
              MaterialDialogHelper.showConfirmDialog(
                  MainActivity.this,
                  R.string.failed_to_get_consent_info,
                  R.string.common_dialog_ok,
                  -1,
                  this::onUpdateFailureExit,
                  null);
            }
            // Ads start even after a failed update; with silent false, the dialog's OK still
            // finishes the activity afterwards.
            initAds();
          }

          private Unit onUpdateFailureExit(MaterialDialog dialog) {
            finish();
            return Unit.INSTANCE;
          }
        });
  }

  /**
   * Initializes ads app-wide, then loads this screen's banner and native ad.
   */
  void initAds() {
    AudioCutterApplication.initAds();
    setupBannerAd();
  }

  private void onAdapterReady() {}

  private void onBannerContainerReady() {
    loadBannerAd();
  }

  // Storage permission rationale handlers
  private void showMediaAudioRationale(ExplainScope scope, List<String> deniedList) {
    // PermissionX calls this with the still-denied permissions to explain them before asking
    // again; every rationale handler below shows the same text and OK label.
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  private void showReadStorageRationale(ExplainScope scope, List<String> deniedList) {
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  private void showReadWriteStorageRationale(ExplainScope scope, List<String> deniedList) {
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  // Contacts permission rationale handlers
  private void showContactsMediaRationale(ExplainScope scope, List<String> deniedList) {
    // Same shared rationale text, for each contacts tier.
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  private void showContactsStorageRationale(ExplainScope scope, List<String> deniedList) {
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  private void showContactsFullRationale(ExplainScope scope, List<String> deniedList) {
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  // Record permission rationale handlers
  private void showRecordMediaRationale(ExplainScope scope, List<String> deniedList) {
    // Same shared rationale text, for each recording tier.
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  private void showRecordStorageRationale(ExplainScope scope, List<String> deniedList) {
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  private void showRecordFullRationale(ExplainScope scope, List<String> deniedList) {
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  // Audio permission rationale handlers
  private void showAudioMediaRationale(ExplainScope scope, List<String> deniedList) {
    // Same shared rationale text, for each audio-selection tier.
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  private void showAudioStorageRationale(ExplainScope scope, List<String> deniedList) {
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  private void showAudioFullRationale(ExplainScope scope, List<String> deniedList) {
    scope.showRequestReasonDialog(
        deniedList,
        getResources().getString(R.string.common_permission_rational),
        getResources().getString(R.string.common_dialog_ok));
  }

  // Storage permission result handlers
  private void onMediaAudioPermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    // Each result handler acts only when every requested permission was granted; a partial grant
    // does nothing.
    if (allGranted) {
      openAudioWithConsent();
    }
  }

  private void onReadStoragePermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      openAudioWithConsent();
    }
  }

  private void onStorageFullPermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      // The oldest storage tier gets the three-way choice instead of going straight to the system
      // picker.
      showOpenAudioDialog();
    }
  }

  // Contacts permission result handlers
  private void onContactsMediaPermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      // Each contacts tier leads to the same default-mode contacts screen.
      startActivity(ContactsRingtoneActivity.createDefaultModeIntent(this));
    }
  }

  private void onContactsStoragePermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      startActivity(ContactsRingtoneActivity.createDefaultModeIntent(this));
    }
  }

  private void onContactsFullPermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      startActivity(ContactsRingtoneActivity.createDefaultModeIntent(this));
    }
  }

  // Record permission result handlers
  private void onRecordMediaPermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      // Each recording tier leads to the same RecordActivity.
      startActivity(new Intent(this, RecordActivity.class));
    }
  }

  private void onRecordStoragePermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      startActivity(new Intent(this, RecordActivity.class));
    }
  }

  private void onRecordFullPermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      startActivity(new Intent(this, RecordActivity.class));
    }
  }

  // Audio permission result handlers
  private void onSelectAudioMediaPermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      // Each audio-selection tier leads to the same SelectAudioActivity.
      startActivity(new Intent(this, SelectAudioActivity.class));
    }
  }

  private void onSelectAudioStoragePermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      startActivity(new Intent(this, SelectAudioActivity.class));
    }
  }

  private void onSelectAudioFullPermissionResult(
      boolean allGranted, List<String> grantedList, List<String> deniedList) {
    if (allGranted) {
      startActivity(new Intent(this, SelectAudioActivity.class));
    }
  }
}
