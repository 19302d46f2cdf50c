/*
 * Test helpers shared by the app's Robolectric tests: they synthesize a 440 Hz tone and encode it
 * with the app's MP3 encoder, start the main screen with the microphone permission, hand it a
 * voice file, read rows and icons of the effect list, wait on background work while driving the
 * main looper, and read back what a share chooser carries. loadVoice, sharedUri and the tests that
 * call them consume started-activity records, so they must run in the order the activity produces
 * them.
 */
package com.torridex.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.torridex.voicechanger.lame.SimpleLame;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** Voice files, the started main screen and waiting on the app's threads, for the tests. */
class TestSupport {
    static short[] tone(int samples) {
        short[] tone = new short[samples];
        for (int i = 0; i < samples; i++) {
            // 440 Hz sampled at 44100 Hz with a peak of 12000, well inside the 16-bit range.
            tone[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 44100));
        }
        return tone;
    }

    /** A 440 Hz tone, encoded the way the recorder does it. */
    static File writeToneMp3(File mp3, float seconds) throws Exception {
        short[] tone = tone((int) (44100 * seconds));
        // Sized at twice the sample count plus a fixed margin so both encode and flush fit in one
        // buffer.
        byte[] buf = new byte[tone.length * 2 + 7200];
        // Creates missing folders so callers can write straight into the app's saved folder.
        mp3.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(mp3)) {
            SimpleLame.init(44100, 1, 44100, 64);
            // The same samples go in as left and right; only the bytes the encoder reports are
            // written, then the flushed tail.
            out.write(buf, 0, SimpleLame.encode(tone, tone, tone.length, buf));
            out.write(buf, 0, SimpleLame.flush(buf));
            SimpleLame.close();
        }
        return mp3;
    }

    /** The main screen with RECORD_AUDIO granted. */
    static MainActivity startedMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Hands the file to the main screen as the browse screen's result. */
    static void loadVoice(MainActivity main, File file) {
        main.onBrowserBtnClicked(null);
        // The browse button must start an activity for a result; that request is answered with a
        // file_name extra carrying the file's path.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("file_name", file.getPath()));
        // Drops the remaining started-activity records so later checks see only what happens next.
        shadowOf(main).clearNextStartedActivities();
    }

    /** A row of the effect list as the adapter draws it now. */
    static View effectRow(MainActivity main, int effect) {
        ListView list = main.findViewById(R.id.list_effects);
        // Passing no view to recycle makes the adapter inflate a new row from its current state,
        // so clicks on it run the same listeners the on-screen row has.
        return list.getAdapter().getView(effect, null, list);
    }

    /** The drawable that the row's play button shows now. */
    static int playIcon(MainActivity main, int effect) {
        ImageButton play = effectRow(main, effect).findViewById(R.id.btn_effect_play);
        // Compares by the resource id Robolectric recorded when the drawable was created.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    static void assertPlayIcon(MainActivity main, int effect, int icon) {
        assertEquals(icon, playIcon(main, effect));
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            // Each round advances the main looper's clock by 100 ms and then sleeps 10 ms of real
            // time so background threads can progress; 2000 rounds give about 200 s of looper
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checked once more after the loop so a condition that turns true on the last round still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The content Uri that the share chooser that the activity started last carries. */
    static Uri sharedUri(Activity activity) {
        // Consumes the next started activity, which must be the chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared sound travels as EXTRA_STREAM inside the wrapped intent and must be a content
        // Uri, not a file path.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        return uri;
    }

    /** The shared sound as a receiving app reads it, through the content resolver. */
    static JNIInterface.Sound readShared(Activity activity, Uri uri) throws Exception {
        File copy = new File(activity.getCacheDir(), "shared.mp3");
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Overwrites any earlier copy, so repeated reads in one test never mix files.
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return JNIInterface.decode(copy.getPath());
    }
}
