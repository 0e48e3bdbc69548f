package com.prinovia.trekken.gui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget shows the driving data, flags pending tips after a refresh, and opens the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTheTripAndOpensTheApp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_challenge_token", "token").commit();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("0", text(widget, R.id.widget_text_odometer));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_alert).getVisibility());

        // A trip ended: its distance is stored and the score tips wait to be seen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("pref_key_odometer", 983f)
                .putBoolean("pref_show_tips_score", true).commit();
        WidgetProvider.refreshWidgets(app);
        shadowOf(Looper.getMainLooper()).idle();
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("1", text(widget, R.id.widget_text_odometer));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_alert).getVisibility());

        widget.findViewById(R.id.widget_layout).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
