/*
 * Checks the saved-files screen against two real MP3s written into the app's saved folder before
 * each test, with every media player reporting a 65 s duration. Rows are looked up by file name
 * because the list order is not fixed, and list counts are awaited because files are listed off
 * the main thread. The tests cover checking and bulk delete, and opening one file for rename,
 * share, delete and closing with back.
 */
package com.torridex.voicechanger;

import static com.torridex.voicechanger.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import util.RecordUtils;

@RunWith(RobolectricTestRunner.class)
public class VoiceHistoryActivityTest {
    private File saved;
    private VoiceHistoryActivity history;
    private ListView list;
    private TextView count;

    @Before
    public void openTwoSavedFiles() throws Exception {
        // 65000 ms is shown as 01:05, one minute and five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        saved = new File(RecordUtils.getBaseDirectory(RuntimeEnvironment.getApplication()) + "0VoiceChanger/Saved/");
        TestSupport.writeToneMp3(new File(saved, "Echo_1.mp3"), 0.5f);
        TestSupport.writeToneMp3(new File(saved, "Robot_1.mp3"), 1f);
        history = Robolectric.buildActivity(VoiceHistoryActivity.class).setup().get();
        list = history.findViewById(R.id.list_all_voices);
        count = history.findViewById(R.id.text_voice_list_count);
        // Setup waits until both files are counted, so every test starts with a filled list.
        waitFor(() -> "Files: 2".contentEquals(count.getText()));
    }

    private View row(int position) {
        // A freshly inflated row reflecting the adapter's current state, not an on-screen child.
        return list.getAdapter().getView(position, null, list);
    }

    private int positionOf(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RecordItem) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        // -1 when no row has that name.
        return -1;
    }

    @Test
    public void checkRowsThenDeleteTheCheckedOnes() throws Exception {
        TextView size = row(0).findViewById(R.id.record_file_size);
        // The size text must show kilobytes with one decimal.
        assertTrue(size.getText().toString(), size.getText().toString().matches("Size: \\d+\\.\\d KB"));
        Button delete = history.findViewById(R.id.button_voice_list_delete);
        row(0).findViewById(R.id.record_check_box).performClick();
        assertEquals("Delete (1)", delete.getText().toString());
        history.findViewById(R.id.check_voice_list_checkall).performClick();
        // Check-all adds the second file, so the button's count follows the checked rows.
        assertEquals("Delete (2)", delete.getText().toString());
        delete.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete the 2 checked files?", ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        confirm.findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> "Files: 0".contentEquals(count.getText()));
        // Deletion must empty the folder as well as the list, and the empty-list label must
        // appear.
        assertEquals(0, saved.list().length);
        assertEquals(View.VISIBLE, history.findViewById(R.id.text_no_records).getVisibility());
    }

    @Test
    public void openOneToRenameAndDeleteIt() throws Exception {
        VoiceDetailView detail = history.findViewById(R.id.layout_voice_detail);
        int robot = positionOf("Robot_1.mp3");
        list.performItemClick(row(robot), robot, robot);
        assertEquals(View.VISIBLE, detail.getVisibility());
        // Opening a row shows the detail view with the player's reported length.
        assertEquals("01:05", ((TextView) detail.findViewById(R.id.text_palyer_total_time)).getText().toString());

        detail.findViewById(R.id.btn_record_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText input = rename.findViewById(R.id.rename_input);
        // The rename input starts with the name without its extension.
        assertEquals("Robot_1", input.getText().toString());
        input.setText("");
        rename.findViewById(R.id.dialog_positive).performClick();
        // An empty name is refused and the file keeps its old name.
        assertTrue(new File(saved, "Robot_1.mp3").exists());

        detail.findViewById(R.id.btn_record_rename).performClick();
        // The same dialog and input are reused when rename is opened again, so the references from
        // the first opening still hold.
        input.setText("Echo_1");
        rename.findViewById(R.id.dialog_positive).performClick();
        assertEquals(history.getString(R.string.same_name_file_exists), ShadowToast.getTextOfLatestToast());
        // A clash with an existing name shows a toast, keeps the dialog open and leaves the file
        // untouched.
        assertTrue(rename.isShowing());
        assertTrue(new File(saved, "Robot_1.mp3").exists());

        shadowOf(Looper.getMainLooper()).idle(); // the list draws its rows before the rename
        input.setText("Mine");
        rename.findViewById(R.id.dialog_positive).performClick();
        assertTrue(new File(saved, "Mine.mp3").exists());
        assertEquals("Mine.mp3", ((TextView) detail.findViewById(R.id.text_file_name)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Maps the adapter position to a child index by subtracting the first visible position, so
        // the on-screen row itself must show the new name.
        TextView listed = list.getChildAt(robot - list.getFirstVisiblePosition()).findViewById(R.id.record_file_name);
        assertEquals("Mine.mp3", listed.getText().toString());
        detail.findViewById(R.id.btn_record_share).performClick();
        // The shared file is the 1 s tone, so about 44100 decoded samples, within 2000.
        assertEquals(44100, TestSupport.readShared(history, TestSupport.sharedUri(history)).samples.length, 2000);

        detail.findViewById(R.id.btn_record_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertFalse(new File(saved, "Mine.mp3").exists());
        // Deleting from the detail view closes it and the count drops to 1.
        assertEquals(View.GONE, detail.getVisibility());
        waitFor(() -> "Files: 1".contentEquals(count.getText()));

        int echo = positionOf("Echo_1.mp3");
        list.performItemClick(row(echo), echo, echo);
        history.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back with the detail open only closes the detail; the screen stays.
        assertEquals(View.GONE, detail.getVisibility());
        assertFalse(history.isFinishing());
    }
}
