package com.prinovia.trekken.challenge.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.challenge.list.ChallengeFragment;
import app.challenge.network.ChallengeAuthClient;
import app.dialogs.VoucherDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;

/** A free driver signs up; the SMS the backend sent arrives through the SMS Retriever and completes the registration. */
@RunWith(RobolectricTestRunner.class)
public class RegisterChallengeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    /** Runs the service the screen started, as the system would, and delivers its broadcast. */
    public static void runStartedService(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(name, intent.getComponent().getShortClassName());
        IntentService service = (IntentService) Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
        service.getClass().getMethod("onHandleIntent", Intent.class).invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freeDriverRegistersWithTheCodeFromTheSms() throws Exception {
        Backend backend = Backend.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_first_time", false)
                .putString("pref_gcm_key", "push-1").commit();
        RegisterChallengeActivity activity = Robolectric.buildActivity(RegisterChallengeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.install_txt_user)).setText("Ana");
        ((Spinner) activity.findViewById(R.id.spinner_genre)).setSelection(1);
        activity.findViewById(R.id.register_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.install_txt_email)).setText("ana@mail.example");
        ((CheckBox) activity.findViewById(R.id.challenge_register_privacy_checkbox)).setChecked(true);
        ((EditText) activity.findViewById(R.id.install_txt_phone_code)).setText("11");
        ((EditText) activity.findViewById(R.id.install_txt_phone)).setText("912345678");
        activity.findViewById(R.id.install_bt_send).performClick();
        runStartedService(".network.challenge.service.RegisterRequestCodeService");

        // Play services hands the app the SMS the backend sent.
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, backend.challenge.sms("5511912345678").get(0))
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS)));
        runStartedService(".network.challenge.service.RegisterService");

        assertEquals(backend.challenge.user("5511912345678").getString("token"),
                PreferenceManager.getDefaultSharedPreferences(app).getString("pref_challenge_token", ""));
        assertEquals("Ana", backend.challenge.user("5511912345678").getJSONObject("profile").getString("user_name"));
        VoucherDialog.currentDialog.findViewById(R.id.voucher_dialog_button).performClick();
        assertTrue(activity.isFinishing());

        // A week on, with a new push token: opening the challenge refreshes the account, and the server gets the token.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_gcm_key", "push-2")
                .putLong("pref_challenge_last_refresh", System.currentTimeMillis() - ChallengeAuthClient.oneWeekMillis - 1).commit();
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("fragment_selection", ChallengeFragment.class.toString())).setup();
        runStartedService(".network.challenge.service.RegisterRefreshService");
        assertEquals("push-2", backend.challenge.user("5511912345678").getJSONObject("profile").getString("gcm_reg_id"));
    }
}
