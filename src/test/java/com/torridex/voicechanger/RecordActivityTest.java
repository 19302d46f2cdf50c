/*
 * Checks the recording screen from the main screen's record button through to the result. Before
 * each test a fake microphone is installed, the main screen is started, the intent it sends for a
 * result is used to build the recording screen, and recording is started and awaited. The same
 * intent is later fed back with the recording screen's result, and its file_name extra names the
 * file being written.
 */
package com.torridex.voicechanger;

import static com.torridex.voicechanger.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private MainActivity main;
    private Intent request;
    private RecordActivity record;

    @Before
    public void startRecording() throws Exception {
        // 441 samples is 10 ms at 44100 Hz, matching the sleep in each read below.
        short[] tone = TestSupport.tone(441);
        // A microphone that gives 10 ms of a tone every 10 ms.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples instead of throwing, so stopping the
                    // recorder's thread ends the read quietly.
                    return 0;
                }
                // Never copies more than the caller asked for or more than the tone holds.
                int n = Math.min(size, tone.length);
                System.arraycopy(tone, 0, data, offset, n);
                return n;
            }
        });
        main = TestSupport.startedMain();
        main.onRecordBtnClicked(null);
        // The record button must start the recording screen for a result; its intent is kept so
        // the result can be sent back to the main screen.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        record = Robolectric.buildActivity(RecordActivity.class, request).setup().get();
        record.findViewById(R.id.btn_recordpause).performClick();
        // Recording counts as started once the info layout becomes visible.
        waitFor(() -> record.findViewById(R.id.layout_record_info).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pauseResumeStopGivesTheMainScreenTheRecording() throws Exception {
        TextView duration = record.findViewById(R.id.text_duration);
        View paused = record.findViewById(R.id.text_paused);
        // The duration text must reach one second before pausing, which needs about 100 fake
        // reads.
        waitFor(() -> "00:01".contentEquals(duration.getText()));
        record.findViewById(R.id.btn_recordpause).performClick();
        waitFor(() -> paused.getVisibility() == View.VISIBLE);
        record.findViewById(R.id.btn_recordpause).performClick();
        waitFor(() -> paused.getVisibility() == View.GONE);
        record.findViewById(R.id.btn_stop).performClick();
        assertTrue(record.isFinishing());
        // Stop must finish with RESULT_OK while the file is still named by the request intent.
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(record).getResultIntent());
        assertEquals(main.getString(R.string.voice_file_loaded), ShadowToast.getTextOfLatestToast());
        File file = new File(request.getStringExtra("file_name"));
        assertTrue(file.getName().startsWith("Record_"));
        // The file under the request's file_name must start with Record_ and decode as sound.
        assertNotNull(JNIInterface.decode(file.getPath()));
    }

    @Test
    public void backWhileRecordingAsksThenDeletesTheFile() throws Exception {
        File file = new File(request.getStringExtra("file_name"));
        record.findViewById(R.id.btn_record_back).performClick();
        // Back while recording must first ask, not leave.
        assertFalse(record.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(record.isFinishing());
        // Confirming must both finish the screen and delete the partly written file.
        assertFalse(file.exists());
    }
}
