/*
 * A Robolectric round trip between MainActivity and the browser. A tone MP3 is written to Music
 * under external storage, the browser starts from the exact intent MainActivity asked for, and
 * rows are clicked by their labels. The test checks that a folder row opens in place, that the up
 * row returns to the parent, and that picking the file finishes the browser with its path in
 * "file_name". It then checks that MainActivity shows its toast once the result arrives, and that
 * the next browser opens in Music because the folder was stored on the pick.
 */
package com.torridex.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.torridex.voicechanger.audiofilebrwoser.AudioFileBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioFileBrowserActivityTest {

    /**
     * Rows are found by their visible label rather than by index, so other entries in the folder
     * don't matter; performItemClick passes the position on to the activity's listener.
     */
    private static void open(Activity browser, String label) {
        ListView list = browser.findViewById(R.id.list_browse_files);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    private static AudioFileBrowserActivity browse(MainActivity main) {
        main.onBrowserBtnClicked(null);
        // peek leaves the intent queued; getNextStartedActivityForResult below takes it, together
        // with its request code.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AudioFileBrowserActivity.class, request).setup().get();
    }

    @Test
    public void pickAnMp3AndTheFolderIsKept() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        File voice = TestSupport.writeToneMp3(new File(music, "voice.mp3"), 0.2f);
        MainActivity main = TestSupport.startedMain();
        AudioFileBrowserActivity browser = browse(main);
        TextView dir = browser.findViewById(R.id.text_browse_dir);
        open(browser, "Music/");
        assertEquals(music.getAbsolutePath(), dir.getText().toString());
        open(browser, browser.getString(R.string.browse_parent));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), dir.getText().toString());
        open(browser, "Music/");
        open(browser, "voice.mp3");
        assertTrue(browser.isFinishing());
        assertEquals(voice.getAbsolutePath(), shadowOf(browser).getResultIntent().getStringExtra("file_name"));

        // Delivers the browser's result to MainActivity the way the system would.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals(main.getString(R.string.voice_file_loaded), ShadowToast.getTextOfLatestToast());
        TextView nextDir = browse(main).findViewById(R.id.text_browse_dir);
        assertEquals(music.getAbsolutePath(), nextDir.getText().toString());
    }
}
