/*
 * Drives the main screen under Robolectric: the effect list and ad banner, the
 * microphone-permission refusal path, playing and saving an effect on a loaded voice, the exit and
 * rate dialogs and the app wall. Most tests start from TestSupport.startedMain, which grants
 * RECORD_AUDIO first, and load a voice by feeding a file back as the browse screen's result. Play
 * and save run off the main thread, so results are awaited with waitFor, which also advances the
 * main looper; the order of clicks and waits in each test matters because the row icons and
 * started intents are read at fixed points.
 */
package com.torridex.voicechanger;

import static com.torridex.voicechanger.TestSupport.assertPlayIcon;
import static com.torridex.voicechanger.TestSupport.effectRow;
import static com.torridex.voicechanger.TestSupport.startedMain;
import static com.torridex.voicechanger.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torridex.commonlib.ui.AppWallListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import util.RecordUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithPermissionShowsTheEffects() {
        MainActivity activity = startedMain();
        ListView list = activity.findViewById(R.id.list_effects);
        // Row 14 is read through a freshly drawn adapter view, so the name comes from the
        // adapter's data rather than from an on-screen child.
        assertEquals(21, list.getAdapter().getCount());
        TextView name = effectRow(activity, 14).findViewById(R.id.txt_effect_name);
        assertEquals("Telephone", name.getText().toString());
        // Consent is asked for and then reported dismissed: one banner all the same.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.layout_ad_container)).getChildCount());
    }

    private MainActivity refusedMain() {
        // Built without granting RECORD_AUDIO, so setup must ask for it; the check reads the first
        // permission of the last request.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Feeds a denial back as if the system dialog answered, which makes the activity show its
        // own explanation dialog.
        activity.onRequestPermissionsResult(102, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
        // Clears the permission request's bookkeeping so that the next started activity seen by
        // the caller can only come from a dialog button.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    @Test
    public void refusedPermissionAsksThenOpensSettingsOrFinishes() {
        MainActivity activity = refusedMain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().findViewById(R.id.btn_permission_ok).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.torridex.voicechanger", intent.getData().toString());
        assertTrue(activity.isFinishing());

        activity = refusedMain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().findViewById(R.id.btn_permission_cancel).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playRunsTheVoiceThroughTheEffectUntilStoppedOrEnded() throws Exception {
        MainActivity main = startedMain();
        effectRow(main, 3).findViewById(R.id.btn_effect_play).performClick();
        // With no voice loaded, play only shows a toast and starts nothing.
        assertEquals(main.getString(R.string.error_no_voice_file), ShadowToast.getTextOfLatestToast());

        TestSupport.loadVoice(main, TestSupport.writeToneMp3(new File(main.getCacheDir(), "voice.mp3"), 1f));
        AtomicInteger written = new AtomicInteger();
        // Counts every byte written to any AudioTrack, which shows that playback really produced
        // audio on its own thread.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> written.addAndGet(bytes.length));
        effectRow(main, 3).findViewById(R.id.btn_effect_play).performClick();
        assertPlayIcon(main, 3, R.drawable.ic_pause);
        // Waits without running the main looper, whose ticker would reset the row once the sound ends.
        for (int i = 0; i < 2000 && written.get() < 44100; i++) {
            Thread.sleep(10);
        }
        // Up to 2000 sleeps of 10 ms, about 20 s, for at least 44100 bytes; the row must still
        // show the pause icon until the second click stops it.
        assertTrue(written.get() >= 44100);
        effectRow(main, 3).findViewById(R.id.btn_effect_play).performClick();
        assertPlayIcon(main, 3, R.drawable.ic_play);

        effectRow(main, 3).findViewById(R.id.btn_effect_play).performClick();
        // Starting row 5 while row 3 plays must return row 3 to the play icon, so only one row
        // plays at a time.
        effectRow(main, 5).findViewById(R.id.btn_effect_play).performClick();
        assertPlayIcon(main, 3, R.drawable.ic_play);
        assertPlayIcon(main, 5, R.drawable.ic_pause);
        // This wait does run the main looper, so once the sound ends row 5 must fall back to the
        // play icon by itself.
        waitFor(() -> TestSupport.playIcon(main, 5) == R.drawable.ic_play);
    }

    @Test
    public void saveWritesTheEffectAsMp3AndShares() throws Exception {
        MainActivity main = startedMain();
        TestSupport.loadVoice(main, TestSupport.writeToneMp3(new File(main.getCacheDir(), "voice.mp3"), 1f));
        // Row 10 saves; the result is awaited as the share chooser appearing among started
        // activities.
        effectRow(main, 10).findViewById(R.id.btn_effect_save).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Uri uri = TestSupport.sharedUri(main);
        File saved = new File(RecordUtils.getBaseDirectory(main) + "0VoiceChanger/Saved/");
        assertEquals(1, saved.list().length);
        String name = saved.list()[0];
        // The saved name carries the effect name and an .mp3 extension, and exactly one file must
        // exist in the saved folder after one save.
        assertTrue(name.startsWith("Echo_") && name.endsWith(".mp3"));
        // The shared Uri maps the saved folder through the file provider, so its path must end
        // with the same folder and file name.
        assertEquals("content://com.torridex.voicechanger.fileprovider/0VoiceChanger/Saved/" + name, uri.toString());
        assertNotNull(TestSupport.readShared(main, uri));

        // The saved-files screen lists from the same root.
        VoiceHistoryActivity history = Robolectric.buildActivity(VoiceHistoryActivity.class).setup().get();
        TextView count = history.findViewById(R.id.text_voice_list_count);
        waitFor(() -> "Files: 1".contentEquals(count.getText()));

        // Leaving the screen while a save runs still finishes the file, and shares nothing.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        // The tone is written to the same cache path again, overwriting the first one before the
        // second screen loads it.
        TestSupport.loadVoice(left.get(), TestSupport.writeToneMp3(new File(main.getCacheDir(), "voice.mp3"), 1f));
        effectRow(left.get(), 3).findViewById(R.id.btn_effect_save).performClick();
        // Destroying the screen right after the click must not stop the save: the wait requires a
        // second file and no name in the folder containing ".wav".
        left.pause().stop().destroy();
        waitFor(() -> saved.list().length == 2 && !String.join(" ", saved.list()).contains(".wav"));
        // A destroyed screen must not start the share chooser.
        assertNull(shadowOf(left.get()).peekNextStartedActivity());
    }

    @Test
    public void backShowsTheExitDialog() {
        MainActivity main = startedMain();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.exit_app_dialog_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Pressing back again must show the very same dialog object that "no" dismissed.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.exit_app_dialog_yes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateDialogNeverStopsThePrompt() throws Exception {
        MainActivity main = startedMain();
        TestSupport.loadVoice(main, TestSupport.writeToneMp3(new File(main.getCacheDir(), "voice.mp3"), 1f));
        effectRow(main, 10).findViewById(R.id.btn_effect_save).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Clears the first share so the second wait can only pass on a new start.
        shadowOf(main).clearNextStartedActivities();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.dialog_message);
        // The dialog shown after the first save is the five-star rating prompt.
        assertEquals(main.getString(R.string.common_lang_rate_5_star_msg), message.getText().toString());
        dialog.findViewById(R.id.dialog_negative).performClick();
        assertFalse(dialog.isShowing());

        effectRow(main, 10).findViewById(R.id.btn_effect_save).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // After the negative button, a second save must leave every dialog ever shown closed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }

    @Test
    public void appWallOpens() {
        MainActivity main = startedMain();
        main.onClickAppWallIcon(null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppWallListActivity.class.getName(), intent.getComponent().getClassName());
        // The app wall screen must survive setup when built from the intent the main screen sent.
        assertFalse(Robolectric.buildActivity(AppWallListActivity.class, intent).setup().get().isFinishing());
    }
}
