package com.prinovia.trekken.gui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.prinovia.trekken.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartHelpActivityTest {

    @Test
    public void termsMustBeTickedThenTheTutorialPagesAndStoresItsBoxes() {
        StartHelpActivity start = Robolectric.buildActivity(StartHelpActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(start);
        start.findViewById(R.id.start_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(prefs.getBoolean("pref_first_time", true));

        start.findViewById(R.id.start_privacy_link).performClick();
        assertEquals("http://www.app.example/web/privacidade/", shadowOf(start).getNextStartedActivity().getDataString());
        start.findViewById(R.id.start_privacy_checkbox).performClick();
        start.findViewById(R.id.start_button).performClick();
        assertFalse(prefs.getBoolean("pref_first_time", true));
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        int[] buttons = {R.id.help_intro_button_continue, R.id.help_intro_button_continue2, R.id.help_intro_button_continue3,
                R.id.help_intro_button_continue4, R.id.help_club_button_continue, R.id.help_button_close_slide6};
        for (int i = 0; i < buttons.length; i++) {
            if (i == 3) {
                help.findViewById(R.id.help_slide4_button_advices).performClick();
                assertEquals(AdviceHelpActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
            }
            help.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i + 1, help.helpPager.getCurrentItem());
        }
        help.findViewById(R.id.help_slide6_check_notification_sound).performClick();
        CheckBox seat = help.findViewById(R.id.help_slide6_check_notification_passenger_seat);
        seat.performClick();
        assertFalse(prefs.getBoolean("pref_notification", true));
        assertTrue(seat.isChecked() && prefs.getBoolean("pref_passenger_seat", false));
        help.findViewById(R.id.help_button_close_slide7).performClick();
        assertTrue(help.isFinishing());
    }
}
