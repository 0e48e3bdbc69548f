package com.prinovia.trekken.challenge.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import app.challenge.network.ChallengeAuthClient;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.network.challenge.service.RegisterNewPhoneService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.Backend;

/** A free driver whose stored number lacks the ninth digit is notified and moves the account to the new number. */
@RunWith(RobolectricTestRunner.class)
public class RegisterNewPhoneActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    @Test
    public void oldNumberGetsNotificationThatMovesTheAccountToTheNinthDigitNumber() throws Exception {
        Backend backend = Backend.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("pref_first_time", false).putString("pref_phone_number", "551187654321")
                .putString("pref_challenge_phone_number", "551187654321").putString("pref_challenge_city_code", "11").commit();
        new ChallengeAuthClient(app).requestCode();
        new ChallengeAuthClient(app).register();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        Robolectric.buildActivity(MainActivity.class).setup();

        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        Intent tapped = shadowOf(shadowOf(manager).getNotification(1701).contentIntent).getSavedIntent();
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(RegisterNewPhoneActivity.class, tapped).setup();
        assertNull(shadowOf(manager).getNotification(1701));
        RegisterChallengeActivityTest.runStartedService(".network.challenge.service.RegisterNewPhoneService");

        assertEquals(app.getString(R.string.new_digit_message_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("5511987654321", prefs.getString("pref_challenge_phone_number", ""));
        assertEquals(backend.challenge.user("5511987654321").getString("token"), prefs.getString("pref_challenge_token", ""));
    }

    @Test
    public void resultThatArrivesWhileTheScreenIsInTheBackgroundIsShown() throws Exception {
        Backend.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_phone_number", "551187654321")
                .putString("pref_challenge_phone_number", "551187654321").putString("pref_challenge_city_code", "11").commit();
        new ChallengeAuthClient(app).requestCode();
        new ChallengeAuthClient(app).register();
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(RegisterNewPhoneActivity.class).setup().pause().stop();
        RegisterChallengeActivityTest.runStartedService(".network.challenge.service.RegisterNewPhoneService");

        assertEquals(app.getString(R.string.new_digit_message_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void turningTheScreenStartsNoSecondMoveAndTryAgainStartsOne() throws Exception {
        Backend.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_challenge_phone_number", "551187654321")
                .putString("pref_challenge_city_code", "11").commit();
        ActivityController<RegisterNewPhoneActivity> controller = Robolectric.buildActivity(RegisterNewPhoneActivity.class).setup();
        shadowOf(app).clearStartedServices();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertNull(shadowOf(app).getNextStartedService());

        controller.get().findViewById(R.id.install_bt_try_again).performClick();
        assertEquals(RegisterNewPhoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
