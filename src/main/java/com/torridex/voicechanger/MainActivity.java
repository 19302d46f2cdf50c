/*
 * Main screen of a voice changer that asks for microphone permission and, once it is granted, sets
 * up the FMOD sound engine through a native interface, the effect list and ad consent. The user
 * picks a voice file by recording it or browsing for it, then plays it through an effect or saves
 * it as an MP3. Playback and saving share playState and playingIndex. While playing, a 300 ms
 * ticker polls the engine to return to idle when the sound ends. A save runs SaveSoundTask: the
 * engine renders a WAV, LAME encodes it to MP3, the WAV is deleted and a share chooser opens. If
 * an interstitial has loaded, it is shown first and the save starts only when it is dismissed.
 */
package com.torridex.voicechanger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.torridex.commonlib.ui.AppWallListActivity;
import com.torridex.voicechanger.audiofilebrwoser.AudioFileBrowserActivity;
import com.torridex.voicechanger.lame.SimpleLame;

import java.io.File;

import compat.PermissionRequester;

import org.fmod.FMOD;

import task.BackgroundTask;
import dialog.LoadingDialog;
import dialog.MessageDialog;
import util.RecordUtils;

public class MainActivity extends Activity {
    private Button settingsButton = null;
    /**
     * Native bridge to the engine, obtained in initViews and released and nulled in onDestroy;
     * playbackTicker checks it for null before each use.
     */
    private JNIInterface jniInterface = null;
    private ListView effectListView;
    /**
     * Marks the playing row through setSelectedIndex, where -1 means no row; its resources are
     * released in onDestroy.
     */
    private EffectListAdapter effectAdapter = null;

