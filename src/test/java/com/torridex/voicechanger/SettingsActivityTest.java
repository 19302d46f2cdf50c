/*
 * Walks the settings screen once through share, rate, feedback, about and back, checking the
 * intent or dialog each item produces. Every started intent is consumed in order with
 * getNextStartedActivity, so each assertion sees only the start triggered by the click just before
 * it.
 */
package com.torridex.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void shareFeedbackAboutAndBack() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.settings_item_share).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent as its EXTRA_INTENT, and the text must name the
        // app and its store page.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Voice Changer, get it at market://details?id=com.torridex.voicechanger", share.getStringExtra(Intent.EXTRA_TEXT));

        settings.findViewById(R.id.settings_item_rate).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Rating opens a confirm dialog first; only its positive button starts the store page
        // view.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torridex.voicechanger", store.getDataString());

        settings.findViewById(R.id.settings_item_feedback).performClick();
        // Feedback also asks first, and the positive button starts a mail intent to the feedback
        // address.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());

        settings.findViewById(R.id.settings_item_about).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        // The about dialog joins the app name, version and feedback address, one per line.
        assertEquals("Voice Changer\nVersion 2.2.20\nfeedback@mail.example", message.getText().toString());

        settings.findViewById(R.id.btn_settings_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
