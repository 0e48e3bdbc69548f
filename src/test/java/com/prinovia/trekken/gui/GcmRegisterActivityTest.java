package com.prinovia.trekken.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.dialogs.VoucherDialog;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.iid.FirebaseInstanceId;
import com.prinovia.trekken.R;
import com.prinovia.trekken.challenge.gui.RegisterChallengeActivity;
import com.prinovia.trekken.network.business.service.CloseSessionService;
import com.prinovia.trekken.network.business.service.GCMRegisterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The push token is fetched and kept; remote commands that arrive as launcher extras are obeyed. */
@RunWith(RobolectricTestRunner.class)
public class GcmRegisterActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void signUpWithoutTokenLeadsToGcmRegisterWhichStoresTheToken() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs.edit().putBoolean("pref_first_time", false).commit();
        RegisterChallengeActivity signUp = Robolectric.buildActivity(RegisterChallengeActivity.class).setup().get();
        VoucherDialog.currentDialog.findViewById(R.id.voucher_dialog_button).performClick();
        Intent next = shadowOf(signUp).getNextStartedActivity();
        GcmRegisterActivity activity = Robolectric.buildActivity(GcmRegisterActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs.getString("pref_gcm_key", ""));
        assertTrue(activity.isFinishing());

        // The refresh service keeps the key and stamps the refresh time.
        prefs.edit().putString("pref_gcm_key", "old").commit();
        Robolectric.buildService(GCMRegisterService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, prefs.getString("pref_gcm_key", ""));
        assertTrue(prefs.getLong("pref_gcm_key_refresh", 0) > System.currentTimeMillis() - 60000);
    }

    @Test
    public void leavingReturningOrTurningWhileTheTokenIsFetchedStartsNoSecondFetch() {
        GcmRegisterActivity.registerAttempts = 0;
        List<Runnable> running = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        ActivityController<GcmRegisterActivity> controller = Robolectric.buildActivity(GcmRegisterActivity.class).setup();
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.stop().start().configurationChange(turned);
        for (Runnable task : new ArrayList<>(running)) task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, running.size());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pushedLogoutAndUpdateReachTheFleetPhone() {
        prefs.edit().putBoolean("pref_first_time", false).putString("pref_register_code", "1234")
                .putString("pref_key_cpf", "12345678900").putLong("pref_authorized_last_sync_app", System.currentTimeMillis()).commit();
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("update_app", "true")).setup();
        assertEquals(app.getString(R.string.message_update_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(app).clearStartedServices();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloseSessionService.class),
                Robolectric.buildService(CloseSessionService.class).create().get().binder);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("remote_logout", "true")).setup();
        assertEquals(CloseSessionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
