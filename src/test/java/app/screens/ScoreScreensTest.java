package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.gui.MapViewActivity;
import com.prinovia.trekken.gui.route.RouteCardsActivity;
import com.prinovia.trekken.location.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.badge.AppPreferences;
import app.badge.BadgeStore;
import app.notification.IncidentVoiceAlert;
import app.notification.TripNotifier;
import app.score.StatsPreferences;

@RunWith(RobolectricTestRunner.class)
public class ScoreScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The running service's tallies of a trip (metres, seconds in the green and yellow bands) saved as LocationService saves them. */
    private void drive(float metres, long green, long yellow, float maxSpeed) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_first_time", false)
                .putString("pref_challenge_token", "token").commit();
        LocationService.odometer = metres;
        LocationService.maxSpeed = maxSpeed;
        LocationService.cityGreenTime = LocationService.speedGreenTime = green;
        LocationService.cityYellowTime = LocationService.speedYellowTime = yellow;
        Location at = new Location("gps");
        at.setLatitude(-23.55);
        at.setLongitude(-46.65);
        at.setTime(System.currentTimeMillis());
        Robolectric.buildService(LocationService.class).get().saveState(at);
        LocationService.odometer = LocationService.maxSpeed = 0;
        LocationService.cityGreenTime = LocationService.speedGreenTime = LocationService.cityYellowTime = LocationService.speedYellowTime = 0;
    }

    private MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsTheSavedTripAndOpensAdviceMapAndTracking() {
        drive(20000, 900, 300, 25); // 20 km in 20 min, a quarter of it in the yellow band
        new TripNotifier(app).processTripStatus();
        MainActivity main = start(new Intent(app, MainActivity.class));
        assertEquals("score 6.3 <= 7.5 gives the advice once", ".gui.help.AdviceHelpActivity", next(main));
        main.showFragment(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6.3", text(main, R.id.dashboard_number_score));
        assertEquals(main.getString(R.string.score_legend_good), text(main, R.id.dashboard_score_desc));
        assertEquals("60 km/h in mph (US locale)", "37", text(main, R.id.dashboard_txt_medspeed));
        assertEquals("12", text(main, R.id.dashboard_txt_odometer));
        main.findViewById(R.id.dashboard_number_score).performClick();
        main.findViewById(R.id.dashboard_bt_linearlayout_incidents).performClick();
        assertEquals(".gui.MapViewActivity", next(main)); // latest first
        assertEquals(".gui.help.AdviceHelpActivity", next(main));
        main.findViewById(R.id.dashboard_bt_play).performClick();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mapDrawsTheDaysRouteAndCardsListSavedDaysAndClearThem() {
        long now = System.currentTimeMillis();
        TripNotifier notifier = new TripNotifier(app);
        double[][] route = {{-23.550, -46.650, 0}, {-23.551, -46.651, 0}, {-23.552, -46.652, 1}, {-23.553, -46.653, 0}};
        for (int i = 0; i < route.length; i++)
            notifier.saveTripEvent(route[i][0], route[i][1], 0, 5, 15, 0, now + i * 60000L, route[i][2] == 1, 300, true, "city", 1, 0, 0, 0, false, false, 2);
        new IncidentVoiceAlert(app).saveIncident(app, "corner", now, -23.551, -46.651, 15, 90, 0, 3, 0, "0");
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap drawn = MapViewActivity.map;
        assertEquals("start, incident, stop, car", 4, drawn.getMarkers().size());
        assertEquals("each segment of the route once", 3, drawn.getPolylines().size());
        assertTrue(drawn.getCameraUpdates().size() > 0);

        drive(50000, 3000, 0, 30);
        new StatsPreferences(app).saveDailyScore(); // yesterday's row
        drive(20000, 900, 300, 25); // today's trip
        map.findViewById(R.id.route_history).performClick();
        Intent history = shadowOf(map).getNextStartedActivity();
        assertEquals(RouteCardsActivity.class.getName(), history.getComponent().getClassName());
        RouteCardsActivity cards = Robolectric.buildActivity(RouteCardsActivity.class, history).setup().get();
        ListView list = cards.getListView();
        assertEquals("total, today, yesterday", 3, list.getAdapter().getCount());
        assertEquals("yesterday 10 over 50 km, today 5.95 over 20: (500 + 119) / 70", "8.8",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.route_card_score)).getText().toString());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent day = shadowOf(cards).getNextStartedActivity();
        assertEquals("true", day.getStringExtra("map_load_date"));
        cards.findViewById(R.id.route_button_clear_history).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void totalCardCountsTodaysUseWhileDriving() {
        new StatsPreferences(app).saveDailyScore(); // a saved day, so the cards show
        new IncidentVoiceAlert(app).saveIncident(app, "use_while_driving", System.currentTimeMillis(), -23.55, -46.65, 15, 0, 0, 3, 0, "0");
        RouteCardsActivity cards = Robolectric.buildActivity(RouteCardsActivity.class).setup().get();
        ListView list = cards.getListView();
        assertEquals("1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.route_card_use_driving)).getText().toString());
    }

    @Test
    public void tripOf120kmAwardsThe100kmBadgeShownInRewardDialogAndGameLevel() {
        drive(120000, 3600, 0, 40);
        new TripNotifier(app).processTripStatus();
        AppPreferences treks = new AppPreferences(app);
        assertEquals("120 km at score 10 earn 190 treks", 190, treks.getChallengeBalanceTreks());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(manager).getNotification(1220).contentIntent).getSavedIntent();
        MainActivity main = start(tap);
        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.level_dialog_reward_mg2) + " " + new BadgeStore(app).getBadgeTitle(100),
                ((TextView) reward.findViewById(R.id.reward_dialog_message2)).getText().toString());
        reward.findViewById(R.id.reward_dialog_bt_share).performClick();
        assertTrue(app.getFileStreamPath("screen.jpg").length() > 0);
        main.showFragment(3);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.level_trophies).performClick();
        Dialog badges = ShadowDialog.getLatestDialog();
        assertEquals(1f, badges.findViewById(R.id.dialog_badge_100km).getAlpha(), 0);
        assertEquals(0.4f, badges.findViewById(R.id.dialog_badge_250km).getAlpha(), 0);

        // Two more trips that day, of 30 and 50 km: each is paid for its own km only.
        drive(150000, 4500, 0, 40);
        new TripNotifier(app).processTripStatus();
        assertEquals("30 km more (rewarded again) earn 47", 190 + 47, treks.getChallengeBalanceTreks());
        drive(200000, 6000, 0, 40);
        new TripNotifier(app).processTripStatus();
        assertEquals("and the last 50 km earn 79", 190 + 47 + 79, treks.getChallengeBalanceTreks());
    }

    @Test
    public void levelBarShowsOnlyTheProgressOfItsLastResume() {
        // A professional with no trips is demoted at 50%; back on the screen, the beginner has 0%.
        drive(0, 0, 0, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("category", 1).commit();
        main.showFragment(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50%", ((TextView) main.findViewById(R.id.level_title_percent60)).getText().toString());

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0%", ((TextView) main.findViewById(R.id.level_title_percent20)).getText().toString());
        assertEquals("", ((TextView) main.findViewById(R.id.level_title_percent60)).getText().toString());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) main.findViewById(R.id.level_bar40).getBackground()).getColor());
    }

    @Test
    public void tripScoreAboveNineIsShownInRewardDialog() {
        drive(20000, 1200, 0, 25);
        new TripNotifier(app).processTripStatus();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_show_tips_score", false).commit(); // tip seen
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        start(shadowOf(shadowOf(manager).getNotification(1218).contentIntent).getSavedIntent());
        assertEquals(app.getString(R.string.level_dialog_score_mg2) + " 10",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.reward_dialog_message2)).getText().toString());
    }
}
