package com.prinovia.trekken.club.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import app.challenge.network.ChallengeAuthClient;
import app.club.card.ClubMissionFragment;
import app.dialogs.VoucherDialog;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.backend.Backend;

/** A free driver opening the club completes the club profile with an e-mail, then a CPF, typed into the forms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class RegisterClubActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    /** Taps the field and types the keys on it ('\b' deletes), presses the button, runs the service it started if any; returns the dialog's text. */
    private String enter(Activity screen, int field, String keys) throws Exception {
        screen.findViewById(field).requestFocus();
        for (char key : keys.toCharArray())
            for (KeyEvent event : key == '\b' ? new KeyEvent[] {new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL), new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)}
                    : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] {key}))
                screen.dispatchKeyEvent(event);
        screen.findViewById(R.id.best_drivers_club_enjoy).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null)
            Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class), started)
                    .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) VoucherDialog.currentDialog.findViewById(R.id.voucher_dialog_msg)).getText().toString();
    }

    @Test
    public void theClubAsksForAnEmailAndTheCardForACpf() throws Exception {
        Backend backend = Backend.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_phone_number", "5511912345678")
                .putBoolean("pref_first_time", false).commit();
        assertEquals(200, new ChallengeAuthClient(app).requestCode());
        assertEquals(200, new ChallengeAuthClient(app).register());

        // The club screen of a driver without an e-mail sends them to the e-mail form.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("fragment_selection", ClubMissionFragment.class.toString())).setup().get();
        Intent next;
        while (!(next = shadowOf(main).getNextStartedActivity()).getComponent().getClassName().equals(RegisterClubActivity.class.getName()))
            ;
        RegisterClubActivity email = Robolectric.buildActivity(RegisterClubActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.club_card_dialog_message_invalid_email), enter(email, R.id.best_drivers_club_edit_email, "ana@"));
        assertEquals(app.getString(R.string.club_card_dialog_message_success), enter(email, R.id.best_drivers_club_edit_email, "example.com"));
        assertEquals("ana@example.com", backend.challenge.user("5511912345678").getString("email"));

        // With the e-mail on file, the settings' club CPF row opens the CPF form; its check digits are checked before it is sent.
        main.showFragment(9);
        shadowOf(Looper.getMainLooper()).idle();
        Preference row = ((PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.frame_container)).findPreference("pref_challenge_cpf");
        assertTrue(row.isEnabled());
        RegisterClubCpfActivity cpf = Robolectric.buildActivity(RegisterClubCpfActivity.class, row.getIntent()).setup().get();
        assertEquals(app.getString(R.string.club_card_dialog_message_invalid_cpf), enter(cpf, R.id.best_drivers_club_edit_cpf, "11144477734"));
        assertEquals(app.getString(R.string.club_card_dialog_message_success_cpf), enter(cpf, R.id.best_drivers_club_edit_cpf, "\b5"));
        assertEquals("11144477735", backend.challenge.user("5511912345678").getString("cpf"));
        // A valid CPF with a digit more is no CPF: it is refused, and the one on file stays.
        assertEquals(app.getString(R.string.club_card_dialog_message_invalid_cpf), enter(cpf, R.id.best_drivers_club_edit_cpf, "0"));
        assertEquals("11144477735", backend.challenge.user("5511912345678").getString("cpf"));
    }
}