    /**
     * Path handed to RecordActivity; it becomes the voice file only if it exists when the
     * recording returns with RESULT_OK.
     */
    private String recordFilePath = null;
    /**
     * Source file for both playback and saving, set from a finished recording or a browsed file
     * and checked by hasVoiceFile before use.
     */
    private String voiceFilePath = null;
    /**
     * Intermediate render written by the engine, always mp3FilePath with ".wav" appended, and
     * deleted in SaveSoundTask.onComplete.
     */
    private String wavFilePath = null;
    private String mp3FilePath = null;
    // 0: idle, 1: playing, 2: saving
    private int playState;
    /**
     * Effect index of the last play click; it starts at 0, the default int value, and
     * onPlayBtnClicked compares each new click against it.
     */
    private int playingIndex;
    /**
     * Kept in a field rather than passed along because the save may start later, when the
     * interstitial closes, and SaveSoundTask reads it then.
     */
    private int saveEffectIndex;
    /**
     * Set when an interstitial finishes loading and cleared when it is dismissed or fails to show,
     * so each loaded ad is shown at most once; onSaveBtnClicked checks it to decide whether to
     * show the ad before saving.
     */
    private InterstitialAd interstitialAd = null;
    private AdView bannerAd = null;
    private LinearLayout adContainer;
    private ImageButton browseButton = null;
    private AlertDialog pendingDialog = null;
    /**
     * True once record permission is granted and initViews has run; onPause, onResume and
     * onDestroy check it and skip ad and engine work before that.
     */
    private boolean initialized = false;
    /**
     * Non-cancelable progress dialog for a running save; any earlier one is dismissed before a new
     * one is made, and SaveSoundTask.onComplete dismisses it.
     */
    private LoadingDialog savingDialog;
    private AlertDialog permissionDialog = null;
    /**
     * Set in requestConsent and read again in onConsentFormDismissed to recheck whether ads may be
     * requested.
     */
    private ConsentInformation consentInfo;
    /**
     * Runs playbackTicker on the thread that created the activity; it is nulled in onDestroy.
     */
    private Handler handler = new Handler();
    /**
     * Medium rectangle ad built once in loadExitAd and attached to the exit dialog only when that
     * dialog is first built; if it does not exist yet at that moment, the dialog has no ad.
     */
    private AdView exitAdView = null;
    /**
     * Built on the first back press and afterwards only hidden and shown again, so its layout and
     * listeners are set up once.
     */
    private AlertDialog exitDialog = null;
    /**
     * Basic resource initialization.
     */
    private void initViews() {
        // Called only from onPermissionGranted, so nothing here runs until record permission is
        // granted.
        adContainer = findViewById(R.id.layout_ad_container);
        playState = 0;
        jniInterface = JNIInterface.getJniInterface();
        // FMOD gets the Context before initFmod sets up the native side; both must run before any
        // playSound or saveSound call.
        FMOD.init(this);
        jniInterface.initFmod();

        settingsButton = findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        effectAdapter = new EffectListAdapter(this);
        effectListView = findViewById(R.id.list_effects);
        effectListView.setAdapter(effectAdapter);

        browseButton = findViewById(R.id.btn_browse_file);
        // From Android 10 (API 29) up, the browse button is hidden; INVISIBLE still keeps its
        // space in the layout.
        browseButton.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? View.INVISIBLE : View.VISIBLE);
        // Consent comes after the views exist because loadAds may add the banner into adContainer.
        requestConsent();
    }
    /**
     * Converts the display width from pixels to dp for an adaptive banner; for example, 1080 px at
     * density 2.625 gives 411.4, which the cast truncates to 411 dp.
     */
    private AdSize getAdaptiveBannerSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Runs when the consent form closes or when no form was needed; the form error is not checked,
     * and ads load only if consent now allows requests.
     */
    private void onConsentFormDismissed(FormError formError) {
        if (consentInfo.canRequestAds()) {
            loadAds();
        }
    }
    /**
     * Success callback of the consent info update; UMP decides whether a form has to be shown
     * before calling onConsentFormDismissed.
     */
    private void showConsentFormIfRequired() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this, this::onConsentFormDismissed);
    }
    /**
     * Failure callback of the consent update. It does nothing, so ads then depend only on the
     * canRequestAds check right after the request in requestConsent.
     */
    private static void onConsentUpdateFailed(FormError formError) {}
    /**
     * Can be reached both from requestConsent and from onConsentFormDismissed. Only the first call
     * builds the ad views; each call loads an interstitial. Banner and exit-ad errors are swallowed
     * so that the interstitial load is still attempted.
     */
    private void loadAds() {
        try{
            loadBannerAd();
            loadExitAd();
        } catch (Throwable e) {
        }

        try {
            // The load is asynchronous. If a save is tapped before the callback arrives,
            // interstitialAd is still null and that save runs without an ad.
            InterstitialAd.load(this,"YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            interstitialAd = ad;
                            // The ad itself is shown from onSaveBtnClicked.
                            setInterstitialCallback();
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // With a null field, onSaveBtnClicked saves straight away instead of
                            // waiting for an ad.
                            interstitialAd = null;
                        }
                    });
        } catch (Throwable e) {
        }

    }
    /**
     * Builds the banner once and adds it to adContainer; the null guard makes the repeat loadAds
     * call reuse the existing view instead of adding a second one.
     */
    private void loadBannerAd() {
        if (bannerAd != null) {
            return;
        }
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adContainer.addView(bannerAd);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerAd.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest =
                new AdRequest.Builder().build();
        AdSize adSize = getAdaptiveBannerSize();
        // An AdView needs its size set before loadAd is called, so the adaptive size is computed
        // and set first.
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);
    }
    /**
     * Builds the exit-dialog ad once without giving it a parent; showExitDialog adds it to the
     * dialog layout later.
     */
    private void loadExitAd() {
        try{
            if (exitAdView != null) {
                return;
            }
            exitAdView = new AdView(this);
            exitAdView.setAdUnitId("YOUR_EXIT_AD_UNIT_ID");
            exitAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    exitAdView.setVisibility(View.VISIBLE);
                }
            });
            AdRequest adRequest =
                    new AdRequest.Builder().build();
            // Medium rectangle is a fixed size, unlike the adaptive size used for the banner.
            exitAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            exitAdView.loadAd(adRequest);

        } catch (Exception e) {
        }
    }
    /**
     * Wires the callback that starts the pending save when the ad closes.
     */
    private void setInterstitialCallback() {
        if (interstitialAd == null) {
            return;
        }
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Cleared first so the next save does not try to reuse the shown ad; in this class
                // a new one is loaded only by a later loadAds call.
                interstitialAd = null;
                (new SaveSoundTask()).execute();
                if (savingDialog != null) {
                    savingDialog.dismiss();
                    savingDialog = null;
                }
                // Mirrors the no-ad branch of onSaveBtnClicked: the task starts, any old saving
                // dialog is replaced, and state 2 then makes play and save clicks ignored until
                // onComplete.
                savingDialog = new LoadingDialog(MainActivity.this, "", false);
                savingDialog.setMessage(getString(R.string.common_lang_saving));
                savingDialog.show();
                playState = 2;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // If the ad cannot be shown, the save that was waiting for it does not start here;
                // a later tap on save finds no ad and saves directly.
                interstitialAd = null;
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
            }
        });

    }

    /**
     * Sets initialized before initViews so the lifecycle callbacks handle ads and the engine from
     * this point on.
     */
    private void onPermissionGranted() {
        initialized = true;
        initViews();
    }
    /**
     * Shown when record permission is refused, and both buttons finish the activity; OK first
     * opens this app's system details page. show() comes before getWindow and setContentView so
     * that the window exists and the custom layout replaces the default dialog content.
     */
    private void showPermissionDeniedDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        permissionDialog = new AlertDialog.Builder(this).create();
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
        Window window = permissionDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.45f;

        window.setAttributes(params);
        window.setContentView(R.layout.common_permissions_dialog);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView text = window.findViewById(R.id.text_body);
        text.setText(R.string.common_permissions_go_setting);

        Button button = window.findViewById(R.id.btn_permission_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                permissionDialog = null;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" scheme URI carrying this app's package name picks which app the
                // details screen shows.
                intent.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                startActivity(intent);
                finish();
            }
        });
        button = window.findViewById(R.id.btn_permission_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                permissionDialog = null;
                finish();
            }
        });

    }
    /**
     * Asks UMP for updated consent. On success a form may appear and ads load when it is
     * dismissed. The canRequestAds check right after the request uses the status already stored on
     * the device, so ads can start loading at once. loadAds can therefore be reached from both
     * paths.
     */
    private void requestConsent() {
        // Create a ConsentRequestParameters object.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                this::showConsentFormIfRequired,
                MainActivity::onConsentUpdateFailed);
        if (consentInfo.canRequestAds()) {
            loadAds();
        }
    }
    /**
     * Called from onCreate. If RECORD_AUDIO is already granted, initialization happens at once;
     * otherwise the request uses code 102 and onRequestPermissionsResult continues from there.
     */
    public void requestRecordPermission() {
        int hasRecordPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (hasRecordPerm != PackageManager.PERMISSION_GRANTED) {
            PermissionRequester.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 102);
            return;
        }
        onPermissionGranted();
    }
    /**
     * Returns false for a null or empty path and for a file that no longer exists, for example a
     * recording deleted after it was loaded.
     */
    private boolean hasVoiceFile() {
        if (TextUtils.isEmpty(voiceFilePath)) {
            return false;
        }
        File voiceFile = new File(voiceFilePath);
        return voiceFile.exists();
    }
    /**
     * Reached through onCreateDialog with id 1. Later only closes the dialog, Never turns the rate
     * prompt off, and Rate opens the app's market: page; a failure to open that page is swallowed.
     */
    private Dialog createRateDialog() {
        return new MessageDialog.MessageDialogBuilder(this)
                .setMessage(R.string.common_lang_rate_5_star_msg)
                .setStyle(1)
                .setNeutralButton(R.string.common_lang_later, null)
                .setNegativeButton(R.string.common_lang_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)   {
                        BasicPreferences.setPromptRate(MainActivity.this, false);
                    }
                })
                .setPositiveButton(R.string.common_lang_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        }
                        catch (Exception e) { }
                    }
                })
                .create();
    }

    /**
     * The first call builds and shows the dialog, and later calls only show it again, because No
     * hides it rather than dismissing it. Yes finishes the activity.
     */
    public void showExitDialog()
    {
        if(exitDialog == null)
        {
            exitDialog = new AlertDialog.Builder(this).create();
            exitDialog.setCanceledOnTouchOutside(true);
            exitDialog.show();
            Window window = exitDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.45f;
            window.setAttributes(params);
            window.setContentView(R.layout.common_exit_app_dialog);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            if(exitAdView != null)
            {
                LinearLayout adContainer = window.findViewById(R.id.exit_app_ad_container);
                // This runs once, since the dialog is built once; an AdView can have only one
                // parent, so adding it again would fail.
                adContainer.addView(exitAdView);
            }

            Button button = window.findViewById(R.id.exit_app_dialog_yes);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
            button = window.findViewById(R.id.exit_app_dialog_no);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if(exitDialog != null)
                        {
                            // hide keeps the dialog and its ad for reuse; the dialog is dismissed
                            // only in onDestroy.
                            exitDialog.hide();
                        }
                    }
                    catch(Exception e) {}
                }
            });
        }
        else
        {
            exitDialog.show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 1: { // Result from 'onRecordBtnClicked()'
                try {
                    if (resultCode == RESULT_OK) {
                        // RecordActivity does not return a path; the result refers to the path
                        // this activity passed in onRecordBtnClicked.
                        File recordFile = new File(recordFilePath);
                        if (!recordFile.exists()) {
                            break;
                        }
                        voiceFilePath = recordFilePath;
                        Toast.makeText(this, R.string.voice_file_loaded, Toast.LENGTH_SHORT).show();
                    }
                } catch(Throwable e) {}
                break;
            }
            case 2: { // Result from 'onBrowserBtnClicked()'
                try {
                    if (resultCode == RESULT_OK) {
                        // The browser returns the chosen path in the "file_name" extra; a null
                        // intent or a null path throws, and the catch swallows it.
                        String fileName = data.getStringExtra("file_name");
                        File file = new File(fileName);
                        if (!file.exists()) {
                            break;
                        }
                        voiceFilePath = fileName;
                        Toast.makeText(this, R.string.voice_file_loaded, Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable e) {}
                break;
            }
        }
    }
    /**
     * User clicked 'Sound Files' button.
     * @param v The button instance.
     */
    public void onAudiosBtnClicked(View v){
        Intent intent = new Intent(MainActivity.this, VoiceHistoryActivity.class);
        startActivity(intent);
    }
    /**
     * User clicked 'Audio Manager' button.
     * @param v The button instance.
     */
    public void onBrowserBtnClicked(View v) {
        Intent intent = new Intent(this, AudioFileBrowserActivity.class);
        startActivityForResult(intent, 2);
    }
    /**
     * User clicked 'AppWall' button.
     * @param v The button instance.
     */
    public void onClickAppWallIcon(View v) {
        Intent intent = new Intent(this, AppWallListActivity.class);
        startActivity(intent);
    }
    /**
     * Main activity initialization.
     * @param savedInstanceState Bundle info.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
       // The layout is set before the permission check; views and the engine are set up only after
       // permission is granted.
       super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.requestRecordPermission();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            return createRateDialog();
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        if (!initialized) {
            super.onDestroy();
            return;
        }
        FMOD.close();
        if (effectAdapter != null) {
            effectAdapter.releaseResources();
            effectAdapter = null;
        }
        if (exitDialog != null)
        {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
        if (savingDialog != null) {
            savingDialog.dismiss();
            savingDialog = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }

        if(exitAdView != null)
        {
            exitAdView.destroy();
            exitAdView = null;
        }

        effectListView = null;
        // A ticker still queued after this returns early, because jniInterface is also nulled
        // below and the ticker checks it first.
        handler = null;
        if (jniInterface != null) {
            jniInterface.releaseFmod();
            jniInterface = null;
        }
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) { // The back button clicked, then exit the app.
            if (playState == 1) { // Playing
                effectAdapter.setSelectedIndex(-1);
                jniInterface.stopSound();
                playState = 0;
                handler.removeCallbacks(playbackTicker);
            }
            showExitDialog();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
     protected void onPause() {
        if (!initialized) {
            super.onPause();
            return;
        }
        if (bannerAd != null) {
            bannerAd.pause();
        }
        // The exit ad is paused only while it is VISIBLE, which matches the check in onResume.
        if(exitAdView != null && exitAdView.getVisibility() == View.VISIBLE)
        {
            exitAdView.pause();
        }
        super.onPause();
    }
    /**
     * User clicked play button in items of effect list.
     * @param v The play button instance, tag is effect index.
     */
    public void onPlayBtnClicked(View v) {
        // Same effect while playing stops it. Same effect while saving is ignored. A different
        // effect stops the current one and falls through to play the new one, unless saving. Any
        // click while saving or not idle with a negative index is ignored.
        if (!hasVoiceFile()) {
            Toast.makeText(this, R.string.error_no_voice_file, Toast.LENGTH_SHORT).show();
            return;
        }
        // The adapter stores the row's effect index as an Integer tag on the button.
        int effectIndex = (Integer)v.getTag();
        if (playingIndex >= 0) { // Playing a sound
            if (playingIndex == effectIndex) {
                if (playState == 1) { // Stop current playing
                    effectAdapter.setSelectedIndex(-1);
                    jniInterface.stopSound();
                    playState = 0;
                    handler.removeCallbacks(playbackTicker);
                    // Tapping the effect that is playing toggles it off and leaves state idle.
                    playingIndex = effectIndex;
                    return;
                }
                else if (playState != 0){
                    playingIndex = effectIndex;
                    return;
                }
            }
            else {
                // Different effect while playing: for example, effect 2 is playing and effect 5 is
                // tapped, so 2 stops here and the code below starts 5.
                if (playState == 1) { // Stop current playing
                    effectAdapter.setSelectedIndex(-1);
                    jniInterface.stopSound();
                    playState = 0;
                    handler.removeCallbacks(playbackTicker);
                }
                else if (playState != 0) {
                    playingIndex = effectIndex;
                    return;
                }
            }
        }
        else if (playState != 0) {
            playingIndex = effectIndex;
            return;
        }
        // Should playing a new sound
        jniInterface.playSound(voiceFilePath, effectIndex);
        effectAdapter.setSelectedIndex(effectIndex);
        playState = 1;
        handler.postDelayed(playbackTicker, 300);
        playingIndex = effectIndex;
    }
    /**
     * User clicked 'record' button.
     * @param v The button instance.
     */
    public void onRecordBtnClicked(View v){
        // Creates a new MP3 path under the base directory in 0VoiceChanger/Records, prefixed with
        // the record_locale string; RecordActivity writes there, and result code 1 checks that
        // path.
        String path = RecordUtils.getBaseDirectory(this) + "0VoiceChanger/Records/";
        recordFilePath = RecordUtils.createFilePath(path,
                             getResources().getString(R.string.record_locale) + "_", ".mp3");
        Intent intent = new Intent(this, RecordActivity.class);
        intent.putExtra("file_name", recordFilePath);
        startActivityForResult(intent, 1);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       super.onRequestPermissionsResult(requestCode, permissions, grantResults);

       // Only code 102 is handled. An empty result array, as when the request is interrupted,
       // counts as a denial and shows the settings dialog.
       if (requestCode == 102) {
           if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               onPermissionGranted();
           }
           else {
               showPermissionDeniedDialog();
           }
       }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before initialization the ad views do not exist, so nothing is resumed.
        if (!initialized) {
            return;
        }

        if (bannerAd != null) {
            bannerAd.resume();
        }
        if(exitAdView != null && exitAdView.getVisibility() == View.VISIBLE)
        {
            exitAdView.resume();
        }
    }

    /**
     * User clicked 'save sound' button in items of effect list.
     *
     * @param v The play button instance, tag is effect index.
     */
    public void onSaveBtnClicked(View v){
        if (!hasVoiceFile()) {
            Toast.makeText(this, R.string.error_no_voice_file, Toast.LENGTH_SHORT).show();
            return;
        }
        int effectIndex = (Integer)v.getTag();
        // A save first stops playback so the engine is free to render; a save already running
        // makes this click do nothing.
        if (playState == 1) {
            effectAdapter.setSelectedIndex(-1);
            jniInterface.stopSound();
            playState = 0;
            handler.removeCallbacks(playbackTicker);
        }
        else if (playState == 2) {
            // Saving
            return;
        }
        String path = RecordUtils.getBaseDirectory(this) + "0VoiceChanger/Saved/";
        // The saved file is named after the effect's display string plus an underscore, with a
        // .mp3 suffix, under 0VoiceChanger/Saved.
        mp3FilePath = RecordUtils.createFilePath(path,
                getResources().getString(EffectListAdapter.getEffectNameRes(effectIndex)) + '_', ".mp3");
        // The WAV sits next to the MP3 with .wav appended, so X.mp3 gives X.mp3.wav, and each save
        // gets its own pair of paths.
        wavFilePath = mp3FilePath + ".wav";
        saveEffectIndex = effectIndex;
        // With a loaded interstitial the save is deferred to its dismissal callback, and playState
        // stays 0 until then, so play clicks still work while the ad is up.
        if (interstitialAd != null) {
            // Saving starts once the ad is dismissed
            interstitialAd.show(MainActivity.this);
        } else {
            (new SaveSoundTask()).execute();
            if (savingDialog != null) {
                savingDialog.dismiss();
                savingDialog = null;
            }
            savingDialog = new LoadingDialog(this, "", false);
            savingDialog.setMessage(getString(R.string.common_lang_saving));
            savingDialog.show();
            playState = 2;
        }
    }


    /**
     * Reposts itself every 300 ms while state is 1 and the engine reports playing. Once playback
     * stops, it finishes play, clears the row and returns to idle. If a click or back press
     * already left state 1, it simply ends.
     */
    private Runnable playbackTicker = new Runnable() {
        public void run() {
            if (jniInterface == null) {
                return;
            }
            if (playState == 1) {
                if (jniInterface.isPlaying()) {
                    handler.postDelayed(this, 300);
                }
                else {
                    jniInterface.finishPlay();
                    effectAdapter.setSelectedIndex(-1);
                    playState = 0;
                }
            }
        }
    };
    /**
     * The engine render and MP3 encoding go in doInBackground; onComplete then resets state,
     * cleans up and shares the result.
     */
    private class SaveSoundTask extends BackgroundTask {
        // Held here, since onDestroy nulls the field while a save may still be running.
        private final JNIInterface engine = jniInterface;

        @Override
        protected void doInBackground() {
            // A return code of 0 means the WAV was rendered. Any other code skips finishSave and
            // encoding, so no new MP3 is written.
            int rc = engine.saveSound(voiceFilePath, wavFilePath, saveEffectIndex);
            if (rc == 0) {
                engine.finishSave();
                // Convert sound file to mp3
                SimpleLame.encodeFile(wavFilePath, mp3FilePath);
            }
        }

        @Override
        protected void onCancel() {
            super.onCancel();
        }

        @Override
        protected void onComplete() {
            // Set back to idle first, so play and save clicks work again even when no MP3 was
            // produced.
            playState = 0;
            if (savingDialog != null) {
                savingDialog.dismiss();
                savingDialog = null;
            }
            // The WAV intermediate is deleted whatever the outcome. The share sheet opens only if
            // the MP3 exists and the screen has not been destroyed meanwhile.
            File wavFile = new File(wavFilePath);
            wavFile.delete();
            File mp3File = new File(mp3FilePath);
            if (!mp3File.exists() || isDestroyed()) {
                super.onComplete();
                return;
            }

            // Share to other applications
            try {
                // A failed media scan is ignored, and sharing continues anyway.
                RecordUtils.scanFile(MainActivity.this, mp3FilePath);
            } catch(Exception e){
            }
            Uri uri = RecordUtils.getFileUri(MainActivity.this, mp3File);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The share intent carries the MP3 as a stream URI from RecordUtils, with a chooser
            // titled by the share_by string.
            share.setType("audio/x-mpeg");
            startActivity(Intent.createChooser(share, getString(R.string.common_lang_share_by)));
            // The rate prompt follows each successful share while the preference is on; only Never
            // in the rate dialog turns it off.
            if (BasicPreferences.getPromptRate(MainActivity.this)) {
                showDialog(1);
            }

            super.onComplete();
        }
    }
}
