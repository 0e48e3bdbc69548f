package com.prinovia.trekken.gui.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.prinovia.trekken.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /** Per screen: the buttons pressed in turn, each with the page shown, the screen or url started, and/or "finish". */
    private static final Object[][] SCREENS = {
        {GpsHelpActivity.class, R.id.help_gps_bt_close, "finish"},
        {AdviceHelpActivity.class, R.id.help_advices_button_dashboard, "RouteCardsActivity", R.id.help_advices_button_tips, "SafeDrivingHelpActivity",
            R.id.help_button_score_continue, "1", R.id.advice_score2_button_dashboard, "MainActivity", R.id.advice_score2_button_map, "MapViewActivity",
            R.id.help_button_score_continue2, "2", R.id.help_button_score_close2, "finish"},
        {AdviceBusinessHelpActivity.class, R.id.help_advices_button_tips, "SafeDrivingHelpActivity"},
        {SafeDrivingHelpActivity.class, R.id.help_safedrive_bt1, "1", R.id.help_safedrive_bt2, "2", R.id.help_safedrive_bt3, "3",
            R.id.help_safedrive_bt4, "4", R.id.help_safedrive_bt5, "finish"},
        {GameLevelHelpActivity.class, R.id.help_advices_button_tips, "SafeDrivingHelpActivity", R.id.help_button_score_continue, "1",
            R.id.help_button_score_continue2, "2", R.id.help_button_score_close2, "finish"},
        {RouteHelpActivity.class, R.id.help_button_score_close2, "finish"},
        {ClubHelpActivity.class, R.id.help_club_txt_partner, "https://example.com/parceiros", R.id.help_club_button_continue, "finish"},
        {ClubHelpActivity.class, R.id.help_back_start, "finish"},
        {LoginHelpActivity.class, R.id.help_next, "1", R.id.help_intro_button_continue2, "LoginActivity finish"},
        {FleetHelpActivity.class, R.id.help_next, "1", R.id.help_install, "InstallActivity finish"},
        {FleetHelpActivity.class, R.id.help_site, "https://example.com/frota finish"},
        {CipaHelpActivity.class, R.id.help_next, "1", R.id.help_install, "InstallCipaActivity finish"},
        {CipaHelpActivity.class, R.id.help_site, "https://example.com/cipa finish"},
    };

    @Test
    public void eachHelpScreenOpensPagesWithItsButtonsAndSendsItsLinks() {
        for (Object[] screen : SCREENS) {
            Activity activity = Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class)).setup().get();
            ViewPager pager = (ViewPager) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            for (int i = 1; i < screen.length; i += 2) {
                activity.findViewById((Integer) screen[i]).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(activity).getNextStartedActivity();
                String shown = started == null ? "" : started.getComponent() == null ? started.getAction() + " " + started.getDataString()
                        : started.getComponent().getClassName().replaceAll(".*\\.", "");
                shown = (shown.replace(Intent.ACTION_VIEW + " ", "") + (activity.isFinishing() ? " finish" : "")).trim();
                assertEquals(screen[0] + " button " + i / 2, screen[i + 1], shown.isEmpty() ? "" + pager.getCurrentItem() : shown);
            }
        }
    }
}
