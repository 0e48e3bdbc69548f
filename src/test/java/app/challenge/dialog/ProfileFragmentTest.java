package app.challenge.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import app.challenge.network.ChallengeAuthClient;

import com.prinovia.trekken.R;
import com.prinovia.trekken.challenge.gui.RegisterChallengeActivityTest;
import com.prinovia.trekken.gui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.Backend;

/** The free driver's home shows the profile, and a new name reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    @Test
    public void profileShowsNameAndCoinsAndARenamedDriverIsSentToTheServer() throws Exception {
        Backend backend = Backend.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("pref_first_time", false).putString("pref_phone_number", "5511912345678")
                .putString("pref_challenge_phone_number", "5511912345678").putString("pref_key_name", "Ana")
                .putLong("pref_challenge_balance_treks", 120).commit();
        new ChallengeAuthClient(app).requestCode();
        new ChallengeAuthClient(app).register();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = activity.findViewById(R.id.challenge_profile_driver_name);
        assertEquals("Ana", name.getText().toString());
        assertEquals("120", ((TextView) activity.findViewById(R.id.challenge_profile_coins)).getText().toString());

        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.challenge_profile_driver_edit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ana Lima");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RegisterChallengeActivityTest.runStartedService(".network.challenge.service.RegisterRefreshService");
        assertEquals("Ana Lima", name.getText().toString());
        assertEquals("Ana Lima", backend.challenge.user("5511912345678").getJSONObject("profile").getString("user_name"));
        assertEquals(backend.challenge.user("5511912345678").getString("token"), prefs.getString("pref_challenge_token", ""));
    }
}
